package com.wellaren;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.socialblade.youtube.real.time.R;
import com.sun.net.httpserver.HttpServer;
import com.wellaren.activity.MainActivity;
import com.wellaren.context.ApplicationContext;
import com.wellaren.util.BackgroundTask;

import org.robolectric.RuntimeEnvironment;

import forumserver.ForumServer;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

/** What the tests share: the app, the forum stand-in, waiting for background tasks. */
public final class AppTestSupport {
    public static final long FORUM_MODULE_ID = 3;

    public static ApplicationContext app() {
        return (ApplicationContext) RuntimeEnvironment.getApplication();
    }

    public static HttpServer startForum() throws IOException {
        return ForumServer.start(0, Paths.get("stubs/forumserver/forum-data.json"));
    }

    /** Points the forum module of the app data at the running stand-in. */
    public static void useForum(HttpServer server) {
        app().dataManager.getModule(FORUM_MODULE_ID).Url = "http://localhost:" + server.getAddress().getPort() + "/";
    }

    /** Runs the main looper until the condition holds, while the background worker goes on. */
    public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** Holds the background worker until the latch is counted down. */
    private static CountDownLatch blockWorker() {
        final CountDownLatch latch = new CountDownLatch(1);
        new BackgroundTask() {
            @Override
            protected Object runInBackground() {
                try {
                    latch.await();
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                }
                return null;
            }

            @Override
            protected void showLoading() {
            }

            @Override
            protected void onTaskResult(Object result) {
            }

            @Override
            protected void onTaskCancelled() {
            }
        }.execute();
        return latch;
    }

    /**
     * While a load runs, refresh starts no other and result 111 starts one anyway; once the loads
     * finish, refresh starts one again. The fragment keeps its newest load in taskField.
     */
    public static void assertRefreshNeverOverlapsAndResult111Reloads(Fragment fragment, String taskField, MenuItem refresh,
            int resultCode) throws Exception {
        Field field = fragment.getClass().getDeclaredField(taskField);
        field.setAccessible(true);
        CountDownLatch worker = blockWorker();
        fragment.onOptionsItemSelected(refresh);
        Object running = field.get(fragment);
        fragment.onOptionsItemSelected(refresh);
        assertSame(running, field.get(fragment));
        fragment.onActivityResult(111, resultCode, null);
        BackgroundTask reload = (BackgroundTask) field.get(fragment);
        assertNotSame(running, reload);
        worker.countDown();
        waitUntil(() -> reload.status == BackgroundTask.TaskStatus.FINISHED);
        fragment.onOptionsItemSelected(refresh);
        assertNotSame(reload, field.get(fragment));
    }

    public static void openModule(MainActivity activity, int position) {
        ListView drawer = activity.findViewById(R.id.drawer_list);
        drawer.performItemClick(null, position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static Intent nextStarted() {
        return shadowOf(app()).getNextStartedActivity();
    }

    /** A card view's title, then its rows' labels, in order. */
    public static List<String> labels(ViewGroup card) {
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < card.getChildCount(); i++) {
            View child = card.getChildAt(i);
            TextView text = child.findViewById(i == 0 ? R.id.card_header_title : R.id.row_label);
            labels.add(text.getText().toString());
        }
        return labels;
    }
}
