/*
 * Builds quiz items from note content, and stores, reads, scores and deletes multiplayer game
 * sessions under DBHelper.gameSessionsRef in the Firebase database. The word-bank methods pull
 * short phrases out of note content, and the generate methods wrap the quiz item constructors; the
 * number item also gets a range picked around its answer. createOnlineGameSession flattens a
 * questionnaire into a JSON string with a "type" tag on each entry, and
 * getGameSessionStaticDetails parses that string back by the same tags, so the tags and field
 * names in the two methods must change together. The database calls are asynchronous and report
 * through DBHelper.DBHelperCallback where they report at all. They read the current user from
 * DBHelper's static fields, which must already be filled.
 */
package com.evvelia.goons.util;

import android.os.Parcelable;

import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;
import com.evvelia.goons.model.Note;
import com.evvelia.goons.model.NoteContentItem;
import com.evvelia.goons.model.quiz.FourQuarterQuizItem;
import com.evvelia.goons.model.quiz.MultiSelectQuizItem;
import com.evvelia.goons.model.quiz.NumberIdentificationQuizItem;
import com.evvelia.goons.model.quiz.OrderedEnumerationQuizItem;
import com.evvelia.goons.model.quiz.QuizItem;
import com.evvelia.goons.model.quiz.TextIdentificationQuizItem;
import com.evvelia.goons.model.quiz.TrueOrFalseQuizItem;
import com.evvelia.goons.model.quiz.UnorderedEnumerationQuizItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stateless holder of static methods; the only state it touches is the shared fields of DBHelper.
 */
public class GameHelper
{
    /**
     * Has one constant for each of the seven quiz item classes this helper builds and serializes.
     */
    public enum QuizItemTypeCodes
    {
        FourQuarter, MultiSelect, TrueFalse, TextIdentification, NumberIdentification,
        OrderedEnumeration, UnorderedEnumeration
    }

    /**
     * Counts the distinct words of the bank other than term (ignoring case), since the bank keeps
     * repeats. The questions on a term draw their other choices from these words.
     */
    public static int countOtherWords(ArrayList<String> wordBank, String term) {
        // The set compares with case, so after term is dropped, "Atom" and "atom" still count as
        // two words. For example, bank ["Cell", "cell", "Atom", "Atom"] with term "cell" leaves
        // {"Atom"}, giving 1.
        HashSet<String> others = new HashSet<>();
        for (String word : wordBank) {
            if (!word.equalsIgnoreCase(term)) {
                others.add(word);
            }
        }
        return others.size();
    }

    /**
     * Collects candidate answer words in content order and keeps repeats. Every term is added at
     * any length. Paragraph headers, list titles and list items are added only when splitting on
     * single spaces gives at most three pieces. Content items of any other class add nothing, and
     * an empty input gives an empty list.
     */
    public static ArrayList<String> generateWordBankFromNoteContents(ArrayList<Parcelable> ncs) {
        ArrayList<String> wb = new ArrayList<>();

        Object object;

        for (Parcelable pnci : ncs) {
            object = pnci;
            // Terms skip the length filter that headers and list entries go through.
            if (object instanceof NoteContentItem.TermDefinition) {
                NoteContentItem.TermDefinition item = (NoteContentItem.TermDefinition) object;
                wb.add(item.getTerm());
            } else if (object instanceof NoteContentItem.Paragraphs) {
                NoteContentItem.Paragraphs item = (NoteContentItem.Paragraphs) object;
                // For example, "Cell Parts" splits into 2 pieces and is kept, while "Parts of a
                // cell" splits into 4 and is dropped. A double space adds an empty piece, so it
                // counts toward the limit.
                if (item.getHeader().split(" ").length <= 3)
                    wb.add(item.getHeader());
            } else if (object instanceof NoteContentItem.List) {
                NoteContentItem.List item = (NoteContentItem.List) object;

                // The title and each item are tested on their own, so a long title can be dropped
                // while its short items are kept.
                if (item.getTitle().split(" ").length <= 3)
                    wb.add(item.getTitle());
                for (String s : item.items) {
                    if (s.split(" ").length <= 3)
                        wb.add(s);
                }
            }
        }
        return wb;
    }

    /**
     * Passes its arguments straight to the constructor. The answer is an int position;
     * createOnlineGameSession later reads it back as an int.
     */
    public static FourQuarterQuizItem generateFourQuarterQuizItem(String question,
        ArrayList<String> choices, int answerPosition)
    {
        return new FourQuarterQuizItem(question, choices, answerPosition);
    }

    /**
     * Like the four-quarter case, but the answer is a list of positions, so more than one choice
     * can be correct.
     */
    public static MultiSelectQuizItem generateMultiSelectQuizItem(String question,
        ArrayList<String> choices, ArrayList<Integer> answerPosition)
    {
        return new MultiSelectQuizItem(question, choices, answerPosition);
    }

    public static NumberIdentificationQuizItem generateNumberIdentificationQuizItem(
        String question, int answer)
    {
        int min, max;
        // Answers from 0 to 25 get the fixed range 0 to 25. Any other answer gets a range 25 wide
        // that holds it, with the answer from 1 to 25 above min.
        if (answer >= 0 && answer <= 25) {
            min = 0; max = 25;
        } else {
            // For example, answer 40 with rand 10 gives min 30 and max 55. Rand 1 gives 39 to 64,
            // and rand 25 gives 15 to 40. The answer is never equal to min but can equal max.
            // Negative answers take this branch too: -5 with rand 3 gives -8 to 17.
            int rand = Misc.getRandomIntFromRange(1, 25);
            min = answer-rand; max = answer + (25-rand);
        }

        return new NumberIdentificationQuizItem(question, min, max, answer);
    }

    public static TextIdentificationQuizItem generateTextIdentificationQuizItem(String question,
        String answer)
    {
        return new TextIdentificationQuizItem(question, answer);
    }

    public static TrueOrFalseQuizItem generateTrueOrFalseQuizItem(String question, boolean answer) {
        return new TrueOrFalseQuizItem(question, answer);
    }

    /**
     * Turns a note's unordered list into a quiz item by prefixing "Enumerate: " to its title. The
     * items are copied into a new list, so the answer list is a different list object from the one
     * getItems returns.
     */
    public static UnorderedEnumerationQuizItem generateUnorderedEnumerationQuizItem(
        NoteContentItem.UnorderedList ul)
    {
        String title = "Enumerate: "+ul.getTitle();
        ArrayList<String> answers = new ArrayList<>();

        for (String i : ul.getItems())
            answers.add(i);

        return new UnorderedEnumerationQuizItem(title, answers);
    }

    /**
     * Same as the unordered case, with the prefix "Enumerate in order: ", and it builds the
     * ordered item so the order of items is kept as the answer.
     */
    public static OrderedEnumerationQuizItem generateOrderedEnumerationQuizItem(
        NoteContentItem.OrderedList ol)
    {
        String title = "Enumerate in order: "+ol.getTitle();
        ArrayList<String> answers = new ArrayList<>();

        for (String i : ol.getItems())
            answers.add(i);

        return new OrderedEnumerationQuizItem(title, answers);
    }

    /**
     * Writes a new session node in one setValue call, holding the initiator, note titles,
     * questionnaire, status, question index, starting players and theme. The callback gets
     * (RESULT_SUCCESS, session key) on success. It gets (RESULT_FAILED, null) when the write fails
     * or an entry can't be put into JSON.
     */
    public static void createOnlineGameSession(final ArrayList<Note> toPlay,
        ArrayList<QuizItem> questionnaire, final String theme, final DBHelper.DBHelperCallback callback)
    {
        // push() makes a new unique child key on the client before anything is written. That key
        // is what the callback gets on success.
        final Firebase ref = DBHelper.gameSessionsRef.push();

        try {
            Map<String, Object> session = new HashMap<>();
            Map<String, String> initiatorMap = new HashMap<>();
            // The display name is the user's first and last name joined by one space. The players
            // map below builds the same string.
            initiatorMap.put("name", DBHelper.currentUserSnapshot.child("firstName").getValue().toString()+" "+
                DBHelper.currentUserSnapshot.child("lastName").getValue().toString());
            initiatorMap.put("id", DBHelper.currentUserId);
            session.put("initiator", initiatorMap);

            // put note names on which to draw from.
            JSONArray jwhich = new JSONArray();
            for (Note n : toPlay) {
                jwhich.put(n.title);
            }
            // Note titles are stored as one JSON array string, not as a child node.
            // getGameSessionStaticDetails parses that string back into a list.
            session.put("which", jwhich.toString());

            // flatten the questionnaire to JSON.
            JSONArray jquestionnaire = new JSONArray();
            // Each entry gets "question", a "type" tag and an "answer". The type tags written here
            // are the exact strings getGameSessionStaticDetails matches on.
            for (QuizItem item : questionnaire) {
                JSONObject q = new JSONObject();
                q.put("question", item.question);
                if (item instanceof FourQuarterQuizItem) {
                    q.put("type", "four-quarter");
                    // put choices.
                    JSONArray choices = new JSONArray();
                    for (String choice : ((FourQuarterQuizItem) item).choices)
                        choices.put(choice);
                    q.put("choices", choices);
                    // The answer Object is cast to Integer and unboxed. It throws
                    // ClassCastException if the item holds another type.
                    q.put("answer", (int) item.answer);
                } else if (item instanceof MultiSelectQuizItem) {
                    MultiSelectQuizItem multiSelectItem = (MultiSelectQuizItem) item;
                    q.put("type", "multi-select");
                    // put choices.
                    JSONArray choices = new JSONArray();
                    for (String choice : multiSelectItem.choices)
                        choices.put(choice);
                    q.put("choices", choices);
                    JSONArray answer = new JSONArray();
                    // Multi-select answers are stored as a JSON array of choice positions.
                    for (Integer a : (ArrayList<Integer>) multiSelectItem.answer)
                        answer.put(a);
                    q.put("answer", answer);
                } else if (item instanceof NumberIdentificationQuizItem) {
                    NumberIdentificationQuizItem numberItem = (NumberIdentificationQuizItem) item;
                    q.put("type", "identification-number");
                    // min and max are stored so that every player who loads the session sees the
                    // same range. The range was random when the item was generated.
                    q.put("min", numberItem.min);
                    q.put("max", numberItem.max);
                    q.put("answer", (int) item.answer);
                } else if (item instanceof OrderedEnumerationQuizItem) {
                    q.put("type", "enumeration-ordered");
                    JSONArray answer = new JSONArray();
                    for (String a : (ArrayList<String>) item.answer)
                        answer.put(a);
                    q.put("answer", answer);
                } else if (item instanceof TextIdentificationQuizItem) {
                    q.put("type", "identification-text");
                    // Text answers are stored through toString.
                    q.put("answer", item.answer.toString());
                } else if (item instanceof TrueOrFalseQuizItem) {
                    q.put("type", "true-false");
                    q.put("answer", (boolean) item.answer);
                } else if (item instanceof UnorderedEnumerationQuizItem) {
                    q.put("type", "enumeration-unordered");
                    JSONArray answer = new JSONArray();
                    for (String a : (ArrayList<String>) item.answer)
                        answer.put(a);
                    q.put("answer", answer);
                }
                // An item of any other class is still appended, but with only its question and no
                // type or answer.
                jquestionnaire.put(q);
            }
            session.put("questionnaire", jquestionnaire.toString());
            // status and currentQuestionIndex both start at -1. getGameSessionStaticDetails does
            // not read them back.
            session.put("status", -1);
            session.put("currentQuestionIndex", -1);
            // Players are keyed by user id with the full name as the value, so the creator is the
            // first player.
            Map<String, Object> players = new HashMap<>();
            players.put(DBHelper.currentUserId, DBHelper.currentUserSnapshot.child("firstName").getValue().toString()+" "+
                DBHelper.currentUserSnapshot.child("lastName").getValue().toString());
            session.put("players", players);
            session.put("theme", theme);

            ref.setValue(session, new Firebase.CompletionListener() {
                @Override
                public void onComplete(FirebaseError firebaseError, Firebase firebase) {
                    if (firebaseError != null) {
                        callback.onFinish(DBHelper.RESULT_FAILED, null);
                    } else
                    {
                        callback.onFinish(DBHelper.RESULT_SUCCESS, ref.getKey());
                    }
                }
            });
        } catch (JSONException e) {
            callback.onFinish(DBHelper.RESULT_FAILED, null);
        }
    }

    /**
     * Reads this user's score once, under the key updatePlayerScore writes. The callback gets
     * (RESULT_SUCCESS, score), or (RESULT_FAILED, null) when no score exists yet or the read is
     * cancelled.
     */
    public static void getCurrentUserScore(String gameSessionID, final DBHelper.DBHelperCallback callback)
    {
        // Builds the same path as updatePlayerScore, but as one slash-separated string. The score
        // key is the user id, "*" and the full name. For example, id u1 gives "scores/u1*First
        // Last".
        Firebase ref = DBHelper.gameSessionsRef.child(
            gameSessionID+"/scores/"+DBHelper.currentUserId+"*"+DBHelper.currentUserFName+" "+DBHelper.currentUserLName);

        ref.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (!dataSnapshot.exists())
                    callback.onFinish(DBHelper.RESULT_FAILED, null);
                else
                    // The stored value is parsed from its string form, as in updatePlayerScore;
                    // the database hands back a Long.
                    callback.onFinish(DBHelper.RESULT_SUCCESS, Integer.parseInt(dataSnapshot.getValue().toString()));
            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {
                // A cancelled read gives the same result as a missing score, so callers can't tell
                // the two apart.
                callback.onFinish(DBHelper.RESULT_FAILED, null);
            }
        });
    }

    /**
     * Adds one to the current user's score in the given session. It reads the value once and then
     * writes the value plus one, or writes 1 when no score exists yet. No callback is given, so
     * the caller is not told when the write lands. A cancelled read changes nothing.
     */
    public static void updatePlayerScore(String gameSessionID)
    {
        final Firebase ref = DBHelper.gameSessionsRef.child(gameSessionID)
            .child("scores").child(DBHelper.currentUserId+"*"+DBHelper.currentUserFName+" "+DBHelper.currentUserLName);

        ref.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    // For example, a stored 4 comes back as a Long, is parsed to 4, and 5 is
                    // written.
                    int currentScore = Integer.parseInt(dataSnapshot.getValue().toString());
                    ref.setValue(currentScore+1);
                } else
                    ref.setValue(1);
            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {

            }
        });
    }

    /**
     * Reads a session once and rebuilds the parts set at creation. On success the callback gets
     * (RESULT_SUCCESS, map) with keys "initiator", "theme", "which" and "questionnaire"; status,
     * players and scores are not included. A JSON error or a cancelled read gives
     * (RESULT_FAILED, null).
     */
    public static void getGameSessionStaticDetails(String gameSessionID,
        final DBHelper.DBHelperCallback callback)
    {
        Firebase ref = DBHelper.gameSessionsRef.child(gameSessionID);

        ref.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                try {

                    // Keys and value shapes here match what createOnlineGameSession wrote, so
                    // session screens can use the result directly.
                    Map<String, Object> inflatedDataSnapshot = new HashMap<>();

                    DataSnapshot initiatorSnapshot = dataSnapshot.child("initiator");
                    Map<String, String> initiatorMap = new HashMap<>();
                    // The initiator comes back as a String map with the same "id" and "name" keys
                    // it was written with.
                    initiatorMap.put("id", initiatorSnapshot.child("id").getValue().toString());
                    initiatorMap.put("name", initiatorSnapshot.child("name").getValue().toString());
                    inflatedDataSnapshot.put("initiator", initiatorMap);
                    inflatedDataSnapshot.put("theme", dataSnapshot.child("theme").getValue().toString());

                    // "which" was stored as a JSON string, so it is parsed from text here, not
                    // read as child nodes.
                    JSONArray jwhich = new JSONArray(dataSnapshot.child("which").getValue().toString());
                    ArrayList<String> which = new ArrayList<>();
                    for (int i = 0; i < jwhich.length(); i++)
                        which.add(jwhich.getString(i));
                    inflatedDataSnapshot.put("which", which);

                    JSONArray jquestionnaire = new JSONArray(dataSnapshot.child("questionnaire").getValue().toString());

                    ArrayList<QuizItem> questionnaire = new ArrayList<>();

                    // An entry whose type tag matches none of the branches is skipped, so the
                    // rebuilt list can be shorter than the stored one.
                    for (int i = 0; i < jquestionnaire.length(); i++) {
                        JSONObject object = jquestionnaire.getJSONObject(i);

                        String question = object.getString("question");
                        // The answer is kept as a raw Object. Its Java type depends on the tag:
                        // Integer for four-quarter and number entries, JSONArray for multi-select
                        // and enumerations, String for text, and Boolean for true-false.
                        Object answer = object.get("answer");
                        String type = object.getString("type");

                        // Both choice-based tags share the parsing of "choices"; only the answer
                        // shape differs.
                        if (type.equals("four-quarter") || type.equals("multi-select")) {
                            JSONArray jchoices = object.getJSONArray("choices");
                            ArrayList<String> choices = new ArrayList<>();
                            for (int j = 0; j < jchoices.length(); j++)
                                choices.add(jchoices.getString(j));
                            // The four-quarter answer holds an Integer, so the cast unboxes it to
                            // the choice position.
                            if (type.equals("four-quarter"))
                                questionnaire.add(new FourQuarterQuizItem(question, choices, (int) answer));
                            else {
                                // Multi-select answers are a JSONArray of positions, each one read
                                // with getInt.
                                JSONArray janswers = (JSONArray)answer;
                                ArrayList<Integer> answers = new ArrayList<>();
                                for (int j = 0; j < janswers.length(); j++)
                                    answers.add(janswers.getInt(j));
                                questionnaire.add(new MultiSelectQuizItem(question, choices, answers));
                            }
                        } else if (type.equals("identification-number")) {
                            int min = object.getInt("min");
                            int max = object.getInt("max");
                            questionnaire.add(new NumberIdentificationQuizItem(question, min, max, (int)answer));
                        } else if (type.equals("identification-text")) {
                            questionnaire.add(new TextIdentificationQuizItem(question, (String)answer));
                        }
                        else if (type.contains("enumeration")) {
                            // contains("enumeration") catches both enumeration tags.
                            // "enumeration-ordered" does not contain "unordered", so the check
                            // below tells the two apart.
                            JSONArray janswers = (JSONArray)answer;
                            ArrayList<String> answers = new ArrayList<>();
                            for (int j = 0; j < janswers.length(); j++)
                                answers.add(janswers.getString(j));
                            if (type.contains("unordered"))
                                questionnaire.add(new UnorderedEnumerationQuizItem(question, answers));
                            else
                                questionnaire.add(new OrderedEnumerationQuizItem(question, answers));
                        } else if (type.equals("true-false"))
                            questionnaire.add(new TrueOrFalseQuizItem(question, (boolean) answer));
                    }
                    inflatedDataSnapshot.put("questionnaire", questionnaire);
                    // The result map is built in full before the callback runs, so the callback
                    // never sees a partly filled map.
                    callback.onFinish(DBHelper.RESULT_SUCCESS, inflatedDataSnapshot);
                } catch (JSONException e) {
                    callback.onFinish(DBHelper.RESULT_FAILED, null);
                }
            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {
                callback.onFinish(DBHelper.RESULT_FAILED, null);
            }
        });
    }

    /**
     * Writing null removes the whole session node, including players and scores. No completion
     * listener is passed, so the caller is not told when the delete is done.
     */
    public static void destroyGameSession(String gameSessionId) {
        DBHelper.gameSessionsRef.child(gameSessionId).setValue(null);
    }
}
