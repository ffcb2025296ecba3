/*
 * Lets the user type one phone number or e-mail address by hand and returns it to the caller as an
 * activity result. The SUBSCRIPTION_TYPE extra picks which field is shown and which check runs. A
 * valid entry goes back in the CONTACT and CONTACT_TYPE extras and the screen closes.
 */
package ru.dalbeza.project1.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import ru.dalbeza.project1.R;
import ru.dalbeza.project1.util.Utils;

public class SubscriptionContactActivity extends BaseActivity implements View.OnClickListener {
    private EditText addEmailET;
    private EditText addPhoneET;
    private int selectedType = SubscriptionContactListActivity.PHONES;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_subscription);

        actionBarWithBackButton(true);
        addEmailET = (EditText) findViewById(R.id.et_add_email);
        addPhoneET = (EditText) findViewById(R.id.et_add_phone);
        findViewById(R.id.add).setOnClickListener(this);
        // A value other than PHONES or EMAILS leaves both fields visible and the default title,
        // and addSubscriptionContact then checks it as an e-mail.
        selectedType = getIntent().getIntExtra(SubscriptionContactListActivity.SUBSCRIPTION_TYPE, SubscriptionContactListActivity.PHONES);
        if (selectedType == SubscriptionContactListActivity.PHONES) {
            getSupportActionBar().setTitle(getString(R.string.add_phone));
            addPhoneET.setVisibility(View.VISIBLE);
            addEmailET.setVisibility(View.GONE);
        } else if (selectedType == SubscriptionContactListActivity.EMAILS) {
            getSupportActionBar().setTitle(getString(R.string.add_email));
            addPhoneET.setVisibility(View.GONE);
            addEmailET.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.add:
                addSubscriptionContact();
            default:
                break;
        }
    }

    private void addSubscriptionContact() {
        String contact;
        // With both fields empty the screen closes without setting a result, so the caller
        // receives the default cancelled result.
        if (addPhoneET.getText().toString().isEmpty() && addEmailET.getText().toString().isEmpty()) {
            finish();
            return;
        }

        if (selectedType == SubscriptionContactListActivity.PHONES) {
            contact = addPhoneET.getText().toString();
            String phone = Utils.getCleanedPhoneNumber(contact);

            // Fewer than ten characters after cleaning is rejected, and the screen stays open for
            // correction.
            if (phone.length() < 10) {
                Toast.makeText(this, getString(R.string.message_tracker_invalid_phone_number), Toast.LENGTH_SHORT).show();
                return;
            }

            // Exactly ten cleaned characters get a leading 8, so 9161234567 becomes 89161234567.
            // With eleven or more, contact keeps the text as typed, not the cleaned form.
            if (phone.length() < 11) {
                contact = "8" + phone;
            }
        } else {
            contact = addEmailET.getText().toString();
            if (!Utils.isEmailValid(contact)) {
                Toast.makeText(this, getString(R.string.invalid_email), Toast.LENGTH_SHORT).show();
                return;
            }
        }

        // The caller reads these two extras in onActivityResult.
        Intent in = new Intent();
        in.putExtra(SubscriptionContactListActivity.CONTACT, contact);
        in.putExtra(SubscriptionContactListActivity.CONTACT_TYPE, selectedType);
        setResult(Activity.RESULT_OK, in);
        finish();
    }
}
