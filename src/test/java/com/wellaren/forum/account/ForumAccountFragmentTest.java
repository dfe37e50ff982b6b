/*
 * Tests ForumAccountFragment inside MainActivity against a fresh ForumServer per test. Each test
 * points the forum module at the server, stores a sign-in token or none, launches MainActivity,
 * opens drawer position 2 and waits for the account card. Rows are found by label and clicked, and
 * because Robolectric only records the activities the app starts, the helpers build each requested
 * screen from its intent and hand form results back to MainActivity themselves. Cases cover token
 * sign-in, the sign-in and sign-up forms, the rows' screens, sign-out, search visibility, and
 * refresh with its icons.
 */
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
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.socialblade.youtube.real.time.R;
import com.sun.net.httpserver.HttpServer;
import com.wellaren.activity.MainActivity;
import com.wellaren.activity.forum.ForumSignInActivity;
import com.wellaren.activity.forum.ForumStatisticsActivity;
import com.wellaren.data.forum.ForumSession;

import it.gmariotti.cardslib.library.prototypes.CardWithList;
import it.gmariotti.cardslib.library.view.CardViewNative;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ForumAccountFragmentTest {
    private HttpServer server;

    private MainActivity activity;
    private ForumSession session;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port; useForum reads the real one back.
        server = startForum();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /**
     * The token must be stored before MainActivity is built, because opening the module loads the
     * account with it; the signed-out tests pass null.
     */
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

    /**
     * A fresh menu on each call, so item visibility and icons follow the session and theme as they
     * are now; tests call it again after changing them.
     */
    private Menu menu() {
        Menu menu = new MenuBuilder(activity);
        fragment().onCreateOptionsMenu(menu, activity.getMenuInflater());
        return menu;
    }

    /**
     * Refresh counts as done once the fragment has put a new card object in the view; the old one
     * is compared by reference.
     */
    private void refresh() throws InterruptedException {
        CardWithList before = card(R.id.card_account).getCard();
        fragment().onOptionsItemSelected(menu().findItem(R.id.menu_refresh));
        waitUntil(() -> card(R.id.card_account).getCard() != before);
    }

    /**
     * labels reads child i into entry i, so a label's index is its row's child index: Sign out in
     * alice, Messages, Conversations, Profile, Sign out is child 4.
     */
    private void click(int cardId, String label) {
        CardViewNative card = card(cardId);
        card.getChildAt(labels(card).indexOf(label)).performClick();
    }

    /** The screen that the intent names, as the app starts it. */
    private static Activity start(Intent intent) throws ClassNotFoundException {
        // The intent is passed along so the screen gets its extras, such as the module id.
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
    }

    private static List<String> lines(Intent intent) throws Exception {
        ListView list = start(intent).findViewById(android.R.id.list);
        // The list gets its adapter only once the screen's load is done, and each item is read as
        // a String.
        waitUntil(() -> list.getAdapter() != null);
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            lines.add((String) list.getItemAtPosition(i));
        }
        return lines;
    }

    /** The sign-in or sign-up form that the row starts for the request code. */
    private ForumSignInActivity form(String row, int requestCode) throws Exception {
        click(R.id.card_account, row);
        // This pops the newest startActivityForResult call, whose request code tells the sign-in
        // form from the sign-up form.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(requestCode, started.requestCode);
        return (ForumSignInActivity) start(started.intent);
    }

    private static void send(ForumSignInActivity form, String userName, String password) {
        // The form's content holds the user name field, the password field and the send button as
        // children 0, 1 and 2.
        ViewGroup fields = (ViewGroup) ((ViewGroup) form.findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) fields.getChildAt(0)).setText(userName);
        ((EditText) fields.getChildAt(1)).setText(password);
        fields.getChildAt(2).performClick();
    }

    /** The form finishes OK and, handed back to MainActivity, reloads the card with the member. */
    private void signedIn(ForumSignInActivity form, String userName) throws InterruptedException {
        // A successful form finishes itself with RESULT_OK.
        waitUntil(form::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        // Robolectric does not pass the result back, so MainActivity receives it here; the wait
        // then holds until the card header is the new member's name.
        shadowOf(activity).receiveResult(form.getIntent(), Activity.RESULT_OK, null);
        waitUntil(() -> labels(card(R.id.card_account)).get(0).equals(userName));
    }

    @Test
    public void loadsTheSignedInAccountOfTheStoredToken() throws Exception {
        // The server knows alice-token as alice, so her name heads the card above the member rows.
        open("alice-token");
        assertEquals(Arrays.asList("alice", "Messages", "Conversations", "Profile", "Sign out"), labels(card(R.id.card_account)));
        assertEquals(Arrays.asList("Forum", "People", "Statistics"), labels(card(R.id.card_forum)));
        assertEquals(View.GONE, activity.findViewById(R.id.progress).getVisibility());
    }

    @Test
    public void refusedTokenSignsNobodyInAndRowsFollowTheConfig() throws Exception {
        // A token the server refuses leaves the guest header Account with both the sign-in and
        // sign-up rows.
        open("unknown-token");
        assertEquals(Arrays.asList("Account", "Sign in", "Sign up"), labels(card(R.id.card_account)));

        // The config flags are strings, and "0" turns off sign-up and the People row; the change
        // only shows after refresh reloads the cards.
        session.config.signUpAllowed = "0";
        session.config.peopleAccess = "0";
        refresh();
        assertEquals(Arrays.asList("Account", "Sign in"), labels(card(R.id.card_account)));
        assertEquals(Arrays.asList("Forum", "Statistics"), labels(card(R.id.card_forum)));
    }

    @Test
    public void signInKeepsTheTokenAndTheCardShowsTheMember() throws Exception {
        open(null);
        ForumSignInActivity signIn = form("Sign in", 3);
        send(signIn, "alice", "wrong");
        // A wrong password shows a toast and keeps the form open for another try.
        waitUntil(() -> "Wrong user name or password".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(signIn.isFinishing());
        send(signIn, "alice", "alice-secret");
        signedIn(signIn, "alice");
        // Success stores alice-token and report-1 in the preferences for this session.
        assertEquals("alice-token", app().preferences.getSignInToken(session));
        assertEquals("report-1", app().preferences.getReportId(session));
    }

    @Test
    public void signUpAddsTheMemberUnlessTheNameIsTaken() throws Exception {
        open(null);
        ForumSignInActivity signUp = form("Sign up", 7);
        // bob already exists in the server data, as the People list shows, so only dave is added.
        send(signUp, "bob", "secret");
        waitUntil(() -> "The user name is taken".equals(ShadowToast.getTextOfLatestToast()));
        send(signUp, "dave", "secret");
        signedIn(signUp, "dave");
    }

    @Test
    public void rowsShowTheMembersProfileAndTheServersLists() throws Exception {
        open("alice-token");
        click(R.id.card_account, "Profile");
        Activity profile = start(nextStarted());
        assertEquals("alice", profile.getTitle());
        // The profile screen shows the member's name and member number in its first content view.
        assertEquals("alice, member number 1", ((TextView) ((ViewGroup) profile.findViewById(android.R.id.content)).getChildAt(0)).getText().toString());
        click(R.id.card_forum, "People");
        assertEquals(Arrays.asList("alice", "bob", "carol"), lines(nextStarted()));
        click(R.id.card_account, "Messages");
        assertEquals(Arrays.asList("bob: Are you coming hiking on Saturday?", "carol: Thanks for the book tip!"), lines(nextStarted()));
        click(R.id.card_account, "Conversations");
        assertEquals(Arrays.asList("Hiking trip, with bob, carol"), lines(nextStarted()));
        click(R.id.card_forum, "Statistics");
        Intent statistics = nextStarted();
        assertEquals(ForumStatisticsActivity.class.getName(), statistics.getComponent().getClassName());
        assertEquals(FORUM_MODULE_ID, statistics.getLongExtra("ARG_MODULE_ID", 0));

        // Swapping in a token the server does not know makes the next list request fail, and its
        // error reaches the user as a toast.
        app().forumCache.setSignInToken("unknown-token", null);
        click(R.id.card_account, "Conversations");
        start(nextStarted());
        waitUntil(() -> "Unknown sign-in token".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void signOutAsksFirstAndThenSticks() throws Exception {
        open("alice-token");
        // Stored so that sign-out clearing the report id can be checked.
        app().preferences.setReportId(session, "report-1");
        ListView drawer = activity.findViewById(R.id.drawer_list);
        // Kept to check that a confirmed sign-out rebuilds the drawer adapter.
        Object drawerAdapter = drawer.getAdapter();

        click(R.id.card_account, "Sign out");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The negative button cancels, so the member and the stored token stay.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("alice", session.user.userName);
        assertEquals("alice-token", app().preferences.getSignInToken(session));

        click(R.id.card_account, "Sign out");
        // The positive button drops the member, clears token and report id and replaces the drawer
        // adapter; the card then reloads into its guest rows and the cache holds no token.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(session.user);
        assertNull(app().preferences.getSignInToken(session));
        assertNull(app().preferences.getReportId(session));
        assertNotSame(drawerAdapter, drawer.getAdapter());

        waitUntil(() -> labels(card(R.id.card_account)).equals(Arrays.asList("Account", "Sign in", "Sign up")));
        assertFalse(app().forumCache.hasSignInToken());
    }

    @Test
    public void searchIsOfferedToMembersOrGuestsWhereAllowed() throws Exception {
        open("alice-token");
        Menu menu = menu();
        assertTrue(menu.findItem(R.id.menu_search).isVisible());
        SearchView search = (SearchView) menu.findItem(R.id.menu_search).getActionView();
        // The upper-case query still finds Weekend plans, and the unmatched query yields an empty
        // list rather than no screen.
        search.setQuery("HIKING", true);
        assertEquals(Arrays.asList("Weekend plans"), lines(nextStarted()));
        search.setQuery("zebra", true);
        assertEquals(Arrays.asList(), lines(nextStarted()));

        // With no member, search shows only when guestSearch is "1".
        session.user = null;
        assertFalse(menu().findItem(R.id.menu_search).isVisible());
        session.config.guestSearch = "1";
        assertTrue(menu().findItem(R.id.menu_search).isVisible());
    }

    @Test
    public void refreshNeverOverlapsAndResult111ReloadsWithContrastIcons() throws Exception {
        open(null);
        Menu menu = menu();
        // The default theme's action bar takes black icons; the dark color #212121 switches them
        // to white.
        assertEquals(R.drawable.ic_refresh_black_24dp, shadowOf(menu.findItem(R.id.menu_refresh).getIcon()).getCreatedFromResId());
        assertRefreshNeverOverlapsAndResult111Reloads(fragment(), "loadTask", menu.findItem(R.id.menu_refresh), Activity.RESULT_OK);

        app().themeManager.theme.ActionBarBgColor = "#212121";
        // guestSearch makes the search item appear for the signed-out session, so its icon can be
        // checked too.
        session.config.guestSearch = "1";
        menu = menu();
        assertEquals(R.drawable.ic_refresh_white_24dp, shadowOf(menu.findItem(R.id.menu_refresh).getIcon()).getCreatedFromResId());
        assertEquals(R.drawable.ic_search_white_24dp, shadowOf(menu.findItem(R.id.menu_search).getIcon()).getCreatedFromResId());
    }
}
