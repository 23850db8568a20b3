package com.evvelia.goons.util;

import com.evvelia.goons.model.Note;
import com.evvelia.goons.model.Notebook;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

/**
 * This class contains a class for each class
 * that needs comparators defined and the defined
 * comparators themselves.
 */
public class Comparators {
    
    public static class NoteComparators {
        public static Comparator<Note> titleComparator = new Comparator<Note>() {
            @Override
            public int compare(Note n1, Note n2) {
                // Sorts ascending by title; a null note or null title throws NullPointerException,
                // so set both before sorting.
                return n1.title.compareTo(n2.title);
            }
        };
        
        // lhs meaning left hand side
        public static Comparator<Note> lastModificationDateComparator = new Comparator<Note>() {
            @Override
            public int compare(Note lhs, Note rhs) {
                // Ascending by the time of the last change; use reversed() for the opposite order.
                return lastChange(lhs).compareTo(lastChange(rhs));
            }
        };

        /**
         * whenLastModified, or whenCreated for a note never edited ("never"), read back in the
         * format DBHelper.getCurrentDateInString writes. A null date throws.
         */
        private static Date lastChange(Note note) {
            String when = note.whenLastModified.equals("never") ? note.whenCreated : note.whenLastModified;
            try {
                return new SimpleDateFormat("MMMM d yyyy, HH:mm", Locale.getDefault()).parse(when);
            } catch (ParseException e) {
                throw new IllegalArgumentException(e);
            }
        }
    }
    
    public static class NotebookComparators {
        public static Comparator<Notebook> nameComparator = new Comparator<Notebook>() {
            @Override
            public int compare(Notebook lhs, Notebook rhs) {
                // Ascending by name; null names throw.
                return lhs.name.compareTo(rhs.name);
            }
        };
    }
}
