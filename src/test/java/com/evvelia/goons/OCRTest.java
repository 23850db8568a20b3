/*
 * Robolectric tests of the OCR screen opened from the note editor. Each test feeds the screen a
 * picture from a picked file or a camera result and waits for the background scan. The found text
 * is edited, and selections of it become a note item that goes back to the editor and is saved.
 * The helpers do one job each: picture draws the test image, file writes it out, scanned waits for
 * the scan, select works the text field's selection menu as a user would, and delivered passes a
 * result intent through a Parcel. Native graphics mode makes the drawn letters real pixels for the
 * recognizer.
 */
package com.evvelia.goons;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Parcel;
import android.provider.MediaStore;
import android.text.Selection;
import android.view.ActionMode;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.evvelia.goons.activity.ManagerActivity;
import com.evvelia.goons.activity.NoteEditorActivity;
import com.evvelia.goons.activity.OCRActivity;
import com.evvelia.goons.util.DBHelper;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = OCRTest.ShadowMedia.class)
public class OCRTest extends AppTest {

    /**
     * Robolectric's own MediaStore.Images.Media.getBitmap gives a blank 100x100 picture; this one
     * reads the picked file as Android does (the content resolver's stream, decoded).
     */
    @Implements(MediaStore.Images.Media.class)
    public static class ShadowMedia {
        @Implementation
        protected static Bitmap getBitmap(ContentResolver resolver, Uri uri) throws IOException {
            // try-with-resources closes the resolver's stream once decoding ends; BitmapFactory
            // returns null instead of throwing if the bytes are not an image.
            try (InputStream in = resolver.openInputStream(uri)) {
                return BitmapFactory.decodeStream(in);
            }
        }
    }

    @Test
    public void readTextFromAPictureIntoANote() throws IOException {
        // The note starts with one item, so the test can check that the scanned item is added
        // after it and does not replace it.
        ManagerActivity manager = NotesTest.inNotebook();
        NoteEditorActivity editor = NotesTest.newEditor(manager);
        NotesTest.title(editor, "Cells");
        NotesTest.addItem(editor, 1, "Membrane", "A thin layer");

        shadowOf(editor).clickMenuItem(R.id.menu_note_editor_ocr);
        OCRActivity ocr = next(editor, OCRActivity.class);
        // The editor passes its theme on to the OCR screen as the THEME extra.
        assertEquals("green", ocr.getIntent().getStringExtra("THEME"));
        // The first visit shows a help dialog; ticking its checkbox is what keeps it away at the
        // end of this test.
        assertEquals("Help", dialogTitle());
        ((CheckBox) latestDialog().findViewById(R.id.checkbox)).setChecked(true);
        NotesTest.button(android.content.DialogInterface.BUTTON_POSITIVE);

        shadowOf(ocr).clickMenuItem(R.id.menu_ocr_file);
        Intent pick = shadowOf(ocr).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // The picker answers with a file URI, which ShadowMedia reads through the content resolver
        // and decodes.
        shadowOf(ocr).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(file(picture("NUCLEUS", "HOLDS THE DNA")))));
        EditText found = scanned(ocr);
        // Two drawn lines come back as two lines of text joined by a newline.
        assertEquals("NUCLEUS\nHOLDS THE DNA", found.getText().toString());
        // The added line shows that the done button carries over the edited field, not only what
        // the scan found.
        found.setText(found.getText() + "\nRIBOSOME");
        ocr.findViewById(R.id.fabDone).performClick();
        idle();
        EditText text = ocr.allExtractedText;
        // The extracted field now holds two line breaks and then the scanned block.
        assertEquals("\n\nNUCLEUS\nHOLDS THE DNA\nRIBOSOME", text.getText().toString());

        ocr.findViewById(R.id.adder).performClick();
        idle();
        ((ViewGroup) latestDialog().findViewById(R.id.dialog_note_content_adder_stack)).getChildAt(0).performClick();
        idle();
        ocr.findViewById(R.id.visualizer_action_ok).performClick();
        // Validation checks the header first and the children only after that, so each message
        // shows in turn.
        assertEquals("Item must have a header.", dialogText(android.R.id.message));
        select(text, "NUCLEUS", R.id.menu_contextual_ocr_header, "TERM");
        ocr.findViewById(R.id.visualizer_action_ok).performClick();
        assertEquals("Item must have at least one child content.", dialogText(android.R.id.message));
        select(text, "HOLDS THE DNA", R.id.menu_contextual_ocr_child, "DEFINITION");
        ocr.findViewById(R.id.visualizer_action_ok).performClick();
        idle();
        assertEquals("Item added", ShadowToast.getTextOfLatestToast());

        ocr.onBackPressed();
        assertTrue(ocr.isFinishing());
        // Back finishes the screen with a result, and the editor receives it after a trip through
        // a Parcel, as a real hand-off between activities would do.
        shadowOf(editor).receiveResult(ocr.getIntent(), shadowOf(ocr).getResultCode(),
                delivered(shadowOf(ocr).getResultIntent()));
        idle();
        assertEquals("[Membrane, NUCLEUS]", NotesTest.headers(editor).toString());
        NotesTest.back(manager, editor);
        // A tile reads as the title, a bar, and then the item headers joined by commas.
        assertEquals("Cells|Membrane,NUCLEUS", NotesTest.tiles(manager).get(0));
        String key = NotesTest.read(DBHelper.currentUserNotesRef.child(NotesTest.notebookId())).getChildren().iterator().next().getKey();
        // The stored contents keep the first item as "para" and the OCR item as "td", in that
        // order.
        assertEquals("[{\"type\":\"para\",\"header\":\"Membrane\",\"children\":[\"A thin layer\"]},"
                        + "{\"type\":\"td\",\"header\":\"NUCLEUS\",\"children\":[\"HOLDS THE DNA\"]}]",
                NotesTest.read(DBHelper.currentUserNoteContentsRef.child(NotesTest.notebookId() + "/" + key)).getValue());

        // If the help dialog opened again, latestDialog would return a new object and assertSame
        // would fail.
        Object before = latestDialog();
        editor = NotesTest.open(manager, 0);
        shadowOf(editor).clickMenuItem(R.id.menu_note_editor_ocr);
        next(editor, OCRActivity.class);
        assertSame(before, latestDialog());
    }

    @Test
    public void aPhotoIsReadWhereACameraAppAnswers() {
        ManagerActivity manager = NotesTest.inNotebook();
        NoteEditorActivity editor = NotesTest.newEditor(manager);
        shadowOf(editor).clickMenuItem(R.id.menu_note_editor_ocr);
        OCRActivity ocr = next(editor, OCRActivity.class);
        shadowOf(ocr).clickMenuItem(R.id.menu_ocr_camera);
        // Nothing answers ACTION_IMAGE_CAPTURE yet, so the camera action starts no activity.
        assertNull(shadowOf(ocr).getNextStartedActivity());

        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.applicationInfo = new ApplicationInfo();
        camera.activityInfo.packageName = camera.activityInfo.applicationInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.Camera";
        // The package manager shadow only resolves the capture intent once an activity with its
        // package and application info is registered for it.
        shadowOf(ocr.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        shadowOf(ocr).clickMenuItem(R.id.menu_ocr_camera);
        Intent take = shadowOf(ocr).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, take.getAction());
        // The camera result carries the photo as a Bitmap in the "data" extra.
        shadowOf(ocr).receiveResult(take, Activity.RESULT_OK, new Intent().putExtra("data", picture("MITOSIS")));
        assertEquals("MITOSIS", scanned(ocr).getText().toString());
    }

    @Test
    public void aSelectionMadeBackwardsTakesItsText() {
        ManagerActivity manager = NotesTest.inNotebook();
        NoteEditorActivity editor = NotesTest.newEditor(manager);
        shadowOf(editor).clickMenuItem(R.id.menu_note_editor_ocr);
        OCRActivity ocr = next(editor, OCRActivity.class);
        // Here the help dialog is closed without ticking its checkbox.
        NotesTest.button(android.content.DialogInterface.BUTTON_POSITIVE);
        EditText text = ocr.allExtractedText;
        text.setText("THE NUCLEUS HOLDS THE DNA");
        ocr.findViewById(R.id.adder).performClick();
        idle();
        ((ViewGroup) latestDialog().findViewById(R.id.dialog_note_content_adder_stack)).getChildAt(0).performClick();
        idle();
        // Each selection is extended backwards from where the cursor was, so it starts after it ends.
        text.setSelection(11);
        // In "THE NUCLEUS HOLDS THE DNA", anchoring at 11 and extending to 4 covers indices 4 to
        // 10, which is "NUCLEUS".
        Selection.extendSelection(text.getText(), 4);
        text.startActionMode(text.getCustomSelectionActionModeCallback()).getMenu()
                .performIdentifierAction(R.id.menu_contextual_ocr_header, 0);
        text.setSelection(25);
        // Anchoring at 25, the text length, and extending to 12 covers "HOLDS THE DNA".
        Selection.extendSelection(text.getText(), 12);
        text.startActionMode(text.getCustomSelectionActionModeCallback()).getMenu()
                .performIdentifierAction(R.id.menu_contextual_ocr_child, 0);
        idle();
        // The header lands in the visualizer's field, and a child is announced in a toast with its
        // text.
        assertEquals("NUCLEUS", ((TextView) ocr.findViewById(R.id.visualizer_edittext)).getText().toString());
        assertEquals("HOLDS THE DNA", ShadowToast.getTextOfLatestToast());
    }

    /** Selects this text in the field and picks an action of the selection menu that shows, titled `title`. */
    static void select(EditText field, String text, int action, String title) {
        // Only the first occurrence is selected, so the text must appear in the field.
        int start = field.getText().toString().indexOf(text);
        field.setSelection(start, start + text.length());
        ActionMode mode = field.startActionMode(field.getCustomSelectionActionModeCallback());
        // Checking the title confirms that the menu offers the action named for the chosen content
        // kind.
        assertEquals(title, mode.getMenu().findItem(action).getTitle().toString());
        mode.getMenu().performIdentifierAction(action, 0);
        // Finishing the mode closes the selection menu, as a user's dismissal would.
        mode.finish();
        idle();
    }

    /** Waits for the scan in the background to end; returns the field showing the text found. */
    static EditText scanned(OCRActivity ocr) {
        View loading = ocr.findViewById(R.id.scanner_actual_loading);
        // Each round idles the main looper for 100 ms and also sleeps 100 ms of real time so the
        // scanning thread can advance. After 600 rounds the field is returned even if loading
        // still shows, and the caller's text check then fails.
        for (int i = 0; i < 600 && loading.getVisibility() == View.VISIBLE; i++) {
            idleFor(100);
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        return ocr.findViewById(R.id.scanner_actual_edittext);
    }

    /** These lines in large black letters on white. */
    static Bitmap picture(String... lines) {
        // Each line gets 100 px, plus 120 px of room. With two lines the image is 320 px high, the
        // baselines fall at 120 and 220, and 100 px stay free below the last line.
        Bitmap bitmap = Bitmap.createBitmap(900, 120 + 100 * lines.length, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setTextSize(64);
        for (int i = 0; i < lines.length; i++) {
            canvas.drawText(lines[i], 60, 120 + 100 * i, paint);
        }
        return bitmap;
    }

    /** The bitmap as a PNG file. */
    static File file(Bitmap bitmap) throws IOException {
        File file = File.createTempFile("page", ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The quality argument does not matter for PNG, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** The intent as the system hands it on: written to a parcel and read back. */
    static Intent delivered(Intent intent) {
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        // Writing leaves the position at the end, so it must be reset to 0 before the intent is
        // read back.
        parcel.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(parcel);
        // Recycling returns the parcel to the pool after the copy has been read from it.
        parcel.recycle();
        return copy;
    }
}
