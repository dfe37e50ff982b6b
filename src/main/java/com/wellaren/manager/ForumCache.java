package com.wellaren.manager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.wellaren.data.forum.ForumSession;
import com.wellaren.data.forum.ForumStatistics;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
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
        public boolean success;
        public T data;
        public String message;
    }

    public List<Object> cachedForums;
    public List<Object> cachedTopics;

    private final DataManager dataManager;
    private final Gson gson = new Gson();
    private final Map<Long, ForumSession> sessions = new HashMap<Long, ForumSession>();
    private String signInToken;
    private String reportId;

    public ForumCache(final DataManager dataManager) {
        this.dataManager = dataManager;
    }

    public synchronized ForumSession getSession(final long moduleId) {
        ForumSession session = this.sessions.get(moduleId);
        if (session == null) {
            session = new ForumSession(moduleId, this.dataManager.getModule(moduleId).Url);
            this.sessions.put(moduleId, session);
        }
        return session;
    }

    public void loadConfig(final long moduleId) throws IOException {
        final ForumSession session = getSession(moduleId);
        final Result<ForumSession.Config> result = get(session, "config", new TypeToken<Result<ForumSession.Config>>() { }.getType());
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
        final String token;
        synchronized (this) {
            token = this.signInToken;
        }
        if (token == null) {
            return;
        }
        final ForumSession session = getSession(moduleId);
        final Result<ForumSession.User> result = get(session, "user?token=" + URLEncoder.encode(token, "UTF-8"), new TypeToken<Result<ForumSession.User>>() { }.getType());
        session.user = result.data;
    }

    /**
     * Drops the module's config and member and the sign-in token; true when any was held.
     */
    public synchronized boolean clearCache(final long moduleId) {
        final ForumSession session = this.sessions.get(moduleId);
        boolean held = this.signInToken != null;
        if (session != null) {
            held |= session.config != null || session.user != null;
            session.config = null;
            session.user = null;
        }
        this.signInToken = null;
        this.reportId = null;
        return held;
    }

    public Result<ForumStatistics> getStatistics(final long moduleId) throws IOException {
        return get(getSession(moduleId), "statistics", new TypeToken<Result<ForumStatistics>>() { }.getType());
    }

    private <T> Result<T> get(final ForumSession session, final String path, final Type type) throws IOException {
        final HttpURLConnection connection = (HttpURLConnection) new URL(session.url + path).openConnection();
        try {
            final InputStream body = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
            try (Reader reader = new InputStreamReader(body, StandardCharsets.UTF_8)) {
                return this.gson.fromJson(reader, type);
            }
        } finally {
            connection.disconnect();
        }
    }
}
