/*
 * Entry screen for a user who is not signed in. A signed-in account is sent straight on to the
 * vehicle list. Otherwise the welcome layout is shown, and its sign-in and sign-up buttons open
 * their own screens.
 */
package ru.dalbeza.project1.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import java.util.Locale;

import ru.dalbeza.project1.R;
import ru.dalbeza.project1.ui.ObjectList.VehicleListActivity;
import ru.dalbeza.project1.ui.account.SignInActivity;
import ru.dalbeza.project1.ui.account.SignUpActivity;
import ru.dalbeza.project1.util.Account;

public class WelcomeActivity extends BaseActivity implements View.OnClickListener {

    public WelcomeActivity() {
        super();
        // Set in the constructor, so the inherited flag is already false when
        // BaseActivity.onCreate runs.
        shouldBeAuthorized = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Account.isSignIn()) {
            startActivity(new Intent(this, VehicleListActivity.class));
            // finish removes this screen from the back stack, so pressing Back on the vehicle list
            // does not return here.
            finish();
        } else {
            getSupportActionBar().hide();
            setContentView(R.layout.a_welcome);
            findViewById(R.id.sign_in).setOnClickListener(this);
            findViewById(R.id.sign_up).setOnClickListener(this);

            // Any device language other than Russian gets the English logo lettering.
            if (!Locale.getDefault().getLanguage().toLowerCase().equals("ru"))
                ((ImageView)findViewById(R.id.logo_letters_view)).setImageResource(R.drawable.ufin_name_logo_eng);
        }
    }

    @Override
    public void onClick(View view) {
        // Clicks from views with any other id are ignored.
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
