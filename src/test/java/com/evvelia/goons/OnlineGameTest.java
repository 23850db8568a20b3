package com.evvelia.goons;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.evvelia.goons.activity.GameActivity;
import com.evvelia.goons.activity.ManagerActivity;
import com.evvelia.goons.fragment.quiz.LandingFragment;
import com.evvelia.goons.model.Note;
import com.evvelia.goons.model.NoteContentItem;
import com.evvelia.goons.model.quiz.QuizItem;
import com.evvelia.goons.model.quiz.TextIdentificationQuizItem;
import com.evvelia.goons.model.quiz.TrueOrFalseQuizItem;
import com.evvelia.goons.util.DBHelper;
import com.evvelia.goons.util.GameHelper;
import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static com.evvelia.goons.QuizTest.answer;
import static com.evvelia.goons.QuizTest.list;
import static com.evvelia.goons.QuizTest.shownItem;
import static com.evvelia.goons.QuizTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The online game (issue 11). Only one user can be signed in at a time here, so the maker's side
 * is the writes the maker's app makes, except in the share test, where the maker is signed in.
 */
public class OnlineGameTest extends AppTest {

    static final String SESSIONS = "https://example-app.firebaseio.example/gameSessions/";

    String makerId;

    @Test
    public void shareMakesTheSessionAndSharesItsLinkOnEveryTap() throws Exception {
        ManagerActivity manager = signedIn("ada@example.org", "Ada", "Lovelace");
        QuizTest.addNote("Cells", new NoteContentItem.Paragraphs("Growth", list("Cells divide")));
        QuizTest.addNote("Lists", new NoteContentItem.OrderedList("Steps", list("Wash", "Dry")));
        GameActivity game = QuizTest.openGame(manager);

        game.findViewById(R.id.fragment_quiz_loading_sharer).performClick();
        idle();
        String link = sharedLink(game);
        assertTrue(link.startsWith(SESSIONS));
        Map<?, ?> session = (Map<?, ?>) read("gameSessions/" + link.substring(SESSIONS.length())).getValue();
        assertEquals(map("id", DBHelper.currentUserId, "name", "Ada Lovelace"), session.get("initiator"));
        assertEquals("[\"Cells\",\"Lists\"]", session.get("which"));
        assertEquals(game.questionnaire.size(), new JSONArray((String) session.get("questionnaire")).length());
        assertEquals(-1L, session.get("status"));
        assertEquals(map(DBHelper.currentUserId, "Ada Lovelace"), session.get("players"));
        assertEquals("green", session.get("theme"));

        game.findViewById(R.id.fragment_quiz_loading_sharer).performClick();
        idle();
        assertEquals(link, sharedLink(game));
        assertEquals(1, ((Map<?, ?>) read("gameSessions").getValue()).size());
    }

    @Test
    public void linkShowsTheGameAndJoinAddsThePlayer() {
        GameActivity stranger = Robolectric.buildActivity(GameActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(SESSIONS + "any"))).setup().get();
        idle();
        assertEquals("Off limits", dialogTitle());
        ((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(stranger.isFinishing());

        GameActivity game = joinersGame();
        assertEquals("Ada Lovelace", text(game, R.id.fragment_quiz_landing_details_field_maker));
        assertEquals("2", text(game, R.id.fragment_quiz_landing_details_field_length));
        assertEquals("1", text(game, R.id.fragment_quiz_landing_details_field_player_count));

        game.findViewById(R.id.fragment_quiz_landing_fab_join).performClick();
        idleFor(500);
        assertEquals(View.VISIBLE, game.findViewById(R.id.fragment_quiz_landing_wait).getVisibility());
        assertEquals("Bob Hope", read(game.currentSessionRef.child("players").child(DBHelper.currentUserId)).getValue());
        assertEquals("2", text(game, R.id.fragment_quiz_landing_details_field_player_count));
        assertEquals(list("Cells", "Lists"), rows(game, 1, LandingFragment.ToPlayFragment.class));
        List<String> players = rows(game, 2, LandingFragment.PlayersFragment.class);
        Collections.sort(players);
        assertEquals(list("Ada Lovelace", "Bob Hope"), players);
    }

    @Test
    public void playersMoveOnTogetherAndTheLeaderboardListsThem() {
        GameActivity game = joinersGame();
        game.findViewById(R.id.fragment_quiz_landing_fab_join).performClick();
        idle();
        Firebase results = game.currentSessionRef.child("results");
        // The maker presses play: the status becomes 1 and the maker's questions begin.
        game.currentSessionRef.child("status").setValue(1);
        results.child(makerId).setValue("[]");
        idleFor(1500);

        QuizItem first = shownItem(game);
        assertSame(game.questionnaire.get(0), first);
        answer(game, first, true);
        assertEquals("[true]", read(results.child(DBHelper.currentUserId)).getValue());
        assertSame(first, shownItem(game));
        results.child(makerId).setValue("[false]");
        idleFor(500);
        assertSame(game.questionnaire.get(1), shownItem(game));
        answer(game, game.questionnaire.get(1), true);
        game.currentSessionRef.child("scores").child(makerId + "*Ada Lovelace").setValue(1);
        results.child(makerId).setValue("[false,true]");
        // A third player, whose key sorts last, scores highest.
        game.currentSessionRef.child("scores").child("z*Cy Young").setValue(3);
        idleFor(5000);

        assertEquals("2", text(game, R.id.fragment_quiz_results_score));
        assertEquals(2L, read(game.currentSessionRef.child("scores").child(DBHelper.currentUserId + "*Bob Hope")).getValue());
        ((TabLayout) game.findViewById(R.id.fragment_quiz_results_tablayout)).getTabAt(2).select();
        idle();
        RecyclerView board = (RecyclerView) game.findViewById(R.id.fragment_quiz_results_page_leaderboard_recycler);
        List<String> ranks = new ArrayList<>();
        for (int i = 0; i < board.getChildCount(); i++) {
            View row = board.getChildAt(i);
            ranks.add(text(row, R.id.two_llner_indicator) + " " + text(row, R.id.two_liner_detail_primary) + " " + text(row, R.id.two_liner_detail_secondary));
        }
        assertEquals(list("1 Cy Young 3", "2 Bob Hope 2", "3 Ada Lovelace 1"), ranks);
    }

    @Test
    public void aJoinerWaitsThroughAMissingStatusReadsItsScoreAndIsToldOnlyOfTheSessionsEnd() {
        GameActivity game = joinersGame();
        game.join(null);
        game.waitForOnlineSessionToStart();
        idle();
        // The status reads null, as when the maker removes the session: no start, no crash.
        game.currentSessionRef.child("status").setValue(null);
        idle();
        game.currentSessionRef.child("status").setValue(1);
        game.currentSessionRef.child("results").child(makerId).setValue("[]");
        idleFor(1500);
        answer(game, shownItem(game), true);
        final Object[] score = new Object[2];
        GameHelper.getCurrentUserScore(game.currentSessionRef.getKey(), (result, output) -> {
            score[0] = result;
            score[1] = output;
        });
        idle();
        assertEquals(Arrays.asList(0, 1), Arrays.asList(score));

        // Watching the session as it changes is no alarm; hearing it gone is.
        game.currentSessionRef.addValueEventListener(game.existenceListener);
        idle();
        assertNull(latestDialog());
        game.existenceListener.onDataChange(read("gameSessions/gone"));
        assertEquals("Oops!", dialogTitle());
    }

    /** Ada has made a game of two questions from her notes "Cells" and "Lists"; Bob, signed in, opens its link. */
    private GameActivity joinersGame() {
        makerId = createAccount("ada@example.org", "secret1", "Ada", "Lovelace");
        signedIn("bob@example.org", "Bob", "Hope");
        ArrayList<Note> notes = new ArrayList<>(Arrays.asList(
                new Note("n1", makerId, "b1", "Cells", null, null, null, "green"),
                new Note("n2", makerId, "b1", "Lists", null, null, null, "green")));
        ArrayList<QuizItem> questions = new ArrayList<>(Arrays.asList(
                new TrueOrFalseQuizItem("Mitochondria - The powerhouse of the cell", true),
                new TextIdentificationQuizItem("The 1st item in the list 'Steps'", "Wash")));
        // Ada's app writes the session with Ada as DBHelper's user.
        String bob = DBHelper.currentUserId;
        DataSnapshot bobsNode = DBHelper.currentUserSnapshot;
        DBHelper.currentUserId = makerId;
        DBHelper.currentUserSnapshot = read(DBHelper.usersRef.child(makerId));
        final String[] key = new String[1];
        GameHelper.createOnlineGameSession(notes, questions, "green", (result, sessionKey) -> key[0] = (String) sessionKey);
        idle();
        DBHelper.currentUserId = bob;
        DBHelper.currentUserSnapshot = bobsNode;

        GameActivity game = Robolectric.buildActivity(GameActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(SESSIONS + key[0]))).setup().get();
        idleFor(500);
        return game;
    }

    /** The texts of the rows of a landing tab's list, once that tab is chosen. */
    private static List<String> rows(GameActivity game, int tab, Class<? extends Fragment> page) {
        ((TabLayout) game.findViewById(R.id.fragment_quiz_landing_tablayout)).getTabAt(tab).select();
        idleFor(500);
        Fragment landing = game.getSupportFragmentManager().findFragmentById(R.id.activity_quiz_fragment_holder);
        List<String> rows = new ArrayList<>();
        for (Fragment fragment : landing.getChildFragmentManager().getFragments()) {
            if (page.isInstance(fragment)) {
                RecyclerView recycler = (RecyclerView) fragment.getView().findViewById(R.id.fragment_common_list_recycler);
                for (int i = 0; i < recycler.getChildCount(); i++) {
                    rows.add(text(recycler.getChildAt(i), R.id.one_liner_detail));
                }
            }
        }
        return rows;
    }

    /** The link the last share put on the clipboard and in the share chooser. */
    private static String sharedLink(GameActivity game) {
        Intent chooser = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        String link = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        ClipboardManager clipboard = (ClipboardManager) game.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(link, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        return link;
    }

    private static Map<String, String> map(String... keysAndValues) {
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }
}
