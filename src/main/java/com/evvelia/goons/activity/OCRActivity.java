/*
 * Turns photographed or picked images into text with Tesseract and lets the user cut that text
 * into structured note items that are handed back to the calling screen. A chosen image is shown
 * in an overlay while a background task runs recognition; the result is shown there for
 * correction, then appended to one large text field. Picking an item type from the adder dialog
 * sets currentType and swaps in a custom selection menu, so selected text becomes the header or a
 * child in the visualizer card. Confirming stores the item in itemsToAdd, and pressing back
 * returns all stored items as the activity result.
 */
package com.evvelia.goons.activity;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.googlecode.tesseract.android.TessBaseAPI;
import com.evvelia.goons.R;
import com.evvelia.goons.dialog.NoteContentAdderDialog;
import com.evvelia.goons.model.NoteContentItem;
import com.evvelia.goons.util.Misc;
import com.evvelia.goons.widget.editor.note.DefinitionView;
import com.evvelia.goons.widget.editor.note.OrderedListItemView;
import com.evvelia.goons.widget.editor.note.ParagraphView;
import com.evvelia.goons.widget.editor.note.UnorderedListItemView;

import java.io.IOException;
import java.util.ArrayList;

public class OCRActivity extends AppCompatActivity {

    /**
     * Request codes that onActivityResult uses to tell a camera result from a picked-file result.
     */
    static final int REQUEST_IMAGE_CAPTURE = 0;
    static final int PICK_IMAGE = 1;

    /**
     * Accumulates every appended OCR result; text is selected from here to build note items.
     */
    public EditText allExtractedText;
    /**
     * Holds the OCR result of the current image so the user can correct it before appending.
     */
    EditText edittext;

    ScrollView scroller;
    FrameLayout emptyState;

    /**
     * Overlay shown while an image is processed; its visibility decides what onBackPressed does.
     */
    RelativeLayout actual;
    RelativeLayout actualLoading;
    FloatingActionButton fabAppend;
    /**
     * Assigned only by extractTextFromBitmap, so it is still null if no image has been processed
     * yet.
     */
    TextExtracterASyncTask task;

    CardView visualizer;
    ImageView image;
    ImageView visualizerIndicator;
    ImageButton visualizerCancel;
    ImageButton visualizerOk;
    TextView visualizerHeader;
    TextView visualizerEmpty;
    LinearLayout visualizerStack;

    RelativeLayout main;
    RelativeLayout bottom;
    Button adder;

    /**
     * Closes the visualizer and drops the custom selection menu so normal text selection returns.
     * okListener reuses it through performClick to reset the screen after saving an item.
     */
    View.OnClickListener cancelListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            visualizer.setVisibility(View.GONE);
            allExtractedText.setRawInputType(InputType.TYPE_CLASS_TEXT);
            allExtractedText.setTextIsSelectable(true);
            allExtractedText.setCustomSelectionActionModeCallback(null);
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            adder.setVisibility(View.VISIBLE);
        }
    };

    /**
     * Checks that the item has a header and at least one child, then builds the item from the
     * visualizer contents.
     */
    View.OnClickListener okListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The header is trimmed first, so a header of only spaces is rejected like an empty
            // one.
            if (visualizerHeader.getText().toString().trim().length() == 0) {
                Misc.showDismissOnlyDialog(OCRActivity.this, "Error", "Item must have a header.");
            } else if (visualizerStack.getChildCount() == 0) {
                Misc.showDismissOnlyDialog(OCRActivity.this, "Error", "Item must have at least one child content.");
            } else {
                String header = visualizerHeader.getText().toString().trim();
                ArrayList<String> children = new ArrayList<>();
                // Children keep their order in the stack; any view not of the four content types
                // is skipped.
                for (int x = 0; x < visualizerStack.getChildCount(); x++) {
                    View view = visualizerStack.getChildAt(x);
                    if (view instanceof DefinitionView) {
                        children.add(((DefinitionView) view).editText.getText().toString());
                    } else if (view instanceof ParagraphView) {
                        children.add(((ParagraphView) view).editText.getText().toString());
                    } else if (view instanceof UnorderedListItemView) {
                        children.add(((UnorderedListItemView) view).editText.getText().toString());
                    } else if (view instanceof OrderedListItemView) {
                        children.add(((OrderedListItemView) view).editText.getText().toString());
                    }
                }

                Object o;
                // Type indices come from the adder dialog: 0 term definition, 1 paragraphs, 2
                // unordered list; any other value becomes an ordered list.
                if (currentType == 0) {
                    o = new NoteContentItem.TermDefinition(header, children);
                } else if (currentType == 1) {
                    o = new NoteContentItem.Paragraphs(header, children);
                } else if (currentType == 2) {
                    o = new NoteContentItem.UnorderedList(header, children);
                } else {
                    o = new NoteContentItem.OrderedList(header, children);
                }

                // Items stay in the list until back is pressed. The visualizer views themselves
                // are not cleared here but when the next type is chosen.
                itemsToAdd.add(o);
                visualizerCancel.performClick();
                Toast.makeText(OCRActivity.this, "Item added", Toast.LENGTH_SHORT).show();
            }

        }
    };

    /**
     * Index of the item type being built; read by the selection callback, addChild and okListener.
     */
    int currentType;
    ArrayList<Object> itemsToAdd = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be applied before super.onCreate and setContentView so the inflated views
        // use it.
        setTheme(Misc.getTheme(getIntent().getStringExtra("THEME")));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ocr);

        scroller = (ScrollView) findViewById(R.id.fragment_ocr_extracted_text_scroller);
        allExtractedText = (EditText) findViewById(R.id.fragment_ocr_extracted_text_edittext);
        actual = (RelativeLayout) findViewById(R.id.activity_ocr_scanner_actual);
        edittext = (EditText) findViewById(R.id.scanner_actual_edittext);

        visualizer = (CardView) findViewById(R.id.visualizer);
        visualizerIndicator = (ImageView) findViewById(R.id.visualizer_indicator);
        visualizerCancel = (ImageButton) findViewById(R.id.visualizer_action_cancel);
        visualizerCancel.setOnClickListener(cancelListener);
        visualizerOk = (ImageButton) findViewById(R.id.visualizer_action_ok);
        visualizerOk.setOnClickListener(okListener);
        visualizerStack = (LinearLayout) findViewById(R.id.visualizer_children);
        visualizerHeader = (TextView) findViewById(R.id.visualizer_edittext);
        visualizerEmpty = (TextView) findViewById(R.id.visualizer_empty);
        bottom = (RelativeLayout) findViewById(R.id.bottom);
        adder = (Button) findViewById(R.id.adder);
        adder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NoteContentAdderDialog dialog = new NoteContentAdderDialog(new NoteContentAdderDialog.NoteContentAdderListener() {
                    @Override
                    public void onNoteContentAdderItemSelected(DialogInterface dialog, int which) {
                        // These values match the which index passed by the dialog and the type
                        // numbers used elsewhere in the class.
                        final int TYPE_TERM_DEFINITION = 0;
                        final int TYPE_PARAGRAPH = 1;
                        final int TYPE_UNORDERED_LIST = 2;
                        final int TYPE_ORDERED_LIST = 3;

                        // Puts the text field in selection mode with the custom menu. The keyboard
                        // is kept hidden and the layout unresized so selecting does not shift the
                        // screen.
                        allExtractedText.setRawInputType(InputType.TYPE_CLASS_TEXT);
                        allExtractedText.setTextIsSelectable(true);
                        allExtractedText.setCustomSelectionActionModeCallback(callback);
                        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                        currentType = which;
                        if (which == TYPE_TERM_DEFINITION) {
                            visualizerIndicator.setImageDrawable(ContextCompat.getDrawable(OCRActivity.this, R.drawable.ic_note_item_td_black_24dp));
                        } else if (which == TYPE_PARAGRAPH) {
                            visualizerIndicator.setImageDrawable(ContextCompat.getDrawable(OCRActivity.this, R.drawable.ic_note_item_paragraph_black_24dp));
                        } else if (which == TYPE_UNORDERED_LIST) {
                            visualizerIndicator.setImageDrawable(ContextCompat.getDrawable(OCRActivity.this, R.drawable.ic_note_item_list_unordered_black_24dp));
                        } else if (which == TYPE_ORDERED_LIST) {
                            visualizerIndicator.setImageDrawable(ContextCompat.getDrawable(OCRActivity.this, R.drawable.ic_note_item_list_ordered_black_24dp));
                        }
                        // Clears any header and children left from the previous item before
                        // showing the card.
                        visualizerHeader.setText("");
                        visualizerEmpty.setVisibility(View.VISIBLE);
                        visualizerStack.removeAllViews();
                        adder.setVisibility(View.GONE);
                        visualizer.setVisibility(View.VISIBLE);
                        dialog.dismiss();
                    }
                });

                dialog.show(getSupportFragmentManager(), null);
            }
        });
        emptyState = (FrameLayout) findViewById(R.id.fragment_ocr_extracted_text_empty_state);

        Toolbar toolbar = (Toolbar) findViewById(R.id.activity_ocr_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // Theme-based color applied to the toolbar title.
        final int textPrimary = Misc.getColorIdBasedOnTheme(this, getIntent().getStringExtra("THEME"), "textPrimary");
        toolbar.setTitleTextColor(textPrimary);

        final SharedPreferences pref = getSharedPreferences("firstTime", MODE_PRIVATE);
        // The help dialog shows until the user confirms with the checkbox ticked; the flag
        // defaults to true. It cannot be cancelled, so OK is the only way out.
        if (pref.getBoolean("ocr", true)) {
            final View view = getLayoutInflater().inflate(R.layout.dialog_help_ocr, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setTitle("Help")
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The checkbox is read when OK is pressed, so its final state at that
                            // moment decides whether the flag is saved.
                            CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkbox);
                            if (checkBox.isChecked()) {
                                pref.edit().putBoolean("ocr", false).commit();
                            }
                            dialog.dismiss();
                        }
                    })
                    .setCancelable(false)
                    .setView(view);

            builder.create().show();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_ocr, menu);
        // Both menu icons are tinted with the theme's primary text color; SRC_ATOP keeps each
        // icon's shape and replaces its color.
        int textPrimary = Misc.getColorIdBasedOnTheme(this, getIntent().getStringExtra("THEME"), "textPrimary");
        MenuItem camera = menu.findItem(R.id.menu_ocr_camera);
        Drawable drawable = camera.getIcon();
        drawable.setColorFilter(textPrimary, PorterDuff.Mode.SRC_ATOP);
        camera.setIcon(drawable);

        MenuItem file = menu.findItem(R.id.menu_ocr_file);
        drawable = file.getIcon();
        drawable.setColorFilter(textPrimary, PorterDuff.Mode.SRC_ATOP);
        file.setIcon(drawable);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        } else if (item.getItemId() == R.id.menu_ocr_camera) {
            dispatchCapturePhotoIntent();
        } else if (item.getItemId() == R.id.menu_ocr_file) {
            dispatchGetExistingPhotoIntent();
        }
        return true;
    }

    private void dispatchCapturePhotoIntent() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // If no app can take a picture, the tap does nothing.
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
        }
    }

    /**
     * Asks any app that offers image content to return one; the result arrives under PICK_IMAGE.
     */
    private void dispatchGetExistingPhotoIntent() {
        Intent getIntent = new Intent(Intent.ACTION_GET_CONTENT);
        getIntent.setType("image/*");
        startActivityForResult(getIntent, PICK_IMAGE);
    }

    @Override
    public void onBackPressed() {
        // While the OCR overlay is open, back cancels the running task and closes the overlay
        // instead of leaving.
        if (actual.getVisibility() == View.VISIBLE) {
            task.cancel(true);
            actual.setVisibility(View.GONE);
        } else {
            // A result is set only when at least one item was built; otherwise the activity
            // finishes without setting one.
            if (itemsToAdd != null && itemsToAdd.size() > 0) {
                Intent intent = new Intent();
                intent.putExtra("APPEND", itemsToAdd);
                setResult(RESULT_OK, intent);
            }
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == PICK_IMAGE) {
            if (resultCode == RESULT_OK) {
                try {
                    Uri uri = data.getData();
                    // Decodes the full image behind the returned uri; a read failure is shown to
                    // the user as its message.
                    Bitmap bitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), uri);
                    extractTextFromBitmap(bitmap);
                } catch (IOException e) {
                    Misc.showDismissOnlyDialog(this, "Error", e.getMessage());
                }
            }
        } else if (requestCode == REQUEST_IMAGE_CAPTURE) {
            if (resultCode == RESULT_OK) {
                // Without an output uri, the camera app returns only a small thumbnail bitmap
                // under the "data" extra.
                Bundle extras = data.getExtras();
                Bitmap bitmap = (Bitmap) extras.get("data");
                extractTextFromBitmap(bitmap);
            }
        }
    }

    /**
     * Replaces the standard text-selection menu while an item is being composed, so a selection
     * can only become a header or a child.
     */
    ActionMode.Callback callback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();
            mode.setTitle("");
            inflater.inflate(R.menu.menu_contextual_ocr, menu);

            // Labels follow the current type; for a type outside 0 to 3 both titles stay empty.
            String headerString = "";
            String childString = "";
            if (currentType == 0) {
                headerString = "TERM";
                childString = "DEFINITION";
            } else if (currentType == 1) {
                headerString = "HEADER";
                childString = "PARAGRAPH";
            } else if (currentType == 2 || currentType == 3) {
                headerString = "LIST TITLE";
                childString = "LIST ITEM";
            }

            MenuItem header = menu.findItem(R.id.menu_contextual_ocr_header);
            header.setTitle(headerString);
            MenuItem child = menu.findItem(R.id.menu_contextual_ocr_child);
            child.setTitle(childString);

            // Removing the standard actions leaves only the two custom actions in the menu.
            menu.removeItem(android.R.id.selectAll);
            menu.removeItem(android.R.id.copy);
            menu.removeItem(android.R.id.cut);
            menu.removeItem(android.R.id.paste);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // A selection made backwards starts after it ends, so the smaller bound comes first.
            int start = Math.min(allExtractedText.getSelectionStart(), allExtractedText.getSelectionEnd());
            int end = Math.max(allExtractedText.getSelectionStart(), allExtractedText.getSelectionEnd());
            // For a backward selection from 10 to 4, start is 4 and end is 10, giving six
            // characters. An empty selection gives an empty string.
            String selected = allExtractedText.getText().toString().substring(start, end);
            if (item.getItemId() == R.id.menu_contextual_ocr_header) {
                // The header is replaced by each new selection, while each child selection adds
                // another view.
                visualizerHeader.setText(selected);
            } else if (item.getItemId() == R.id.menu_contextual_ocr_child) {
                Toast.makeText(OCRActivity.this, selected, Toast.LENGTH_SHORT).show();
                addChild(selected);
            }
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {

        }
    };

    /**
     * Builds a child view for the current type and adds it to the visualizer. An ordered item is
     * numbered one past the current count, so with two items already present the new one shows 3.
     */
    public void addChild(String str) {

        View view;
        if (currentType == 0) {
            view = new DefinitionView(this, str);
        } else if (currentType == 1) {
            view = new ParagraphView(this, str);
        } else if (currentType == 2) {
            view = new UnorderedListItemView(this, str);
        } else {
            view = new OrderedListItemView(this, visualizerStack.getChildCount() + 1, str);
        }

        final View view1 = view;
        // Tapping a child asks for confirmation before removing it; the empty placeholder is
        // refreshed after removal.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Misc.showPositiveNegativeActionDialog(OCRActivity.this, "Remove item?", "This action can not be undone.", "REMOVE",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                visualizerStack.removeView(view1);
                                toggleEmptyState();
                                dialog.dismiss();
                            }
                        }, "CANCEL", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
            }
        });
        visualizerStack.addView(view);
        toggleEmptyState();
    }

    /**
     * Shows the placeholder text when the visualizer has no children and hides it otherwise.
     */
    public void toggleEmptyState() {
        if (visualizerStack == null || visualizerStack.getChildCount() == 0) {
            visualizerEmpty.setVisibility(View.VISIBLE);
        } else {
            visualizerEmpty.setVisibility(View.GONE);
        }
    }

    /**
     * The status bar call needs API 21; the version check below guards it, so the lint warning is
     * suppressed.
     */
    @SuppressLint("NewApi")
    private void extractTextFromBitmap(Bitmap bitmap) {
        // Clears the previous result so stale text is not shown while the new image is processed.
        edittext.setText("");

        ImageView image = (ImageView) findViewById(R.id.scanner_actual_image);
        image.setImageBitmap(bitmap);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Turns the status bar black while the overlay is shown, on versions that support it.
            getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.black));
        }

        actualLoading = (RelativeLayout) findViewById(R.id.scanner_actual_loading);
        actualLoading.setVisibility(View.VISIBLE);
        actual.setVisibility(View.VISIBLE);

        fabAppend = (FloatingActionButton) findViewById(R.id.fabDone);

        // A new task runs for each image; keeping it in the field lets back cancel it.
        task = new TextExtracterASyncTask();
        task.execute(bitmap);
    }

    private class TextExtracterASyncTask extends AsyncTask<Bitmap, Void, String> {

        @Override
        protected String doInBackground(Bitmap... params) {
            Bitmap bitmap = params[0];
            String extracted;
            TessBaseAPI api = new TessBaseAPI();
            api.setDebug(false);
            api.init(Environment.getExternalStorageDirectory().getAbsolutePath() + "/goons", "eng");
            api.setImage(bitmap);
            // Blocks until recognition of the whole image is finished.
            extracted = api.getUTF8Text();
            api.end();

            return extracted;
        }

        @Override
        protected void onPostExecute(String result) {
            Misc.showDismissOnlyDialog(OCRActivity.this, "Note", "Please check for incorrect spelling. You can tap on the text on the lower half of the screen to edit it.");
            // Collapses blank lines in a single pass: "a\n\nb" becomes "a\nb", while three
            // newlines in a row become two.
            result = result.replace("\n\n", "\n");
            edittext.setText(result);

            // The append action is wired only once a result exists. It removes its own listener,
            // so later taps do nothing until the next result arrives.
            fabAppend.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The empty placeholder is hidden once any text has been appended.
                    emptyState.setVisibility(View.GONE);
                    // Each block is preceded by a blank line, including the first, so the field
                    // starts with two newlines.
                    allExtractedText.append("\n\n" + edittext.getText().toString());
                    Misc.showDismissOnlyDialog(v.getContext(), "Done", "The extracted text is now appended to the end of the text field.");
                    fabAppend.setOnClickListener(null);
                    actual.setVisibility(View.GONE);

                    scroller.setVisibility(View.VISIBLE);
                    bottom.setVisibility(View.VISIBLE);
                }
            });
            // Hides the loading view and reveals the append button only after the result is in
            // place.
            actualLoading.setVisibility(View.GONE);
            fabAppend.show();
        }
    }
}
