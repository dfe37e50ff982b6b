package com.wellaren.activity.forum;

import com.wellaren.manager.ForumCache;

import java.io.IOException;

/**
 * Adds a member to the forum module of the ARG_MODULE_ID extra, then goes on as sign-in does.
 */
public class ForumSignUpActivity extends ForumSignInActivity {
    @Override
    protected ForumCache.Result<ForumCache.SignIn> send(final String name, final String secret) throws IOException {
        return this.appContext.forumCache.signUp(this.moduleId, name, secret);
    }
}
