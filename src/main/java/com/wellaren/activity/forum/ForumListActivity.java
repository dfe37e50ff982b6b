package com.wellaren.activity.forum;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.wellaren.context.ApplicationContext;
import com.wellaren.manager.ForumCache;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A list from the server of the forum module of the ARG_MODULE_ID extra: a line a row, or the
 * server's message when it refuses.
 */
public abstract class ForumListActivity<T> extends AppCompatActivity {
    protected ApplicationContext appContext;
    protected long moduleId;
    private ListView list;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.appContext = (ApplicationContext) getApplicationContext();
        this.moduleId = getIntent().getLongExtra("ARG_MODULE_ID", 0);
        this.list = new ListView(this);
        this.list.setId(android.R.id.list);
        setContentView(this.list);
        new ForumRequest<List<T>>(this) {
            @Override
            protected ForumCache.Result<List<T>> ask() throws IOException {
                return load();
            }

            @Override
            protected void onAnswer(final List<T> rows) {
                final List<String> lines = new ArrayList<String>();
                for (T row : rows) {
                    lines.add(line(row));
                }
                list.setAdapter(new ArrayAdapter<String>(ForumListActivity.this, android.R.layout.simple_list_item_1, lines));
            }
        }.execute();
    }

    /**
     * Asks the forum's server for the rows, off the UI thread.
     */
    protected abstract ForumCache.Result<List<T>> load() throws IOException;

    protected abstract String line(T row);
}
