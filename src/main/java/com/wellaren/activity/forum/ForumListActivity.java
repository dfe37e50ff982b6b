package com.wellaren.activity.forum;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.wellaren.context.ApplicationContext;
import com.wellaren.core.ErrorLogger;
import com.wellaren.manager.ForumCache;
import com.wellaren.util.BackgroundTask;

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
        new LoadListTask().execute();
    }

    /**
     * Asks the forum's server for the rows, off the UI thread.
     */
    protected abstract ForumCache.Result<List<T>> load() throws IOException;

    protected abstract String line(T row);

    private final class LoadListTask extends BackgroundTask {
        @Override
        protected Object runInBackground() {
            try {
                return load();
            } catch (final IOException ex) {
                ErrorLogger.log(ex);
            }
            return null;
        }

        @Override
        protected void onTaskResult(final Object result) {
            final ForumCache.Result<List<T>> answer = (ForumCache.Result<List<T>>) result;
            if (answer != null && answer.success) {
                final List<String> lines = new ArrayList<String>();
                for (T row : answer.data) {
                    lines.add(line(row));
                }
                list.setAdapter(new ArrayAdapter<String>(ForumListActivity.this, android.R.layout.simple_list_item_1, lines));
            } else if (answer != null) {
                Toast.makeText(ForumListActivity.this, answer.message, Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected void showLoading() {
        }

        @Override
        protected void onTaskCancelled() {
        }
    }
}
