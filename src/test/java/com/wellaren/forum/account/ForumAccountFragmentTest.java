package com.wellaren.forum.account;

import static com.wellaren.AppTestSupport.FORUM_MODULE_ID;
import static com.wellaren.AppTestSupport.app;
import static com.wellaren.AppTestSupport.assertRefreshNeverOverlapsAndResult111Reloads;
import static com.wellaren.AppTestSupport.labels;
import static com.wellaren.AppTestSupport.nextStarted;
import static com.wellaren.AppTestSupport.openModule;
import static com.wellaren.AppTestSupport.startForum;
import static com.wellaren.AppTestSupport.useForum;
import static com.wellaren.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;

import com.socialblade.youtube.real.time.R;
import com.sun.net.httpserver.HttpServer;
import com.wellaren.activity.MainActivity;
import com.wellaren.activity.forum.ForumConversationActivity;
import com.wellaren.activity.forum.ForumMessageActivity;
import com.wellaren.activity.forum.ForumPeopleActivity;
import com.wellaren.activity.forum.ForumProfileActivity;
import com.wellaren.activity.forum.ForumSearchActivity;
import com.wellaren.activity.forum.ForumSignInActivity;
import com.wellaren.activity.forum.ForumSignUpActivity;
import com.wellaren.activity.forum.ForumStatisticsActivity;
import com.wellaren.data.forum.ForumSession;

import it.gmariotti.cardslib.library.prototypes.a_2;
import it.gmariotti.cardslib.library.view.CardViewNative;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ForumAccountFragmentTest {
    private static HttpServer server;

    private MainActivity activity;
    private ForumSession session;

    @BeforeClass
    public static void startServer() throws Exception {
        server = startForum();
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    private void open(String storedToken) throws InterruptedException {
        useForum(server);
        session = app().forumCache.getSession(FORUM_MODULE_ID);
        app().preferences.setSignInToken(session, storedToken);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        openModule(activity, 2);
        waitUntil(() -> card(R.id.card_account).getVisibility() == View.VISIBLE);
    }

    private CardViewNative card(int id) {
        return activity.findViewById(id);
    }

    private ForumAccountFragment fragment() {
        return (ForumAccountFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private Menu menu() {
        Menu menu = new MenuBuilder(activity);
        fragment().onCreateOptionsMenu(menu, activity.getMenuInflater());
        return menu;
    }

    private void refresh() throws InterruptedException {
        a_2 before = card(R.id.card_account).getCard();
        fragment().onOptionsItemSelected(menu().findItem(R.id.menu_refresh));
        waitUntil(() -> card(R.id.card_account).getCard() != before);
    }

    private void click(int cardId, String label) {
        CardViewNative card = card(cardId);
        card.getChildAt(labels(card).indexOf(label)).performClick();
    }

    private static String screen(Intent intent) {
        return intent.getComponent().getClassName();
    }

    @Test
    public void loadsTheSignedInAccountOfTheStoredToken() throws Exception {
        open("alice-token");
        assertEquals(Arrays.asList("alice", "Messages", "Conversations", "Profile", "Sign out"), labels(card(R.id.card_account)));
        assertEquals(Arrays.asList("Forum", "People", "Statistics"), labels(card(R.id.card_forum)));
        assertEquals(View.GONE, activity.findViewById(R.id.progress).getVisibility());
    }

    @Test
    public void refusedTokenSignsNobodyInAndRowsFollowTheConfig() throws Exception {
        open("unknown-token");
        assertEquals(Arrays.asList("Account", "Sign in", "Sign up"), labels(card(R.id.card_account)));

        session.config.signUpAllowed = "0";
        session.config.peopleAccess = "0";
        refresh();
        assertEquals(Arrays.asList("Account", "Sign in"), labels(card(R.id.card_account)));
        assertEquals(Arrays.asList("Forum", "Statistics"), labels(card(R.id.card_forum)));
    }

    @Test
    public void rowsOpenTheirScreensWithTheModule() throws Exception {
        open(null);
        ShadowActivity shadowActivity = shadowOf(activity);
        click(R.id.card_account, "Sign in");
        ShadowActivity.IntentForResult signIn = shadowActivity.getNextStartedActivityForResult();
        assertEquals(ForumSignInActivity.class.getName(), screen(signIn.intent));
        assertEquals(3, signIn.requestCode);
        click(R.id.card_account, "Sign up");
        ShadowActivity.IntentForResult signUp = shadowActivity.getNextStartedActivityForResult();
        assertEquals(ForumSignUpActivity.class.getName(), screen(signUp.intent));
        assertEquals(7, signUp.requestCode);
        click(R.id.card_forum, "Statistics");
        Intent statistics = nextStarted();
        assertEquals(ForumStatisticsActivity.class.getName(), screen(statistics));
        assertEquals(FORUM_MODULE_ID, statistics.getLongExtra("ARG_MODULE_ID", 0));

        app().preferences.setSignInToken(session, "alice-token");
        refresh();
        click(R.id.card_account, "Profile");
        Intent profile = nextStarted();
        assertEquals(ForumProfileActivity.class.getName(), screen(profile));
        assertEquals(FORUM_MODULE_ID, profile.getLongExtra("ARG_MODULE_ID", 0));
        assertEquals("alice", profile.getStringExtra("ARG_USER_NAME"));
        assertEquals("1", profile.getStringExtra("ARG_USER_ID"));
        click(R.id.card_account, "Messages");
        assertEquals(ForumMessageActivity.class.getName(), screen(nextStarted()));
        click(R.id.card_account, "Conversations");
        assertEquals(ForumConversationActivity.class.getName(), screen(nextStarted()));
        click(R.id.card_forum, "People");
        assertEquals(ForumPeopleActivity.class.getName(), screen(nextStarted()));
    }

    @Test
    public void signOutAsksFirstAndThenSticks() throws Exception {
        open("alice-token");
        app().preferences.setReportId(session, "report-1");
        ListView drawer = activity.findViewById(R.id.drawer_list);
        Object drawerAdapter = drawer.getAdapter();

        click(R.id.card_account, "Sign out");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("alice", session.user.userName);
        assertEquals("alice-token", app().preferences.getSignInToken(session));

        click(R.id.card_account, "Sign out");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(session.user);
        assertNull(app().preferences.getSignInToken(session));
        assertNull(app().preferences.getReportId(session));
        assertNotSame(drawerAdapter, drawer.getAdapter());

        refresh();
        assertEquals(Arrays.asList("Account", "Sign in", "Sign up"), labels(card(R.id.card_account)));
        assertFalse(app().forumCache.hasSignInToken());
    }

    @Test
    public void searchIsOfferedToMembersOrGuestsWhereAllowed() throws Exception {
        open("alice-token");
        Menu menu = menu();
        assertTrue(menu.findItem(R.id.menu_search).isVisible());
        ((SearchView) menu.findItem(R.id.menu_search).getActionView()).setQuery("threads", true);
        Intent search = nextStarted();
        assertEquals(ForumSearchActivity.class.getName(), screen(search));
        assertEquals(FORUM_MODULE_ID, search.getLongExtra("ARG_MODULE_ID", 0));
        assertEquals("threads", search.getStringExtra("ARG_SEARCH_QUERY"));

        session.user = null;
        assertFalse(menu().findItem(R.id.menu_search).isVisible());
        session.config.guestSearch = "1";
        assertTrue(menu().findItem(R.id.menu_search).isVisible());
    }

    @Test
    public void refreshNeverOverlapsAndResult111ReloadsWithContrastIcons() throws Exception {
        open(null);
        Menu menu = menu();
        assertEquals(R.drawable.ic_refresh_black_24dp, shadowOf(menu.findItem(R.id.menu_refresh).getIcon()).getCreatedFromResId());
        assertRefreshNeverOverlapsAndResult111Reloads(fragment(), "loadTask", menu.findItem(R.id.menu_refresh), Activity.RESULT_OK);

        app().themeManager.theme.ActionBarBgColor = "#212121";
        session.config.guestSearch = "1";
        menu = menu();
        assertEquals(R.drawable.ic_refresh_white_24dp, shadowOf(menu.findItem(R.id.menu_refresh).getIcon()).getCreatedFromResId());
        assertEquals(R.drawable.ic_search_white_24dp, shadowOf(menu.findItem(R.id.menu_search).getIcon()).getCreatedFromResId());
    }
}
