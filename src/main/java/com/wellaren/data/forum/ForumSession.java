/*
 * Holds one forum module's state: its fixed id, the server url, the config the server sent and the
 * signed-in user, which the forum cache fills and clears. Each switch check treats a missing
 * config as every switch off.
 */
package com.wellaren.data.forum;

/**
 * One forum module: its server, the config it serves and the signed-in member, if any.
 */
public final class ForumSession {
    public final long moduleId;
    public String url;
    public Config config;
    /**
     * Null means nobody is signed in, as isSignedIn reads it.
     */
    public User user;

    public ForumSession(final long moduleId, final String url) {
        this.moduleId = moduleId;
        this.url = url;
    }

    /** The forum's switches, "1" for on. */
    public static final class Config {
        public String signUpAllowed;
        public String peopleAccess;
        public String guestSearch;
        public String messageEnabled;
        public String conversationEnabled;
        public String restricted;
    }

    public static final class User {
        public String userId;
        public String userName;
        public String avatarUrl;
    }

    public boolean isSignedIn() {
        return this.user != null;
    }

    public boolean isGuestSearchEnabled() {
        // Only the exact string "1" counts as on, so "true" or "01" reads as off.
        return this.config != null && "1".equals(this.config.guestSearch);
    }

    public boolean isMessageEnabled() {
        return this.config != null && "1".equals(this.config.messageEnabled);
    }

    public boolean isConversationEnabled() {
        return this.config != null && "1".equals(this.config.conversationEnabled);
    }

    public boolean isRestricted() {
        return this.config != null && "1".equals(this.config.restricted);
    }
}
