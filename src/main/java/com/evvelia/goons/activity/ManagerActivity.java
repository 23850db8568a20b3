/*
 * Hosts one fragment holder that shows the notebook list, reminders or settings chosen in the
 * drawer, and opens a notebook by replacing that holder with a notes fragment pushed on the back
 * stack. openNotebook and closeCurrentNotebook work as a pair: the first records openedNotebook,
 * pushes one entry and paints the toolbar, and on API 21 and up the status bar and FAB, in the
 * notebook's theme; the second pops the entry and restores the default look. The back-stack count
 * then decides what Back, the home button and the FAB do. Note editor results show a delayed
 * snackbar; a picked search result is opened in onResume.
 */
package com.evvelia.goons.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.firebase.client.DataSnapshot;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;
import com.evvelia.goons.R;
import com.evvelia.goons.dialog.NotebookEditorDialog;
import com.evvelia.goons.fragment.manager.NotebooksFragment;
import com.evvelia.goons.fragment.manager.NotesFragment;
import com.evvelia.goons.fragment.manager.NotesFromOthersFragment;
import com.evvelia.goons.fragment.manager.RemindersFragment;
import com.evvelia.goons.fragment.manager.SettingsFragment;
import com.evvelia.goons.model.Notebook;
import com.evvelia.goons.util.DBHelper;
import com.evvelia.goons.util.Misc;

public class ManagerActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Request codes that onActivityResult matches to tell which activity returned; onFabClick
     * passes NOTE_EDITOR.
     */
    public static final int NOTE_EDITOR = 0;
    public final static int SEARCH = 1;
    public static final int NOTE_VIEWER = 3;

    public DrawerLayout root;
    CoordinatorLayout coordinator;
    public CardView toolbarWrapper;
    public TextView toolbarTitle;
    public Toolbar toolbar;
    FrameLayout fragmentHolder;
    public FloatingActionButton fab;

    /**
     * openedNotebook is non-null while a notebook's back-stack entry exists, and is kept across
     * recreation with that entry. searchResultIntent holds a search result until onResume opens it.
     */
    Notebook openedNotebook;
    Intent searchResultIntent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manager);

        root = (DrawerLayout) findViewById(R.id.activity_manager_root);
        coordinator = (CoordinatorLayout) findViewById(R.id.activity_manager_coordinator);
        toolbarWrapper = (CardView) findViewById(R.id.activity_manager_toolbar_wrapper);
        toolbar = (Toolbar) findViewById(R.id.activity_manager_toolbar);
        fragmentHolder = (FrameLayout) findViewById(R.id.activity_manager_fragment_holder);
        fab = (FloatingActionButton) findViewById(R.id.activity_manager_fab);
        // The activity is the click listener, and onClick acts only when the clicked view's id is
        // the FAB's.
        fab.setOnClickListener(this);

        // initializeDrawer reads DBHelper.currentUserRef, which the launch path fills through
        // initializeAuthenticatedOnlyReferences before this activity starts.
        initializeDrawer();

        // A restored back stack keeps its notebook entry, so the notebook it was opened for comes
        // back too; the notes-from-others view keeps the FAB hidden.
        if (savedInstanceState != null) {
            openedNotebook = savedInstanceState.getParcelable("OPENED_NOTEBOOK");
            if (openedNotebook != null && openedNotebook.id.equals("~")) fab.hide();
        }

        toolbarTitle = (TextView) findViewById(R.id.activity_manager_toolbar_title);
        toolbarTitle.setTypeface(Misc.robotoMedium);
        toolbarTitle.setText("Notebooks");
        setSupportActionBar(toolbar);
        // The menu icon serves as the home indicator, so the home button opens the drawer; the
        // built-in title is off because toolbarTitle shows the text.
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_menu_black_24dp);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // After recreation the fragment manager has already restored the holder's fragment, so a
        // NotebooksFragment is added only on a fresh start; adding it again would stack a second
        // fragment in the holder.
        Fragment existingFragment = getSupportFragmentManager().findFragmentById(R.id.activity_manager_fragment_holder);
        if (existingFragment == null) {
            NotebooksFragment notebooksFragment = new NotebooksFragment();
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.activity_manager_fragment_holder, notebooksFragment)
                    .commit();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A null openedNotebook is stored as null, so a restore with no open notebook leaves the
        // field null.
        outState.putParcelable("OPENED_NOTEBOOK", openedNotebook);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                // The home button matches the indicator shown: with a notebook entry on the back
                // stack it shows a back arrow and acts as Back, otherwise it shows the menu icon
                // and opens the drawer.
                if(getSupportFragmentManager().getBackStackEntryCount() > 0){
                    onBackPressed();
                } else {
                    root.openDrawer(Gravity.START);
                }
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    protected void onResume(){
        super.onResume();
        // onActivityResult runs before onResume, so a stored search result is opened here. The
        // open notebook is closed first so that only one notebook entry sits on the back stack.
        // The field, or the launch extra, is then cleared so the notebook opens once.
        if(searchResultIntent != null){
            if(openedNotebook != null){
                closeCurrentNotebook();
            }
            // The picked notebook is read from the stored result's CLICKED_NOTEBOOK extra.
            Notebook notebook = searchResultIntent.getParcelableExtra("CLICKED_NOTEBOOK");
            openNotebook(notebook);
            searchResultIntent = null;
        } else if (getIntent().hasExtra("TO_OPEN_NOTEBOOK")){
            if(openedNotebook != null){
                closeCurrentNotebook();
            }
            openNotebook((Notebook) getIntent().getParcelableExtra("TO_OPEN_NOTEBOOK"));
            getIntent().removeExtra("TO_OPEN_NOTEBOOK");
        }
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == fab.getId()) {
            onFabClick();
        }
    }

    @Override
    public void onBackPressed(){
        // Back closes things in order: an open drawer first, then the open notebook by popping its
        // entry, and only with an empty back stack the default action that finishes the activity.
        if(root.isDrawerOpen(Gravity.START)){
            root.closeDrawers();
        } else if(getSupportFragmentManager().getBackStackEntryCount() > 0){
            closeCurrentNotebook();
        } else {
            super.onBackPressed();
        }
    }

    private void initializeDrawer() {
        NavigationView drawer = (NavigationView) findViewById(R.id.activity_manager_drawer);
        View drawerHeader = drawer.getHeaderView(0);

        final TextView labelFirstNameInitial = (TextView) drawerHeader.findViewById(R.id.drawer_header_label_first_name_initial);
        final TextView labelName = (TextView) drawerHeader.findViewById(R.id.drawer_header_label_name);
        final TextView labelEmail = (TextView) drawerHeader.findViewById(R.id.drawer_header_label_email);

        // The header is filled once per creation from a single read of the current user. It
        // expects firstName, lastName and email to be present and firstName to be non-empty;
        // substring(0,1) keeps only the first letter, so a first name of five letters shows one
        // letter.
        DBHelper.currentUserRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot currentUserSnapshot) {
                labelFirstNameInitial.setText(currentUserSnapshot.child("firstName").getValue().toString().substring(0,1));
                labelName.setText(currentUserSnapshot.child("firstName").getValue().toString() + " " + currentUserSnapshot.child("lastName").getValue().toString());
                labelEmail.setText(currentUserSnapshot.child("email").getValue().toString());
            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {
            }
        });

        drawer.setNavigationItemSelectedListener(
                new NavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(final MenuItem item) {
                        // Closing the notebook first pops its entry, so the replace below works on
                        // the base fragment and the back stack is empty again, which is what the
                        // FAB and home button read.
                        if(openedNotebook != null){
                            closeCurrentNotebook();
                        }

                        Handler handler = new Handler();

                        // Swap the fragment shortly after the drawer starts closing.
                        Runnable r = new Runnable() {
                            @Override
                            public void run() {
                                Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.activity_manager_fragment_holder);
                                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                                // The notebooks and settings items always build a new fragment,
                                // even when that one is already shown; reminders is replaced only
                                // when another fragment is showing.
                                if (item.getItemId() == R.id.menu_drawer_manager){
                                    NotebooksFragment notebooksFragment = new NotebooksFragment();
                                    transaction.replace(R.id.activity_manager_fragment_holder, notebooksFragment);
                                    toolbarTitle.setText("Notebooks");
                                    fab.show();
                                } else if (item.getItemId() == R.id.menu_drawer_reminders){
                                    if(currentFragment instanceof RemindersFragment == false){
                                        RemindersFragment remindersFragment = new RemindersFragment();
                                        transaction.replace(R.id.activity_manager_fragment_holder, remindersFragment);
                                        toolbarTitle.setText("Reminders");
                                    }
                                    // The listener's empty onHidden adds nothing, so this hides
                                    // the FAB as a plain hide would.
                                    fab.hide(new FloatingActionButton.OnVisibilityChangedListener() {
                                        @Override
                                        public void onHidden(FloatingActionButton fab) {
                                        }
                                    });
                                } else if (item.getItemId() == R.id.menu_drawer_settings){
                                    SettingsFragment settingsFragment = new SettingsFragment();
                                    transaction.replace(R.id.activity_manager_fragment_holder, settingsFragment);
                                    toolbarTitle.setText("Settings");
                                    fab.hide();
                                }
                                // The transaction is committed even when it holds no operation, as
                                // when reminders was already shown; invalidating the options menu
                                // has it rebuilt for the new fragment.
                                transaction.commit();
                                supportInvalidateOptionsMenu();
                            }
                        };
                        handler.postDelayed(r, 15);
                        root.closeDrawers();
                        // Returning true marks the tapped item as selected in the drawer.
                        return true;
                    }
                });
    }

    @SuppressLint("NewApi")
    public void openNotebook(Notebook notebook) {
        openedNotebook = notebook;
        Fragment addedFragment;
        // The id "~" stands for the notes-from-others entry, which gets its own fragment and no
        // FAB; any other id gets a NotesFragment built from the notebook.
        if (notebook.id.equals("~")) {
            addedFragment = new NotesFromOthersFragment();
            fab.hide();
        } else {
            addedFragment = NotesFragment.newInstance(notebook);
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.activity_manager_fragment_holder, addedFragment);
        // Each open notebook adds exactly one back-stack entry; a count above zero is what
        // onFabClick, onOptionsItemSelected and onBackPressed take to mean a notebook is open, and
        // closeCurrentNotebook pops it.
        transaction.addToBackStack(null);
        transaction.commit();

        // Window.setStatusBarColor exists only from API 21, so this block is guarded and
        // SuppressLint quiets the lint check; below API 21 the status bar and FAB keep their
        // default colors.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Each color is looked up from the notebook's theme and a role name such as
            // primaryDark, accent or fabIcon.
            getWindow().setStatusBarColor(Misc.getColorIdBasedOnTheme(this, notebook.theme, "primaryDark"));
            fab.setBackgroundTintList(ColorStateList.valueOf(Misc.getColorIdBasedOnTheme(this, notebook.theme, "accent")));
            // Tints the FAB's current icon, mutated so the tint stays off the state it shares with
            // the fresh icon closeCurrentNotebook sets.
            Drawable fabIcon = fab.getDrawable().mutate();
            fabIcon.setColorFilter(Misc.getColorIdBasedOnTheme(this, notebook.theme, "fabIcon"), PorterDuff.Mode.SRC_ATOP);
            fab.setImageDrawable(fabIcon);
        }
        toolbarWrapper.setCardBackgroundColor(Misc.getColorIdBasedOnTheme(this, notebook.theme, "primary"));
        // The card is raised to 8 while a notebook is open and dropped back to 0 in
        // closeCurrentNotebook.
        toolbarWrapper.setCardElevation(8f);
        toolbar.setTitleTextColor(Misc.getColorIdBasedOnTheme(this, notebook.theme, "textPrimary"));
        ActionBar abar = getSupportActionBar();
        // A fresh back arrow, tinted with the theme's text color, replaces the menu icon, matching
        // the home button now acting as Back.
        Drawable icon = ContextCompat.getDrawable(this, R.drawable.ic_arrow_back_black_24dp);
        icon.setColorFilter(Misc.getColorIdBasedOnTheme(this, notebook.theme, "textPrimary"), PorterDuff.Mode.SRC_ATOP);
        abar.setHomeAsUpIndicator(icon);
        toolbarTitle.setText(notebook.name);
        toolbarTitle.setTextColor(Misc.getColorIdBasedOnTheme(this, notebook.theme, "textPrimary"));
    }

    @SuppressLint("NewApi")
    public void closeCurrentNotebook() {
        openedNotebook = null;
        // popBackStack is queued and runs later, while the styling below is applied at once; with
        // an empty back stack it does nothing, but the default look is still restored.
        getSupportFragmentManager().popBackStack();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.main_primaryDark));
            fab.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.white)));
            // A new plus icon replaces the one openNotebook tinted, so no theme filter carries
            // over.
            fab.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_add_black_24dp));
        }
        fab.show();
        toolbarTitle.setText("Notebooks");
        toolbarWrapper.setCardBackgroundColor(ContextCompat.getColor(this, R.color.windowBackground));
        toolbarWrapper.setCardElevation(0f);
        toolbarTitle.setTextColor(ContextCompat.getColor(this, R.color.black));
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_menu_black_24dp);
    }

    private void onFabClick() {
        // An empty back stack means the notebook list is showing, so the FAB adds a notebook
        // through the editor dialog; otherwise it starts the note editor for openedNotebook with
        // its theme and id, and the result returns under NOTE_EDITOR.
        if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
            NotebookEditorDialog ned = new NotebookEditorDialog();
            ned.show(getSupportFragmentManager(), "Notebook adder");
        } else {
            Intent intent = new Intent(this, NoteEditorActivity.class);
            intent.putExtra("THEME", openedNotebook.theme);
            intent.putExtra("NOTE_PARENT_NOTEBOOK", openedNotebook.id);
            startActivityForResult(intent, NOTE_EDITOR);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data){
        if(requestCode == NOTE_EDITOR){
            String snackbarToShowText = null;
            // Each of the editor's four result codes maps to a message. Any other code shows no
            // snackbar.
            switch(resultCode){
                case NoteEditorActivity.RESULT_NEW_NOTE_CANCELLED:
                    snackbarToShowText = "Empty note discarded";
                    break;
                case NoteEditorActivity.RESULT_NEW_NOTE_ADDED:
                    snackbarToShowText = "Note added";
                    break;
                case NoteEditorActivity.RESULT_EXISTING_NOTE_CHANGED:
                    snackbarToShowText = "Note edited";
                    break;
                case NoteEditorActivity.RESULT_EXISTING_NOTE_DELETED:
                    snackbarToShowText = "Note deleted";
                    break;
            }
            if (snackbarToShowText != null) {
                // The snackbar is attached to the coordinator layout, which lets the FAB move
                // aside while it shows; it appears 400 ms after the result arrives.
                final Snackbar snackbar = Snackbar.make(coordinator, snackbarToShowText, Snackbar.LENGTH_SHORT);
                final Handler handler = new Handler();
                final Runnable r = new Runnable() {
                    @Override
                    public void run() {
                        snackbar.show();
                    }
                };
                handler.postDelayed(r, 400);
            }
        } else if (requestCode == SEARCH){
            // RESULT_SEARCH_NOTEBOOK_CLICKED means a notebook was picked. Its intent is kept for
            // onResume, which runs after this callback. Other codes are ignored.
            if (resultCode == SearchActivity.RESULT_SEARCH_NOTEBOOK_CLICKED){
                searchResultIntent = data;
            }
        }
        // Passing the result on to super lets FragmentActivity deliver results of requests that
        // fragments started.
        super.onActivityResult(requestCode,resultCode,data);
    }
}
