package com.wellaren.activity.forum;

import android.support.v7.app.AppCompatActivity;

/**
 * Opened by the forum account screen with the module id; it has no screen of its own here.
 */
public class ForumSignUpActivity extends AppCompatActivity {
}
