/*
 * Loads the member's conversations through the forum cache and turns each one into a single line
 * of the list.
 */
package com.wellaren.activity.forum;

import android.text.TextUtils;

import com.wellaren.data.forum.ForumConversation;
import com.wellaren.manager.ForumCache;
import com.socialblade.youtube.real.time.R;

import java.io.IOException;
import java.util.List;

/**
 * Lists the signed-in member's conversations.
 */
public class ForumConversationActivity extends ForumListActivity<ForumConversation> {
    @Override
    protected ForumCache.Result<List<ForumConversation>> load() throws IOException {
        return this.appContext.forumCache.getConversations(this.moduleId);
    }

    @Override
    protected String line(final ForumConversation row) {
        // The members are joined with commas, so ["a", "b"] gives "a, b", before the
        // conversation_row string is filled with the title.
        return getString(R.string.conversation_row, row.title, TextUtils.join(", ", row.members));
    }
}
