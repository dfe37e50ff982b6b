/*
 * Loads the member's private messages through the forum cache and shows each as one line.
 */
package com.wellaren.activity.forum;

import com.wellaren.data.forum.ForumMessage;
import com.wellaren.manager.ForumCache;
import com.socialblade.youtube.real.time.R;

import java.io.IOException;
import java.util.List;

/**
 * Lists the signed-in member's private messages.
 */
public class ForumMessageActivity extends ForumListActivity<ForumMessage> {
    @Override
    protected ForumCache.Result<List<ForumMessage>> load() throws IOException {
        return this.appContext.forumCache.getMessages(this.moduleId);
    }

    @Override
    protected String line(final ForumMessage row) {
        // The message_row string receives the sender first and the text second.
        return getString(R.string.message_row, row.sender, row.text);
    }
}
