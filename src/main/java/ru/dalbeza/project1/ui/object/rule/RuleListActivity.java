/*
 * Lists a vehicle's rules from the local cache and keeps them fresh through a bound API service.
 * After each load the service schedules the next one: 30 seconds later after a success, 10 seconds
 * after a failure. Deleting a rule (loader 19) and switching it on or off (loader 18) run as
 * loaders. A success reloads at once and sets needStopProgressBar, so the next service callback
 * closes the progress dialog. Row buttons carry the rule id in their view tag.
 */
package ru.dalbeza.project1.ui.object.rule;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;
import java.util.Map;

import ru.dalbeza.project1.R;
import ru.dalbeza.project1.controller.api.ApiManager;
import ru.dalbeza.project1.controller.api.ApiServiceConnection;
import ru.dalbeza.project1.controller.loader.DeleteRuleLoader;
import ru.dalbeza.project1.controller.loader.SetRuleLoader;
import ru.dalbeza.project1.models.AsyncResult;
import ru.dalbeza.project1.models.Cache;
import ru.dalbeza.project1.models.Rule;
import ru.dalbeza.project1.models.SensorInfo;
import ru.dalbeza.project1.models.ServerContact;
import ru.dalbeza.project1.models.Vehicle;
import ru.dalbeza.project1.ui.BaseActivity;
import ru.dalbeza.project1.ui.adapter.RuleListAdapter;
import ru.dalbeza.project1.ui.dialogs.CustomDialog;
import ru.dalbeza.project1.util.UiUtil;
import ru.dalbeza.project1.util.Utils;

/**
 * Loader callbacks are registered raw, so each result arrives as Object and is cast in the
 * handlers according to the loader id.
 */
public class RuleListActivity extends BaseActivity implements View.OnClickListener, LoaderManager.LoaderCallbacks, RuleListAdapter.RuleListListener {
    // Объект выбранного ТС
    private Vehicle mVehicle;
    /**
     * Created in onCreate, bound in onResume and unbound in onPause. Its callbacks start the
     * polling, so polling happens only while the screen is in the foreground.
     */
    private ApiServiceConnection mApiServiceConnection;

    //список всех правил
    private List<Rule> mRules;

    //все необходимые данные транспорта для правил
    private Map<String, SensorInfo> mSensorsInfo;
    private Map<Integer, ServerContact> mServerContacts;
    //кнопка-символ ошибки
    private MenuItem mItemAlert;
    //сообщение об ошибке
    private String mAlertMessage;

    private RecyclerView rv;

    private View emptyView;

    private RuleListAdapter ruleListAdapter;

    //текущий выбранный tid
    private int mVehicleId;
    private long deletingId;
    /**
     * Set true only after a successful set or delete. The next service callback resets it and
     * hides the progress dialog. On a failed load it also shows a "not connected" toast.
     */
    private boolean needStopProgressBar = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_rule_list);
        actionBarWithBackButton(true);
        prepareViews();

        // If the extra is missing, -1 is used. The vehicle and cache lookups then receive -1 as
        // the id.
        mVehicleId = getIntent().getIntExtra("vehicle_id",-1);

        mVehicle = Vehicle.get(getContentResolver(), mVehicleId);

        mApiServiceConnection = createApiServiceConnection();



        LinearLayoutManager llm = new LinearLayoutManager(RuleListActivity.this);
        rv.setLayoutManager(llm);


        updateData();

        // The progress dialog appears only when nothing is cached. With cached rules, the list
        // stays visible while the service loads.
        if (this.mRules == null || this.mRules.size() == 0)
            showProgressDialog();

    }

    @Override
    protected void onResume() {
        super.onResume();
        this.mApiServiceConnection.bindService();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (this.mApiServiceConnection != null)
            this.mApiServiceConnection.unbindService();
    }

    /**
     * Reloads everything from the cache and never from the network. With no rules it shows the
     * empty view and returns early, so sensor and contact data are read only when at least one
     * rule exists.
     */
    private void updateData() {
        this.mRules = Cache.getRuleListFromCache(getContentResolver(), this.mVehicleId);
        //если массив пуст
        if (this.mRules == null || this.mRules.size() == 0) {
            rv.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);

            return;
        } else {
            rv.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        }

        this.mSensorsInfo = Cache.getSensorsInfoFromCache(getContentResolver(), this.mVehicleId);

        this.mServerContacts = Cache.getServerContactsFromCache(this.mVehicleId);

        // The adapter is created once and attached to the RecyclerView. Later calls swap its data
        // and redraw it instead of building a new adapter.
        if (ruleListAdapter != null) {
            ruleListAdapter.setData(mRules, mSensorsInfo, mServerContacts, this);
            ruleListAdapter.notifyDataSetChanged();
        } else {
            ruleListAdapter = new RuleListAdapter(mRules, mSensorsInfo, mServerContacts, this);
            rv.setAdapter(ruleListAdapter);
        }



    }



    @Override
    public void onClick(final View v) {
        // Rows route their delete and edit buttons here. Each button's tag must hold a boxed Long,
        // because casting an Object to long needs a Long; any other type throws
        // ClassCastException.
        switch (v.getId()) {

            case R.id.delete_btn:
                CustomDialog.OnClickListener onClickListener = new CustomDialog.OnClickListener() {
                    @Override
                    public void onClick(CustomDialog dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_NEGATIVE:
                                dialog.dismiss();
                                break;
                            case Dialog.BUTTON_POSITIVE:
                                long ruleId = (long) v.getTag();
                                Bundle args = new Bundle();
                                args.putLong("ruleId", ruleId);
                                // restartLoader is used instead of initLoader so that each
                                // confirmed delete starts a new DeleteRuleLoader with the new id.
                                // initLoader would hand back the earlier loader 19 and its result.
                                getSupportLoaderManager().restartLoader(19, args, RuleListActivity.this);
                                dialog.dismiss();
                        }
                    }
                };

                CustomDialog deleteRuleDialog = UiUtil.createCustomDialog(this);
                deleteRuleDialog.setPositiveButton(getString(R.string.delete), onClickListener);
                deleteRuleDialog.setNegativeButton(getString(R.string.cancel), onClickListener);
                deleteRuleDialog.setNegativeButtonVisible(true);
                deleteRuleDialog.setMessage(getString(R.string.delete_rule));
                deleteRuleDialog.setStyle(DialogFragment.STYLE_NORMAL, R.style.AlertDialogTheme);
                deleteRuleDialog.show(getSupportFragmentManager(), "custom_dialog_fragment");
                break;

            case R.id.edit:
                // The rule id is passed under Rule.BUNDLE_RULE_ID, so RuleActivity opens that rule
                // for editing. Adding a rule passes only vehicle_id.
                Intent intent = new Intent(RuleListActivity.this, RuleActivity.class);
                //чтоб id объекта получать
                intent.putExtra("vehicle_id", this.mVehicleId);
                //получаем id правила, к которому обращаемся
                intent.putExtra(Rule.BUNDLE_RULE_ID,(long)v.getTag());
                startActivity(intent);
                break;
        }

    }

    private ApiServiceConnection createApiServiceConnection() {
        return new ApiServiceConnection(this) {
            @Override
            public void onServiceConnected() {
                super.onServiceConnected();
                // The first load after binding runs with no delay. Its result then starts the
                // 30-second or 10-second cycle below.
                loadRules(0,"Vehicle",mVehicleId);
            }

            @Override
            public void onConnectionFailed(Message message) {
                hideProgressDialog();
                if (mItemAlert != null) mItemAlert.setVisible(true);

                // arg1 carries a string resource id, and -1 marks an error with no specific
                // message. The text is kept for the alert menu item.
                mAlertMessage = getString(message.arg1 == -1 ? R.string.unknown_error : message
                        .arg1);

                if (needStopProgressBar) {
                    needStopProgressBar = false;
                    hideProgressDialog();
                    Toast.makeText(RuleListActivity.this, getString(R.string.message_not_connected),
                            Toast.LENGTH_LONG).show();
                }
                // retry in 10 seconds
                loadRules(10000, "Vehicle", mVehicleId);
            }

            @Override
            public void onRulesLoaded(Message message) {
                super.onRulesLoaded(message);
                hideProgressDialog();
                if (mItemAlert != null) mItemAlert.setVisible(false);
                updateData();
                if (needStopProgressBar) {
                    needStopProgressBar = false;
                    hideProgressDialog();
                }

                // refresh again in 30 seconds
                loadRules(30000, "Vehicle",
                        mVehicleId);
            }
        };
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        // Loader ids: 18 saves a rule from its JSON, and 19 deletes the rule by id. The delete id
        // is read and its progress dialog shown here, when the loader is created.
        switch (id) {
            case 18:
                String json = args.getString("rule");
                return new SetRuleLoader(this, json);
            case 19:
                deletingId = args.getLong("ruleId");
                showProgressDialog(getString(R.string.deleting_rule_ddd));
                return new DeleteRuleLoader(this, deletingId);
            default:
                return null;
        }
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // Only the loading bar is hidden here. After a success the progress dialog stays open
        // until the service's next callback closes it.
        hideLoadingBar();
        switch (loader.getId()) {
            case 18:
                handleRuleResultData(data);
                break;
            case 19:
                handleRuleDeletedData(data);
                break;
        }
    }

    private void handleRuleResultData(Object data) {
        AsyncResult ruleResult = (AsyncResult) data;
        ApiManager.SetRuleResult result = (ApiManager.SetRuleResult) ruleResult.getData();
        // Putting the literal first keeps the comparison from failing when result.result is null.
        // Anything other than "Success" counts as a failure.
        if (result != null && "Success".equals(result.result)) {
            needStopProgressBar = true;
            // The reload goes straight through the service connection with no delay, instead of
            // waiting for the next scheduled poll.
            mApiServiceConnection.loadRules(0, "Vehicle", mVehicleId);

        } else {
            if (ruleResult.getApiException() != null) {
                hideProgressDialog();
                int msgId = ruleResult.getApiException().getMessageResourceId();
                msgId = msgId != -1 ? msgId : R.string.unknown_error;
                Toast.makeText(this, getString(msgId), Toast.LENGTH_LONG).show();
                // On failure the list is redrawn from the cache, so a row the user toggled goes
                // back to the cached state.
                updateData();
            } else {
                hideProgressDialog();
                Toast.makeText(this, result.errorMessage, Toast.LENGTH_LONG).show();
                updateData();
            }
        }
    }

    private void handleRuleDeletedData(Object data) {
        AsyncResult result = (AsyncResult) data;
        // The loader's data is unboxed as a Boolean, so it must be a non-null Boolean.
        if ((Boolean) result.getData()) {
            needStopProgressBar = true;
            mApiServiceConnection.loadRules(0, "Vehicle", mVehicleId);

        } else {
            if (result.getApiException() != null) {
                hideProgressDialog();
                int msgId = result.getApiException().getMessageResourceId();
                msgId = msgId != -1 ? msgId : R.string.unknown_error;
                Toast.makeText(this, getString(msgId), Toast.LENGTH_LONG).show();
                updateData();
            } else {
                hideProgressDialog();
                Toast.makeText(this, R.string.unable_to_delete_rule, Toast.LENGTH_LONG).show();
                updateData();
            }
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {

    }

    private void prepareViews() {
        rv = (RecyclerView) findViewById(R.id.tracker_type_list);
        this.emptyView = findViewById(R.id.empty_view);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.rule_list, menu);
        mItemAlert = menu.findItem(R.id.action_alert);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.action_add:
                Intent intentAddNewRule = new Intent(this,RuleActivity.class);
                intentAddNewRule.putExtra("vehicle_id", this.mVehicleId);
                startActivity(intentAddNewRule);
                break;

            case R.id.action_alert:

                // The alert shows only if a connection failure has stored a message. The icon
                // itself becomes visible in onConnectionFailed and is hidden again after a
                // successful load.
                if (mAlertMessage != null && !mAlertMessage.isEmpty()) {
                    Utils.createSimpleAlertBuilder(this, mAlertMessage).show();
                }

                break;
            case android.R.id.home:
                finish();
                break;

        }
        return true;
    }


    @Override
    public void onRuleChanged(Rule rule) {
        // The whole rule is sent as JSON under "rule", which onCreateLoader reads for loader 18.
        // The on or off progress text is picked from rule.isEnabled().
        Bundle bundle = new Bundle();
        bundle.putString("rule", rule.getAsJsonString());
        showProgressDialog(getString(rule.isEnabled() ? R.string.rule_is_turning_on_ddd : R.string.rule_is_turning_off_ddd));
        getSupportLoaderManager().restartLoader(18, bundle, this);
    }
}
