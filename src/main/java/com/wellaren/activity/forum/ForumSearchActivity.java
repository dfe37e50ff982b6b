package com.wellaren.activity.forum;

import com.wellaren.manager.ForumCache;

import java.io.IOException;
import java.util.List;

/**
 * Lists the titles of the threads that hold the ARG_SEARCH_QUERY extra.
 */
public class ForumSearchActivity extends ForumListActivity<String> {
    @Override
    protected ForumCache.Result<List<String>> load() throws IOException {
        return this.appContext.forumCache.search(this.moduleId, getIntent().getStringExtra("ARG_SEARCH_QUERY"));
    }

    @Override
    protected String line(final String row) {
        return row;
    }
}
