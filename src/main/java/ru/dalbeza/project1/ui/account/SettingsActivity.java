/*
 * Builds the account settings screen. onCreate sends a user-info request, closes the screen when
 * no one is signed in, wires the rows and preference widgets, then starts the email flow from
 * stored user details. Checkbox and number-picker rows write to AppSettings on every change. The
 * name field, the email field, the balance panel and email cleanup reach the server through
 * support loaders, and an integer id routes each of them through both onCreateLoader and
 * onLoadFinished. The email flow chains loaders in this order: add, send code, code dialog,
 * confirm, then delete the old verified address and reload balance and details, with waitingEmail,
 * newEmail and confirmedEmail carrying state between callbacks.
 */
package ru.dalbeza.project1.ui.account;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import java.util.ArrayList;
import java.util.Arrays;

import ru.dalbeza.project1.App;
import ru.dalbeza.project1.AppSettings;
import ru.dalbeza.project1.R;
import ru.dalbeza.project1.controller.api.ApiManager;
import ru.dalbeza.project1.controller.api.call.GetMyInfo;
import ru.dalbeza.project1.controller.loader.BalanceInfoLoader;
import ru.dalbeza.project1.controller.loader.PaymentLoader;
import ru.dalbeza.project1.controller.loader.UserDetailsLoader;
import ru.dalbeza.project1.controller.loader.UserEmailAddLoader;
import ru.dalbeza.project1.controller.loader.UserEmailConfirmLoader;
import ru.dalbeza.project1.controller.loader.UserEmailDeleteLoader;
import ru.dalbeza.project1.controller.loader.UserEmailSendCodeLoader;
import ru.dalbeza.project1.controller.loader.UserNameChangeLoader;
import ru.dalbeza.project1.exception.ApiException;
import ru.dalbeza.project1.exception.UnauthorizedException;
import ru.dalbeza.project1.models.AsyncResult;
import ru.dalbeza.project1.models.BalanceInfo;
import ru.dalbeza.project1.models.UserDetails;
import ru.dalbeza.project1.tracker.TrackerServiceNew;
import ru.dalbeza.project1.ui.BaseActivity;
import ru.dalbeza.project1.ui.WelcomeActivity;
import ru.dalbeza.project1.ui.view.CompoundArrowedView;
import ru.dalbeza.project1.ui.view.EditableField;
import ru.dalbeza.project1.ui.view.TwoTextView;
import ru.dalbeza.project1.util.Account;
import ru.dalbeza.project1.util.DateHelper;
import ru.dalbeza.project1.util.ImeActionDoneListener;
import ru.dalbeza.project1.util.Logger;
import ru.dalbeza.project1.util.UiUtil;
import ru.dalbeza.project1.util.Utils;

/**
 * Registered as the click listener for every row set up in prepareViews and initCompoundTextView,
 * and as the raw LoaderCallbacks for all loader ids declared below, so each result arrives as
 * Object and every case in onLoadFinished casts it itself.
 */
public class SettingsActivity extends BaseActivity implements View.OnClickListener, LoaderManager.LoaderCallbacks{

    /**
     * Boolean intent extra read by leadUserToConfirmEmail; when true, the email field is opened
     * for editing with the keyboard instead of showing the add-email dialog.
     */
    public static String BUNDLE_FOCUS_EMAIL_FIELD = "bundle_focus_email_field";
    public static String BUNDLE_SHOW_EMAIL_DIALOG = "bundle_show_email_dialog";
    /**
     * Boolean extra set to true on the intent that opens PasswordActivity from the set_password
     * row.
     */
    public static String FROM_SETTINGS_ACTIVITY = "fromSettingsActivity";
    /**
     * Extra key under which userBalanceInfo is passed to AccountProductsActivity; the value is
     * null until a balance result has been handled.
     */
    public static final String BUNDLE_BALANCE = "BALANCE";
    /**
     * Value of BUNDLE_ACCOUNT_SERVICES for the additional_account_services row; BUY_TRACKER and
     * BUY_INSTALLATION below serve the other two product rows, so the opened screen receives one
     * of three distinct strings.
     */
    public static final String ADDITIONAL_SERVICES = "ADDITIONAL_SERVICES";
    public static final String BUNDLE_ACCOUNT_SERVICES = "BUNDLE_ACCOUNT_SERVICES";
    public static final String BUY_TRACKER = "oemkit";
    public static final String BUY_INSTALLATION = "installationofequipment";
    static final String TAG = "SettingsActivity";

    /**
     * Header row that shows the display name or phone, rewritten by prepareMyAccountViews at setup
     * and after a successful name change.
     */
    private TwoTextView _accountInfo;
    /**
     * Log row container, hidden in prepareViews, although its share, delete and open buttons still
     * receive this listener.
     */
    private View _logPanel;
    private CompoundArrowedView _trackerServicingView;
    private CompoundArrowedView _subscriptionView;
    /**
     * Fetched in onCreate before prepareWorkFlowWithSettings, which may open a dialog inflated
     * through it; also inflates dialog titles and discount rows.
     */
    private LayoutInflater layoutInflater;
    /**
     * Email row; its Done handler decides whether to add a new address, reopen the code dialog, or
     * do nothing.
     */
    private EditableField emailField;
    private EditableField nameField;
    /**
     * Address the server holds as not yet confirmed, taken from stored UserDetails; re-entering it
     * reopens the code dialog for its id.
     */
    private UserDetails.Contact waitingEmail;
    /**
     * Address currently being confirmed; set when an add succeeds or a waiting address is
     * re-entered, read by the send-code and confirm results, cleared after confirmation.
     */
    private UserDetails.Contact newEmail;
    /**
     * Currently verified address; an unchanged entry equal to it is ignored, and after a new
     * confirmation its id is sent to USER_EMAIL_DELETE before it is replaced.
     */
    private UserDetails.Contact confirmedEmail;
    /**
     * Latest balance from LOAD_BALANCE_INFO, null until one arrives, and handed to the product
     * screens as an extra.
     */
    public BalanceInfo userBalanceInfo;
    /**
     * Set true in onCreateLoader when a payment loader is created and reset after the MAKE_PAYMENT
     * result, so handlePayment runs only for a payment started from here.
     */
    private Boolean paymentInitiated;
    /**
     * Radio buttons of the three map rows, assigned in prepareViews; map type 0 maps to
     * mGoogleMapRButton, 1 to mGoogleSattelitesMapRButton, 2 to mOSMMapRButton.
     */
    private RadioButton mGoogleMapRButton;
    private RadioButton mOSMMapRButton;
    private RadioButton mGoogleSattelitesMapRButton;
    private Context mContext;

    public SettingsActivity() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);


        mContext = getApplicationContext();

        // The request is sent before the sign-in check below, so it goes out even when the screen
        // then closes.
        callServer(GetMyInfo.create());

        // Returning right after finish keeps the rest of setup, which needs the layout, from
        // running for a signed-out user.
        if (!Account.isSignIn())
        {
            finish();
            return;
        }

        setContentView(R.layout.settings_activity);

        // Must be assigned before prepareWorkFlowWithSettings, whose add-email dialog and custom
        // titles inflate through it.
        layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        actionBarWithBackButton(true);
        // prepareViews has to come before updateMapType and prepareWorkFlowWithSettings, because
        // it assigns the radio buttons and emailField that those methods use.
        prepareViews();


        // версия приложения
        try {
            // A debug build appends "d" to the version name, so a version "2.1" shows as "2.1d" in
            // the subtitle.
            String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName + (App.getInstance().isDebug() ? "d" : "");
            getSupportActionBar().setSubtitle(getString(R.string.version, versionName));
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(Utils.getMethodName(), "Version name not found", e);
        }

        updateMapType();

        findViewById(R.id.btn_balance).setOnClickListener(this);

        // Runs last so that emailField already exists when it is locked, filled or focused.
        prepareWorkFlowWithSettings();
    }

    private void prepareWorkFlowWithSettings()
    {
        // Stays empty when no verified address exists, so the field is cleared rather than left
        // with stale text.
        String sEmail = "";
        UserDetails userDetails = AppSettings.getUserDetails();
        if (userDetails != null){
            // Each unconfirmed address restarts the USER_EMAIL_DELETE id with its own contact id;
            // a restart of the same id replaces the loader started before it.
            deleteNotConfirmedEmails(userDetails);
            confirmedEmail = userDetails.getVerifiedEmail();
            waitingEmail = userDetails.getWaitingEmail();
            if (confirmedEmail != null) {
                sEmail = confirmedEmail.getValue();

                // A verified address is locked against editing, and the balance is requested only
                // in this branch or after a new confirmation.
                emailField.disableEdit();
                getSupportLoaderManager().restartLoader(LOAD_BALANCE_INFO, null, this);

            } else {
                // Covers both a missing verified address and missing stored details, and
                // leadUserToConfirmEmail itself returns when AppSettings already marks the email
                // verified.
                leadUserToConfirmEmail();
            }
        } else {
            leadUserToConfirmEmail();
        }

        emailField.setValue(sEmail);
    }

    private void applyUserUISettings()
    {
        // The consumer_functions flag defaults to true, so the product rows and balance block show
        // unless the user turned it off; this runs after every balance result and on each toggle
        // of the consumerDataAndSettings row.
        if(!AppSettings.getBooleanKey("consumer_functions", true))
        {
            View btn1 = findViewById(R.id.buy_trackers);
            btn1.setVisibility(View.GONE);

            View btn2 = findViewById(R.id.buy_installation_services);
            btn2.setVisibility(View.GONE);

            View btn3 = findViewById(R.id.additional_account_services);
            btn3.setVisibility(View.GONE);

            LinearLayout lLayout = findViewById(R.id.ll_balance_info);
            lLayout.setVisibility(View.GONE);

            findViewById(R.id.buy_trackers).setVisibility(View.GONE);
        }
        else
        {
            View btn1 = findViewById(R.id.buy_trackers);
            btn1.setVisibility(View.VISIBLE);

            View btn2 = findViewById(R.id.buy_installation_services);
            btn2.setVisibility(View.VISIBLE);

            View btn3 = findViewById(R.id.additional_account_services);
            btn3.setVisibility(View.VISIBLE);

            LinearLayout lLayout = findViewById(R.id.ll_balance_info);
            lLayout.setVisibility(View.VISIBLE);

            findViewById(R.id.buy_trackers).setVisibility(View.VISIBLE);
        }
    }

    private void updateMapType() {
        // Any stored value other than 0, 1 or 2 leaves all three radios unchecked, as prepareViews
        // left them.
        int mapType = AppSettings.getMapType(this);
        switch (mapType) {
            case 0:
                mGoogleMapRButton.setChecked(true);
                break;
            case 1:
                mGoogleSattelitesMapRButton.setChecked(true);
                break;
            case 2:
                mOSMMapRButton.setChecked(true);
                break;
        }
    }

    @Override
    public void onClick(View view) {
        // Both link strings are resolved on every click, though only the user_agreement and
        // privacy_policy cases open them.
        String privacyPolicyLink = getString(R.string.privacy_policy_link_text);
        String useAgreementtLink = getString(R.string.user_agreement_link_text);

        // Ids without a case fall through with no effect.
        switch (view.getId()) {
            case R.id.exit:
                // Sign-out runs on a background task, whose completion opens WelcomeActivity and
                // closes this screen.
                new AsyncTaskSendDataToServer().execute();
                break;
            case R.id.set_password:
                // Opened only from the set_password row, which prepareViews shows just for
                // accounts with a phone login.
                Intent authIntent = new Intent(this, PasswordActivity.class);
                authIntent.putExtra(FROM_SETTINGS_ACTIVITY, true);
                startActivity(authIntent);
                break;
            case R.id.buy_trackers:
                Intent intenttracker = new Intent(this, AccountProductsActivity.class);
                intenttracker.putExtra(BUNDLE_ACCOUNT_SERVICES, BUY_TRACKER);
                // userBalanceInfo is null here if the balance has not loaded, for instance when no
                // verified email exists.
                intenttracker.putExtra(BUNDLE_BALANCE, userBalanceInfo);
                startActivity(intenttracker);
                break;
            case R.id.buy_installation_services:
                Intent intentinstallation = new Intent(this, AccountProductsActivity.class);
                intentinstallation.putExtra(BUNDLE_ACCOUNT_SERVICES, BUY_INSTALLATION);
                intentinstallation.putExtra(BUNDLE_BALANCE, userBalanceInfo);
                startActivity(intentinstallation);
                break;
            case R.id.additional_account_services:
                Intent intentAdditionals = new Intent(this, AccountProductsActivity.class);
                intentAdditionals.putExtra(BUNDLE_ACCOUNT_SERVICES, ADDITIONAL_SERVICES);
                intentAdditionals.putExtra(BUNDLE_BALANCE, userBalanceInfo);
                startActivity(intentAdditionals);
                break;
            case R.id.rate_this_app:
                rateThisApp();
                break;
            case R.id.notifications:
                startActivity(new Intent(this, SettingsNotificationsActivity.class));
                break;
            case R.id.googleMap:
                // Each map row stores its type, checks only its own radio and closes the screen,
                // so choosing a map returns straight to the previous screen.
                AppSettings.setMapType(0, this);
                mGoogleMapRButton.setChecked(true);
                mOSMMapRButton.setChecked(false);
                mGoogleSattelitesMapRButton.setChecked(false);
                updateMapType();
                finish();
                break;
            case R.id.osm:
                // OSM row stores type 2, matching case 2 in updateMapType.
                AppSettings.setMapType(2, this);
                mOSMMapRButton.setChecked(true);
                mGoogleMapRButton.setChecked(false);
                mGoogleSattelitesMapRButton.setChecked(false);
                updateMapType();
                finish();
                break;
            case R.id.satelliteMap:
                // Satellite row stores type 1, matching case 1 in updateMapType.
                AppSettings.setMapType(1, this);
                mGoogleSattelitesMapRButton.setChecked(true);
                mOSMMapRButton.setChecked(false);
                mGoogleMapRButton.setChecked(false);
                updateMapType();
                finish();
                break;
            case R.id.btn_balance:{
                // Opens the shared balance dialog with an amount of 0f, passing this activity as
                // both context and loader callbacks target.
                UiUtil.createBalanceDialog(true, false ,0f, SettingsActivity.this, SettingsActivity.this, layoutInflater);
                break;
            }

            case R.id.open_log: {
                Intent intent = new Intent(this, LogActivity.class);
                this.startActivity(intent);
            }
            break;
            case R.id.share_log: {
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/html");
                sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"developer@support.example"});
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, "отправка лога");
                sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + Logger.getFile().getAbsolutePath()));
                startActivity(Intent.createChooser(sendIntent, "Отправка лога"));
            }
            break;
            case R.id.delete_log: {
                Logger.getFile().delete();
            }
            break;
            case R.id.delete_account:
                // Only opens the confirmation dialog; deletion starts from its positive button.
                deleteAccount();
                break;
            case R.id.support:
                startActivity(new Intent(this, SupportActivity.class));
                break;
            case R.id.visit_website:
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://website.example")));
                break;

            case R.id.user_agreement:
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(useAgreementtLink)));
                break;

            case R.id.privacy_policy:
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(privacyPolicyLink)));
                break;
        }
    }

    /**
     * Удалить аккаунт
     */
    private void deleteAccount() {


        // The dialog cannot be dismissed by back or outside taps, so the user must choose cancel
        // or delete; cancel does nothing beyond closing it.
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);


        // The message joins three strings with blank lines between them.
        builder.setTitle(String.format("%s", getString(R.string.acc_del_user_data_erasing)))
                .setMessage(String.format("%s \n\n %s \n\n %s",getString(R.string.acc_del_attention_data_erasing), getString(R.string.acc_del_all_your_data_will_be_erased), getString(R.string.acc_del_operation_cant_be_reverted)))
                .setCancelable(false)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                })
                .setPositiveButton(R.string.acc_del_delete, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The request runs off the main thread, where Android forbids network calls.
                        new AsyncTask<Void, Void, Void>() {
                            @Override
                            protected Void doInBackground(Void... params) {
                        try {
                            // Runs with the session still in place and leaves this screen as it is
                            // once the task ends.
                            ApiManager.deleteAccount();
                        } catch (ApiException ex) {

                        } catch (UnauthorizedException uaE) {

                        }
                                return null;
                            }
                        }.execute();
                    }
                });

        // The custom title view set after create shows the same text as setTitle above, styled by
        // d_custom_title.
        AlertDialog builderAlertDialog = builder.create();

        TextView textView = (TextView)layoutInflater.inflate(R.layout.d_custom_title, null, false);
        textView.setText(String.format("%s", getString(R.string.acc_del_user_data_erasing)));

        builderAlertDialog.setCustomTitle(textView);

        builderAlertDialog.show();
    }

    private void rateThisApp() {
        // Tries the store app's market: URI first; if no activity can handle it, the catch opens
        // the store's web page for the same package instead.
        Uri uri = Uri.parse("market://details?id=" + getPackageName());
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        // To count with Play market backstack, After pressing back button,
        // to taken back to our application, we need to add following flags to intent.
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                Intent.FLAG_ACTIVITY_MULTIPLE_TASK |
                Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        try {
            startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
        }
    }

    private void prepareViews() {

        // Each map row contains a radioButton and a textView with the same ids, so every lookup
        // below is scoped to its row.
        RelativeLayout kek0 = (RelativeLayout) findViewById(R.id.googleMap);
        RelativeLayout kek1 = (RelativeLayout) findViewById(R.id.osm);
        RelativeLayout kek2 = (RelativeLayout) findViewById(R.id.satelliteMap);
        kek0.setOnClickListener(this);
        kek1.setOnClickListener(this);
        kek2.setOnClickListener(this);

        mGoogleMapRButton = (RadioButton) kek0.findViewById(R.id.radioButton);
        mOSMMapRButton = (RadioButton) kek1.findViewById(R.id.radioButton);
        mGoogleSattelitesMapRButton = (RadioButton) kek2.findViewById(R.id.radioButton);

        TextView textView1 = (TextView) kek0.findViewById(R.id.textView);
        TextView textView2 = (TextView) kek1.findViewById(R.id.textView);
        TextView textView3 = (TextView) kek2.findViewById(R.id.textView);


        textView1.setText(R.string.map_google);
        textView2.setText(R.string.map_osm);
        textView3.setText(R.string.map_satellites);
        // All three radios start unchecked; updateMapType later checks the stored one.
        mGoogleMapRButton.setChecked(false);
        mOSMMapRButton.setChecked(false);
        mGoogleSattelitesMapRButton.setChecked(false);

        // Setting up the header before the email and name fields means the account row already
        // shows name or phone when the layout appears.
        initCompoundTextView(R.id.notifications, R.string.notifications);

        prepareMyAccountViews();


        _logPanel = findViewById(R.id.log_panel);
        _logPanel.setVisibility(View.GONE);

        findViewById(R.id.share_log).setOnClickListener(this);
        findViewById(R.id.delete_log).setOnClickListener(this);
        findViewById(R.id.open_log).setOnClickListener(this);

        // The set_password row hides its second line and shows only the label.
        View view3 = findViewById(R.id.set_password);
        TextView firstTv = (TextView) view3.findViewById(R.id.first_text_view);
        TextView secondTv = (TextView) view3.findViewById(R.id.second_text_view);
        secondTv.setVisibility(View.GONE);
        // если логин как телефон
        if (Account.getPhone().length() > 0) {
            view3.setVisibility(View.VISIBLE);
            view3.setOnClickListener(this);
            firstTv.setText(getString(R.string.set_password));
        } else view3.setVisibility(View.GONE);


        // Done handler: an empty entry or the unchanged verified address does nothing; re-entering
        // the waiting address reopens the code dialog with its id without adding it again; any
        // other value starts USER_EMAIL_ADD, which leads to sending a code.
        emailField = new EditableField((RelativeLayout) findViewById(R.id.set_email),
                EditableField.FieldType.Email,new ImeActionDoneListener() {
            @Override
            protected void onActionDone() {
                    String email = emailField.getValue();
                    if (email == null || "".equals(email))
                        return;

                    if (confirmedEmail != null && email.equals(confirmedEmail.getValue()))
                        //Ничего не изменилось
                        return;

                    if(waitingEmail != null && email.equals(waitingEmail.getValue())) {
                        // newEmail must be set even on this shortcut, because the
                        // USER_EMAIL_CONFIRM result reads it and returns early when it is null.
                        newEmail = waitingEmail.copy();
                        showConfirmationDialog(waitingEmail.getId());
                        return;
                    }

                    Bundle args = new Bundle();
                    args.putString(BUNDLE_NAME, email);
                    // restartLoader replaces any earlier add request, so pressing Done twice keeps
                    // only the latest address.
                    getSupportLoaderManager().restartLoader(USER_EMAIL_ADD, args, SettingsActivity.this);
                }
        }, this, true);

        // The Done action sends a changed, non-empty user name to the server.
        nameField = new EditableField((RelativeLayout) findViewById(R.id.user_name),
                EditableField.FieldType.Name, new ImeActionDoneListener() {
            @Override
            protected void onActionDone() {
                String name = nameField.getValue();
                // nameField.getValue must not return null here, since equals is called on it;
                // unchanged names are not sent.
                if ("".equals(name) || name.equals(Account.getDisplayName()))
                    return;
                Bundle args = new Bundle();
                args.putString(BUNDLE_NAME, name);
                getSupportLoaderManager().restartLoader(USER_NAME_CHANGE, args, SettingsActivity.this);
            }
        }, this, true);
        // Filled from the stored display name, which the USER_NAME_CHANGE result updates on
        // success.
        nameField.setValue(Account.getDisplayName());

        // Each of these rows gets this activity as click listener and only its first text; the
        // second line is hidden.
        initCompoundTextView(R.id.exit, R.string.exit);
        initCompoundTextView(R.id.support, R.string.support);
        initCompoundTextView(R.id.rate_this_app, R.string.rate_this_app);
        initCompoundTextView(R.id.visit_website, R.string.visit_website);
        initCompoundTextView(R.id.user_agreement, R.string.user_agreement);
        initCompoundTextView(R.id.privacy_policy, R.string.privacy_policy);
        initCompoundTextView(R.id.delete_account, R.string.acc_del_user_data_erasing);
        initCompoundTextView(R.id.buy_trackers, R.string.buy_trackers);
        initCompoundTextView(R.id.buy_installation_services, R.string.buy_installation_services);
        initCompoundTextView(R.id.additional_account_services, R.string.additional_account_services);

        // The displayed strings are the only selectable values; the chosen string is parsed and
        // stored as an int, so each entry must be numeric.
        String nps_user_scheduled_mode[] = {"1", "5", "10", "15", "30", "60"};
        // Stores the picker value under u_ll_m; each change also enqueues a tracker work request.
        prepareNumberPicker(R.id.user_location_light_mode, "u_ll_m", getString(R.string.user_light_location_mode), nps_user_scheduled_mode, App.getInstance().getResources().getDrawable(R.drawable.btn_mode_by_request_clickable_item));


        String nps_user_location_mode[] = {"5", "10", "15", "30"};
        // Stores under u_lh_m with its own four choices.
        prepareNumberPicker(R.id.user_location_route_recording_mode, "u_lh_m", getString(R.string.user_hard_location_mode), nps_user_location_mode, App.getInstance().getResources().getDrawable(R.drawable.btn_mode_tracking_bg));


        String nps_user_scheduled_location_mode[] = {"1", "5", "10", "15", "30" ,"60"};
        // Stores under u_ls_m with the same six choices as the first picker.
        prepareNumberPicker(R.id.user_location_scheduled_mode, "u_ls_m", getString(R.string.user_scheduled_location_mode), nps_user_scheduled_location_mode, App.getInstance().getResources().getDrawable(R.drawable.btn_timetable));

        // Each checkbox row defaults to checked when its key has never been stored.
        prepareCheckBox(R.id.addButtonsOnMap, "add_buttons_on_map", getString(R.string.addButtonsOnMap));
        prepareCheckBox(R.id.takePictureButtonOnMap, "photo_button_on_map", getString(R.string.takePictureButtonOnMapCaption));
        prepareCheckBox(R.id.userSendPositionButtonsOnMap, "user_positions_buttons_on_map", getString(R.string.userSendPositionButtonsOnMap));
        prepareCheckBox(R.id.labelIconAndPOIbuttonsOnMap, "label_and_poi_buttons_on_map", getString(R.string.labelIconAndPOIbuttonsOnMap));
        prepareCheckBox(R.id.objectRequestStatusMessageSetting, "obj_request_status", getString(R.string.objectRequestStatusMessageSetting));

        // Toggling this row also calls applyUserUISettings at once to show or hide the product
        // rows and balance block.
        prepareCheckBox(R.id.consumerDataAndSettings, "consumer_functions", getString(R.string.consumerDataAndSettings));


            //Оптимизированный выбор даты в истории
        prepareCheckBox(R.id.optimizedHistorySelectDateControl, "history_date_selection_control", getString(R.string.optimizedHistorySelectDateControl));


        //Размер символов на картах
        String nps_object_map_icon_size[] = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "10"};
        // No icon is passed, so the row keeps whatever icon its layout defines.
        prepareNumberPicker(R.id.iconSize, "object_map_icon_size", getString(R.string.objectIconSizeOnMap), nps_object_map_icon_size, null);

        prepareCheckBox(R.id.showTrafficLayout, "show_traffic_on_map", getString(R.string.showTrafficOpt));
        // The welcome option is set up separately because it uses a fixed key and no extra action
        // on toggle.
        prepareWelcomeDialogOpt();

        // Runs after all rows are set up so these rows end up hidden for limited accounts
        // regardless of what was set above.
        if (Account.hasLimitedFunctionality()) {
            findViewById(R.id.set_password).setVisibility(View.GONE);
            findViewById(R.id.buy_trackers).setVisibility(View.GONE);
            findViewById(R.id.buy_installation_services).setVisibility(View.GONE);
            findViewById(R.id.additional_account_services).setVisibility(View.GONE);
            findViewById(R.id.support).setVisibility(View.GONE);
            findViewById(R.id.set_email).setVisibility(View.GONE);

            findViewById(R.id.welcomeOnAppStartNew).setVisibility(View.GONE);
            findViewById(R.id.notifications).setVisibility(View.GONE);

        }

    }

    private void prepareNumberPicker(final int rId, final String appSettingsKey, String name, final String[] npsValues, Drawable drawable) {
        // Binds one picker row: indices 0 to n-1 display the given strings, the stored int is
        // mapped to its index, and each change stores the chosen string as an int and enqueues a
        // tracker work request.
        final View ownParent = (View) findViewById(rId);
        TextView txtView = (TextView) ownParent.findViewById(R.id.layout_txt_opt);
        txtView.setText(name);

        if (drawable != null) {
            ImageView imageView = (ImageView) ownParent.findViewById(R.id.setting_icon);
            imageView.setImageDrawable(drawable);
        }

        NumberPicker numberPicker = (NumberPicker) ownParent.findViewById(R.id.number_picker_opt);
        // The picker works on indices only; setDisplayedValues maps index i to npsValues[i].
        numberPicker.setMaxValue(npsValues.length - 1);
        numberPicker.setMinValue(0);
        // With wrapping off the wheel stops at the first and last choices.
        numberPicker.setWrapSelectorWheel(false);
        numberPicker.setDisplayedValues(npsValues);

        // Defaults to 10 when the key is unset; for example u_lh_m unset gives 10, found at index
        // 1 in {"5","10","15","30"}, while in the six-value arrays 10 sits at index 2. A stored
        // value missing from the array gives index -1.
        int value = AppSettings.getIntegerKey(appSettingsKey, 10);
        numberPicker.setValue(Arrays.asList(npsValues).indexOf(String.valueOf(value)));

        numberPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                // Example: choosing index 3 in {"5","10","15","30"} stores the int 30.
                AppSettings.setIntegerKey(appSettingsKey, Integer.parseInt(npsValues[newVal]));

                sendTaskForWorkmanager();
            }
        });
    }

    private void sendTaskForWorkmanager()
    {
        try
        {
            // A one-off run of TrackerServiceNew is enqueued on each picker change, including the
            // icon-size picker.
            OneTimeWorkRequest transmitterWorkRequest = new OneTimeWorkRequest.Builder(TrackerServiceNew.class).build();
            WorkManager myWorkManager = WorkManager.getInstance();
            myWorkManager.enqueue(transmitterWorkRequest);


        }
        catch (Exception e)
        {
            // Any failure to build or enqueue is logged under the tag WorkManager, and the stored
            // setting keeps its new value.
            Log.e("WorkManager", e.getMessage());
        }
    }

    private void prepareCheckBox(final int rId, final String appSettingsKey, String name) {
        final View ownParent = (View) findViewById(rId);

        // Defaults to checked when the key has never been stored.
        CheckBox checkBox = (CheckBox) ownParent.findViewById(R.id.checkbox_txt_opt);
        checkBox.setChecked(AppSettings.getBooleanKey(appSettingsKey, true));

        TextView txtView = (TextView)ownParent.findViewById(R.id.layout_txt_opt);
        txtView.setText(name);

        // Tapping the label flips the box in code before storing; tapping the box itself relies on
        // the box having already toggled, so both paths then store isChecked.
        ownParent.findViewById(R.id.layout_txt_opt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckBox cb = (CheckBox) ownParent.findViewById(R.id.checkbox_txt_opt);
                cb.setChecked(!cb.isChecked());
                updateAppSettingsKeyWithCheckBoxValue(appSettingsKey, cb);

                // Only the consumer_functions row refreshes visibility on change; the others are
                // just stored.
                if (R.id.consumerDataAndSettings == rId)
                {
                    applyUserUISettings();
                }

            }
        });
        ownParent.findViewById(R.id.checkbox_txt_opt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateAppSettingsKeyWithCheckBoxValue(appSettingsKey, (CheckBox) v);
                if (R.id.consumerDataAndSettings == rId)
                {
                    applyUserUISettings();
                }
            }
        });
    }

    private void prepareWelcomeDialogOpt() {
        final View ownParent = (View) findViewById(R.id.welcomeOnAppStartNew);

        CheckBox checkBox = (CheckBox) ownParent.findViewById(R.id.checkbox_txt_opt);
        // Uses the same label and box pattern as prepareCheckBox under the fixed key
        // welcome_dialog_show_next_time, defaulting to true.
        checkBox.setChecked(AppSettings.getBooleanKey("welcome_dialog_show_next_time", true));

        TextView txtView = (TextView)ownParent.findViewById(R.id.layout_txt_opt);
        txtView.setText(getString(R.string.welcomeOnAppStart));

        ownParent.findViewById(R.id.layout_txt_opt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckBox cb = (CheckBox) ownParent.findViewById(R.id.checkbox_txt_opt);
                cb.setChecked(!cb.isChecked());
                updateAppSettingsKeyWithCheckBoxValue("welcome_dialog_show_next_time", cb);
            }
        });
        ownParent.findViewById(R.id.checkbox_txt_opt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateAppSettingsKeyWithCheckBoxValue("welcome_dialog_show_next_time", (CheckBox) v);
            }
        });
    }

    private void updateAppSettingsKeyWithCheckBoxValue(final String appSettingsKey, CheckBox cb) {
        // Stores the box state after it has changed, whichever path changed it.
        AppSettings.setBooleanKey(appSettingsKey, cb.isChecked());
    }

    private void initCompoundTextView(int resourceID, int first) {
        // -1 marks that no second text exists, which hides the second line.
        initCompoundTextView(resourceID, first, -1);
    }

    /**
     * Registers this activity as listener for the row, so its id must have a case in onClick to do
     * anything; the returned row is unused by the shown callers.
     */
    private View initCompoundTextView(int resourceID, int first, int second) {
        RelativeLayout relativeLayout = (RelativeLayout) findViewById(resourceID);
        relativeLayout.setOnClickListener(this);
        TextView firstTv = (TextView) relativeLayout.findViewById(R.id.first_text_view);
        firstTv.setText(first);
        TextView secondTv = (TextView) relativeLayout.findViewById(R.id.second_text_view);
        if (second == -1) secondTv.setVisibility(View.GONE);
        else {
            secondTv.setText(second);
            secondTv.setVisibility(View.VISIBLE);
        }
        return relativeLayout;
    }

    private void prepareMyAccountViews() {
        _accountInfo = (TwoTextView) findViewById(R.id.login_and_phone);

        // отображение своих данных
        String phone = Account.getPhone();
        String name = Account.getDisplayName();
        // The name wins when non-empty, and the phone moves to the second line; with an empty name
        // the phone is the first line and the second is blank, so it is never shown twice.
        String firstText = name.length() > 0 ? name : phone;
        _accountInfo.setFirstText(firstText);

        String secondText = firstText.equals(phone) ? "" : phone;
        _accountInfo.setSecondText(secondText);
    }

    /**
     * Loader ids must stay distinct, since each one selects both the loader built in
     * onCreateLoader and the branch taken in onLoadFinished.
     */
    private static final int LOAD_USER_DETAILS = 144;
    private static final int USER_EMAIL_ADD = 145;
    private static final int USER_EMAIL_DELETE = 146;
    private static final int USER_EMAIL_SEND_CODE = 147;
    private static final int USER_EMAIL_CONFIRM = 148;
    private static final int USER_NAME_CHANGE = 149;
    private static final int LOAD_BALANCE_INFO = 155;
    private static final int MAKE_PAYMENT = 160;
    /**
     * Bundle keys shared by the field handlers, dialogs and onCreateLoader; BUNDLE_NAME carries
     * both the email text and the user name.
     */
    private static final String BUNDLE_NAME = "name";
    private static final String BUNDLE_ID = "id";
    private static final String BUNDLE_CODE = "code";

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        // Every id except LOAD_USER_DETAILS and USER_EMAIL_DELETE shows the progress dialog here,
        // and the matching result branch hides it.
        switch (id) {
            case LOAD_USER_DETAILS:
                return new UserDetailsLoader(this);
            case USER_EMAIL_ADD:
                showProgressDialog();
                // args must be non-null for every id except LOAD_USER_DETAILS and
                // LOAD_BALANCE_INFO, which are restarted with null.
                return new UserEmailAddLoader(this, args.getString(BUNDLE_NAME));
            case USER_EMAIL_DELETE:
                return new UserEmailDeleteLoader(this,args.getLong(BUNDLE_ID));
            case USER_EMAIL_SEND_CODE:
                showProgressDialog();
                return new UserEmailSendCodeLoader(this,args.getLong(BUNDLE_ID));
            case USER_EMAIL_CONFIRM:
                showProgressDialog();
                return new UserEmailConfirmLoader(this,args.getLong(BUNDLE_ID),args.getString(BUNDLE_CODE));
            case USER_NAME_CHANGE:
                showProgressDialog();
                return new UserNameChangeLoader(this, args.getString(BUNDLE_NAME));
            case LOAD_BALANCE_INFO:
                showProgressDialog();
                return new BalanceInfoLoader(this);
            case MAKE_PAYMENT:
                showProgressDialog();
                // The flag lets the MAKE_PAYMENT result tell that this activity created the
                // payment loader.
                paymentInitiated = true;
                // The amount is read from the "payment" float in args, supplied by whoever
                // restarts MAKE_PAYMENT.
                return new PaymentLoader(this, args.getFloat("payment"));
        }
        // Unknown ids return null.
        return null;
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // A null result ends handling before any case runs, including the hideProgressDialog calls
        // below.
        if (data == null)
            return;
        switch (loader.getId()) {
            case LOAD_USER_DETAILS:
                hideProgressDialog();
                AsyncResult asyncResult = (AsyncResult) data;
                // The inner if is the whole body of this if; with no braces, an error result skips
                // storing entirely.
                if (UiUtil.checkAsyncResultErrors(this, asyncResult))
                    if (asyncResult.getData() != null) {
                        UserDetails userDetails = (UserDetails) asyncResult.getData();
                        if (userDetails != null) {
                            // This local shadows the confirmedEmail field, so the field is not
                            // changed here; only AppSettings receives the verified flag and the
                            // details.
                            UserDetails.Contact confirmedEmail = userDetails.getVerifiedEmail();
                            if (confirmedEmail != null)
                                AppSettings.setEmailVerified(confirmedEmail.getValue() != null && !"".equals(confirmedEmail.getValue()));
                            AppSettings.setUserDetails(userDetails);
                        }
                    }
                break;
            case USER_EMAIL_ADD:
                // On success the progress dialog stays open while the send-code loader runs; it is
                // hidden only on the failure paths.
                asyncResult = (AsyncResult) data;
                if (UiUtil.checkAsyncResultErrors(this, asyncResult))
                    if (asyncResult.getData() != null) {
                        // The added contact is copied into newEmail so the code and confirm steps
                        // use its id.
                        newEmail = ((UserDetails.Contact) asyncResult.getData()).copy();
                        if (newEmail == null)
                            return;
                        Bundle args = new Bundle();
                        args.putLong(BUNDLE_ID, newEmail.getId());
                        getSupportLoaderManager().restartLoader(USER_EMAIL_SEND_CODE, args, SettingsActivity.this);
                    } else {
                        hideProgressDialog();
                        // A successful call with no contact returned is treated as an invalid
                        // address.
                        Toast.makeText(this, R.string.email_incorrect, Toast.LENGTH_LONG).show();
                    }
                else
                    hideProgressDialog();
                break;
            case USER_EMAIL_SEND_CODE:
                hideProgressDialog();
                asyncResult = (AsyncResult) data;
                // After the code is sent, the dialog for entering it opens for newEmail's id.
                if (UiUtil.checkAsyncResultErrors(this, asyncResult))
                    if (asyncResult.getData() != null) {
                        if (newEmail == null)
                            return;
                        // runOnUiThread runs the runnable directly, since this callback is already
                        // on the main thread; the Thread object serves only as a Runnable and is
                        // never started.
                        runOnUiThread(new Thread(new Runnable() {
                            @Override
                            public void run() {
                                showConfirmationDialog(newEmail.getId());
                            }
                        }));
                    }
                break;
            case USER_EMAIL_CONFIRM:
                hideProgressDialog();
                asyncResult = (AsyncResult) data;
                // A failed result returns, leaving newEmail set so the user can retry by
                // re-entering the address.
                if (!UiUtil.checkAsyncResultErrors(this, asyncResult))
                    return;
                // The result data is a Boolean, true when the server accepts the code; anything
                // else shows the incorrect-code toast.
                if (asyncResult.getData() != null && (boolean) asyncResult.getData()) {
                    if (newEmail == null)
                        return;
                    // The old verified address is deleted using its id before confirmedEmail is
                    // overwritten below, so the order of these steps matters.
                    if (confirmedEmail != null) {
                        AppSettings.setEmailVerified(true);
                        Bundle argsDel = new Bundle();
                        argsDel.putLong(BUNDLE_ID, confirmedEmail.getId());
                        getSupportLoaderManager().restartLoader(USER_EMAIL_DELETE, argsDel, SettingsActivity.this);
                    }
                    // The confirmed copy becomes the locked field value and newEmail is cleared,
                    // ending the flow.
                    confirmedEmail = newEmail.copy();
                    newEmail = null;
                    emailField.setValue(confirmedEmail.getValue());
                    emailField.closeEdit();
                    emailField.disableEdit();
                    // Both balance and user details are reloaded so stored details reflect the new
                    // address.
                    getSupportLoaderManager().restartLoader(LOAD_BALANCE_INFO, null, SettingsActivity.this);
                    getSupportLoaderManager().restartLoader(LOAD_USER_DETAILS, null, SettingsActivity.this);
                } else
                    Toast.makeText(this, R.string.code_incorrect, Toast.LENGTH_LONG).show();
                break;
            case USER_EMAIL_DELETE:
                asyncResult = (AsyncResult) data;
                // Deletion results only go through the shared error check; nothing on screen
                // changes.
                UiUtil.checkAsyncResultErrors(this, asyncResult);
                break;
            // The saved name is shown in the account header as well.
            case USER_NAME_CHANGE:
                hideProgressDialog();
                if (UiUtil.checkAsyncResultErrors(this, (AsyncResult) data)) {
                    // The saved name is read from the field again, so it matches what the user
                    // confirmed with Done.
                    Account.setDisplayName(nameField.getValue());
                    nameField.closeEdit();
                    prepareMyAccountViews();
                }
                break;
            case LOAD_BALANCE_INFO:
                hideProgressDialog();
                // handleBalanceInfo does the error check and fills the balance block.
                handleBalanceInfo(data);
                break;
            case MAKE_PAYMENT:
                hideProgressDialog();
                // handlePayment runs only when the payment loader was created here; the flag is
                // reset either way.
                if(paymentInitiated)
                    UiUtil.handlePayment(this, data);
                paymentInitiated = false;
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {

    }

    private void leadUserToConfirmEmail() {
        // Returns early when AppSettings already marks the email verified, so no prompt appears.
        if (AppSettings.isEmailVerified())
            return;

        boolean proposeToAddEmail = getIntent().getBooleanExtra(BUNDLE_SHOW_EMAIL_DIALOG, false);

        boolean focus = getIntent().getBooleanExtra(BUNDLE_FOCUS_EMAIL_FIELD, false);
        // The focus extra opens the field directly; otherwise only accounts without limited
        // functionality get the add-email dialog.
        if (focus) focusUserOnEmailEditField();
        else if (!Account.hasLimitedFunctionality())
            askUserToAddEmail();
    }

    private void focusUserOnEmailEditField() {
        // Editing is enabled before focusing, since a disabled field would not take input.
        emailField.enableEdit();
        emailField.editView.requestFocus();
        // The soft keyboard is requested 150 ms after requestFocus rather than in the same step.
        emailField.editView.postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(emailField.editView, InputMethodManager.SHOW_IMPLICIT);
            }
        }, 150);
    }

    private void askUserToAddEmail() {
        LinearLayout.LayoutParams container_layout_params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);

        // Converts 6 dp top and 20 dp side padding into pixels for the dialog content.
        int verticalValue = (int)UiUtil.convertDpToPixel(6, this);
        int horizontalValue = (int)UiUtil.convertDpToPixel(20, this);

        LinearLayout lay = new LinearLayout(this);
        lay.setLayoutParams(container_layout_params);
        lay.setPadding(horizontalValue,verticalValue,horizontalValue,0);
        View dialogAlertView = layoutInflater.inflate(R.layout.d_unverified_email, lay, false);
        lay.addView(dialogAlertView);




        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);

        // The dialog cannot be dismissed by outside taps; cancel just closes it, and continue
        // opens the email field with the keyboard.
        builder.setTitle(null)
                .setMessage(null)
                .setCancelable(false)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                })
                .setPositiveButton(R.string.tariffs_continue, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The null check covers a dialog created before emailField was assigned.
                        if (emailField != null)
                            focusUserOnEmailEditField();
                    }
                });

        AlertDialog builderAlertDialog = builder.create();

        TextView textView = (TextView)layoutInflater.inflate(R.layout.d_custom_title, null, false);
        textView.setText(R.string.tariffs_attention);

        builderAlertDialog.setCustomTitle(textView);


        builderAlertDialog.setView(lay);
        builderAlertDialog.show();



    }

    private void deleteNotConfirmedEmails(UserDetails ud) {
        // ud.getEmails must not be null here, since it is iterated directly.
        for (UserDetails.Contact c : ud.getEmails()) {
            if (!c.isConfirmed()) {
                Bundle args = new Bundle();
                args.putLong(BUNDLE_ID, c.getId());
                getSupportLoaderManager().restartLoader(USER_EMAIL_DELETE, args, SettingsActivity.this);
            }
        }
    }

    private void showConfirmationDialog(long id){
        // Builds a code-entry dialog for contact id: OK stays disabled until text is entered, and
        // pressing it with a code starts USER_EMAIL_CONFIRM.
        LinearLayout.LayoutParams container_layout_params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        final EditText input = new EditText(this);
        input.setLayoutParams(container_layout_params);


        LinearLayout lay = new LinearLayout(this);
        lay.setLayoutParams(container_layout_params);



        int verticalValue = (int)UiUtil.convertDpToPixel(6, this);
        int horizontalValue = (int)UiUtil.convertDpToPixel(20, this);

        // Same 20 dp side and 6 dp top padding as the add-email dialog.
        lay.setPadding(horizontalValue,verticalValue,horizontalValue,0);

        lay.addView(input);


        final AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this, R.style.AlertDialogTheme);

        builder.setTitle(R.string.enter_email_code)
                .setMessage(null)
                .setCancelable(false)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        String code = input.getText().toString();
                        // The empty check is a second guard, since the button is already disabled
                        // while the input is empty.
                        if (! "".equals(code)) {
                            Bundle args = new Bundle();
                            // id here is the method parameter; the positive listener names its own
                            // parameter which, so nothing shadows it.
                            args.putLong(BUNDLE_ID, id);
                            args.putString(BUNDLE_CODE, code);
                            getSupportLoaderManager().restartLoader(USER_EMAIL_CONFIRM, args, SettingsActivity.this);
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });


        final AlertDialog alert = builder.create();
        alert.setView(lay);

        input.addTextChangedListener(new TextWatcher() {// здесь определять недоступность кнопки SUBMIT через alert.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false or true);
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String code=s.toString(); //this is the content which user inputs
                // OK is enabled only while the input holds at least one character.
                alert.getButton(alert.BUTTON_POSITIVE).setEnabled(! "".equals(code));
            }
        });

        alert.show();
        // getButton returns the button only after show, so disabling it must follow the show call;
        // the input starts empty, so OK starts disabled.
        alert.getButton(alert.BUTTON_POSITIVE).setEnabled(false);
        UiUtil.showAlertKeyboard(alert);
    }

    private void handleBalanceInfo(Object data) {
        String sMonth = DateHelper.formatBalanceDate();
        // The block is hidden first and made visible again only by applyUserUISettings at the end,
        // so on an error or a null result it stays hidden.
        findViewById(R.id.ll_balance_info).setVisibility(View.GONE);

        AsyncResult asyncResult = (AsyncResult) data;
        if (!UiUtil.checkAsyncResultErrors(this, asyncResult)) return;

        // Stored in the field as well, so product rows opened later receive the same object.
        userBalanceInfo = (BalanceInfo) asyncResult.getData();
        if (userBalanceInfo == null) {
            return;
        }

        float balance = userBalanceInfo.getBalance();
        float monthlyPayment = userBalanceInfo.getMonitoringObjectAmount();

        TextView balanceTitleView = (TextView) findViewById(R.id.tv_title_balance);
        balanceTitleView.setText(String.format("%s %s", getString(R.string.balance_for), sMonth));

        TextView balanceView = (TextView) findViewById(R.id.tv_balance);
        // Two decimals with a ruble sign, for example 150.5 shows as " 150.50 ₽".
        balanceView.setText(String.format(" %.02f ₽", balance));

        TextView balanceExpensesView = (TextView) findViewById(R.id.tv_balance_monthly_expense);
        balanceExpensesView.setText(String.format("%.02f ₽", monthlyPayment));

        // -1 stands for unlimited days and is kept when the monthly charge is zero, which avoids
        // dividing by zero.
        int days = -1;
        float sumPerDay;
        if (monthlyPayment != 0f) {
            // Assumes a 30-day month: balance 300 with monthly charge 90 gives 3 per day and 100
            // days; the int cast truncates any fraction.
            sumPerDay = monthlyPayment / 30;
            days = (int) (balance / sumPerDay);
        }
        // Unlimited days display as the infinity sign.
        String dayString = days == -1 ? "∞" : Integer.toString(days);
        TextView balanceEnoughView = (TextView) findViewById(R.id.tv_balance_enough_for);
        balanceEnoughView.setText(String.format(" %s ", dayString));

        // Picks the word form for the day count, for example 21 uses days_1 and 100 uses
        // days_many.
        int countDayString = defineDayString(days);
        TextView balanceEnoughDaysView = (TextView) findViewById(R.id.tv_balance_enough_for_days);
        balanceEnoughDaysView.setText(getString(countDayString));

        LinearLayout llDiscounts = (LinearLayout) findViewById(R.id.ll_discount_container);
        // Hidden unless there are discounts and an inflater to build their rows.
        llDiscounts.setVisibility(View.GONE);

        //установить список скидок

        ArrayList<BalanceInfo.Discount> discounts = userBalanceInfo.getDiscounts();

        if (discounts != null) {
            if (discounts.size() > 0) {
                if (layoutInflater != null) {
                    for (BalanceInfo.Discount discount : discounts) {
                        // Each discount gets its own row showing its period and name.
                        LinearLayout v = (LinearLayout) layoutInflater.inflate(R.layout.view_balance_discount, null );

                        TextView tvDiscountPeriod = (TextView) v.findViewById(R.id.tv_discount_period);
                        tvDiscountPeriod.setText(String.format("%s %s", getString(R.string.discount_period), discount.getPeriod()));
                        TextView tvDiscountName = (TextView) v.findViewById(R.id.tv_discount_name);
                        tvDiscountName.setText(discount.getName());

                        llDiscounts.addView(v);
                    }

                    llDiscounts.setVisibility(View.VISIBLE);
                }
            }
        }

        // Re-applies the consumer_functions flag, which decides whether the balance block filled
        // above is shown.
        applyUserUISettings();
    }

    private int defineDayString(int days){
        // 1, 21, 31 — день
        //2, 3, 4, 22, 23, 24, 32, 33, 34 — дня
        //5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 25, 26, 27, 28, 29, 30, 35, 36, 37, 38, 39, 40 — дней

        if (days == -1) return R.string.days_many;

        // Takes the tens digit of the last two digits: 112 gives 12 then 1, so the teens always
        // use days_many; 21 gives 2, so the last digit decides.
        int d = days % 100 / 10;
        if (d == 1) return R.string.days_many;

        // Last digit 1 picks days_1, 2 to 4 pick days_234, and every other digit, including 0,
        // falls to days_many.
        switch (days%10){
            case 1:
                return R.string.days_1;
            case 2:
            case 3:
            case 4:
                return R.string.days_234;
        }
        return R.string.days_many;
    }

    /**
     * Signs out in background, then closes this activity and launches {@link WelcomeActivity} in a new task.
     */
    private class AsyncTaskSendDataToServer extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            // Делаем удаление данных о сессии здесь в момент нажатия кнопки
            AppSettings.signOut(getApplicationContext());

            try {
                // The server sign-out runs after the local AppSettings.signOut call; only
                // ApiException is caught here.
                ApiManager.signOut();
                } catch (ApiException e) {
                    e.printStackTrace();
                }
                return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            Context context = getApplicationContext();
            Intent mainIntent = new Intent(context, WelcomeActivity.class);
            // Clearing the task removes this screen and those below it, so back cannot return to
            // signed-in screens.
            mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(mainIntent);

            // finish runs only after WelcomeActivity has been started, on the main thread in
            // onPostExecute.
            finish();
        }
    }
}
