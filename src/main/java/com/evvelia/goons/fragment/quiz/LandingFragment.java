/*
 * Shows the landing screen of an online quiz session, where the user looks the session over and
 * can join it. onCreateView binds the views and wires the join button. onActivityCreated stores
 * the GameActivity, tints the toolbar and tabs, and fills a three-tab pager with details, to-play
 * and players pages. Each page reads the session through the activity's currentSessionRef, keeps a
 * live listener on one of its children while the page's view exists, and removes that listener in
 * its own onDestroyView. Joining adds one more listener, on "status", which calls activity.start()
 * once the status reads 1; it is removed when this fragment's view goes.
 */
package com.evvelia.goons.fragment.quiz;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;
import com.evvelia.goons.R;
import com.evvelia.goons.activity.GameActivity;
import com.evvelia.goons.adapter.PlayersAdapter;
import com.evvelia.goons.adapter.ToPlayAdapter;
import com.evvelia.goons.model.quiz.QuizItem;
import com.evvelia.goons.util.DBHelper;
import com.evvelia.goons.util.DividerItemDecoration;
import com.evvelia.goons.util.GameHelper;
import com.evvelia.goons.util.Misc;
import com.evvelia.goons.util.TopAndBottomItemSpacingDecoration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class LandingFragment extends Fragment {

    /**
     * Set in onActivityCreated. The join click and onDestroyView read it, and both can only run
     * after that.
     */
    GameActivity activity;

    ViewPager pager;

    /**
     * Overlay that showWaitingScreen fades in once the user joins.
     */
    RelativeLayout wait;
    /**
     * Panel that showDetailsScreen fades in.
     */
    RelativeLayout details;
    RelativeLayout loading;

    TextView fieldMaker;
    TextView fieldQuestionnaireLength;
    TextView fieldPlayerCount;
    TextView fieldWhich;
    TextView fieldPlayerList;

    TextView id;
    TextView instruction;
    TextView meh;

    AppBarLayout appbar;
    FloatingActionButton fab;
    TabLayout tabLayout;
    Toolbar toolbar;

    /** Watches "status" from the join until this view goes; null before the join. */
    ValueEventListener statusListener;

    /**
     * Serves a fixed list of page fragments in the order given. Titles are chosen by position
     * alone, so for the labels to match, the list must hold the details, to-play and players pages
     * in that order.
     */
    class LandingPagerAdapter extends FragmentPagerAdapter {

        Context context;
        ArrayList<Fragment> fragments;

        public LandingPagerAdapter(FragmentManager fm, Context context, ArrayList<Fragment> fragments) {
            super(fm);
            this.context = context;
            this.fragments = fragments;
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Position 0 gives DETAILS, 1 gives TO PLAY, and any other position, here only 2,
            // gives PLAYERS.
            return position == 0 ? "DETAILS" :
                    (position == 1 ? "TO PLAY" : "PLAYERS");
        }
    }

    /**
     * Details tab showing the maker's name, the questionnaire length and a live player count. It
     * reaches its GameActivity through getActivity().
     */
    public static class DetailsFragment extends Fragment {

        /**
         * Bound in onCreateView and written by the callbacks set up in onActivityCreated, which
         * runs after the view exists.
         */
        public TextView labelMaker;
        public TextView labelLength;
        public TextView labelPlayerCount;

        /** Keeps the player count live while this tab's view exists. */
        ValueEventListener playerCountListener;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.fragment_quiz_landing_details, container, false);

            labelMaker = (TextView) view.findViewById(R.id.fragment_quiz_landing_details_field_maker);
            labelLength = (TextView) view.findViewById(R.id.fragment_quiz_landing_details_field_length);
            labelPlayerCount = (TextView) view.findViewById(R.id.fragment_quiz_landing_details_field_player_count);

            return view;
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            GameActivity activity = (GameActivity) getActivity();

            // Static details are fetched once. The player count below uses a persistent listener,
            // so it follows players joining and leaving while this view exists.
            GameHelper.getGameSessionStaticDetails(activity.currentSessionRef.getKey(), new DBHelper.DBHelperCallback() {
                @Override
                public void onFinish(int result, Object obj) {
                    // On failure the labels keep their layout text. Otherwise the result is read
                    // as a map holding an "initiator" map with a "name" and a "questionnaire"
                    // list. The length shown is that list's size, so a list of 10 items shows
                    // "10".
                    if( result != DBHelper.RESULT_FAILED ) {
                        Map<String, Object> data = (Map<String, Object>)obj;

                        Map<String, String> initiator = (Map<String, String>)data.get("initiator");
                        labelMaker.setText(initiator.get("name").toString());

                        ArrayList<QuizItem> questionnaire = (ArrayList<QuizItem>)data.get("questionnaire");
                        labelLength.setText(questionnaire.size()+"");

                    }
                }
            });

            playerCountListener = activity.currentSessionRef.child("players").addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    // getChildrenCount returns a long, narrowed here to int. Each direct child of
                    // "players" counts as one player, so three joined players show "3".
                    int count = (int)dataSnapshot.getChildrenCount();
                    labelPlayerCount.setText(count+"");
                }

                @Override
                public void onCancelled(FirebaseError firebaseError) {

                }
            });
        }

        /**
         * The pager destroys this view when the tab goes out of reach, and onActivityCreated adds
         * a new listener with the next view, so this one goes with its view.
         */
        @Override
        public void onDestroyView() {
            super.onDestroyView();
            ((GameActivity) getActivity()).currentSessionRef.child("players").removeEventListener(playerCountListener);
        }
    }

    /**
     * To-play tab: lists the entries stored under the session's "which" child and rebuilds the
     * list each time that value changes.
     */
    public static class ToPlayFragment extends Fragment {

        public RecyclerView recycler;

        /** Keeps the list live while this tab's view exists. */
        ValueEventListener whichListener;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.fragment_common_list, container, false);

            recycler = (RecyclerView) view.findViewById(R.id.fragment_common_list_recycler);

            return view;
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

            setupRecycler();
        }

        /**
         * Sets up a vertical list with spacing and dividers, then attaches a live listener to
         * "which". Each change replaces the adapter outright instead of updating it. The
         * decorations go on a recycler that is new with each view, so they do not pile up when the
         * view is rebuilt.
         */
        public void setupRecycler() {
            final GameActivity activity = (GameActivity) getActivity();
            recycler.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false));

            recycler.addItemDecoration(new TopAndBottomItemSpacingDecoration());
            recycler.addItemDecoration(new DividerItemDecoration(activity, LinearLayoutManager.VERTICAL));

            Firebase ref = activity.currentSessionRef.child("which");
            ref.orderByValue();

            whichListener = ref.addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {

                    JSONArray array;
                    try {
                        // The value's string form must parse as a JSON array, e.g. ["a","b"] gives
                        // two rows, "a" and "b". If parsing fails, the list keeps whatever adapter
                        // it already had. A removed session gives null, whose form "null" fails
                        // too.
                        array = new JSONArray(String.valueOf(dataSnapshot.getValue()));
                        ArrayList<String> dataset = new ArrayList<String>();

                        for( int x=0; x<array.length(); x++ )
                            dataset.add(array.getString(x));

                        recycler.setAdapter(new ToPlayAdapter(activity, dataset));
                    } catch (JSONException e) {
                        // Unparsable data is ignored
                    }
                }

                @Override
                public void onCancelled(FirebaseError firebaseError) {

                }
            });
        }

        /** As in DetailsFragment, the listener goes with the view it fills. */
        @Override
        public void onDestroyView() {
            super.onDestroyView();
            ((GameActivity) getActivity()).currentSessionRef.child("which").removeEventListener(whichListener);
        }
    }

    /**
     * Players tab: shows each child of the session's "players" node as one row, rebuilt on every
     * change.
     */
    public static class PlayersFragment extends Fragment {

        public RecyclerView recycler;

        /** Keeps the list live while this tab's view exists. */
        ValueEventListener playersListener;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.fragment_common_list, container, false);

            recycler = (RecyclerView) view.findViewById(R.id.fragment_common_list_recycler);

            return view;
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

            setupRecycler();
        }

        public void setupRecycler() {
            final GameActivity activity = (GameActivity) getActivity();
            recycler.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false));

            recycler.addItemDecoration(new TopAndBottomItemSpacingDecoration());
            recycler.addItemDecoration(new DividerItemDecoration(activity, LinearLayoutManager.VERTICAL));

            Firebase ref = activity.currentSessionRef.child("players");
            ref.orderByValue();

            playersListener = ref.addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    ArrayList<Map<String, String>> players = new ArrayList<Map<String, String>>();

                    // A child with key "p1" and value "X" becomes the row {"id":"p1","name":"X"}.
                    // Rows follow the order in which the snapshot yields its children.
                    for( DataSnapshot data : dataSnapshot.getChildren() ) {
                        HashMap<String, String> item = new HashMap<String, String>();
                        item.put("id", data.getKey());
                        item.put("name", data.getValue().toString());
                        players.add(item);
                    }

                    // An empty or absent "players" node yields an empty list, so the adapter is
                    // still replaced and the rows are cleared.
                    recycler.setAdapter(new PlayersAdapter(activity, players));
                }

                @Override
                public void onCancelled(FirebaseError firebaseError) {

                }
            });
        }

        /** As in DetailsFragment, the listener goes with the view it fills. */
        @Override
        public void onDestroyView() {
            super.onDestroyView();
            ((GameActivity) getActivity()).currentSessionRef.child("players").removeEventListener(playersListener);
        }
    }

    /**
     * Only binds views and wires the join button. Styling and the pager wait for
     * onActivityCreated, where the activity is stored.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_quiz_landing, container, false);

        tabLayout = (TabLayout) view.findViewById(R.id.fragment_quiz_landing_tablayout);
        appbar = (AppBarLayout) view.findViewById(R.id.fragment_quiz_landing_appbar);
        toolbar = (Toolbar) view.findViewById(R.id.fragment_quiz_landing_toolbar);
        pager = (ViewPager) view.findViewById(R.id.fragment_quiz_landing_pager);
        wait = (RelativeLayout) view.findViewById(R.id.fragment_quiz_landing_wait);

        fab = (FloatingActionButton) view.findViewById(R.id.fragment_quiz_landing_fab_join);
        // Joining hides the button, shows the waiting overlay, adds the player under "players",
        // then starts watching "status". The status listener is registered only here, so nothing
        // advances the game before the user joins, and onDestroyView removes it, so nothing
        // starts the game again once this screen is gone.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hiding the button after the first tap takes it out of reach, so the user does
                // not join again or stack a second status listener.
                fab.hide();

                showWaitingScreen();
                activity.join(null);

                // Listen for the session status; 1 means the game has started

                Firebase ref = activity.currentSessionRef.child("status");
                statusListener = ref.addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        // The status value's string form must be an integer, or parseInt throws
                        // NumberFormatException. Only 1 starts the game; any other value, or none
                        // once the session is removed, keeps the user waiting.
                        if( dataSnapshot.exists() && Integer.parseInt(dataSnapshot.getValue().toString()) == 1 )
                            activity.start();
                    }

                    @Override
                    public void onCancelled(FirebaseError firebaseError) {
                    }
                });
            }
        });

        details = (RelativeLayout) view.findViewById(R.id.fragment_quiz_landing_details);
        loading = (RelativeLayout) view.findViewById(R.id.fragment_quiz_landing_loading);

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if( statusListener != null )
            activity.currentSessionRef.child("status").removeEventListener(statusListener);
    }

    /**
     * Runs after onCreateView, so every bound view is ready here.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Set variables ...

        activity = (GameActivity)getActivity();

        // Styling ...

        int titlesColor = Misc.getColorIdBasedOnTheme(activity, activity.theme, "textPrimary");
        // The toolbar and tab colours all come from the theme's "textPrimary" entry.
        toolbar.setTitleTextColor(titlesColor);
        toolbar.setSubtitleTextColor(titlesColor);
        // The same colour is passed for unselected and selected tab text, so both kinds of label
        // look alike.
        tabLayout.setTabTextColors(titlesColor, titlesColor);

        // Set the pager ...

        ArrayList<Fragment> fragments = new ArrayList<Fragment>();
        // This order decides which title each page gets from LandingPagerAdapter.getPageTitle:
        // details, then to play, then players.
        fragments.add(new DetailsFragment());
        fragments.add(new ToPlayFragment());
        fragments.add(new PlayersFragment());

        // Uses the child fragment manager because the pages are nested inside this fragment and
        // are tied to its lifecycle.
        pager.setAdapter(new LandingPagerAdapter(getChildFragmentManager(), activity, fragments));

        // Called after the adapter is set, so the tabs are built from its three pages and their
        // titles.
        tabLayout.setupWithViewPager(pager);
    }

    /**
     * Fades the waiting overlay from alpha 0 to 1 over 200 ms after a 200 ms start delay. The
     * overlay is made visible when the animator reports its start, and nothing here hides it
     * again.
     */
    public void showWaitingScreen() {

        ValueAnimator fadeAnim = ValueAnimator.ofFloat(0, 1);
        fadeAnim.setDuration(200);
        fadeAnim.setStartDelay(200);
        fadeAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator updatedAnimation) {
                wait.setAlpha((float) updatedAnimation.getAnimatedValue());
            }
        });
        fadeAnim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                wait.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animator) {

            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        fadeAnim.start();
    }

    /**
     * Same fade as showWaitingScreen, but for the details panel and with no start delay.
     */
    public void showDetailsScreen() {
        ValueAnimator fadeAnim = ValueAnimator.ofFloat(0, 1);
        fadeAnim.setDuration(200);
        fadeAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator updatedAnimation) {
                details.setAlpha((float) updatedAnimation.getAnimatedValue());
            }
        });
        fadeAnim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                details.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animator) {

            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        fadeAnim.start();
    }
}
