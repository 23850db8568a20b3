/*
 * Value types for note content, all Parcelable. Each writes its string and then its string list,
 * and reads them back in the same order through a Parcel constructor. The abstract List base does
 * this parcelling for both list kinds, which differ only in their Java type and their CREATOR.
 */
package com.evvelia.goons.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * The kinds of item a note's contents hold, each a header with a list of child strings. Every
 * concrete kind has its own CREATOR, so a parcelled item comes back as the same kind.
 */
public class NoteContentItem {

    /**
     * getDefinitions returns the field itself, so callers share and can change the same list that
     * gets parcelled.
     */
    public static class TermDefinition implements Parcelable {

        private String term;
        public ArrayList<String> definitions;

        public TermDefinition(String term, ArrayList<String> definitions) {
            this.term = term;
            this.definitions = definitions;
        }

        public String getTerm() { return term; }
        public void setTerm(String term) { this.term = term; }
        public ArrayList<String> getDefinitions() { return definitions; }

        /*************************************************************************/
        /** Serialization                                                   ******/
        /*************************************************************************/
        public TermDefinition(Parcel source) {
            // Reads term and then definitions, the order writeToParcel writes them; swapping the
            // two would mix up the fields.
            term = source.readString();
            // createStringArrayList builds a new list, or returns null if a null list was written.
            definitions = source.createStringArrayList();
        }
        /**
         * Android looks up this static CREATOR field by name when unparcelling; without it,
         * reading a TermDefinition throws.
         */
        public static final Parcelable.Creator<TermDefinition> CREATOR = new Parcelable.Creator<TermDefinition>() {
            @Override public TermDefinition createFromParcel(Parcel source) { return new TermDefinition(source); }
            @Override public TermDefinition[] newArray(int size) { return new TermDefinition[size]; }
        };
        /**
         * 0 because no file descriptors are written.
         */
        @Override public int describeContents() { return 0; }
        @Override public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(term);
            // A null list is written as a length marker of -1 and comes back as null.
            dest.writeStringList(definitions);
        }
    }

    /**
     * Same shape as TermDefinition, with a header in place of the term and paragraphs in place of
     * the definitions.
     */
    public static class Paragraphs implements Parcelable {

        private String header;
        public ArrayList<String> paragraphs;

        public Paragraphs(String header, ArrayList<String> paragraphs) {
            this.header = header;
            this.paragraphs = paragraphs;
        }

        public String getHeader() { return header; }
        public void setHeader(String header) { this.header = header; }
        public ArrayList<String> getParagraphs() { return paragraphs; }

        /*************************************************************************/
        /** Serialization                                                   ******/
        /*************************************************************************/
        public Paragraphs(Parcel source) {
            // Must match writeToParcel's order: header first, then paragraphs.
            header = source.readString();
            paragraphs = source.createStringArrayList();
        }
        public static final Parcelable.Creator<Paragraphs> CREATOR = new Parcelable.Creator<Paragraphs>() {
            @Override public Paragraphs createFromParcel(Parcel source) { return new Paragraphs(source); }
            @Override public Paragraphs[] newArray(int size) { return new Paragraphs[size]; }
        };
        @Override public int describeContents() { return 0; }
        @Override public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(header);
            dest.writeStringList(paragraphs);
        }
    }

    /**
     * Base of the two list kinds. It has no CREATOR of its own: each subclass has one.
     */
    public abstract static class List implements Parcelable {

        /**
         * Public fields, also reached through the getters; neither subclass adds any state.
         */
        public String title;
        public ArrayList<String> items;

        public List(String title, ArrayList<String> items) {
            this.title = title;
            this.items = items;
        }

        public String getTitle() { return title; }
        public void setTitle(String title) { this.title = title; }
        public ArrayList<String> getItems() { return items; }

        /*************************************************************************/
        /** Serialization                                                   ******/
        /*************************************************************************/
        public List(Parcel source) {
            // Both subclasses' Parcel constructors call this, so they stay in step with the
            // writeToParcel they inherit.
            title = source.readString();
            items = source.createStringArrayList();
        }
        @Override public int describeContents() { return 0; }
        /**
         * The kind is not written here. Parcel.writeParcelable adds the class name, and otherwise
         * the reader's choice of CREATOR decides which kind comes back.
         */
        @Override public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(title);
            dest.writeStringList(items);
        }
    }

    /**
     * Same data and parcel layout as OrderedList; only the Java type, and so the CREATOR, differs.
     */
    public static class UnorderedList extends List {

        public UnorderedList(String title, ArrayList<String> items) {
            super(title, items);
        }

        public UnorderedList(Parcel source) {
            super(source);
        }
        /**
         * Builds an UnorderedList, so an item read through this creator keeps its kind.
         */
        public static final Parcelable.Creator<UnorderedList> CREATOR = new Parcelable.Creator<UnorderedList>() {
            @Override public UnorderedList createFromParcel(Parcel source) { return new UnorderedList(source); }
            @Override public UnorderedList[] newArray(int size) { return new UnorderedList[size]; }
        };
    }

    /**
     * Counterpart of UnorderedList, with its own CREATOR.
     */
    public static class OrderedList extends List {

        public OrderedList(String title, ArrayList<String> items) {
            super(title, items);
        }

        public OrderedList(Parcel source) {
            super(source);
        }
        /**
         * newArray gives a typed array of nulls, which Parcel fills when reading arrays.
         */
        public static final Parcelable.Creator<OrderedList> CREATOR = new Parcelable.Creator<OrderedList>() {
            @Override public OrderedList createFromParcel(Parcel source) { return new OrderedList(source); }
            @Override public OrderedList[] newArray(int size) { return new OrderedList[size]; }
        };
    }
}
