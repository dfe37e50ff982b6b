/*
 * Sets up the main screen: the action bar takes the theme's color, a drawer lists the module
 * titles, and picking one swaps the matching fragment into content_frame. Drawer positions index
 * dataManager.modules directly, which holds because refreshDrawer builds the titles from that same
 * list in the same order. The drawer toggle is kept in step with lifecycle, configuration and menu
 * events, and forum sign-in results are passed on to the account fragment.
 */
package com.wellaren.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.wellaren.context.ApplicationContext;
import com.wellaren.data.Module;
import com.wellaren.forum.account.ForumAccountFragment;
import com.wellaren.web.WebFragment;
import com.socialblade.youtube.real.time.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The launcher: a drawer lists the modules of the app data, and the chosen one fills the screen,
 * the first one at start.
 */
public class MainActivity extends AppCompatActivity {
    private ApplicationContext appContext;
    private DrawerLayout drawerLayout;
    private ListView drawerList;
    private ActionBarDrawerToggle drawerToggle;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        this.appContext = (ApplicationContext) getApplicationContext();
        // parseColor accepts strings such as "#F5F5F5" and throws IllegalArgumentException for one
        // it can't read, so the theme color must be a valid color string.
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(this.appContext.themeManager.theme.ActionBarBgColor)));

        this.drawerLayout = findViewById(R.id.drawer_layout);
        this.drawerToggle = new ActionBarDrawerToggle(this, this.drawerLayout, R.string.open_drawer, R.string.close_drawer);
        this.drawerLayout.addDrawerListener(this.drawerToggle);
        this.drawerList = findViewById(R.id.drawer_list);
        this.drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                openModule(appContext.dataManager.modules.get(position));
                drawerLayout.closeDrawers();
            }
        });
        refreshDrawer();

        if (savedInstanceState == null) {
            // Only on a fresh start; after recreation the fragment manager restores the shown
            // fragment itself, and opening a module again would replace it.
            openModule(this.appContext.dataManager.modules.get(0));
        }
    }

    /**
     * Fills the drawer with the modules' titles again.
     */
    public void refreshDrawer() {
        final List<String> titles = new ArrayList<String>();
        for (Module module : this.appContext.dataManager.modules) {
            titles.add(module.getTitle());
        }
        // A new adapter is set each time, so the list always shows the current contents of
        // modules.
        this.drawerList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
    }

    private void openModule(final Module module) {
        final Fragment fragment;
        final Bundle arguments = new Bundle();
        // Any type other than "Forum", including null, opens a WebFragment; calling equals on the
        // constant keeps a null type from throwing.
        if ("Forum".equals(module.getType())) {
            fragment = new ForumAccountFragment();
            // The two fragments read the module id under different keys, so the key put here must
            // match the fragment chosen above.
            arguments.putLong("ARG_MODULE_ID", module.getId());
        } else {
            fragment = new WebFragment();
            arguments.putLong("ModuleId", module.getId());
        }
        fragment.setArguments(arguments);
        getSupportActionBar().setTitle(module.getTitle());
        getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();
    }

    /**
     * Passes an OK sign-in (3) or sign-up (7) on to the forum account screen as its reload (111).
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        final Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
        if ((requestCode == 3 || requestCode == 7) && resultCode == RESULT_OK && fragment instanceof ForumAccountFragment) {
            // Called directly with the request code changed, so the fragment handles it as its own
            // code 111 with the original result code and data.
            fragment.onActivityResult(111, resultCode, data);
        }
    }

    @Override
    protected void onPostCreate(final Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Run after onRestoreInstanceState so the drawer indicator matches whether the drawer was
        // left open.
        this.drawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        this.drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // The toggle takes the home button tap to open or close the drawer; any other item goes to
        // the default handling.
        return this.drawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }
}
