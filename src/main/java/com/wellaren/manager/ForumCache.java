/*
 * Talks to each forum module's server and keeps per-module sessions plus one sign-in token shared
 * by all modules. getSession creates a module's ForumSession on first use from its Url in the
 * DataManager; loadConfig and loadUser fill that session, while the list, search, statistics and
 * sign-in calls hand the server's Result back to the caller. Every call ends in request, which
 * joins a path to the session url and parses the JSON reply with Gson. Token and session-map
 * access is synchronized, and network calls run outside the lock.
 */
package com.wellaren.manager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.wellaren.data.forum.ForumConversation;
import com.wellaren.data.forum.ForumMessage;
import com.wellaren.data.forum.ForumSession;
import com.wellaren.data.forum.ForumStatistics;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The forum modules' sessions and the sign-in token, filled from each forum's server, which
 * answers JSON as a {@link Result}.
 */
public final class ForumCache {

    /** A server's answer: success with its data, or a message. */
    public static final class Result<T> {
        /**
         * True when the server accepted; then data holds the answer, otherwise message carries the
         * server's text.
         */
        public boolean success;
        public T data;
        public String message;
    }

    /** A sign-in's or sign-up's answer: the member's sign-in token and report id. */
    public static final class SignIn {
        public String token;
        public String reportId;
    }

    public List<Object> cachedForums;
    public List<Object> cachedTopics;

    private final DataManager dataManager;
    private final Gson gson = new Gson();
    /**
     * One session per module id, created on first use; read and written only under this object's
     * lock.
     */
    private final Map<Long, ForumSession> sessions = new HashMap<Long, ForumSession>();
    /**
     * A single token and report id shared by every module, unlike the per-module copies kept in
     * preferences.
     */
    private String signInToken;
    private String reportId;

    public ForumCache(final DataManager dataManager) {
        this.dataManager = dataManager;
    }

    public synchronized ForumSession getSession(final long moduleId) {
        ForumSession session = this.sessions.get(moduleId);
        if (session == null) {
            // The id must belong to a module of the app data, since getModule gives null otherwise
            // and reading Url would then throw.
            session = new ForumSession(moduleId, this.dataManager.getModule(moduleId).Url);
            this.sessions.put(moduleId, session);
        }
        return session;
    }

    public void loadConfig(final long moduleId) throws IOException {
        final ForumSession session = getSession(moduleId);
        // The anonymous TypeToken keeps Result's type argument at runtime, so Gson builds a Config
        // for data instead of a generic map.
        final Result<ForumSession.Config> result = get(session, "config", new TypeToken<Result<ForumSession.Config>>() { }.getType());
        // data is taken whether or not success is set, so a refusal without data leaves config
        // null and every switch off.
        session.config = result.data;
    }

    public synchronized boolean hasSignInToken() {
        return this.signInToken != null;
    }

    public synchronized void setSignInToken(final String signInToken, final String reportId) {
        this.signInToken = signInToken;
        this.reportId = reportId;
    }

    /**
     * Without a sign-in token, or with one the server refuses, nobody is signed in.
     */
    public void loadUser(final long moduleId) throws IOException {
        if (!hasSignInToken()) {
            // Returns without touching the session, so a user loaded earlier stays.
            return;
        }
        final ForumSession session = getSession(moduleId);
        final Result<ForumSession.User> result = get(session, "user?" + tokenQuery(), new TypeToken<Result<ForumSession.User>>() { }.getType());
        session.user = result.data;
    }

    public Result<SignIn> signIn(final long moduleId, final String userName, final String password) throws IOException {
        return sendForm(moduleId, "signin", userName, password);
    }

    /** Adds the member, who is then signed in as by signIn. */
    public Result<SignIn> signUp(final long moduleId, final String userName, final String password) throws IOException {
        return sendForm(moduleId, "signup", userName, password);
    }

    public Result<List<ForumSession.User>> getMembers(final long moduleId) throws IOException {
        return get(getSession(moduleId), "members", new TypeToken<Result<List<ForumSession.User>>>() { }.getType());
    }

    /** The titles of the threads that hold the query. */
    public Result<List<String>> search(final long moduleId, final String query) throws IOException {
        return get(getSession(moduleId), "search?query=" + URLEncoder.encode(query, "UTF-8"), new TypeToken<Result<List<String>>>() { }.getType());
    }

    /** The signed-in member's private messages; the server refuses an unknown sign-in token. */
    public Result<List<ForumMessage>> getMessages(final long moduleId) throws IOException {
        return get(getSession(moduleId), "messages?" + tokenQuery(), new TypeToken<Result<List<ForumMessage>>>() { }.getType());
    }

    /** The signed-in member's conversations; the server refuses an unknown sign-in token. */
    public Result<List<ForumConversation>> getConversations(final long moduleId) throws IOException {
        return get(getSession(moduleId), "conversations?" + tokenQuery(), new TypeToken<Result<List<ForumConversation>>>() { }.getType());
    }

    private synchronized String tokenQuery() throws IOException {
        // No token sends "token=" with an empty value; a token such as "a b" goes as "token=a+b".
        return "token=" + URLEncoder.encode(this.signInToken == null ? "" : this.signInToken, "UTF-8");
    }

    /**
     * Drops the module's config and member and the sign-in token; true when any was held.
     */
    public synchronized boolean clearCache(final long moduleId) {
        final ForumSession session = this.sessions.get(moduleId);
        boolean held = this.signInToken != null;
        if (session != null) {
            // Either a config or a user makes the result true; for example, a loaded config with
            // no token still gives true.
            held |= session.config != null || session.user != null;
            session.config = null;
            session.user = null;
        }
        // The token is shared, so clearing it here removes it from every module's later requests.
        this.signInToken = null;
        this.reportId = null;
        return held;
    }

    public Result<ForumStatistics> getStatistics(final long moduleId) throws IOException {
        return get(getSession(moduleId), "statistics", new TypeToken<Result<ForumStatistics>>() { }.getType());
    }

    private Result<SignIn> sendForm(final long moduleId, final String path, final String userName, final String password) throws IOException {
        // Each value is encoded on its own, so an "&" in a password goes as "%26" and can't split
        // the form.
        final String form = "userName=" + URLEncoder.encode(userName, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8");
        return request(getSession(moduleId), path, form, new TypeToken<Result<SignIn>>() { }.getType());
    }

    private <T> Result<T> get(final ForumSession session, final String path, final Type type) throws IOException {
        return request(session, path, null, type);
    }

    /** A form, if any, goes as a POST; a refusal's body is the answer too. */
    private <T> Result<T> request(final ForumSession session, final String path, final String form, final Type type) throws IOException {
        // The path is appended to url with no separator, so url must already end where the path
        // can follow.
        final HttpURLConnection connection = (HttpURLConnection) new URL(session.url + path).openConnection();
        try {
            if (form != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(form.getBytes(StandardCharsets.UTF_8));
                }
            }
            // Asking for the response code sends the request; codes of 400 and up are read from
            // the error stream so that a refusal's JSON is parsed like a success.
            final InputStream body = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
            try (Reader reader = new InputStreamReader(body, StandardCharsets.UTF_8)) {
                return this.gson.fromJson(reader, type);
            }
        } finally {
            // Runs even when parsing throws, so the connection is released either way.
            connection.disconnect();
        }
    }
}
