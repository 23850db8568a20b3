/*
 * Loads the current user's notebooks, the notes inside them and notes shared by other users from
 * the Firebase database when the activity is created. It then filters those in-memory lists
 * against the search field on each keystroke. loadData starts loadNotebooks, whose listener fills
 * notebooksDataset before calling loadNotes, so notes are requested only once the notebooks are
 * known; loadOthersNotes separately walks the "~" child, fetching each note and then its author's
 * name. showResults rebuilds three result cards with case-insensitive substring matching,
 * highlights the match and hides empty cards. Tapping a notebook hands it back to the caller
 * through setResult; tapping a note opens an editor, or a viewer for other users' notes.
 */
package com.evvelia.goons.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.BackgroundColorSpan;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.firebase.client.DataSnapshot;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;
import com.evvelia.goons.R;
import com.evvelia.goons.model.Note;
import com.evvelia.goons.model.Notebook;
import com.evvelia.goons.util.DBHelper;
import com.evvelia.goons.util.Misc;
import com.evvelia.goons.widget.TwoLinerListItemView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;

public class SearchActivity extends AppCompatActivity {

    /**
     * Result codes passed to setResult for the caller. Leaving through back or the home arrow
     * gives the default result, RESULT_CANCELED, which is also 0 and so equals
     * RESULT_SEARCH_NOTHING.
     */
    public static final int RESULT_SEARCH_NOTHING = 0;
    /**
     * Sent only together with an Intent carrying the chosen notebook under "CLICKED_NOTEBOOK".
     */
    public static final int RESULT_SEARCH_NOTEBOOK_CLICKED =1;

    Toolbar toolbar;
    EditText editText;
    ImageButton clear;
    ScrollView scroller;
    FrameLayout emptyState;

    /**
     * Each card wraps one result section and is shown by showResults only when its matching
     * LinearLayout below holds at least one item.
     */
    CardView notebooksResults;
    CardView notesResults;
    CardView othersNotesResults;

    LinearLayout notebooksResultsItems;
    LinearLayout notesResultsItems;
    LinearLayout othersNotesResultsItems;

    /**
     * These lists are filled by database callbacks that arrive after onCreate, so showResults
     * searches whatever has arrived by the time the user types.
     */
    ArrayList<Notebook> notebooksDataset;
    ArrayList<Note> notesDataset;
    ArrayList<HashMap<String, Object>> othersNotesDataset; //Each entry holds "NOTE" and "AUTHOR_NAME"

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // loadData only allocates lists and registers database listeners, touching no views, so it
        // can run before the layout is set.
        loadData();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        initializeUIComponents();
    }

    private void initializeUIComponents(){
        toolbar = (Toolbar) findViewById(R.id.activity_search_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Drawable d = ContextCompat.getDrawable(SearchActivity.this, R.drawable.ic_arrow_back_black_24dp);
        // SRC_ATOP tints the back arrow's opaque pixels black and keeps its transparent ones.
        d.setColorFilter(ContextCompat.getColor(this, R.color.black), PorterDuff.Mode.SRC_ATOP);
        getSupportActionBar().setHomeAsUpIndicator(d);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        scroller = (ScrollView) findViewById(R.id.activity_search_scroller);

        emptyState = (FrameLayout) findViewById(R.id.activity_search_empty_state);

        clear = (ImageButton) findViewById(R.id.activity_search_clear);
        editText = (EditText) findViewById(R.id.activity_search_field);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Emptying the field shows the empty-state frame without running the search again.
                if (charSequence.toString().length() == 0) {
                    clear.setVisibility(View.GONE);
                    emptyState.setVisibility(View.VISIBLE);
                } else {
                    // Each non-empty change rebuilds every result list from scratch.
                    showResults();
                    clear.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {}
        });
        // Misc.noActionModeCallBack controls the text-selection action mode of the search field.
        editText.setCustomSelectionActionModeCallback(Misc.noActionModeCallBack);
        clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Setting an empty string fires onTextChanged with length 0, which hides this
                // button and shows the empty state.
                editText.setText("");
            }
        });
        notebooksResults = (CardView) findViewById(R.id.activity_search_results_notebooks);
        notesResults = (CardView) findViewById(R.id.activity_search_results_notes);
        othersNotesResults = (CardView) findViewById(R.id.activity_search_results_others_notes);
        notebooksResultsItems = (LinearLayout) findViewById(R.id.activity_search_results_notebooks_items);
        notesResultsItems = (LinearLayout) findViewById(R.id.activity_search_results_notes_items);
        othersNotesResultsItems = (LinearLayout) findViewById(R.id.activity_search_results_others_notes_items);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The toolbar's up arrow behaves like back, finishing with the default result code.
        if (id == android.R.id.home) {
            super.onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    void loadData(){
        // othersNotesDataset is not created here; loadOthersNotes creates it itself.
        notebooksDataset = new ArrayList<>();
        notesDataset = new ArrayList<>();
        loadNotebooks();
        loadOthersNotes();
    }

    void loadNotebooks(){
        // A single-value listener reads the user's notebooks once and is then removed, so later
        // database changes are not picked up by this screen.
        DBHelper.currentUserNotebooksRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot notebooksSnap) {
                for (DataSnapshot notebookSnap : notebooksSnap.getChildren()){
                    String id = notebookSnap.getKey();
                    // The "~" child is not a notebook; it indexes notes from other users and is
                    // read by loadOthersNotes instead.
                    if (!id.equals("~")){
                        String name = notebookSnap.child("name").getValue().toString();
                        // Whole numbers come back from Firebase as Long, hence the cast to long.
                        long noteCount = (long) notebookSnap.child("noteCount").getValue();
                        String theme = (String) notebookSnap.child("theme").getValue();
                        Notebook notebook = new Notebook(id, DBHelper.currentUserId, name, noteCount, theme);
                        notebooksDataset.add(notebook);
                    }
                }
                // Called after the loop so loadNotes iterates the complete notebook list; with
                // zero notebooks it makes no requests.
                loadNotes();
            }
            @Override
            public void onCancelled(FirebaseError firebaseError) {

            }
        });
    }

    void loadNotes(){
        for (Notebook notebook : notebooksDataset){
            // One request per notebook; results are appended independently as each callback
            // returns.
            DBHelper.getNotesInsideThisNotebook(notebook, new DBHelper.DBHelperCallback() {
                @Override
                public void onFinish(int resultCode, Object payload) {
                    // Only RESULT_SUCCESS adds notes. Each notebook's notes arrive in a separate
                    // callback, so notesDataset grows in arrival order.
                    if (resultCode==DBHelper.RESULT_SUCCESS){
                        ArrayList<Note> notes = (ArrayList<Note>) payload;
                        notesDataset.addAll(notes);
                    }
                }
            });
        }
    }

    void loadOthersNotes(){
        othersNotesDataset = new ArrayList<>();
        // The data under "~" is nested author, then parent notebook, then note, and each level's
        // key is passed to DBHelper.getNote in that order.
        DBHelper.currentUserNotebooksRef.child("~").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(final DataSnapshot snapshot) {
                // Nothing to fetch, so othersNotesDataset stays empty and the third results card
                // stays hidden.
                if (!snapshot.exists() || !snapshot.hasChildren()){
                    return; //No notes from others to load
                }
                for (final DataSnapshot author : snapshot.getChildren()){
                    for (final DataSnapshot parent : author.getChildren()){
                        for (DataSnapshot note : parent.getChildren()){
                            // Each shared note costs two requests, the note itself and then its
                            // author, so three notes make six reads; entries land in whatever
                            // order those finish.
                            DBHelper.getNote(author.getKey(), parent.getKey(), note.getKey(), new DBHelper.DBHelperCallback() {
                                @Override
                                public void onFinish(int resultCode, final Object payload) {
                                    if (resultCode == DBHelper.RESULT_SUCCESS){
                                        // The author's name is looked up again for every note,
                                        // even when several notes share one author.
                                        DBHelper.usersRef.child(author.getKey()).addListenerForSingleValueEvent(new ValueEventListener() {
                                            @Override
                                            public void onDataChange(DataSnapshot snapshot) {
                                                if(snapshot.exists()){
                                                    HashMap<String, Object> entry = new HashMap<String, Object>();
                                                    entry.put("NOTE", (Note) payload);
                                                    // Joins first and last name with one space, for
                                                    // example "Ada" and "Lovelace" give "Ada Lovelace".
                                                    String authorsName = new StringBuilder(snapshot.child("firstName").getValue().toString())
                                                            .append(" ")
                                                            .append(snapshot.child("lastName").getValue().toString()).toString();
                                                    entry.put("AUTHOR_NAME", authorsName);
                                                    othersNotesDataset.add(entry);
                                                }
                                            }

                                            @Override
                                            public void onCancelled(FirebaseError firebaseError) {}
                                        });
                                    }
                                }
                            });
                        }
                    }
                }
            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {}
        });
    }

    @SuppressLint("DefaultLocale")
    private void showResults(){
        // The query is trimmed and every comparison lowercases both sides; for example, " Bio"
        // becomes "Bio", which matches "Biology" at index 0 and highlights characters 0 to 3.
        final String query = editText.getText().toString().trim();

        // Clearing first keeps each keystroke from stacking duplicate items on earlier results.
        notebooksResultsItems.removeAllViews();
        notesResultsItems.removeAllViews();
        othersNotesResultsItems.removeAllViews();

        for (final Notebook notebook : notebooksDataset){
            if (notebook.name.toLowerCase().contains(query.toLowerCase())){
                String subtext = "";
                // Subtitles by count: 0 gives "empty", 1 gives "1 note", 3 gives "3 notes", with
                // "s" added only above one.
                if (notebook.noteCount==0){
                    subtext = "empty";
                } else {
                    subtext = notebook.noteCount + " note";
                }
                if (notebook.noteCount > 1){
                    subtext = subtext + "s";
                }
                // The highlight starts where the lowercased query first occurs in the lowercased
                // name and spans the trimmed query's length; the icon shows the name's first
                // character.
                TwoLinerListItemView view = makeTwoLinerResultItemView(notebook.name, notebook.name.toLowerCase().indexOf(query.toLowerCase()), notebook.name.toLowerCase().indexOf(query.toLowerCase()) + query.length(),
                        subtext, notebook.name.substring(0, 1), notebook.theme);
                view.root.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent data = new Intent();
                        // The caller receives the whole Notebook object, and finish returns
                        // control to it right away.
                        data.putExtra("CLICKED_NOTEBOOK", notebook);
                        setResult(RESULT_SEARCH_NOTEBOOK_CLICKED, data);
                        finish();
                    }
                });
                notebooksResultsItems.addView(view);
            }
        }

        for (final Note note : notesDataset){
            Notebook parent = null;
            // Linear search for the notebook whose id matches the note's parentNotebookId, used
            // for the subtitle and the theme passed on.
            for (Notebook b : notebooksDataset){
                if (b.id.equals(note.parentNotebookId)){
                    parent = b;
                    break;
                }
            }
            final Notebook finalParent = (parent==null)?null:parent;
            // A title match gives one item, and overview matches below can add more, so one note
            // may appear several times.
            if (note.title.toLowerCase().contains(query.toLowerCase())){
                TwoLinerListItemView view = makeTwoLinerResultItemView(note.title, note.title.toLowerCase().indexOf(query.toLowerCase()), note.title.toLowerCase().indexOf(query.toLowerCase()) + query.length(),
                        parent.name, note.title.substring(0, 1), note.theme);
                view.root.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(SearchActivity.this, NoteEditorActivity.class);
                        intent.putExtra("NOTE", note);
                        intent.putExtra("THEME", finalParent.theme);
                        startActivity(intent);
                    }
                });
                notesResultsItems.addView(view);
            }
            // The raw overview text is checked first as a quick filter, then parsed as a JSON
            // array of paragraph strings so each matching paragraph gets its own item; an overview
            // that fails to parse adds no paragraph items.
            if (note.overview.toLowerCase().contains(query.toLowerCase())){
                try {
                    JSONArray array = new JSONArray(note.overview);
                    for (int x=0; x<array.length(); x++){
                        String paragraph = array.getString(x);
                        if (!paragraph.toLowerCase().contains(query.toLowerCase())){
                            continue;
                        }

                        // y is a final copy of the paragraph index for the click listener, which
                        // sends it as SCROLL_TO_POSITION so the editor can scroll to that
                        // paragraph.
                        final int y = x;

                        TwoLinerListItemView view = makeTwoLinerResultItemView(paragraph, paragraph.toLowerCase().indexOf(query.toLowerCase()), paragraph.toLowerCase().indexOf(query.toLowerCase()) + query.length(),
                                new StringBuilder(note.title).append(" - ").append(finalParent.name).toString(), paragraph.substring(0, 1), note.theme);
                        view.root.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent intent = new Intent(SearchActivity.this, NoteEditorActivity.class);
                                intent.putExtra("NOTE", note);
                                intent.putExtra("NOTE_PARENT_NOTEBOOK", note.parentNotebookId);
                                intent.putExtra("THEME", finalParent.theme);
                                intent.putExtra("SCROLL_TO_POSITION", y);
                                startActivity(intent);
                            }
                        });
                        notesResultsItems.addView(view);
                    }
                } catch (JSONException e) {}
            }
        }

        // Other users' notes follow the same title-then-paragraph matching, but the subtitle names
        // the author and a tap opens NoteViewerActivity instead of the editor.
        for (HashMap<String, Object> entry : othersNotesDataset){
            final Note note = (Note) entry.get("NOTE");
            // The keys match those written by loadOthersNotes, "NOTE" and "AUTHOR_NAME".
            final String authorsName = entry.get("AUTHOR_NAME").toString();
            if (note.title.toLowerCase().contains(query.toLowerCase())){
                TwoLinerListItemView view = makeTwoLinerResultItemView(note.title, note.title.toLowerCase().indexOf(query.toLowerCase()), note.title.toLowerCase().indexOf(query.toLowerCase()) + query.length(),
                        "By " + authorsName, note.title.substring(0, 1), note.theme);
                view.root.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(SearchActivity.this, NoteViewerActivity.class);
                        intent.putExtra("NOTE", note);
                        startActivity(intent);
                    }
                });
                othersNotesResultsItems.addView(view);
            }
            if (note.overview.toLowerCase().contains(query.toLowerCase())){
                try {
                    JSONArray array = new JSONArray(note.overview);
                    for (int x=0; x<array.length(); x++){
                        String paragraph = array.getString(x);
                        if (!paragraph.toLowerCase().contains(query.toLowerCase())){
                            continue;
                        }
                        final int y = x;
                        // Subtitle reads as the note title, then " - By ", then the author's name.
                        TwoLinerListItemView view = makeTwoLinerResultItemView(paragraph, paragraph.toLowerCase().indexOf(query.toLowerCase()), paragraph.toLowerCase().indexOf(query.toLowerCase()) + query.length(),
                                new StringBuilder(note.title).append(" - By ").append(authorsName).toString(), paragraph.substring(0, 1), note.theme);
                        view.root.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent intent = new Intent(SearchActivity.this, NoteViewerActivity.class);
                                intent.putExtra("NOTE", note);
                                intent.putExtra("SCROLL_TO_POSITION", y);
                                startActivity(intent);
                            }
                        });
                        othersNotesResultsItems.addView(view);
                    }
                }catch (JSONException e) {}
            }
        }

        // A card is hidden when its item list stayed empty for this query.
        if (notebooksResultsItems.getChildCount()==0){
            notebooksResults.setVisibility(View.GONE);
        } else {
            notebooksResults.setVisibility(View.VISIBLE);
        }
        if (notesResultsItems.getChildCount()==0){
            notesResults.setVisibility(View.GONE);
        } else {
            notesResults.setVisibility(View.VISIBLE);
        }
        if (othersNotesResultsItems.getChildCount()==0){
            othersNotesResults.setVisibility(View.GONE);
        } else {
            othersNotesResults.setVisibility(View.VISIBLE);
        }
        // The empty-state frame appears only when all three cards are hidden, so any single match
        // hides it.
        if (notebooksResults.getVisibility()==View.GONE
                && notesResults.getVisibility()==View.GONE
                && othersNotesResults.getVisibility()==View.GONE){
            emptyState.setVisibility(View.VISIBLE);
        } else {
            emptyState.setVisibility(View.GONE);
        }
    }

    /**
     * Builds one result row; the background highlight covers text from beginHighlight up to but
     * not including endHighlight, and SPAN_EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge
     * outside the highlight.
     */
    private TwoLinerListItemView makeTwoLinerResultItemView(String text, int beginHighlight, int endHighlight, String description, String iconText, String theme){
        TwoLinerListItemView toReturn = new TwoLinerListItemView(this);
        SpannableStringBuilder str = new SpannableStringBuilder(text);
        str.setSpan(new BackgroundColorSpan(ContextCompat.getColor(this, R.color.search_highlighter)),
                beginHighlight, endHighlight, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        toReturn.detailPrimary.setText(str);
        toReturn.detailSecondary.setText(description);
        toReturn.indicator.setText(iconText);
        // The icon's text and circle colors come from the given theme name through Misc, using its
        // "textPrimary" and "primary" colors.
        toReturn.indicator.setTextColor(Misc.getColorIdBasedOnTheme(SearchActivity.this, theme, "textPrimary"));
        toReturn.indicatorBackground.setFill(Misc.getColorIdBasedOnTheme(SearchActivity.this, theme, "primary"));
        return toReturn;
    }
}
