/*
 * Walks MainActivity through every drawer module while ForumServer serves forum-data.json,
 * printing the drawer entries and then, per module, its action bar title and what it shows. Forum
 * modules print their account and forum cards, then the statistics card of the screen their
 * Statistics row starts; other modules print what their WebView loaded and whether an ad banner
 * appeared. AppTestSupport does the driving: openModule clicks a drawer row and idles the main
 * looper, waitUntil pumps that looper while background tasks finish, and nextStarted hands over
 * the intent a click started.
 */
package com.wellaren;

import static com.wellaren.AppTestSupport.app;
import static com.wellaren.AppTestSupport.nextStarted;
import static com.wellaren.AppTestSupport.openModule;
import static com.wellaren.AppTestSupport.waitUntil;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.socialblade.youtube.real.time.R;
import com.sun.net.httpserver.HttpServer;
import com.wellaren.activity.MainActivity;
import com.wellaren.activity.forum.ForumStatisticsActivity;
import com.wellaren.data.Module;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import forumserver.ForumServer;

import java.nio.file.Paths;

/**
 * The start (README): runs the app under Robolectric against the forum stand-in on its default
 * port, the one the app data names, opens each module from the drawer and prints its screen.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    @Test
    public void run() throws Exception {
        // Started before the try, so the finally only ever stops a server that exists.
        HttpServer server = ForumServer.start(8731, Paths.get("stubs/forumserver/forum-data.json"));
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            ListView drawer = activity.findViewById(R.id.drawer_list);
            for (int position = 0; position < drawer.getCount(); position++) {
                System.out.println("== Drawer entry: " + drawer.getItemAtPosition(position));
            }
            for (int position = 0; position < drawer.getCount(); position++) {
                // Drawer positions are taken to match dataManager.modules one to one, in the same
                // order.
                Module module = app().dataManager.modules.get(position);
                openModule(activity, position);
                if ("Forum".equals(module.getType())) {
                    ViewGroup account = activity.findViewById(R.id.card_account);
                    // The account card stays hidden until the forum load finishes; waitUntil polls
                    // it up to 500 times, about five seconds, before failing.
                    waitUntil(() -> account.getVisibility() == View.VISIBLE);
                    print(activity, module);
                    printCard(account);
                    printCard(activity.findViewById(R.id.card_forum));
                    ViewGroup forum = activity.findViewById(R.id.card_forum);
                    // The last row of the forum card is Statistics. Robolectric only records the
                    // activity a click starts, so nextStarted fetches the intent and the screen is
                    // built from it.
                    forum.getChildAt(forum.getChildCount() - 1).performClick();
                    ForumStatisticsActivity statistics = Robolectric.buildActivity(ForumStatisticsActivity.class, nextStarted()).setup().get();
                    waitUntil(() -> statistics.findViewById(R.id.progress).getVisibility() == View.GONE);
                    System.out.println("== Statistics screen, opened from the Statistics row");
                    printCard(statistics.findViewById(R.id.card_statistics_stats));
                } else {
                    print(activity, module);
                    ShadowWebView web = shadowOf((WebView) activity.findViewById(R.id.web));
                    // No loadDataWithBaseURL call means the page came by URL and is printed with
                    // the language header sent; otherwise the inline HTML loses its tags, so
                    // "<p>Hi <b>you</b></p>" becomes "Hi you".
                    System.out.println(web.getLastLoadDataWithBaseURL() == null
                            ? "  page: " + web.getLastLoadedUrl() + " with Accept-Language " + web.getLastAdditionalHttpHeaders().get("Accept-Language")
                            : "  inline page: " + web.getLastLoadDataWithBaseURL().data.replaceAll("<[^>]+>", " ").replaceAll(" +", " ").trim());
                    ViewGroup ad = activity.findViewById(R.id.admob_web_toolbar);
                    System.out.println("  ad banner: " + (ad.getChildCount() > 0 ? "shown" : "none"));
                }
            }
        } finally {
            server.stop(0);
        }
    }

    private static void print(AppCompatActivity activity, Module module) {
        System.out.println("== Module " + module.getTitle() + " (" + module.getType() + "), action bar title: " + activity.getSupportActionBar().getTitle());
    }

    /**
     * Header rows carry card_header_title; every other row is printed as its label, plus ": value"
     * only when the value is not empty.
     */
    private static void printCard(ViewGroup card) {
        for (int i = 0; i < card.getChildCount(); i++) {
            TextView title = card.getChildAt(i).findViewById(R.id.card_header_title);
            if (title != null) {
                System.out.println("  [" + title.getText() + "]");
            } else {
                TextView value = card.getChildAt(i).findViewById(R.id.row_value);
                TextView label = card.getChildAt(i).findViewById(R.id.row_label);
                System.out.println("    " + label.getText() + (value.length() > 0 ? ": " + value.getText() : ""));
            }
        }
    }
}
