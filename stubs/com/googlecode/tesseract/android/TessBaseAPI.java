/*
 * Stand-in for tess-two's TessBaseAPI (com.rmtheis:tess-two), whose engine is native code built
 * for Android devices and doesn't load in the JVM host. It hands the work to Debian's tesseract
 * command (package tesseract-ocr).
 */
package com.googlecode.tesseract.android;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Reads the text in a picture: init, setImage, getUTF8Text, then end. */
public class TessBaseAPI {

    private String datapath;
    private String language;
    private File image;

    /** The tesseract command has no debug switch that matters here. */
    public void setDebug(boolean enabled) {
    }

    /** datapath is the folder holding tessdata/; true when tessdata/&lt;language&gt;.traineddata is there. */
    public boolean init(String datapath, String language) {
        this.datapath = datapath;
        this.language = language;
        return new File(datapath + "/tessdata/" + language + ".traineddata").exists();
    }

    /** Writes the bitmap to a temporary PNG file for the command to read. */
    public void setImage(Bitmap bitmap) {
        try {
            image = File.createTempFile("tess", ".png");
            OutputStream out = new FileOutputStream(image);
            try {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /** What tesseract prints for the image, without the line breaks it adds at the end (as tess-two trims). */
    public String getUTF8Text() {
        ProcessBuilder builder = new ProcessBuilder("tesseract", image.getPath(), "stdout",
                "-l", language, "--tessdata-dir", datapath + "/tessdata");
        builder.redirectError(ProcessBuilder.Redirect.INHERIT);
        try {
            Process process = builder.start();
            InputStream in = process.getInputStream();
            String text = new String(in.readAllBytes(), "UTF-8");
            process.waitFor();
            return text.trim();
        } catch (IOException | InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Removes the temporary image. */
    public void end() {
        if (image != null) {
            image.delete();
        }
    }
}
