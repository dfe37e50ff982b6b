/*
 * Loads the forum's members through the forum cache and shows each by user name alone.
 */
package com.wellaren.activity.forum;

import com.wellaren.data.forum.ForumSession;
import com.wellaren.manager.ForumCache;

import java.io.IOException;
import java.util.List;

/**
 * Lists the forum's members.
 */
public class ForumPeopleActivity extends ForumListActivity<ForumSession.User> {
    @Override
    protected ForumCache.Result<List<ForumSession.User>> load() throws IOException {
        return this.appContext.forumCache.getMembers(this.moduleId);
    }

    @Override
    protected String line(final ForumSession.User row) {
        // The id and avatar address of each member are not shown.
        return row.userName;
    }
}
