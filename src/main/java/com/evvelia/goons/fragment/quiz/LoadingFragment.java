/*
 * Drives the screen shown before a quiz starts. Once the questionnaire has loaded, it fades its
 * contents out and then shows a play button that hands control to the GameActivity's start. A
 * share control creates an online game session on its first use, and only when the database
 * reports a connection. It then copies the session's link to the clipboard and opens a share
 * chooser; later taps share the same link without creating another session. onActivityCreated
 * stores the activity and tints the controls from its theme, and the click handlers depend on that
 * having run.
 */
package com.evvelia.goons.fragment.quiz;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;
import com.evvelia.goons.R;
import com.evvelia.goons.activity.GameActivity;
import com.evvelia.goons.util.DBHelper;
import com.evvelia.goons.util.GameHelper;
import com.evvelia.goons.util.Misc;

public class LoadingFragment extends Fragment {

    RelativeLayout contents;

    LinearLayout sharer;

    ProgressBar progress;
    FloatingActionButton fab;

    View ripple;

    GameActivity activity;
    TextView instruction;

    /** True while a tap's session is being made, so a second tap meanwhile makes no other. */
    boolean creatingSession;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_quiz_loading, container, false);

        contents = (RelativeLayout) view.findViewById(R.id.fragment_quiz_loading_contents);

        progress = (ProgressBar) view.findViewById(R.id.fragment_quiz_loading_progressbar);

        fab = (FloatingActionButton) view.findViewById(R.id.fragment_quiz_loading_fab_play);
        // start is called from onHidden, so it runs only after the hide animation has finished and
        // the button is fully gone.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fab.hide(new FloatingActionButton.OnVisibilityChangedListener() {
                    @Override
                    public void onHidden(FloatingActionButton fab) {
                        super.onHidden(fab);

                        activity.start();
                    }
                });
            }
        });

        sharer = (LinearLayout) view.findViewById(R.id.fragment_quiz_loading_sharer);
        sharer.setOnClickListener(sharerClickListener);

        instruction = (TextView) view.findViewById(R.id.fragment_quiz_loading_instruction);

        return view;
    }

    //
    // Called every time the sharer layout is clicked
    //

    View.OnClickListener sharerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            // A session is created only while currentSessionRef is null. Later clicks take the
            // else branch and share the same session's link again; clicks while it is being made
            // do nothing.
            if( activity.currentSessionRef == null ) {
                if( creatingSession )
                    return;
                creatingSession = true;
                // ".info/connected" is the database client's own flag for whether it is connected
                // to the server; a single read gives its current value.
                Firebase ref = DBHelper.rootRef.child(".info/connected");

                ref.addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        boolean connected = dataSnapshot.getValue(Boolean.class);
                        // Without a connection no session is made, so the next tap may try again.
                        creatingSession = connected;
                        if (connected) {
                            // The activity's toPlay, questionnaire and theme go into the new
                            // session. On success, obj is read as the new session's key.
                            GameHelper.createOnlineGameSession( activity.toPlay, activity.questionnaire, activity.theme, new DBHelper.DBHelperCallback() {
                                @Override
                                public void onFinish(int result, Object obj) {
                                    // Cleared before anything else, so after a failure the next
                                    // tap can try again.
                                    creatingSession = false;
                                    // The user may have left this screen meanwhile; with no
                                    // screen, the link is neither kept nor shared.
                                    if( !isAdded() )
                                        return;
                                    if( result == DBHelper.RESULT_FAILED )
                                        Misc.showDismissOnlyDialog(activity, "Error", "Unable to create an online game session.");
                                    else {
                                        // The key is appended to "gameSessions/", so a key "abc"
                                        // gives the location gameSessions/abc. Once this is
                                        // stored, every later tap takes the else branch.
                                        activity.currentSessionRef = DBHelper.rootRef.child("gameSessions/" + (String)obj);

                                        // The link is the reference's string form, which is the
                                        // full address of that location.
                                        String link = activity.currentSessionRef.toString();

                                        Intent share = new Intent(android.content.Intent.ACTION_SEND);
                                        share.setType("text/plain");
                                        share.putExtra(Intent.EXTRA_TEXT, link);

                                        ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                                        // Also copied to the clipboard, so the link can still be
                                        // pasted if the chooser is dismissed.
                                        clipboard.setPrimaryClip(ClipData.newPlainText(null, link));

                                        Toast toast = Toast.makeText(getActivity(), "Link of the game is now ready to be pasted", Toast.LENGTH_SHORT);
                                        toast.show();

                                        startActivity(Intent.createChooser(share, "Share this link to the people you want to play with"));
                                    }
                                }
                            });
                        } else
                            Misc.showDismissOnlyDialog(activity, "Error", "You must be connected to an active Internet connection to do that.");
                    }

                    @Override
                    public void onCancelled(FirebaseError firebaseError) {
                    }
                });
            } else {
                // Repeats the sharing steps used after creation, without touching the database.
                String link = activity.currentSessionRef.toString();

                Intent share = new Intent(android.content.Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, link);

                ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                clipboard.setPrimaryClip(ClipData.newPlainText(null, link));

                Toast toast = Toast.makeText(getActivity(), "Link of the game is now ready to be pasted", Toast.LENGTH_SHORT);
                toast.show();

                startActivity(Intent.createChooser(share, "Share this link to the people you want to play with"));
            }
        }
    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Set variables ...

        activity = (GameActivity)getActivity();

        // Apply styles ...

        Drawable fabIcon = fab.getDrawable();
        // SRC_ATOP paints the theme colour over the icon's opaque pixels only, so the icon keeps
        // its shape.
        fabIcon.setColorFilter( Misc.getColorIdBasedOnTheme(activity, activity.theme, "fabIcon"), PorterDuff.Mode.SRC_ATOP);
        fab.setImageDrawable(fabIcon);

        instruction.setTextColor( Misc.getColorIdBasedOnTheme(activity, activity.theme, "textPrimary") );

        // Takes the share control's first child as its icon and its second child as its label, so
        // the layout must keep them in that order.
        ImageView icon = (ImageView)sharer.getChildAt(0);
        Drawable iconDrawable = icon.getDrawable();
        iconDrawable.setColorFilter( Misc.getColorIdBasedOnTheme(activity, activity.theme, "textPrimary"), PorterDuff.Mode.SRC_ATOP);

        TextView label = (TextView)sharer.getChildAt(1);
        label.setTextColor( Misc.getColorIdBasedOnTheme(activity, activity.theme, "textPrimary") );
    }

    public void onQuestionnaireLoad() {
        // Fades the contents from full alpha to zero over 200 ms. setFillAfter keeps them
        // transparent afterwards instead of snapping back.
        AlphaAnimation a = new AlphaAnimation(1.0f, 0.0f);
        a.setDuration(200);
        a.setFillAfter(true);
        a.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        contents.startAnimation(a);

        // A Handler made this way binds to the calling thread's looper, so this method must run on
        // a thread that has one, such as the main thread. The 200 ms delay matches the fade, so
        // the button appears as the contents finish fading.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                fab.show();
            }
        }, 200);
    }
}
