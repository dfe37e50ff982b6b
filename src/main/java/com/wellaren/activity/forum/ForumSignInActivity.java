package com.wellaren.activity.forum;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.wellaren.context.ApplicationContext;
import com.wellaren.data.forum.ForumSession;
import com.wellaren.manager.ForumCache;
import com.socialblade.youtube.real.time.R;

import java.io.IOException;

/**
 * Signs a member in to the forum module of the ARG_MODULE_ID extra. Once the server says yes, the
 * member's sign-in token and report id are kept for the module, and the screen finishes with
 * RESULT_OK; a refusal shows the server's message and stays.
 */
public class ForumSignInActivity extends AppCompatActivity {
    protected ApplicationContext appContext;
    protected long moduleId;
    private EditText userName;
    private EditText password;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.appContext = (ApplicationContext) getApplicationContext();
        this.moduleId = getIntent().getLongExtra("ARG_MODULE_ID", 0);
        this.userName = new EditText(this);
        this.userName.setHint(R.string.user_name);
        this.password = new EditText(this);
        this.password.setHint(R.string.password);
        this.password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // The button says what the screen's title says.
        final Button send = new Button(this);
        send.setText(getTitle());
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                signIn(userName.getText().toString(), password.getText().toString());
            }
        });
        final LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        form.addView(this.userName);
        form.addView(this.password);
        form.addView(send);
        setContentView(form);
    }

    /**
     * Keeps the member's sign-in token and report id for the module once the server says yes.
     */
    private void signIn(final String name, final String secret) {
        new ForumRequest<ForumCache.SignIn>(this) {
            @Override
            protected ForumCache.Result<ForumCache.SignIn> ask() throws IOException {
                return send(name, secret);
            }

            @Override
            protected void onAnswer(final ForumCache.SignIn signIn) {
                final ForumSession session = appContext.forumCache.getSession(moduleId);
                appContext.preferences.setSignInToken(session, signIn.token);
                appContext.preferences.setReportId(session, signIn.reportId);
                appContext.forumCache.setSignInToken(signIn.token, signIn.reportId);
                setResult(RESULT_OK);
                finish();
            }
        }.execute();
    }

    /**
     * Asks the forum's server, off the UI thread.
     */
    protected ForumCache.Result<ForumCache.SignIn> send(final String name, final String secret) throws IOException {
        return this.appContext.forumCache.signIn(this.moduleId, name, secret);
    }
}
