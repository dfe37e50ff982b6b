/*
 * Drives ForumStatisticsActivity under Robolectric against a local HTTP server and checks the
 * statistics card that ForumStatisticsFragment builds. One server is shared by the whole class.
 * Each test calls `open`, which points the forum session at that server plus an optional path
 * suffix, starts the activity and waits until loading has ended. Small helpers then read the card
 * and its rows. The tests cover the labels and values shown, the empty view and toast after a
 * failed request, how long values are shortened, and the theme-dependent refresh item.
 */
package com.wellaren.forum.account;

import static com.wellaren.AppTestSupport.FORUM_MODULE_ID;
import static com.wellaren.AppTestSupport.app;
import static com.wellaren.AppTestSupport.assertRefreshNeverOverlapsAndResult111Reloads;
import static com.wellaren.AppTestSupport.labels;
import static com.wellaren.AppTestSupport.startForum;
import static com.wellaren.AppTestSupport.useForum;
import static com.wellaren.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.view.menu.MenuBuilder;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.socialblade.youtube.real.time.R;
import com.sun.net.httpserver.HttpServer;
import com.wellaren.activity.forum.ForumStatisticsActivity;
import com.wellaren.data.LabelValue;

import it.gmariotti.cardslib.library.view.CardViewNative;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ForumStatisticsFragmentTest {
    /**
     * Started before the first test and stopped after the last, so every test talks to the same
     * server and the same data.
     */
    private static HttpServer server;

    private ForumStatisticsActivity activity;

    @BeforeClass
    public static void startServer() throws Exception {
        server = startForum();
    }

    @AfterClass
    public static void stopServer() {
        // A delay of 0 stops the server at once, without waiting for exchanges that are still
        // open.
        server.stop(0);
    }

    private void open(String path) throws InterruptedException {
        useForum(server);
        // The suffix is added to the session URL the fragment requests from. With "nowhere/" the
        // statistics request goes to /nowhere/statistics, which is the path the failure test
        // expects in its toast.
        app().forumCache.getSession(FORUM_MODULE_ID).url += path;
        Intent intent = new Intent(app(), ForumStatisticsActivity.class).putExtra("ARG_MODULE_ID", FORUM_MODULE_ID);
        activity = Robolectric.buildActivity(ForumStatisticsActivity.class, intent).setup().get();
        // Blocks until the progress view is GONE, which happens after failed loads too. Otherwise
        // assertions could run while the request is still pending.
        waitUntil(() -> activity.findViewById(R.id.progress).getVisibility() == View.GONE);
    }

    private CardViewNative card() {
        return activity.findViewById(R.id.card_statistics_stats);
    }

    private ForumStatisticsFragment fragment() {
        // The fragment sits directly in android.R.id.content, the activity's root container, not
        // in a layout slot of its own.
        return (ForumStatisticsFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    /**
     * Row 0 of the card is its title row, so the counts are at rows 1 to 6.
     */
    private String value(int row) {
        return ((TextView) card().getChildAt(row).findViewById(R.id.row_value)).getText().toString();
    }

    @Test
    public void listsEachCountInTheFixedOrder() throws Exception {
        open("");
        assertEquals(View.VISIBLE, card().getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.empty).getVisibility());
        List<String> expected = new ArrayList<>();
        for (int id : new int[] {R.string.statistics, R.string.total_threads, R.string.total_posts, R.string.total_members,
                R.string.active_members, R.string.total_online, R.string.guest_online}) {
            expected.add(activity.getString(id));
        }
        // The title label comes first, then the six counts in a fixed order: threads, posts,
        // members, active members, everyone online, and guests online.
        assertEquals(expected, labels(card()));
        List<String> values = new ArrayList<>();
        for (int row = 1; row <= 6; row++) {
            values.add(value(row));
        }
        // Each value is the server's count rendered as plain text, in the same order as the
        // labels.
        assertEquals(Arrays.asList("3", "7", "3", "2", "3", "2"), values);
    }

    @Test
    public void serverFailureShowsTheEmptyViewAndItsMessage() throws Exception {
        open("nowhere/");
        assertEquals(View.GONE, card().getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty).getVisibility());
        // The toast carries the server's error message for the unknown path, while the card stays
        // hidden.
        assertEquals("Not found: /nowhere/statistics", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void longValuesAreCutAndAClickShowsThemWhole() throws Exception {
        open("");
        // StatisticsCard is an inner class, so it is created on the live fragment. Its list is
        // filled by hand, so long values can be tested without touching the server data.
        ForumStatisticsFragment.StatisticsCard statistics = fragment().new StatisticsCard(app());
        statistics.statistics = new ArrayList<>();
        for (String text : new String[] {"9,223,372,036,854,775,807", "12345678901234567890"}) {
            LabelValue value = new LabelValue();
            value.label = "Count";
            value.value = text;
            statistics.statistics.add(value);
        }
        // init() runs only after the list is filled and before the card replaces the shown one, so
        // the rows are built from these two entries.
        statistics.init();
        card().replaceCard(statistics);
        // The 25-character value is shown as its first 19 characters plus "...", and the
        // 20-character value below is shown whole. The cut-off therefore lies between those two
        // lengths.
        assertEquals("9,223,372,036,854,7...", value(1));
        assertEquals("12345678901234567890", value(2));
        // Clicking a shortened row shows the full, uncut value in a toast.
        card().getChildAt(1).performClick();
        assertEquals("9,223,372,036,854,775,807", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refreshNeverOverlapsAndResult111ReloadsWithContrastIcon() throws Exception {
        open("");
        Menu menu = new MenuBuilder(activity);
        fragment().onCreateOptionsMenu(menu, activity.getMenuInflater());
        // With the default theme the refresh item gets the black icon.
        assertEquals(R.drawable.ic_refresh_black_24dp, shadowOf(menu.findItem(R.id.menu_refresh).getIcon()).getCreatedFromResId());
        // The task field is passed by name as a string, so it has to match the fragment's actual
        // field name.
        assertRefreshNeverOverlapsAndResult111Reloads(fragment(), "statisticsTask", menu.findItem(R.id.menu_refresh), Activity.RESULT_CANCELED);

        // A dark action bar colour switches to the white icon. The menu is built again because the
        // icon is chosen when onCreateOptionsMenu runs.
        app().themeManager.theme.ActionBarBgColor = "#212121";
        menu = new MenuBuilder(activity);
        fragment().onCreateOptionsMenu(menu, activity.getMenuInflater());
        assertEquals(R.drawable.ic_refresh_white_24dp, shadowOf(menu.findItem(R.id.menu_refresh).getIcon()).getCreatedFromResId());
    }
}
