/*
 * Shows the end-of-quiz screen: a score that counts up from zero and a tabbed pager of results
 * pages. Views are bound in onCreateView, then onActivityCreated casts the host to GameActivity,
 * applies its theme color and builds the pages, adding the leaderboard only when the activity has
 * a session reference. Every page, and the score animation, reads its data straight from that same
 * host activity, so this fragment only works inside a GameActivity. The count-up runs again on
 * each resume.
 */
package com.evvelia.goons.fragment.quiz;

import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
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
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.firebase.client.DataSnapshot;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;
import com.evvelia.goons.R;
import com.evvelia.goons.activity.GameActivity;
import com.evvelia.goons.adapter.LeaderBoardAdapter;
import com.evvelia.goons.adapter.ResultsSummaryAdapter;
import com.evvelia.goons.util.DividerItemDecoration;
import com.evvelia.goons.util.Misc;
import com.evvelia.goons.util.TopAndBottomItemSpacingDecoration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class ResultsFragment extends Fragment {

    /**
     * Set in onActivityCreated, which the lifecycle runs before onResume, so animateScore can read
     * the score from it.
     */
    private GameActivity activity;

    RelativeLayout root;
    AppBarLayout appbar;
    Toolbar toolbar;
    TextView scoreLabel;
    TextView labelScore;
    TabLayout tabLayout;
    ViewPager pager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_quiz_results, container, false);
        root = (RelativeLayout) view.findViewById(R.id.fragment_quiz_results_root);
        appbar = (AppBarLayout) view.findViewById(R.id.fragment_quiz_results_appbar);
        toolbar = (Toolbar) view.findViewById(R.id.fragment_quiz_results_toolbar);
        // Only its text color is set in this class.
        scoreLabel = (TextView) view.findViewById(R.id.meh);
        // Receives the animated number on each frame of animateScore.
        labelScore = (TextView) view.findViewById(R.id.fragment_quiz_results_score);
        tabLayout = (TabLayout) view.findViewById(R.id.fragment_quiz_results_tablayout);
        pager = (ViewPager) view.findViewById(R.id.fragment_quiz_results_viewpager);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        activity = (GameActivity) getActivity();


        // Resolved once from the activity's theme with the key "textPrimary", then used for both
        // labels and for both tab states, so selected and unselected tab titles share one color.
        int textPrimaryColor = Misc.getColorIdBasedOnTheme(activity, activity.theme, "textPrimary");
        scoreLabel.setTextColor(textPrimaryColor);
        labelScore.setTextColor(textPrimaryColor);
        tabLayout.setTabTextColors(textPrimaryColor, textPrimaryColor);

        // setup pager
        ArrayList<Fragment> fragments = new ArrayList<>();
        // The order of the adds is the tab order: RESULTS, then ACTIONS, then LEADERBOARD when it
        // is present.
        fragments.add(new SummaryFragment());
        fragments.add(new ActionsFragment());
        // if it's multiplayer
        if (activity.currentSessionRef != null)
            fragments.add(new LeaderBoardFragment());
        // The child fragment manager is used because the pages are nested inside this fragment;
        // the adapter keeps the instances created above.
        pager.setAdapter(new ResultsPagerAdapter(getChildFragmentManager(), activity, fragments));
        // Tab labels come from ResultsPagerAdapter.getPageTitle.
        tabLayout.setupWithViewPager(pager);

    }

    /*************************************************************************/
    /** Lifecycle                                                       ******/
    /*************************************************************************/
    @Override
    public void onResume() {
        super.onResume();
        // Called on every resume, so coming back to this screen replays the count from 0.
        animateScore();
    }

    /*************************************************************************/
    /** User Interface                                                  ******/
    /*************************************************************************/
    public void animateScore() {
        // Animates whole numbers from 0 up to the final score.
        ValueAnimator animator = ValueAnimator.ofInt(0, activity.score);
        // Runs 60 ms per point, so a score of 25 takes 25 × 60 = 1500 ms.
        animator.setDuration(activity.score*60);
        // The count climbs fast at first and slows near the final value.
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Concatenating with "" makes a String; passing the int alone to setText would
                // select the resource-id overload instead.
                labelScore.setText(""+(int)animation.getAnimatedValue());
            }
        });
        // Waits 400 ms after start() before the first value is shown.
        animator.setStartDelay(400);
        animator.start();
    }

    /*************************************************************************/
    /** Inner Classes                                                   ******/
    /*************************************************************************/
    public static class ActionsFragment extends Fragment {
        /**
         * Action page: its two buttons act on the host activity and hold no state of their own.
         */
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.fragment_quiz_results_page_actions, container, false);
            FrameLayout replay = (FrameLayout) view.findViewById(R.id.fragment_quiz_results_page_actions_replay);
            // Replay goes to GameActivity.replay, so the cast needs a GameActivity host.
            replay.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { ((GameActivity) getActivity()).replay(); } });
            FrameLayout quit = (FrameLayout) view.findViewById(R.id.fragment_quiz_results_page_actions_quit);
            // Quit closes the whole host activity, not just this page.
            quit.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { getActivity().finish(); } });
            return view;
        }
    }

    /**
     * Leaderboard page: reads the session's "scores" node once and lists players by score, highest
     * first.
     */
    public static class LeaderBoardFragment extends Fragment {

        RecyclerView recycler;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.fragment_quiz_results_page_leaderboard, container, false);
            recycler = (RecyclerView) view.findViewById(R.id.fragment_quiz_results_page_leaderboard_recycler);
            return view;
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            // Runs here rather than in onCreateView because the setup needs the attached activity
            // and its session reference.
            setupRecycler();
        }

        /*******************************************************************************/
        /** User Interface                                                    **********/
        /*******************************************************************************/
        private void setupRecycler() {
            recycler.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
            recycler.addItemDecoration(new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL));
            recycler.addItemDecoration(new TopAndBottomItemSpacingDecoration());

            // The score node is read once, so later score changes do not refresh the list. The
            // adapter is set only when data arrives. A cancelled read leaves the list without an
            // adapter and says so in a dialog.
            ((GameActivity) getActivity()).currentSessionRef.child("scores").addListenerForSingleValueEvent(
                    new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot snapshot) {
                            // Each child of "scores" becomes a map with "name" and "score" keys,
                            // the shape handed to LeaderBoardAdapter.
                            ArrayList<HashMap<String, Object>> dataset = new ArrayList<>();
                            for (DataSnapshot snap : snapshot.getChildren()) {
                                HashMap<String, Object> player = new HashMap<>();
                                // keys are "<prefix>*<name>"
                                player.put("name", snap.getKey().split("\\*")[1]);
                                // The value is turned to text and parsed, so a stored 12 gives the
                                // int 12; text that is not an integer makes parseInt throw
                                // NumberFormatException.
                                player.put("score", Integer.parseInt(snap.getValue().toString()));
                                dataset.add(player);
                            }
                            // Highest score first, so the adapter's positions are the ranks.
                            Collections.sort(dataset, new Comparator<HashMap<String, Object>>() {
                                @Override
                                public int compare(HashMap<String, Object> lhs, HashMap<String, Object> rhs) {
                                    // Subtracts lhs from rhs for descending order: lhs 5 and rhs 9
                                    // give 4, so 9 sorts first. Collections.sort is stable, so
                                    // tied scores keep their snapshot order.
                                    return (int) rhs.get("score") - (int) lhs.get("score");
                                }
                            });
                            // Built only after sorting, so row 0 is the top scorer.
                            recycler.setAdapter(new LeaderBoardAdapter(getActivity(), dataset));
                        }
                        @Override public void onCancelled(FirebaseError firebaseError) {
                            // Shows a dismiss-only dialog, and the list stays empty.
                            Misc.showDismissOnlyDialog(getActivity(), "Error", "Unable to load the leaderboard.");
                        }
                    }
            );
        }
    }

    /**
     * Serves a fixed list of page fragments made by the outer fragment; the list is never changed
     * after construction.
     */
    class ResultsPagerAdapter extends FragmentPagerAdapter {
        Context context;
        ArrayList<Fragment> fragments;

        public ResultsPagerAdapter(FragmentManager fm, Context context, ArrayList<Fragment> fragments) {
            super(fm);
            this.context = context;
            this.fragments = fragments;
        }

        /**
         * Two pages, or three when the leaderboard was added.
         */
        @Override public int getCount() { return fragments.size(); }
        @Override public Fragment getItem(int position) { return fragments.get(position); }
        /**
         * The title is chosen from the page's type rather than its position.
         */
        @Override public CharSequence getPageTitle(int position) {
            Fragment fragment = fragments.get(position);

            // Any page that is neither SummaryFragment nor LeaderBoardFragment is titled
            // "ACTIONS".
            return (fragment instanceof SummaryFragment) ? "RESULTS" :
                    (fragment instanceof LeaderBoardFragment) ? "LEADERBOARD" : "ACTIONS";
        }
    }

    /**
     * Summary page: lists the questions with the player's results, taken from the host activity.
     */
    public static class SummaryFragment extends Fragment {

        RecyclerView recycler;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.fragment_quiz_results_page_summary, container, false);
            recycler = (RecyclerView) view.findViewById(R.id.fragment_quiz_results_page_summary_recycler);
            return view;
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            setupRecycler();
        }

        /*******************************************************************************/
        /** User Interface                                                    **********/
        /*******************************************************************************/
        private void setupRecycler() {
            recycler.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
            recycler.addItemDecoration(new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL));
            recycler.addItemDecoration(new TopAndBottomItemSpacingDecoration());
            // Unlike the leaderboard, the adapter is set at once from the activity's questionnaire
            // and results, with no network read.
            recycler.setAdapter(new ResultsSummaryAdapter(getActivity(), ((GameActivity) getActivity()).questionnaire, ((GameActivity) getActivity()).results));
        }
    }
}
