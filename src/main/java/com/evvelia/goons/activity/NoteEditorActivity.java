/*
 * Lets the user build or edit one note, made of a title and a list of content items (terms with
 * definitions, paragraph groups, unordered and ordered lists) shown in a RecyclerView. An existing
 * note arrives as the "NOTE" extra and its items are fetched through DBHelper; a new note knows
 * only its parent notebook id until it is first stored. The adapter reports header and child taps
 * back here, and each tap opens a TextInputDialog or an options dialog whose callback changes the
 * item in place, hands it back to the adapter and sets isNoteModified. Storing happens in
 * onBackPressed, in play and in the delete menu action, which share note, isNoteModified and
 * isNewNotePlayedAlready and tell the caller the outcome through the RESULT_ codes.
 */
package com.evvelia.goons.activity;

import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.design.widget.AppBarLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.evvelia.goons.R;
import com.evvelia.goons.adapter.NoteContentAdapter;
import com.evvelia.goons.dialog.NoteContentAdderDialog;
import com.evvelia.goons.dialog.TextInputDialog;
import com.evvelia.goons.model.Note;
import com.evvelia.goons.model.NoteContentItem;
import com.evvelia.goons.util.DBHelper;
import com.evvelia.goons.util.Misc;
import com.evvelia.goons.util.TopAndBottomItemSpacingDecoration;

import java.util.ArrayList;

/**
 * The activity is its own listener for the adder dialog and for the adapter's header and child
 * clicks, so every change to the contents passes through the callbacks below and ends by setting
 * isNoteModified.
 */
public class NoteEditorActivity extends AppCompatActivity
        implements NoteContentAdderDialog.NoteContentAdderListener, NoteContentAdapter.NoteContentListener {

    /**
     * Request code passed to startActivityForResult for OCRActivity; onActivityResult acts only on
     * results tagged with it.
     */
    public static final int REQUEST_CODE_OCR = 0;
    /**
     * The result codes start at 1, clear of Activity.RESULT_OK (-1) and RESULT_CANCELED (0). A
     * path that finishes without calling setResult, such as leaving an unchanged existing note,
     * reaches the caller as RESULT_CANCELED.
     */
    public static final int RESULT_NEW_NOTE_CANCELLED = 1;
    public static final int RESULT_NEW_NOTE_ADDED = 2;
    public static final int RESULT_EXISTING_NOTE_CHANGED = 3;
    public static final int RESULT_EXISTING_NOTE_DELETED = 4;

    /**
     * Theme name read from the "THEME" extra; it picks the activity theme and text colors through
     * Misc and is forwarded under the same key to GameActivity and OCRActivity.
     */
    String theme;

    AppBarLayout appbar;
    Toolbar toolbarTop;
    RelativeLayout root;
    EditText fieldTitle;
    RecyclerView recycler;

    /**
     * Null while the note is new and not yet stored; set from the "NOTE" extra, or by the addNote
     * callback after play stores a new note. Whether it is null decides the branch taken in
     * onBackPressed and play and the delete item's visibility in onPrepareOptionsMenu.
     */
    Note note;
    /**
     * Read on every launch, but passed on only to DBHelper.addNote.
     */
    String parentNotebookId; // only applicable when "note" is null (new note)
    /**
     * Set by every add, edit, delete and OCR callback. Typing in fieldTitle does not set it, which
     * is why onBackPressed also compares the stored title with the field. Cleared by play once it
     * has asked DBHelper to store a new note.
     */
    boolean isNoteModified = false;
    /**
     * Only play sets this. Once it is set, note is no longer null, and onBackPressed reads the
     * flag to report the note to the caller as new rather than as edited.
     */
    boolean isNewNotePlayedAlready = false;

    /**
     * Reads the launch extras, applies the theme, wires the toolbar and the list, and finally
     * loads the stored contents when an existing note was passed in.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        // A launch from a notification carries that notification's id, and cancelling it removes
        // the notification once the note is opened.
        if (intent.hasExtra("NOTIFICATION_ID")) {
            NotificationManager notMan =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notMan.cancel(intent.getIntExtra("NOTIFICATION_ID", 0));
        }
        parentNotebookId = intent.getStringExtra("NOTE_PARENT_NOTEBOOK");
        theme = intent.getStringExtra("THEME");
        // setTheme runs before super.onCreate and setContentView so the views inflated from the
        // layout take on the chosen theme.
        setTheme(Misc.getTheme(theme));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_note_editor);

        toolbarTop = findViewById(R.id.activity_note_editor_toolbar_top);
        Drawable overflowIcon = toolbarTop.getOverflowIcon();
        // The overflow icon is tinted with the theme's primary text color, the same color the
        // title text gets below.
        overflowIcon.setColorFilter(Misc.getColorIdBasedOnTheme(this, theme, "textPrimary"), PorterDuff.Mode.SRC_ATOP);
        toolbarTop.setOverflowIcon(overflowIcon);
        setSupportActionBar(toolbarTop);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The toolbar shows no title of its own; the note title lives in fieldTitle.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        Drawable drawable = ContextCompat.getDrawable(this, R.drawable.ic_arrow_back_white_24dp);
        // The back arrow gets the same tint as the overflow icon.
        drawable.setColorFilter(Misc.getColorIdBasedOnTheme(this, theme, "textPrimary"), PorterDuff.Mode.SRC_ATOP);
        getSupportActionBar().setHomeAsUpIndicator(drawable);

        fieldTitle = findViewById(R.id.activity_note_editor_field_title);
        fieldTitle.setCustomSelectionActionModeCallback(Misc.noActionModeCallBack);
        fieldTitle.setTypeface(Misc.robotoMedium);
        fieldTitle.setTextColor(Misc.getColorIdBasedOnTheme(this, theme, "textPrimary"));
        recycler = findViewById(R.id.activity_note_editor_recycler);
        recycler.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        recycler.addItemDecoration(new TopAndBottomItemSpacingDecoration());
        // With no item animator, changeItem redraws a row at once instead of running the default
        // change animation.
        recycler.setItemAnimator(null);
        // The adapter starts from an empty list; stored items, OCR results and newly created items
        // are all appended later through addItem.
        recycler.setAdapter(new NoteContentAdapter(this, new ArrayList<>(), this, true));

        // Note already exists (open for editing)
        if (intent.hasExtra("NOTE")) {
            // The title is shown at once from the parcel, while the content items arrive later
            // through the asynchronous load.
            note = intent.getParcelableExtra("NOTE");
            fieldTitle.setText(note.title);
            loadNoteContents(); // editing existing note
        }
    }

    /**
     * Loads the stored items of note asynchronously and appends them in the order received. Result
     * RESULT_FAILED means failure: the user is told and the editor closes.
     */
    private void loadNoteContents() {
        // The note is looked up by its author, parent notebook and own id, all taken from the
        // parcel passed in.
        DBHelper.getNoteContents(note.authorId, note.parentNotebookId, note.id,
                new DBHelper.DBHelperCallback() {
                    @Override
                    public void onFinish(int result, Object data) {
                        // Any result other than RESULT_FAILED is taken as success, and data is
                        // then cast to a list of items.
                        if (result == DBHelper.RESULT_FAILED) {
                            AlertDialog.Builder diagBuilder = new AlertDialog.Builder(NoteEditorActivity.this)
                                    .setTitle("Error")
                                    .setMessage("Something went wrong while trying to retrieve the " +
                                            "contents of this note.")
                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            dialogInterface.dismiss();
                                            // The editor closes only from this OK button, after
                                            // the dialog has been dismissed.
                                            finish();
                                        }
                                    });
                            diagBuilder.create().show();
                        } else {
                            ArrayList<Object> contents = (ArrayList<Object>) data;
                            // Items are appended one by one in list order; for example, three
                            // stored items end up as rows in that same order after anything the
                            // adapter already holds.
                            for (Object item : contents) {
                                ((NoteContentAdapter) recycler.getAdapter()).addItem(item);
                            }
                        }
                    }
                });
    }

    /**
     * Opens the type picker; the chosen row comes back through onNoteContentAdderItemSelected,
     * which this activity implements for that dialog.
     */
    @Override
    public void onItemAdderClick() {
        NoteContentAdderDialog dialog = new NoteContentAdderDialog(this);
        dialog.show(getSupportFragmentManager(), "ADDER_DIALOG");
    }

    /**
     * Maps the picker row to an item type: 0 term, 1 paragraphs, 2 unordered list, 3 ordered list.
     * Each case asks for a header text, then appends a new item with that header and an empty
     * child list.
     */
    @Override
    public void onNoteContentAdderItemSelected(DialogInterface dialog, int position) {
        // The picker is dismissed first so only the text input dialog remains on screen.
        dialog.dismiss();
        String title = null;
        String hint = null;
        TextInputDialog.TextInputDialogInterface callback = null;
        switch (position) {
            case 0: // add term
                title = "Add term";
                hint = "Name of term";
                callback = new TextInputDialog.TextInputDialogInterface() {
                    @Override
                    public void onSuccess(String inputtedValue) {
                        // For example, typing "Mitosis" appends a TermDefinition whose term is
                        // "Mitosis" and whose definitions list is empty; definitions are added
                        // later from the header long-click menu.
                        NoteContentItem.TermDefinition td = new NoteContentItem.TermDefinition(inputtedValue, new ArrayList<>());
                        ((NoteContentAdapter) recycler.getAdapter()).addItem(td);
                        isNoteModified = true;
                    }

                    @Override
                    public void onCancelled() {
                        // do nothing
                    }
                };
                break;
            case 1: // add paragraphs item
                title = "Add paragraphs item";
                hint = "Paragraph description";
                callback = new TextInputDialog.TextInputDialogInterface() {
                    @Override
                    public void onSuccess(String inputtedValue) {
                        // The typed text becomes the header of a paragraphs item with no
                        // paragraphs yet.
                        NoteContentItem.Paragraphs para = new NoteContentItem.Paragraphs(inputtedValue, new ArrayList<>());
                        ((NoteContentAdapter) recycler.getAdapter()).addItem(para);
                        isNoteModified = true;
                    }

                    @Override
                    public void onCancelled() {
                        // do nothing
                    }
                };
                break;
            case 2: // add unordered list
                title = "Add unordered list";
                hint = "List title";
                callback = new TextInputDialog.TextInputDialogInterface() {
                    @Override
                    public void onSuccess(String inputtedValue) {
                        // The typed text becomes the title of an unordered list with no entries
                        // yet.
                        NoteContentItem.UnorderedList ul = new NoteContentItem.UnorderedList(inputtedValue, new ArrayList<>());
                        ((NoteContentAdapter) recycler.getAdapter()).addItem(ul);
                        isNoteModified = true;
                    }

                    @Override
                    public void onCancelled() {
                        // do nothing
                    }
                };
                break;
            case 3: // add ordered list
                title = "Add ordered list";
                hint = "List title";
                callback = new TextInputDialog.TextInputDialogInterface() {
                    @Override
                    public void onSuccess(String inputtedValue) {
                        // The typed text becomes the title of an ordered list with no entries yet.
                        NoteContentItem.OrderedList ol = new NoteContentItem.OrderedList(inputtedValue, new ArrayList<>());
                        ((NoteContentAdapter) recycler.getAdapter()).addItem(ol);
                        isNoteModified = true;
                    }

                    @Override
                    public void onCancelled() {
                        // do nothing
                    }
                };
                break;
        }
        // All four cases share one text dialog that opens empty; only its title, hint and success
        // callback differ.
        TextInputDialog inputDialog = new TextInputDialog(title, InputType.TYPE_CLASS_TEXT, hint, "", callback);
        inputDialog.show(getSupportFragmentManager(), null);
    }

    /**
     * Edits the header text of the item at position: a term name, a paragraph header or a list
     * title. The dialog opens with the current value; on success the same object is changed in
     * place and passed back with changeItem so its row is redrawn.
     */
    @Override
    public void onItemHeaderClick(Object obj, int position) {
        String title = null;
        String hint = null;
        String initialValue = null;
        TextInputDialog.TextInputDialogInterface callback = null;
        if (obj instanceof NoteContentItem.TermDefinition) {
            NoteContentItem.TermDefinition td = (NoteContentItem.TermDefinition) obj;
            title = "Rename term";
            hint = "Name of term";
            initialValue = td.getTerm();
            callback = new TextInputDialog.TextInputDialogInterface() {
                @Override
                public void onSuccess(String inputtedValue) {
                    // For example, renaming "Mitosis" to "Meiosis" changes td itself; the position
                    // captured when the dialog opened tells changeItem which row to redraw.
                    td.setTerm(inputtedValue);
                    ((NoteContentAdapter) recycler.getAdapter()).changeItem(position, td);
                    isNoteModified = true;
                }

                @Override
                public void onCancelled() {
                    // do nothing
                }
            };
        } else if (obj instanceof NoteContentItem.Paragraphs) {
            NoteContentItem.Paragraphs para = (NoteContentItem.Paragraphs) obj;
            title = "Edit paragraph header";
            hint = "Paragraph header";
            initialValue = para.getHeader();
            callback = new TextInputDialog.TextInputDialogInterface() {
                @Override
                public void onSuccess(String inputtedValue) {
                    // The header is set on the same Paragraphs object the adapter holds, then the
                    // row at position is rebound.
                    para.setHeader(inputtedValue);
                    ((NoteContentAdapter) recycler.getAdapter()).changeItem(position, para);
                    isNoteModified = true;
                }

                @Override
                public void onCancelled() {
                    // do nothing
                }
            };
        } else if (obj instanceof NoteContentItem.List) {
            NoteContentItem.List li = (NoteContentItem.List) obj;
            title = "Edit list title";
            hint = "List title";
            initialValue = li.getTitle();
            callback = new TextInputDialog.TextInputDialogInterface() {
                @Override
                public void onSuccess(String inputtedValue) {
                    // The title is set on the list object, so ordered and unordered lists share
                    // this one rename path.
                    li.setTitle(inputtedValue);
                    ((NoteContentAdapter) recycler.getAdapter()).changeItem(position, li);
                    isNoteModified = true;
                }

                @Override
                public void onCancelled() {
                    // do nothing
                }
            };
        }

        TextInputDialog dialog = new TextInputDialog(title, InputType.TYPE_CLASS_TEXT, hint, initialValue, callback);
        dialog.show(getSupportFragmentManager(), null);
    }

    /**
     * Shows a menu titled with the item's current header. Its rows, in the order of the array
     * resource, are 0 edit, 1 add a child entry and 2 delete; the switch indices below must stay
     * in step with those arrays.
     */
    @Override
    public void onItemHeaderLongClick(Object obj, int position) {

        String title = null;
        int items = 0;
        DialogInterface.OnClickListener listener = null;
        if (obj instanceof NoteContentItem.TermDefinition) {
            NoteContentItem.TermDefinition td = (NoteContentItem.TermDefinition) obj;
            title = td.getTerm();
            items = R.array.note_content_header_dialog_items_td;
            listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case 0: // edit
                            // Edit reuses the header-click flow, so it opens the same rename
                            // dialog pre-filled with the current term.
                            onItemHeaderClick(obj, position);
                            break;
                        case 1: // add definition
                            TextInputDialog.TextInputDialogInterface callback = new TextInputDialog.TextInputDialogInterface() {
                                @Override
                                public void onSuccess(String inputtedValue) {
                                    // A new definition goes to the end of the term's list, and the
                                    // whole item is then rebound at its position.
                                    td.definitions.add(inputtedValue);
                                    ((NoteContentAdapter) recycler.getAdapter()).changeItem(position, td);
                                    isNoteModified = true;
                                }

                                @Override
                                public void onCancelled() {
                                    // do nothing
                                }
                            };
                            TextInputDialog inputDialog = new TextInputDialog("Add definition", InputType.TYPE_CLASS_TEXT, "Definition", "", callback);
                            inputDialog.show(getSupportFragmentManager(), null);
                            break;
                        case 2: // delete
                            // Deletion asks for confirmation; only the DELETE button removes the
                            // row and marks the note modified, while CANCEL just closes the
                            // dialog.
                            Misc.showPositiveNegativeActionDialog(NoteEditorActivity.this,
                                    "Delete term?",
                                    "This action cannot be undone.",
                                    "DELETE",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            ((NoteContentAdapter) recycler.getAdapter()).removeItem(position);
                                            // The row at the position captured when the menu
                                            // opened is removed before the dialog closes.
                                            dialog.dismiss();
                                            isNoteModified = true;
                                        }
                                    },
                                    "CANCEL",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                            break;
                    }
                }
            };
        } else if (obj instanceof NoteContentItem.Paragraphs) {
            NoteContentItem.Paragraphs para = (NoteContentItem.Paragraphs) obj;
            title = para.getHeader();
            items = R.array.note_content_header_dialog_items_para;
            listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case 0: // edit
                            // Edit opens the header dialog for this paragraphs item.
                            onItemHeaderClick(obj, position);
                            break;
                        case 1: // add paragraph
                            TextInputDialog.TextInputDialogInterface callback = new TextInputDialog.TextInputDialogInterface() {
                                @Override
                                public void onSuccess(String inputtedValue) {
                                    // A new paragraph is appended after the existing ones, so
                                    // paragraphs keep the order in which they were added.
                                    para.paragraphs.add(inputtedValue);
                                    ((NoteContentAdapter) recycler.getAdapter()).changeItem(position, para);
                                    isNoteModified = true;
                                }

                                @Override
                                public void onCancelled() {
                                    // do nothing
                                }
                            };
                            TextInputDialog inputDialog = new TextInputDialog("Add paragraph", InputType.TYPE_CLASS_TEXT, "Paragraph", "", callback);
                            inputDialog.show(getSupportFragmentManager(), null);
                            break;
                        case 2: // delete
                            Misc.showPositiveNegativeActionDialog(NoteEditorActivity.this,
                                    "Delete?",
                                    "This action cannot be undone.",
                                    "DELETE",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            ((NoteContentAdapter) recycler.getAdapter()).removeItem(position);
                                            // The confirmation dialog closes after the paragraphs
                                            // item has been removed from the adapter.
                                            dialog.dismiss();
                                            isNoteModified = true;
                                        }
                                    },
                                    "CANCEL",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                            break;
                    }
                }
            };
        } else if (obj instanceof NoteContentItem.UnorderedList || obj instanceof NoteContentItem.OrderedList) {
            // Both list kinds share one menu and one set of actions through the common List type.
            NoteContentItem.List li = (NoteContentItem.List) obj;
            title = li.getTitle();
            items = R.array.note_content_header_dialog_items_list;
            listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case 0: // edit
                            onItemHeaderClick(obj, position);
                            break;
                        case 1: // add item
                            TextInputDialog.TextInputDialogInterface callback = new TextInputDialog.TextInputDialogInterface() {
                                @Override
                                public void onSuccess(String inputtedValue) {
                                    // New list entries go to the end, so in an ordered list the
                                    // new entry takes the next number after the last one.
                                    li.items.add(inputtedValue);
                                    ((NoteContentAdapter) recycler.getAdapter()).changeItem(position, li);
                                    isNoteModified = true;
                                }

                                @Override
                                public void onCancelled() {
                                    // do nothing
                                }
                            };
                            TextInputDialog inputDialog = new TextInputDialog("Add list item", InputType.TYPE_CLASS_TEXT, "Item", "", callback);
                            inputDialog.show(getSupportFragmentManager(), null);
                            break;
                        case 2: // delete
                            Misc.showPositiveNegativeActionDialog(NoteEditorActivity.this,
                                    "Delete list?",
                                    "This action cannot be undone.",
                                    "DELETE",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            ((NoteContentAdapter) recycler.getAdapter()).removeItem(position);
                                            dialog.dismiss();
                                            isNoteModified = true;
                                        }
                                    },
                                    "CANCEL",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                            break;
                    }
                }
            };
        }


        // Both the menu title and the row labels depend on which branch matched above.
        Misc.showOptionsDialog(NoteEditorActivity.this, title, items, listener);
    }

    /**
     * Edits one child entry (a definition, a paragraph or a list entry) of the item at
     * objPosition. childPosition indexes that item's child list: get pre-fills the dialog and set
     * replaces the entry, so the list keeps its length and order.
     */
    @Override
    public void onItemChildClick(Object obj, int objPosition, int childPosition) {
        String title = null;
        String hint = null;
        String initialValue = null;
        TextInputDialog.TextInputDialogInterface callback = null;
        if (obj instanceof NoteContentItem.TermDefinition) {
            NoteContentItem.TermDefinition td = (NoteContentItem.TermDefinition) obj;
            title = "Edit definition";
            hint = "Definition";
            initialValue = td.definitions.get(childPosition);
            callback = new TextInputDialog.TextInputDialogInterface() {
                @Override
                public void onSuccess(String inputtedValue) {
                    // For example, with definitions ["a", "b"], editing childPosition 1 to "c"
                    // gives ["a", "c"], and changeItem(objPosition, td) then redraws the parent
                    // row.
                    td.definitions.set(childPosition, inputtedValue);
                    ((NoteContentAdapter) recycler.getAdapter()).changeItem(objPosition, td);
                    isNoteModified = true;
                }

                @Override
                public void onCancelled() {
                    // do nothing
                }
            };
        } else if (obj instanceof NoteContentItem.Paragraphs) {
            NoteContentItem.Paragraphs para = (NoteContentItem.Paragraphs) obj;
            title = "Edit paragraph";
            hint = "Paragraph";
            initialValue = para.paragraphs.get(childPosition);
            callback = new TextInputDialog.TextInputDialogInterface() {
                @Override
                public void onSuccess(String inputtedValue) {
                    // The paragraph at childPosition is replaced in place and the parent row at
                    // objPosition is rebound.
                    para.paragraphs.set(childPosition, inputtedValue);
                    ((NoteContentAdapter) recycler.getAdapter()).changeItem(objPosition, para);
                    isNoteModified = true;
                }

                @Override
                public void onCancelled() {
                    // do nothing
                }
            };
        } else if (obj instanceof NoteContentItem.List) {
            NoteContentItem.List li = (NoteContentItem.List) obj;
            title = "Edit list item";
            hint = "List item";
            initialValue = li.items.get(childPosition);
            callback = new TextInputDialog.TextInputDialogInterface() {
                @Override
                public void onSuccess(String inputtedValue) {
                    // The entry at childPosition is replaced and the list row at objPosition is
                    // redrawn with it.
                    li.items.set(childPosition, inputtedValue);
                    ((NoteContentAdapter) recycler.getAdapter()).changeItem(objPosition, li);
                    isNoteModified = true;
                }

                @Override
                public void onCancelled() {
                    // do nothing
                }
            };
        }

        TextInputDialog dialog = new TextInputDialog(title, InputType.TYPE_CLASS_TEXT, hint, initialValue, callback);
        dialog.show(getSupportFragmentManager(), null);
    }

    /**
     * Menu for a single child entry with two rows: row 0 edits, and any other row leads to a
     * delete confirmation naming the kind of entry.
     */
    @Override
    public void onItemChildLongClick(Object obj, int objPosition, int childPosition) {
        int items = 0;
        String theWordToBeDeleted = null;
        if (obj instanceof NoteContentItem.TermDefinition) {
            items = R.array.note_content_child_dialog_items_definition;
            theWordToBeDeleted = "definition";
        } else if (obj instanceof NoteContentItem.Paragraphs) {
            items = R.array.note_content_child_dialog_items_paragraph;
            theWordToBeDeleted = "paragraph";
        } else if (obj instanceof NoteContentItem.List) {
            items = R.array.note_content_child_dialog_items_list_item;
            theWordToBeDeleted = "item";
        }

        // The word is copied into a local that is never reassigned, because the anonymous listener
        // below can only capture effectively final locals, and theWordToBeDeleted is assigned in
        // several branches.
        String finalUnitItem = theWordToBeDeleted;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) { // edit
                    onItemChildClick(obj, objPosition, childPosition);
                } else { // delete
                    // For a definition the confirmation is titled "Delete definition"; for a list
                    // entry it is "Delete item".
                    Misc.showPositiveNegativeActionDialog(NoteEditorActivity.this,
                            "Delete " + finalUnitItem,
                            "This action cannot be undone.",
                            "DELETE",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    ((NoteContentAdapter) recycler.getAdapter()).removeItemChild(objPosition, childPosition);
                                    // removeItemChild drops only the one child entry; the parent
                                    // item stays in the list.
                                    isNoteModified = true;
                                }
                            },
                            "CANCEL",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                }
            }
        };
        // The child menu has no title, only the rows from the chosen array.
        Misc.showOptionsDialog(NoteEditorActivity.this, null, items, listener);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu offers OCR, play and delete; delete is shown or hidden in onPrepareOptionsMenu.
        getMenuInflater().inflate(R.menu.menu_note_editor, menu);
        return true;
    }

    /**
     * Delete applies only to a stored note, so it is hidden while note is null.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Hide the delete note option if this is a new note
        if (note == null) {
            menu.findItem(R.id.menu_note_editor_delete).setVisible(false);
        } else {
            menu.findItem(R.id.menu_note_editor_delete).setVisible(true);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case android.R.id.home:
                // The toolbar's up arrow goes through onBackPressed, so it gets the same checks
                // and saving as the back key.
                onBackPressed();
                handled = true;
                break;
            case R.id.menu_note_editor_ocr:
                startOCR();
                handled = true;
                break;
            case R.id.menu_note_editor_play:
                play();
                handled = true;
                break;
            case R.id.menu_note_editor_delete:
                // Deleting the whole note needs confirmation; CANCEL only closes the dialog.
                Misc.showPositiveNegativeActionDialog(NoteEditorActivity.this,
                        "Delete note?",
                        "This action can not be undone.",
                        "DELETE",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The result is set before finish so the caller receives
                                // RESULT_EXISTING_NOTE_DELETED; deleteNote takes no callback here,
                                // so the activity closes at once.
                                DBHelper.deleteNote(NoteEditorActivity.this, note);
                                setResult(RESULT_EXISTING_NOTE_DELETED);
                                finish();
                            }
                        },
                        "CANCEL",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }
                );
                handled = true;
                break;
            default:
                // Items not handled here go to the superclass.
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    /**
     * Stores the note when needed, then opens GameActivity with a one-element "NOTES_TO_PLAY" list
     * holding this note and the current theme.
     */
    private void play() {
        // As in onBackPressed, a dataset holding only the adder entry counts as empty, and a note
        // needs a title before it is stored.
        if (((NoteContentAdapter) recycler.getAdapter()).dataset.size() == 1) {
            // For example, a note with a title but no content items stops here and is not stored.
            Misc.showDismissOnlyDialog(NoteEditorActivity.this, "Cannot start game", "There's nothing to play here.");
        } else if (fieldTitle.getText().toString().trim().length() == 0) {
            Misc.showDismissOnlyDialog(this, "Enter a title", "You forgot to type the title of this note. Enter a title first in order to save it.");
        } else {
            Intent intent = new Intent(NoteEditorActivity.this, GameActivity.class);
            intent.putExtra("THEME", theme);

            ArrayList<Note> notesToPlay = new ArrayList<>();
            if (note == null) { // New note
                // This is set before the add. onBackPressed will later see note as non-null, and
                // the flag makes it report the note as added, not edited.
                isNewNotePlayedAlready = true;
                // The game starts only inside the callback, once addNote hands back the stored
                // Note; the callback also makes this a stored note, so later saves go through
                // editNote instead of adding a second copy.
                DBHelper.addNote(parentNotebookId, fieldTitle.getText().toString().trim(),
                        ((NoteContentAdapter) recycler.getAdapter()).dataset, theme,
                        new DBHelper.DBHelperCallback() {
                            @Override
                            public void onFinish(int result, Object data) {
                                // The callback reads data as the stored Note and keeps it as the
                                // current note.
                                Note addedNote = (Note) data;
                                note = addedNote; // Set the current note to the newly added one
                                notesToPlay.add(addedNote);
                                intent.putExtra("NOTES_TO_PLAY", notesToPlay);
                                startActivity(intent);
                            }
                        });
                // Everything so far is stored now; only later changes are saved on back.
                isNoteModified = false;
            } else {
                // An existing note is saved before playing only when one of its items changed, and
                // the same note object is then handed to the game.
                if (isNoteModified) {
                    DBHelper.editNote(note, fieldTitle.getText().toString().trim(),
                            ((NoteContentAdapter) recycler.getAdapter()).dataset);
                }
                notesToPlay.add(note);
                intent.putExtra("NOTES_TO_PLAY", notesToPlay);
                startActivity(intent);
            }
        }
    }

    private void startOCR() {
        // The OCR screen gets the same theme, and its result comes back under REQUEST_CODE_OCR.
        Intent intent = new Intent(this, OCRActivity.class);
        intent.putExtra("THEME", theme);
        startActivityForResult(intent, REQUEST_CODE_OCR);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // OCR sends back a bunch of parsed items
        if (requestCode == REQUEST_CODE_OCR && resultCode == RESULT_OK) {
            // The note counts as modified as soon as OCR returns successfully, whether or not the
            // returned list has entries.
            isNoteModified = true;
            // The parsed items come back in the "APPEND" extra as Parcelables.
            ArrayList<Parcelable> itemsToAdd = data.getParcelableArrayListExtra("APPEND");
            // Each parsed item is appended after the existing ones in the order returned; for
            // example, three items from OCR become the last three rows.
            for (Parcelable p : itemsToAdd) {
                ((NoteContentAdapter) recycler.getAdapter()).addItem(p);
            }
        }
    }

    /**
     * Applies the save rules for both the back key and the up arrow. A title counts as empty when
     * it holds only whitespace, since it is trimmed first: "   " is empty, " Cells " is not.
     */
    @Override
    public void onBackPressed() {
        boolean isTitleEmpty = fieldTitle.getText().toString().trim().length() == 0;
        boolean isContentsEmpty = false;
        // For an existing note, empty contents alone select the delete-or-keep dialog, whatever
        // the title, so the title prompt appears only when there is at least one item.
        if (((NoteContentAdapter) recycler.getAdapter()).dataset.size() == 1) {
            // Empty anyway, since dataset has at least one item, which is
            // the item adder view itself
            isContentsEmpty = true;
        }

        // Note is new
        if (note == null) {
            // New note: nothing entered cancels, a missing title prompts, no items offers discard
            // or keep editing, and a title with items is stored.
            if (isTitleEmpty && isContentsEmpty) {
                // Both title and contents are empty. Just cancel.
                setResult(RESULT_NEW_NOTE_CANCELLED);
                finish();
            } else if (isTitleEmpty) {
                // Title is empty
                Misc.showDismissOnlyDialog(this, "Enter a title", "You forgot to type the title of this note. Enter a title first in order to save it.");
            } else if (isContentsEmpty) {
                // Offer to add contents or cancel
                Misc.showPositiveNegativeActionDialog(this,
                        "Add at least one item",
                        "A note should have at least one item in its contents.",
                        "DISCARD NOTE",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                setResult(RESULT_NEW_NOTE_CANCELLED);
                                // Discarding a new note that has a title but no items reports it
                                // as cancelled, the same as leaving it blank.
                                finish();
                            }
                        },
                        "KEEP EDITING",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
            } else {
                // Contents are not empty
                // So... save it
                DBHelper.addNote(parentNotebookId, fieldTitle.getText().toString().trim(),
                        ((NoteContentAdapter) recycler.getAdapter()).dataset, theme, null);
                // addNote is called with a null callback, so the activity finishes without waiting
                // for the store; for example, title "Cells" with two items is stored and reported
                // as RESULT_NEW_NOTE_ADDED.
                setResult(RESULT_NEW_NOTE_ADDED);
                finish();
            }

        } else {
            // Note is NOT new
            if (isTitleEmpty && isContentsEmpty || isContentsEmpty) {
                // Both title and contents are empty
                // OR
                // Contents are empty

                // Offer options
                // 1. Delete the whole note
                // 2. Just stay and continue editing
                Misc.showPositiveNegativeActionDialog(NoteEditorActivity.this,
                        "Wait a second...",
                        "This note is currently empty. A note should have a title and at least one item in its contents.\n\nWhat would you like to do?",
                        "DELETE NOTE",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // An existing note emptied of its items can be deleted from here;
                                // the caller is told it was deleted.
                                DBHelper.deleteNote(NoteEditorActivity.this, note);
                                dialog.dismiss();
                                setResult(RESULT_EXISTING_NOTE_DELETED);
                                finish();
                            }
                        },
                        "KEEP EDITING",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Keep editing only closes the dialog, leaving the activity and
                                // its unsaved changes open.
                                dialog.dismiss();
                            }
                        });
            } else if (isTitleEmpty) {
                // Title is empty
                // Ask the user to enter a new title
                Misc.showDismissOnlyDialog(this, "Enter a title", "You forgot to type the title of this note. Enter a title first in order to save it.");
            } else {
                // Everything seems to be okay
                // Save it
                if (!isNoteModified &&
                        note.title.equals(fieldTitle.getText().toString())) {
                    // Nothing has changed. A new note that was played is stored already, and the
                    // caller is still told it was added.
                    if (isNewNotePlayedAlready) {
                        // Without the played flag this path sets no result, so the caller receives
                        // RESULT_CANCELED for an untouched existing note.
                        setResult(RESULT_NEW_NOTE_ADDED);
                    }
                    finish();
                } else {
                    // The title is stored trimmed. Changes made after a new note was played are
                    // saved over it, and the caller is told it was added.
                    DBHelper.editNote(note, fieldTitle.getText().toString().trim(),
                            ((NoteContentAdapter) recycler.getAdapter()).dataset);
                    // The unchanged check compares the stored title with the untrimmed field text,
                    // so stored "Cells" against a field reading "Cells " lands here and saves the
                    // trimmed "Cells".
                    setResult(isNewNotePlayedAlready ? RESULT_NEW_NOTE_ADDED : RESULT_EXISTING_NOTE_CHANGED);
                    finish();
                }
            }
        }
    }
}
