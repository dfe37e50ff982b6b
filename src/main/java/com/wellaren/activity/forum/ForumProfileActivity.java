/*
 * Titles the screen with the ARG_USER_NAME extra and shows one TextView built from that name and
 * the ARG_USER_ID extra.
 */
package com.wellaren.activity.forum;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.socialblade.youtube.real.time.R;

/**
 * Shows the member of the ARG_USER_NAME and ARG_USER_ID extras.
 */
public class ForumProfileActivity extends AppCompatActivity {
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String userName = getIntent().getStringExtra("ARG_USER_NAME");
        setTitle(userName);
        final TextView text = new TextView(this);
        // The id is read as a string extra, so an id put in as a number would come out null.
        text.setText(getString(R.string.profile_text, userName, getIntent().getStringExtra("ARG_USER_ID")));
        setContentView(text);
    }
}
