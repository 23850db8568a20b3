/*
 * Holds app-wide helpers: typefaces loaded from assets, AlertDialog builders, dp-to-pixel
 * conversion, lookups from a theme name to color values and style resources, random ints, English
 * ordinals, and an ActionMode callback that refuses to start. The typeface fields stay null until
 * init runs, so init must be called with a Context before any of them is read. Theme names are
 * compared with case, and both theme lookups return -1 for a name or slot they don't know.
 * GameHelper uses getRandomIntFromRange to place number-question ranges.
 */
package com.evvelia.goons.util;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.DisplayMetrics;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;

import com.evvelia.goons.R;

import java.util.Random;

/**
 * Only static members, so the typeface fields are shared across the whole process.
 */
public class Misc
{
    /**
     * These stay null until init assigns them.
     */
    public static Typeface robotoCondensedBold;
    public static Typeface robotoMedium;
    public static Typeface robotoThin;
    /**
     * Each call loads new Typeface objects from the assets "fonts" folder and replaces all three
     * fields.
     */
    public static void init(Context context) {
        AssetManager am = context.getAssets();
        robotoCondensedBold = Typeface.createFromAsset(am, "fonts/roboto_condensed_bold.ttf");
        robotoMedium = Typeface.createFromAsset(am, "fonts/roboto_medium.ttf");
        robotoThin = Typeface.createFromAsset(am, "fonts/roboto_thin.ttf");
    }

    /**
     * The dialog's only button is "OK", which just dismisses it. setCancelable is not called, so
     * back presses can also close it.
     */
    public static void showDismissOnlyDialog(Context context, String title, String message)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                }
            });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * setCancelable(false) stops back presses and outside touches from closing the dialog, so the
     * user must press one of the two buttons.
     */
    public static void showPositiveNegativeActionDialog(Context context, String title, String message,
        String positive, DialogInterface.OnClickListener pc,
        String negative, DialogInterface.OnClickListener nc)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(positive, pc)
            .setNegativeButton(negative, nc)
            .setCancelable(false);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * optionsId is an array resource whose entries become the list rows. The listener's which
     * argument is the index of the row tapped. A null title leaves the title bar out.
     */
    public static void showOptionsDialog(Context context, String title, int optionsId,
        DialogInterface.OnClickListener optionsListener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        if (title != null)
            builder.setTitle(title);
        builder.setItems(optionsId, optionsListener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Converts dp to pixels by multiplying by the display density, with no rounding. For example,
     * 16 dp at density 2.0 gives 32.0.
     */
    public static float getCorrectDimension(Context context, int dpValue) {
        final DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        return dpValue*displayMetrics.density;
    }

    /**
     * Returns a resolved color value from ContextCompat.getColor, not a resource id. The theme
     * picks a palette and queryColorSlot picks the entry. An unknown theme or slot returns -1,
     * which is the same int as opaque white.
     */
    public static int getColorIdBasedOnTheme(Context context, String theme, String queryColorSlot) {
        int colorId = -1;
        if (theme.equals("purple")) {
            switch (queryColorSlot) {
                case "primary":
                    colorId = ContextCompat.getColor(context, R.color.purple_primary);
                    break;
                case "primaryDark":
                    colorId = ContextCompat.getColor(context, R.color.purple_primaryDark);
                    break;
                case "accent":
                    colorId = ContextCompat.getColor(context, R.color.purple_accent);
                    break;
                case "accentDark":
                    colorId = ContextCompat.getColor(context, R.color.purple_accentDark);
                    break;
                case "textPrimary":
                    colorId = ContextCompat.getColor(context, R.color.purple_textPrimary);
                    break;
                case "windowBackground":
                    colorId = ContextCompat.getColor(context, R.color.purple_windowBackground);
                    break;
                case "fabIcon":
                    // fabIcon is white for purple and yellow and black for green, red, blue and
                    // gray, so it contrasts with that theme's colors.
                    colorId = ContextCompat.getColor(context, R.color.white);
                    break;
                default:
                    break;
            }
        }
        else if (theme.equals("green")) {
            switch (queryColorSlot) {
                case "primary":
                    colorId = ContextCompat.getColor(context, R.color.green_primary);
                    break;
                case "primaryDark":
                    colorId = ContextCompat.getColor(context, R.color.green_primaryDark);
                    break;
                case "accent":
                    colorId = ContextCompat.getColor(context, R.color.green_accent);
                    break;
                case "accentDark":
                    colorId = ContextCompat.getColor(context, R.color.green_accentDark);
                    break;
                case "textPrimary":
                    colorId = ContextCompat.getColor(context, R.color.green_textPrimary);
                    break;
                case "windowBackground":
                    colorId = ContextCompat.getColor(context, R.color.green_windowBackground);
                    break;
                case "fabIcon":
                    colorId = ContextCompat.getColor(context, R.color.black);
                    break;
                default:
                    break;
            }
        }
        else if (theme.equals("red")) {
            switch (queryColorSlot) {
                case "primary":
                    colorId = ContextCompat.getColor(context, R.color.red_primary);
                    break;
                case "primaryDark":
                    colorId = ContextCompat.getColor(context, R.color.red_primaryDark);
                    break;
                case "accent":
                    colorId = ContextCompat.getColor(context, R.color.red_accent);
                    break;
                case "accentDark":
                    colorId = ContextCompat.getColor(context, R.color.red_accentDark);
                    break;
                case "textPrimary":
                    colorId = ContextCompat.getColor(context, R.color.red_textPrimary);
                    break;
                case "windowBackground":
                    colorId = ContextCompat.getColor(context, R.color.red_windowBackground);
                    break;
                case "fabIcon":
                    colorId = ContextCompat.getColor(context, R.color.black);
                    break;
                default:
                    break;
            }
        }
        else if (theme.equals("yellow")) {
            switch (queryColorSlot) {
                case "primary":
                    colorId = ContextCompat.getColor(context, R.color.yellow_primary);
                    break;
                case "primaryDark":
                    colorId = ContextCompat.getColor(context, R.color.yellow_primaryDark);
                    break;
                case "accent":
                    colorId = ContextCompat.getColor(context, R.color.yellow_accent);
                    break;
                case "accentDark":
                    colorId = ContextCompat.getColor(context, R.color.yellow_accentDark);
                    break;
                case "textPrimary":
                    colorId = ContextCompat.getColor(context, R.color.yellow_textPrimary);
                    break;
                case "windowBackground":
                    colorId = ContextCompat.getColor(context, R.color.yellow_windowBackground);
                    break;
                case "fabIcon":
                    colorId = ContextCompat.getColor(context, R.color.white);
                    break;
                default:
                    break;
            }
        }
        else if (theme.equals("blue")) {
            switch (queryColorSlot) {
                case "primary":
                    colorId = ContextCompat.getColor(context, R.color.blue_primary);
                    break;
                case "primaryDark":
                    colorId = ContextCompat.getColor(context, R.color.blue_primaryDark);
                    break;
                case "accent":
                    colorId = ContextCompat.getColor(context, R.color.blue_accent);
                    break;
                case "accentDark":
                    colorId = ContextCompat.getColor(context, R.color.blue_accentDark);
                    break;
                case "textPrimary":
                    colorId = ContextCompat.getColor(context, R.color.blue_textPrimary);
                    break;
                case "windowBackground":
                    colorId = ContextCompat.getColor(context, R.color.blue_windowBackground);
                    break;
                case "fabIcon":
                    colorId = ContextCompat.getColor(context, R.color.black);
                    break;
                default:
                    break;
            }
        }
        else if (theme.equals("gray")) {
            // Gray has no accentDark case, so that slot falls to the default and returns -1. Its
            // windowBackground uses the shared windowBackground color, not a gray-specific one.
            switch (queryColorSlot) {
                case "primary":
                    colorId = ContextCompat.getColor(context, R.color.gray_primary);
                    break;
                case "primaryDark":
                    colorId = ContextCompat.getColor(context, R.color.gray_primaryDark);
                    break;
                case "accent":
                    colorId = ContextCompat.getColor(context, R.color.gray_accent);
                    break;
                case "textPrimary":
                    colorId = ContextCompat.getColor(context, R.color.gray_textPrimary);
                    break;
                case "windowBackground":
                    colorId = ContextCompat.getColor(context, R.color.windowBackground);
                    break;
                case "fabIcon":
                    colorId = ContextCompat.getColor(context, R.color.black);
                    break;
                default:
                    break;
            }
        }

        return colorId;
    }

    /**
     * Maps the same theme names to style resource ids, which are usable with setTheme. Any other
     * name returns -1.
     */
    public static int getTheme(String theme) {
        int resId = -1;
        if (theme.equals("purple"))
            resId = R.style.Theme_Purple;
        else
        if (theme.equals("gray"))
            resId = R.style.Theme_Gray;
        else
        if (theme.equals("red"))
            resId = R.style.Theme_Red;
        else
        if (theme.equals("yellow"))
            resId = R.style.Theme_Yellow;
        else
        if (theme.equals("green"))
            resId = R.style.Theme_Green;
        else
        if (theme.equals("blue"))
            resId = R.style.Theme_Blue;
        return resId;
    }

    /**
     * Both ends are included: nextInt(max - min + 1) gives 0 to max - min, and adding min shifts
     * that. For example, (1, 25) calls nextInt(25) and gives 1 to 25. max must be at least min,
     * because nextInt throws when its bound is zero or less. A new Random is made on each call.
     */
    public static int getRandomIntFromRange(int min, int max)
    {
        Random rndm = new Random();
        return rndm.nextInt((max - min) + 1) + min;
    }

    /**
     * The check on i % 100 sends 11, 12 and 13 to "th" before the last-digit table is used. For
     * example, 112 gives "112th", 22 gives "22nd" and 101 gives "101st". i must be zero or more,
     * because a negative i gives a negative remainder and so an index below the array.
     */
    public static String ordinal(int i) {
        String[] sufixes = new String[] { "th", "st", "nd", "rd", "th", "th", "th", "th", "th", "th" };
        String s;
        switch (i % 100) {
            case 11:
            case 12:
            case 13:
                s = i + "th";
                break;
            default:
                s = i + sufixes[i % 10];
                break;
        }
        return s;
    }

    /**
     * Returning false from onCreateActionMode stops the action mode from starting. Set as a view's
     * selection callback, this keeps the copy and paste bar from showing.
     */
    public static ActionMode.Callback noActionModeCallBack = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
            return false;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
            return false;
        }

        // Nothing to clean up, since no action mode is ever created.
        @Override
        public void onDestroyActionMode(ActionMode actionMode) {

        }
    };
}
