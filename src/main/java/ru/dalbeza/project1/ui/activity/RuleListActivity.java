/*
 * Lists a vehicle's rules from the local cache and keeps them fresh through a bound API service,
 * while letting the user toggle, edit, delete or add rules. updateData reads rules, sensor info
 * and contacts from Cache and either fills the list or shows the empty view. Each service callback
 * requests the next loadRules call, so reloads repeat while the service stays bound between
 * onResume and onPause. Toggles and deletes run through loaders; on success they set
 * needStopProgressBar and request an immediate reload, and the resulting onRulesLoaded refreshes
 * the list and hides the progress dialog.
 */
package ru.dalbeza.project1.ui.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.HashMap;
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
import ru.dalbeza.project1.ui.fragments.dialogs.CustomDialog;
import ru.dalbeza.project1.ui.view.adapter.RuleListAdapter;
import ru.dalbeza.project1.util.UiUtil;
import ru.dalbeza.project1.util.Utils;
import ru.dalbeza.project1.util.YandexMetricaEvents;

public class RuleListActivity extends BaseActivity implements View.OnClickListener,
		LoaderManager.LoaderCallbacks, RuleListAdapter.RuleListListener {
	/**
	 * These loader ids tell the two background operations apart in onCreateLoader and
	 * onLoadFinished.
	 */
	private static final int LOADER_ID_SET_RULE = 18;
	private static final int LOADER_ID_DELETE_RULE = 19;

	private MenuItem mItemAlert;
	/**
	 * Filled by onConnectionFailed and shown when the alert menu item is tapped.
	 */
	private String mAlertMessage;
	/**
	 * Set in onCreateLoader for a delete and read again when the delete succeeds, to tag the
	 * analytics event.
	 */
	private long deletingId;

	private View emptyView;

	private RecyclerView rv;

	private List<Rule> mRules;
	private Map<Integer, ServerContact> mServerContacts;
	private Map<String, SensorInfo> mSensorsInfo;

	private Vehicle mVehicle;
	private int mVehicleId;

	private ApiServiceConnection mApiServiceConnection;
	private RuleListAdapter ruleListAdapter;

	/**
	 * Set once a save or delete succeeds and a reload has been requested. The next rules or
	 * failure callback clears it, and the failure path also tells the user they are not connected.
	 */
	private boolean needStopProgressBar = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.a_rule_list);
		actionBarWithBackButton(true);
		prepareViews();

		// Falls back to -1 when the extra is missing.
		mVehicleId = getIntent().getIntExtra("vehicle_id", -1);
		mVehicle = Vehicle.get(getContentResolver(), mVehicleId);
		mApiServiceConnection = createApiServiceConnection();

		LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
		rv.setLayoutManager(linearLayoutManager);

		updateData();

		// The spinner appears only when the cache had no rules; otherwise the cached rules show
		// while the service reloads.
		if (mRules == null || mRules.size() == 0) {
			showProgressDialog();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		mApiServiceConnection.bindService();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mApiServiceConnection != null) {
			mApiServiceConnection.unbindService();
		}
	}

	private void updateData() {
		// Reads the cache on every call, so the list reflects whatever the last rules load wrote.
		// A null or empty list switches to the empty view and leaves the adapter untouched.
		mRules = Cache.getRuleListFromCache(getContentResolver(), mVehicleId);
		if (mRules != null && mRules.size() != 0) {
			rv.setVisibility(View.VISIBLE);
			emptyView.setVisibility(View.GONE);

			mSensorsInfo = Cache.getSensorsInfoFromCache(getContentResolver(), mVehicleId);
			mServerContacts = Cache.getServerContactsFromCache(mVehicleId);

			// After the first fill the adapter is reused, so the RecyclerView keeps its adapter
			// and only rebinds.
			if (ruleListAdapter != null) {
				ruleListAdapter.setData(mRules, mSensorsInfo, mServerContacts, this);
				ruleListAdapter.notifyDataSetChanged();
			} else {
				ruleListAdapter = new RuleListAdapter(mRules, mSensorsInfo, mServerContacts, this);
				rv.setAdapter(ruleListAdapter);
			}
		} else {
			rv.setVisibility(View.GONE);
			emptyView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onClick(final View v) {
		switch (v.getId()) {
			case R.id.delete_btn:
				CustomDialog.OnClickListener onClickListener = new CustomDialog.OnClickListener() {
					@Override
					public void onClick(CustomDialog dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// The delete button carries the rule id as a Long tag. The
								// dialog's listener captures the clicked view, so the id is read
								// only when the user confirms.
								Long ruleId = (Long) v.getTag();
								Bundle extrasBundle = new Bundle();
								extrasBundle.putLong("ruleId", ruleId);
								// restartLoader replaces any earlier delete loader, so the new ruleId is
								// used.
								getSupportLoaderManager().restartLoader(LOADER_ID_DELETE_RULE, extrasBundle, RuleListActivity.this);
								dialog.dismiss();
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								dialog.dismiss();
								break;
						}
					}
				};
				CustomDialog customDialog = UiUtil.createCustomDialog(this);
				customDialog.setPositiveButton(getString(R.string.delete), onClickListener);
				customDialog.setNegativeButton(getString(R.string.cancel), onClickListener);
				customDialog.setNegativeButtonVisible(true);
				customDialog.setMessage(getString(R.string.delete_rule));
				customDialog.show(getSupportFragmentManager(), "custom_dialog_fragment");
				break;

			case R.id.edit:
				Intent intent = new Intent(RuleListActivity.this, RuleActivity.class);
				intent.putExtra("vehicle_id", mVehicleId);
				// The tag is unboxed to long, so the edit button must also carry a Long id.
				intent.putExtra(Rule.BUNDLE_RULE_ID, (long) v.getTag());
				startActivity(intent);
				break;
		}
	}


	private ApiServiceConnection createApiServiceConnection() {
		return new ApiServiceConnection(this) {
			@Override
			public void onServiceConnected() {
				super.onServiceConnected();
				// The first load after binding passes 0 as its first argument. The other callbacks
				// pass 10000 after a failure and 30000 after a success, and each of them requests
				// the next load.
				loadRules(0, "Vehicle", mVehicleId);
			}

			@Override
			public void onConnectionFailed(final Message msg) {
				hideProgressDialog();
				// The menu item is null until onCreateOptionsMenu runs, hence the checks here and
				// in onRulesLoaded.
				if (mItemAlert != null) mItemAlert.setVisible(true);
				// arg1 carries a string resource id; -1 falls back to the generic error text.
				mAlertMessage = getString(msg.arg1 != -1 ? msg.arg1 : R.string.unknown_error);
				if (needStopProgressBar) {
					needStopProgressBar = false;
					hideProgressDialog();
					Toast.makeText(RuleListActivity.this, getString(R.string.message_not_connected),
							Toast.LENGTH_LONG).show();
				}
				loadRules(10000, "Vehicle", mVehicleId);
			}

			@Override
			public void onRulesLoaded(final Message msg) {
				super.onRulesLoaded(msg);
				hideProgressDialog();
				if (mItemAlert != null) mItemAlert.setVisible(false);
				updateData();
				if (needStopProgressBar) {
					needStopProgressBar = false;
					hideProgressDialog();
				}
				loadRules(30000, "Vehicle", mVehicleId);
			}
		};
	}

	@Override
	public Loader onCreateLoader(final int id, final Bundle args) {
		Loader result;
		switch (id) {
			case LOADER_ID_SET_RULE:
				String ruleStr = args.getString("rule");
				result = new SetRuleLoader(RuleListActivity.this, ruleStr);
				break;
			case LOADER_ID_DELETE_RULE:
				// Stores the id for the analytics event sent on success and shows the progress
				// dialog before the loader starts.
				deletingId = args.getLong("ruleId");
				showProgressDialog(getString(R.string.deleting_rule_ddd));
				result = new DeleteRuleLoader(this, deletingId);
				break;
			default:
				result = null;
		}
		return result;
	}

	@Override
	public void onLoadFinished(Loader loader, Object data) {
		// Hides only the loading bar. The progress dialog is hidden by the handlers on failure, or
		// by onRulesLoaded after the reload that a success triggers.
		hideLoadingBar();
		switch (loader.getId()) {
			case LOADER_ID_SET_RULE:
				handleRuleResultData(data);
				break;
			case LOADER_ID_DELETE_RULE:
				handleRuleDeletedData(data);
				break;
		}
	}

	@Override
	public void onLoaderReset(final Loader loader) {
	}

	private void handleRuleResultData(Object data) {
		AsyncResult result = (AsyncResult) data;
		ApiManager.SetRuleResult apiSetRuleResult = (ApiManager.SetRuleResult) result.getData();

		// Success is recognised only by the literal result string "Success"; any other value takes
		// the failure branch.
		if (apiSetRuleResult != null && "Success".equals(apiSetRuleResult.result)) {
			needStopProgressBar = true;
			mApiServiceConnection.loadRules(0, "Vehicle", mVehicleId);
		} else { // fail
			// An API exception supplies its own message resource, with -1 mapping to the generic
			// error. Either way, updateData then redraws the list from the cache.
			if (result.getApiException() != null) {
				hideProgressDialog();
				int resId = result.getApiException().getMessageResourceId();
				Toast.makeText(RuleListActivity.this, getString(resId == -1 ? R.string.unknown_error : resId),
						Toast.LENGTH_LONG).show();
				updateData();
			} else {
				hideProgressDialog();
				Toast.makeText(RuleListActivity.this, apiSetRuleResult.errorMessage, Toast.LENGTH_LONG).show();
				updateData();
			}
		}
	}

	private void handleRuleDeletedData(Object data) {
		AsyncResult result = (AsyncResult) data;
		// The loader's payload is a Boolean telling whether the rule was deleted, and it is
		// unboxed directly.
		boolean isDone = (Boolean) result.getData();
		if (isDone) {
			needStopProgressBar = true;
			mApiServiceConnection.loadRules(0, "Vehicle", mVehicleId);
			// Sends an analytics event carrying the deleted rule's id from deletingId.
			YandexMetricaEvents.sendEvent("Rule delete", mVehicle, new HashMap<String, Object>() {
				{
					put("Rule id", deletingId);
				}
			});
		} else {
			if (result.getApiException() != null) {
				hideProgressDialog();
				int resId = result.getApiException().getMessageResourceId();
				Toast.makeText(RuleListActivity.this,
						getString(resId == -1 ? R.string.unknown_error : resId), Toast.LENGTH_LONG).show();
				updateData();
			} else {
				hideProgressDialog();
				Toast.makeText(RuleListActivity.this, R.string.unable_to_delete_rule,
						Toast.LENGTH_LONG).show();
				updateData();
			}
		}
	}

	private void prepareViews() {
		rv = findViewById(R.id.tracker_type_list);
		emptyView = findViewById(R.id.empty_view);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.rule_list, menu);
		mItemAlert = menu.findItem(R.id.action_alert);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				break;
			case R.id.action_add:
				Intent intent = new Intent(RuleListActivity.this, RuleActivity.class);
				intent.putExtra("vehicle_id", mVehicleId);
				startActivity(intent);
				break;
			case R.id.action_alert:
				// Does nothing if no failure message has been recorded yet.
				if (mAlertMessage != null && !mAlertMessage.isEmpty()) {
					Utils.createSimpleAlertBuilder(this, mAlertMessage).show();
				}
				break;
		}
		return true;
	}

	@Override
	public void onRuleChanged(Rule rule) {
		Bundle extrasBundle = new Bundle();
		extrasBundle.putString("rule", rule.getAsJsonString());
		showProgressDialog(getString(
				rule.isEnabled() ? R.string.rule_is_turning_on_ddd : R.string.rule_is_turning_off_ddd));
		// restartLoader runs a fresh save even if an earlier save loader already exists.
		getSupportLoaderManager().restartLoader(LOADER_ID_SET_RULE, extrasBundle, this);
	}
}
