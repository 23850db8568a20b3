/*
 * Stand-in for the Firebase 2.x Android client (com.firebase:firebase-client-android), kept in
 * this process because its realtime database server and its email sign-in can't be reached here.
 */
package com.firebase.client;

import android.content.Context;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * A reference to one path of the database, with the accounts calls. Every callback comes later on
 * the main thread; the data itself changes at once, so a read made after a write sees it.
 */
public class Firebase {

    public interface CompletionListener {
        void onComplete(FirebaseError error, Firebase ref);
    }

    public interface ResultHandler {
        void onSuccess();

        void onError(FirebaseError error);
    }

    public interface ValueResultHandler<T> {
        void onSuccess(T result);

        void onError(FirebaseError error);
    }

    public interface AuthResultHandler {
        void onAuthenticated(AuthData authData);

        void onAuthenticationError(FirebaseError error);
    }

    /** Scheme and host, e.g. "https://example-app.firebaseio.example". */
    private final String rootUrl;
    /** Segments joined with "/", "" for the root. */
    private final String path;

    /** A reference to the path of url, e.g. "https://host/gameSessions/abc" gives gameSessions/abc. */
    public Firebase(String url) {
        URI uri = URI.create(url);
        rootUrl = uri.getScheme() + "://" + uri.getAuthority();
        path = join("", uri.getPath());
    }

    private Firebase(String rootUrl, String path) {
        this.rootUrl = rootUrl;
        this.path = path;
    }

    /** Starts from an empty database with no accounts and nobody signed in. */
    public static void setAndroidContext(Context context) {
        Database.reset();
    }

    public static Config getDefaultConfig() {
        return new Config();
    }

    /** pathString may hold several segments, e.g. "notes/" + uid. */
    public Firebase child(String pathString) {
        return new Firebase(rootUrl, join(path, pathString));
    }

    /** A child with a new unique key that sorts after the keys pushed before it. */
    public Firebase push() {
        return child(Database.pushKey());
    }

    /** The last segment of the path, null for the root. */
    public String getKey() {
        return Database.lastSegment(path);
    }

    /** value: a Map, String, Boolean, number or null; null removes the node. */
    public void setValue(Object value) {
        Database.write(path, value);
    }

    /** listener may be null, as in the real client. */
    public void setValue(Object value, final CompletionListener listener) {
        Database.write(path, value);
        if (listener == null) {
            return;
        }
        Database.post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(null, Firebase.this);
            }
        });
    }

    /** Writes only the given children, keeping the others. */
    public void updateChildren(Map<String, Object> children) {
        Database.update(path, children);
    }

    /** Later, hands the current value to doTransaction and writes what it returns. */
    public void runTransaction(final Transaction.Handler handler) {
        Database.post(new Runnable() {
            @Override
            public void run() {
                Transaction.Result result = handler.doTransaction(new MutableData(Database.read(path)));
                Database.write(path, result.value);
                handler.onComplete(null, true, new DataSnapshot(getKey(), Database.copy(Database.read(path))));
            }
        });
    }

    /** Fires with the current value, then again each time a write changes it. */
    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        Database.listen(path, listener);
        return listener;
    }

    /** listener hears no more changes, wherever it was added. */
    public void removeEventListener(ValueEventListener listener) {
        Database.unlisten(listener);
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        Database.readOnce(path, listener);
    }

    /** Everything is local already. */
    public void keepSynced(boolean keepSynced) {
    }

    /** The real client returns an ordered query here; the app never uses it, so this does nothing. */
    public void orderByValue() {
    }

    /** The signed-in user, or null. */
    public AuthData getAuth() {
        return Database.auth;
    }

    /** Gives {"uid": a new id}; the new account is not signed in. */
    public void createUser(String email, String password, final ValueResultHandler<Map<String, Object>> handler) {
        if (Database.accounts.containsKey(email)) {
            postError(handler, "An account with this email address already exists.");
            return;
        }
        String uid = UUID.randomUUID().toString();
        Database.accounts.put(email, new Database.Account(uid, password));
        final Map<String, Object> result = new HashMap<>();
        result.put("uid", uid);
        Database.post(new Runnable() {
            @Override
            public void run() {
                handler.onSuccess(result);
            }
        });
    }

    public void authWithPassword(final String email, String password, final AuthResultHandler handler) {
        final Database.Account account = Database.accounts.get(email);
        final String message;
        if (account == null) {
            message = "No account is registered with this email address.";
        } else if (!account.password.equals(password)) {
            message = "The password given is not this account's password.";
        } else {
            message = null;
        }
        Database.post(new Runnable() {
            @Override
            public void run() {
                if (message != null) {
                    handler.onAuthenticationError(new FirebaseError(message));
                } else {
                    Database.auth = new AuthData(account.uid, email);
                    handler.onAuthenticated(Database.auth);
                }
            }
        });
    }

    /** Checks that the email has an account; no mail is sent. */
    public void resetPassword(String email, ResultHandler handler) {
        if (!Database.accounts.containsKey(email)) {
            postError(handler, "No account is registered with this email address.");
            return;
        }
        postSuccess(handler);
    }

    public void changePassword(String email, String oldPassword, String newPassword, ResultHandler handler) {
        Database.Account account = Database.accounts.get(email);
        if (account == null) {
            postError(handler, "No account is registered with this email address.");
        } else if (!account.password.equals(oldPassword)) {
            postError(handler, "The password given is not this account's password.");
        } else {
            account.password = newPassword;
            postSuccess(handler);
        }
    }

    /** The absolute URL: the root URL, then each segment URL-encoded. */
    @Override
    public String toString() {
        StringBuilder url = new StringBuilder(rootUrl);
        for (String segment : Database.segments(path)) {
            try {
                url.append('/').append(URLEncoder.encode(segment, "UTF-8").replace("+", "%20"));
            } catch (UnsupportedEncodingException e) {
                throw new AssertionError(e);
            }
        }
        return url.toString();
    }

    private static String join(String path, String more) {
        StringBuilder joined = new StringBuilder(path);
        for (String segment : more.split("/")) {
            if (!segment.isEmpty()) {
                joined.append(joined.length() == 0 ? "" : "/").append(segment);
            }
        }
        return joined.toString();
    }

    private static void postSuccess(final ResultHandler handler) {
        Database.post(new Runnable() {
            @Override
            public void run() {
                handler.onSuccess();
            }
        });
    }

    private static void postError(final ResultHandler handler, final String message) {
        Database.post(new Runnable() {
            @Override
            public void run() {
                handler.onError(new FirebaseError(message));
            }
        });
    }

    private static void postError(final ValueResultHandler<?> handler, final String message) {
        Database.post(new Runnable() {
            @Override
            public void run() {
                handler.onError(new FirebaseError(message));
            }
        });
    }
}
