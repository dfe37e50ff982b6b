/*
 * Checks MainActivity's first screen under Robolectric: the content frame opens on a WebFragment
 * for module 1, the drawer lists Home, About and Forum, and opening position 2 swaps in
 * ForumAccountFragment for module 3 with the action bar titled Forum.
 */
package com.wellaren.activity;

import static com.wellaren.AppTestSupport.openModule;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.widget.ListView;

import com.socialblade.youtube.real.time.R;
import com.wellaren.forum.account.ForumAccountFragment;
import com.wellaren.web.WebFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void launchShowsFirstModuleListsAllAndOpensTheForum() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        Fragment first = activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        assertTrue(first instanceof WebFragment);
        // Web fragments carry their module id under ModuleId, while the forum fragment uses
        // ARG_MODULE_ID.
        assertEquals(1, first.getArguments().getLong("ModuleId"));
        ListView drawer = activity.findViewById(R.id.drawer_list);
        assertEquals(3, drawer.getAdapter().getCount());
        assertEquals("Home", drawer.getAdapter().getItem(0));
        assertEquals("About", drawer.getAdapter().getItem(1));
        assertEquals("Forum", drawer.getAdapter().getItem(2));

        // openModule idles the main looper, so the fragment transaction has run before the frame
        // is read again.
        openModule(activity, 2);
        Fragment forum = activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        assertTrue(forum instanceof ForumAccountFragment);
        assertEquals(3, forum.getArguments().getLong("ARG_MODULE_ID"));
        assertEquals("Forum", activity.getSupportActionBar().getTitle());
    }
}
