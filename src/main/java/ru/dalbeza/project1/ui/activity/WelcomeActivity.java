/*
 * Entry screen for signed-out users, with sign-in and sign-up buttons that start their activities.
 * Signed-in users are sent straight to the map.
 */
package ru.dalbeza.project1.ui.activity;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import ru.dalbeza.project1.R;
import ru.dalbeza.project1.util.Account;

public class WelcomeActivity extends BaseActivity implements View.OnClickListener {

    public WelcomeActivity() {
        // Clears the inherited shouldBeAuthorized flag in the constructor, before onCreate runs,
        // so this screen opens without a signed-in account.
        shouldBeAuthorized = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The screen closes and forwards to MapActivity. The return skips the listener setup,
        // since no layout was set on this path.
        if (Account.isSignIn()) {
            finish();
            startActivity(new Intent(this, MapActivity.class));
            return;
        } else {
            getSupportActionBar().hide();
            setContentView(R.layout.a_welcome);
        }
        findViewById(R.id.sign_in).setOnClickListener(this);
        findViewById(R.id.sign_up).setOnClickListener(this);
        // Any failure while loading or applying the bundled font is ignored, leaving the titles in
        // their layout typeface.
        try {
            Typeface font = Typeface.createFromAsset(getAssets(), "fonts/Helvetica-Bold.ttf");
            ((TextView) findViewById(R.id.title_u)).setTypeface(font);
            ((TextView) findViewById(R.id.title_fin)).setTypeface(font);
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.sign_in:
                startActivity(new Intent(this, SignInActivity.class));
                break;
            case R.id.sign_up:
                startActivity(new Intent(this, SignUpActivity.class));
                break;
        }
    }
}
