/*
 * Shows the commands available for one vehicle and lets the user send each one either as an SMS
 * through the device's messaging app or over the network through a bound API service. onCreate
 * resolves the vehicle and starts loader 6, whose AsyncResult fills mCommandData;
 * addStatusDataToCommands merges the vehicle's stored commands into those types and feeds
 * CommandAdapter. Tapping a row's arrow opens a confirmation dialog that posts or cancels the
 * command after marking the row "Received" locally. Service callbacks store posted commands in the
 * "commands" table and call updateData, which re-merges stored state into the same map and
 * refreshes the adapter. The service is bound in onResume and unbound in onPause.
 */
package ru.dalbeza.project1.ui.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.dalbeza.project1.App;
import ru.dalbeza.project1.R;
import ru.dalbeza.project1.controller.api.ApiCall;
import ru.dalbeza.project1.controller.api.ApiServiceConnection;
import ru.dalbeza.project1.controller.api.call.CancelCommand;
import ru.dalbeza.project1.controller.api.call.GetVehicles;
import ru.dalbeza.project1.controller.api.call.PostCommand;
import ru.dalbeza.project1.controller.loader.CommandListLoader;
import ru.dalbeza.project1.database.DBContentProvider;
import ru.dalbeza.project1.database.DatabaseHelper;
import ru.dalbeza.project1.models.AsyncResult;
import ru.dalbeza.project1.models.Command;
import ru.dalbeza.project1.models.Vehicle;
import ru.dalbeza.project1.util.DateHelper;
import ru.dalbeza.project1.util.PhoneHelper;
import ru.dalbeza.project1.util.Utils;
import ru.dalbeza.project1.util.YandexMetricaEvents;

public class CommandListActivity extends BaseActivity implements
        LoaderManager.LoaderCallbacks<Object>, AdapterView.OnItemClickListener {

    private ListView mListView;
    private Vehicle mVehicle;
    /**
     * Null until the first successful load; the start and stop methods use it without a check
     * because they are only reached from rows this adapter has drawn.
     */
    private CommandAdapter adapter;
    /**
     * Command types keyed by type string, as delivered by the loader; kept so updateData can
     * repeat the merge, and null until then, which makes updateData return early.
     */
    private Map<String, Command.Type> mCommandData;
    private TextView mExceptionTv;

    /**
     * Created lazily by getApiServiceConnection and then reused, so onPause only unbinds once a
     * connection has been created.
     */
    private ApiServiceConnection mApiServiceConnection;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        actionBarWithBackButton(true);
        setContentView(R.layout.a_command_list);
        // A missing extra yields -1, which is looked up like any other id; if no vehicle comes
        // back the activity finishes before any view or loader is set up, so the rest of the class
        // relies on mVehicle being non-null.
        int vehicleId = getIntent().getIntExtra("vehicle_id", -1);
        mVehicle = Vehicle.get(getContentResolver(), vehicleId);
        if (mVehicle == null) {
            Log.e(Utils.getMethodName(), "Vehicle with id " + vehicleId + " does not exist");
            Toast.makeText(this, R.string.object_not_found, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        mListView = (ListView) findViewById(R.id.commands_list_view);
        mExceptionTv = (TextView) findViewById(R.id.commands_exception);
        // The list shows mExceptionTv in its place while it has no adapter or no rows, which also
        // covers the time before loading ends.
        mListView.setEmptyView(mExceptionTv);

        // Id 6 must match the cases in onCreateLoader and onLoadFinished; the bundle is unused.
        getSupportLoaderManager().initLoader(6, null, this);
        setTitle(mVehicle.name);
        YandexMetricaEvents.sendEvent("SMS commands show", mVehicle, null);
    }

    @Override
    public void onResume() {
        super.onResume();
        getApiServiceConnection().bindService();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mApiServiceConnection != null) {
            getApiServiceConnection().unbindService();
        }
    }

    /**
     * Id 6 loads the command types for the current vehicle and shows the progress dialog that
     * onLoadFinished hides; id 0 watches the vehicle table through the content provider, reloading
     * at most once per 2000 ms, and its results only trigger updateData. Any other id gets no
     * loader.
     */
    @Override
    public Loader onCreateLoader(int loaderId, Bundle bundle) {
        switch (loaderId) {
            case 6:
                showProgressDialog();
                return new CommandListLoader(this, mVehicle.id);
            case 0:
                CursorLoader vehicleLoder = new CursorLoader(this, DBContentProvider.VEHICLE_CONTENT_URI,
                        Vehicle.PROJECTION, null, null, null);
                vehicleLoder.setUpdateThrottle(2000); // ms
                return vehicleLoder;
            default:
                return null;
        }
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // Hidden for every loader id, so it pairs with the dialog shown for id 6.
        hideProgressDialog();
        switch (loader.getId()) {
            case 0:
                updateData();
                break;
            case 6:
                handleCommandsData(data);
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {

    }

    /**
     * Picks one of three outcomes: data builds a new adapter, an API exception shows its message,
     * and a result with neither shows a "not available" text and hides the whole list container.
     */
    private void handleCommandsData(Object data) {
        AsyncResult result = (AsyncResult) data;
        if (result.getData() != null) {
            // Unchecked cast; the loader's data is expected to be a map from type string to
            // Command.Type.
            mCommandData = (Map<String, Command.Type>) result.getData();

            adapter = new CommandAdapter(this, addStatusDataToCommands(mCommandData));
            mListView.setAdapter(adapter);
            mListView.setOnItemClickListener(this);
        } else if (result.getApiException() != null) {
            mExceptionTv.setVisibility(View.VISIBLE);

            String error;
            try {
                // The exception's resource id may not resolve to a string; any failure here falls
                // back to the generic error text.
                error = App.getInstance().getString((result.getApiException().getMessageResourceId()));
            } catch (Exception e) {
                error = App.getInstance().getString((R.string.error));
            }
            mExceptionTv.setText(error);
        } else {
            mExceptionTv.setVisibility(View.VISIBLE);
            mExceptionTv.setText(getString(R.string.commands_are_not_available));
            findViewById(R.id.commands_list_container).setVisibility(View.GONE);
        }
    }

    /**
     * Re-reads the vehicle from the content resolver so commands stored since the last call are
     * seen, then changes the Type objects inside the map in place and returns its values as an
     * array. Stored commands whose type is not a key in the map are skipped.
     */
    private Command.Type[] addStatusDataToCommands(Map<String, Command.Type> commandsMap) {
        mVehicle = Vehicle.get(getContentResolver(), mVehicle.id);
        List<Command> comands = mVehicle.getCommands();
        if (comands != null && comands.size() > 0) {
            for (Command curCom : comands) {

                if (!commandsMap.containsKey(curCom.getType())) {
                    continue;
                }
                Command.Type type = commandsMap.get(curCom.getType());
                Date typeDate = type.getStatusDate();
                Date commandDate = curCom.resultDate;
                // A stored command overwrites the row's state only when the row has no status date
                // yet, the command has no result date, or the command's result date is not before
                // it, so a newer local state is kept over an older stored result.
                if (typeDate == null || commandDate == null || !typeDate.after(commandDate)) {
                    // Example: a row sent locally at 12:05 keeps status "Received" when the stored
                    // result date is 12:00, but takes the stored values when it is 12:10. The
                    // result date is copied to the creation date; the status date used in the
                    // comparison is not changed here.
                    if (curCom.resultDate != null) {
                        type.setCreationDate(curCom.resultDate);
                    }
                    if (curCom.resultText != null) {
                        type.setResultText(curCom.resultText);
                    }
                    if (curCom.status != null) {
                        type.setStatus(curCom.status);
                    }
                    if (curCom.id != null) {
                        // This id is what stopCommandGPRS later passes to cancelCommand.
                        type.setCommandId(curCom.id);
                    }
                }
            }
        }
        // The Setup command is not shown in the list
        commandsMap.remove("Setup");
        // The removal changes mCommandData itself, so "Setup" stays out on every later updateData;
        // the array's order follows the map's iteration order.
        return commandsMap.values().toArray(new Command.Type[commandsMap.size()]);
    }

    /**
     * Confirms a cancel: OK runs stopCommandGPRS, Cancel only closes the dialog.
     */
    private void showStopDialogGPRS(final Command.Type type) {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        stopCommandGPRS(type);
                        dialog.dismiss();
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        dialog.dismiss();
                        break;
                }
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
        builder.setMessage(getString(R.string.cancel_command))
                .setPositiveButton(getString(R.string.ok), dialogClickListener)
                .setNegativeButton(getString(R.string.cancel), dialogClickListener).show();
    }

    /**
     * Confirms a network send: OK runs startCommandGPRS, Cancel only closes the dialog.
     */
    private void showWarningDialogGPRS(final Command.Type type) {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        startCommandGPRS(type);
                        dialog.dismiss();
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        dialog.dismiss();
                        break;
                }
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
        builder.setMessage(getString(R.string.confirm_command_send))
                .setPositiveButton(getString(R.string.ok), dialogClickListener)
                .setNegativeButton(getString(R.string.cancel), dialogClickListener).show();
    }

    /**
     * Confirms an SMS send: OK runs startCommandSMS, Cancel only closes the dialog.
     */
    private void showWarningDialogSMS(final Command.Type type) {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        startCommandSMS(type);
                        dialog.dismiss();
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        dialog.dismiss();
                        break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
        builder.setMessage(getString(R.string.confirm_command_send))
                .setPositiveButton(getString(R.string.ok), dialogClickListener)
                .setNegativeButton(getString(R.string.cancel), dialogClickListener).show();
    }

    /**
     * Marks the row as sent before the server answers: creation and status dates set to now and
     * status "Received", so getView shows the progress bar and cancel icon at once. The status
     * date set here is what addStatusDataToCommands compares stored result dates against, so older
     * stored results do not overwrite this state.
     */
    private void startCommandGPRS(final Command.Type type) {
        adapter.getCommandType(type.getId()).setCreationDate(Calendar.getInstance().getTime());
        adapter.getCommandType(type.getId()).setStatusDate(Calendar.getInstance().getTime());
        adapter.getCommandType(type.getId()).setStatus("Received");
        adapter.getCommandType(type.getId()).setResultText(getBaseContext().getString(R.string.command_received));
        adapter.notifyDataSetChanged();
        // The result arrives through onCommandPost and onApiCallFinish of the connection.
        mApiServiceConnection.postCommand(mVehicle.id, type.getId());
    }

    /**
     * Marks the row the same way as a send, then cancels using the command id that the merge
     * copied from a stored command.
     */
    private void stopCommandGPRS(final Command.Type type) {
        adapter.getCommandType(type.getId()).setCreationDate(Calendar.getInstance().getTime());
        adapter.getCommandType(type.getId()).setStatusDate(Calendar.getInstance().getTime());
        adapter.getCommandType(type.getId()).setStatus("Received");
        adapter.getCommandType(type.getId()).setResultText(getBaseContext().getString(R.string.command_received));
        adapter.notifyDataSetChanged();
        Command.Type curType = adapter.getCommandType(type.getId());
        mApiServiceConnection.cancelCommand(curType.getCommandId());
    }

    /**
     * Hands the command text to the messaging app through an sms: URI, so the app only records an
     * analytics event and never learns whether the message was sent.
     */
    private void startCommandSMS(final Command.Type type) {
        YandexMetricaEvents.sendEvent("SMS commands send", mVehicle, new HashMap<String, Object>(){{
            put("Command name", type.getId());
        }});
        // PhoneHelper turns the vehicle's stored phone into the form used after "sms:".
        String phoneNum = PhoneHelper.getPhoneForIntent(mVehicle.getPhone());
        Intent sendIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:" + phoneNum));
        sendIntent.putExtra("sms_body", type.getText());
        startActivity(sendIntent);
    }

    /**
     * Rows do nothing on a plain tap; their actions come from the button and arrow listeners set
     * in getView.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View hidingItem, int pos, long id) {
    }

    /**
     * Attached to each row as its tag together with the row's position; getView builds a new one
     * for every row rather than reusing one from a recycled view.
     */
    public static class ViewHolder {
        TextView commandName;
        TextView description;
        TextView twWarning;
        TextView twCommand_created_date;
        TextView twCommand_result_date;
        TextView twCommand_status;
        Button butSendSMS;
        public int position = -1;
        ImageView ivArrow;
        View vwLine1;
        ImageView ivCommand_status_icon;
        ProgressBar pbCommandProgress;
    }

    /**
     * Holds the same Type objects that sit in mCommandData, so changes made through getCommandType
     * are seen by the next merge and vice versa.
     */
    public class CommandAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private Command.Type[] mData;

        CommandAdapter(Context context, Command.Type[] data) {
            mData = data;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Called from updateData with the array freshly built by addStatusDataToCommands.
         */
        public void setData(Command.Type[] data) {
            for (int i = 0; i < data.length; i++) {
                mData[i] = null;
            }
            mData = data;
        }

        @Override
        public int getCount() {
            if (mData.length > 0) {
                return mData.length;
            } else {
                return 0;
            }
        }

        /**
         * Linear search returning the first type whose id equals the argument; types with a null
         * id are skipped and null is returned when nothing matches.
         */
        public Command.Type getCommandType(String command_type) {
            for (Command.Type curCom : mData) {
                if (curCom.getId() != null && curCom.getId().equals(command_type)) {
                    return curCom;
                }
            }
            return null;
        }

        @Override
        public Object getItem(int position) {
            return mData[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Inflates a new row on every call and ignores convertView, so each widget's visibility is
         * set explicitly in both branches below. A scenario result other than "NotSupported" gives
         * an SMS row with only the send button; "NotSupported" gives a network row with dates,
         * status and the arrow.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View view = inflater.inflate(R.layout.item_command, parent, false);

            ViewHolder holder = new ViewHolder();
            holder.position = position;
            holder.commandName = (TextView) view.findViewById(R.id.command_name);
            holder.description = (TextView) view.findViewById(R.id.command_description);
            holder.twWarning = (TextView) view.findViewById(R.id.command_warning);
            holder.twCommand_created_date = (TextView) view.findViewById(R.id.command_created_date);
            holder.twCommand_result_date = (TextView) view.findViewById(R.id.command_result_date);
            holder.twCommand_status = (TextView) view.findViewById(R.id.command_status);
            holder.butSendSMS = (Button) view.findViewById(R.id.send_sms_command_button);
            holder.vwLine1 = (View) view.findViewById(R.id.line1);
            holder.ivArrow = (ImageView) view.findViewById(R.id.arrow);
            holder.ivCommand_status_icon = (ImageView) view.findViewById(R.id.command_status_icon);
            holder.pbCommandProgress = (ProgressBar) view.findViewById(R.id.pb_command_progress);

            view.setTag(holder);

            final Command.Type type = mData[position];

            holder.commandName.setText(type.getName());
            String description = type.getDescription();
            if (description != null && !description.isEmpty()) {
                holder.description.setText(mData[position].getDescription());
                holder.description.setVisibility(View.VISIBLE);
            } else {
                holder.description.setVisibility(View.GONE);
            }

            String warning = type.getWarning();

            if (warning != null && !warning.isEmpty()) {
                // Only as many leading characters as the attention header has are coloured, so the
                // formatted warning text is expected to start with that header.
                String fullText = getString(R.string.attention_warning, warning);
                Spannable wordtoSpan = new SpannableString(fullText);
                String warningHeaderText = getString(R.string.attention);
                wordtoSpan.setSpan(new ForegroundColorSpan(getBaseContext()
                                .getResources().getColor(R.color.battery_yellow)),
                        0, warningHeaderText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                holder.twWarning.setText(wordtoSpan, TextView.BufferType.SPANNABLE);
                holder.twWarning.setVisibility(View.VISIBLE);
            } else {
                holder.twWarning.setVisibility(View.GONE);
            }

            if (!type.getScenario().getResult().equals("NotSupported")) {
                holder.butSendSMS.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showWarningDialogSMS(type);
                    }
                });
                holder.butSendSMS.setVisibility(View.VISIBLE);
                holder.twCommand_created_date.setVisibility(View.GONE);
                holder.vwLine1.setVisibility(View.GONE);
                holder.ivCommand_status_icon.setVisibility(View.GONE);
                holder.ivArrow.setVisibility(View.GONE);
                holder.twCommand_created_date.setVisibility(View.GONE);
                holder.twCommand_result_date.setVisibility(View.GONE);
                holder.twCommand_status.setVisibility(View.GONE);
                holder.pbCommandProgress.setVisibility(View.GONE);

            } else {
                holder.butSendSMS.setVisibility(View.GONE);
                // Defaults to "none"; the elapsed time is computed before the null check but only
                // shown when a creation date exists.
                holder.twCommand_created_date.setText(getBaseContext().getString(R.string.created_timestamp) +
                        " " + getBaseContext().getString(R.string.none));
                //define date time from command if its possible
                Date createdDate = type.getCreationDate();
                String timeElapsed = DateHelper.formatTimeElapsed(createdDate);
                if (createdDate != null) {
                    holder.twCommand_created_date.setText(getBaseContext().getString(R.string.created_timestamp) +
                            " " + timeElapsed);
                }

                holder.twCommand_result_date.setText(getBaseContext().getString(R.string.launch_timestamp) +
                        " " + getBaseContext().getString(R.string.none));
                Date resultDate = type.getStatusDate();
                timeElapsed = DateHelper.formatTimeElapsed(resultDate);

                if (resultDate != null) {
                    holder.twCommand_result_date.setText(getBaseContext().getString(R.string.launch_timestamp) +
                            " " + timeElapsed);
                }
                holder.twCommand_status.setText(getBaseContext().getString(R.string.command_status) +
                        " " + getBaseContext().getString(R.string.none));
                // When a status exists the line shows the result text rather than the status code
                // itself.
                String status = type.getStatus();
                if (status != null) {
                    holder.twCommand_status.setText(getBaseContext().getString(R.string.command_status) +
                            " " + type.getResultText());
                }

                // Reads the status when tapped, not when the row was drawn: "Received" or
                // "Processing" offers a cancel, while null or any other status, such as
                // "Completed", offers a new send.
                holder.ivArrow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String curStatus = type.getStatus();
                        if (curStatus == null) {
                            showWarningDialogGPRS(type);
                        } else {
                            if (curStatus.equals("Received") || curStatus.equals("Processing")) {
                                showStopDialogGPRS(type);
                            } else {
                                showWarningDialogGPRS(type);
                            }
                        }
                    }
                });

                // Icons follow the same split as the arrow listener: no status or "Completed"
                // shows the send arrow, an in-flight status shows the progress bar with a cancel
                // arrow, and any other non-null status shows the send arrow with the error icon.
                if (status == null) {
                    holder.ivArrow.setImageResource(R.drawable.icon_send_command);
                    holder.pbCommandProgress.setVisibility(View.GONE);
                    holder.ivCommand_status_icon.setImageResource(R.drawable.icon_dummy_marker);
                } else if (status.equals("Completed")) {
                    holder.ivArrow.setImageResource(R.drawable.icon_send_command);
                    holder.pbCommandProgress.setVisibility(View.GONE);
                    holder.ivCommand_status_icon.setImageResource(R.drawable.icon_done);
                } else if (status.equals("Received") || status.equals("Processing")) {
                    holder.pbCommandProgress.setVisibility(View.VISIBLE);
                    holder.ivArrow.setImageResource(R.drawable.icon_cancel);
                    holder.ivCommand_status_icon.setVisibility(View.GONE);
                } else {
                    holder.ivArrow.setImageResource(R.drawable.icon_send_command);
                    holder.pbCommandProgress.setVisibility(View.GONE);
                    holder.ivCommand_status_icon.setVisibility(View.VISIBLE);
                    if (status != null) {
                        holder.ivCommand_status_icon.setImageResource(R.drawable.icon_error);
                    } else {
                        holder.ivCommand_status_icon.setImageResource(R.drawable.icon_dummy_marker);
                    }
                }
            }
            return view;
        }

        public Command.Type[] getData() {
            return mData;
        }
    }

    /**
     * Builds one anonymous connection subclass whose callbacks drive refreshes of this screen; the
     * same instance is reused across resume and pause.
     */
    private ApiServiceConnection getApiServiceConnection() {
        if (mApiServiceConnection != null) {
            return mApiServiceConnection;
        }
        return this.mApiServiceConnection = new ApiServiceConnection(CommandListActivity.this) {
            @Override
            public void onServiceConnected() {
                super.onServiceConnected();
            }

            @Override
            public void onVehiclesLoaded(Message msg) {
                // Refreshes only once the list has been built.
                if (adapter != null) updateData();
            }

            @Override
            public void onConnectionFailed(Message msg) {
                // The message's arg1 carries a string resource id for the failure text.
                Toast.makeText(CommandListActivity.this, CommandListActivity.this.getString(msg.arg1),
                        Toast.LENGTH_LONG).show();
                updateData();
            }

            @Override
            public void onCommandPost(Message msg, Command command) {
                // Stored before updateData so the vehicle re-read in addStatusDataToCommands runs
                // after the row exists.
                writeCommandToDB(command);
                updateData();
            }

            @Override
            public void onCommandDeleted(Message msg, Command command) {
                // nothing todo
            }

            @Override
            public void onApiCallFinish(ApiCall call) {
                super.onApiCallFinish(call);

                // GetVehicles matches by instanceof and so also covers subclasses, while the two
                // command calls match their exact class only; command calls pass 1 * 1000 to
                // loadVehicles, vehicle list calls pass 10 * 1000.
                if (call instanceof GetVehicles) {
                    loadVehicles(10 * 1000);
                    updateData();
                }
                if (call.getClass() == PostCommand.class) {
                    loadVehicles(1 * 1000);
                    updateData();
                }
                if (call.getClass() == CancelCommand.class) {
                    loadVehicles(1 * 1000);
                    updateData();
                }
            }
        };
    }

    /**
     * Writes one command in a transaction with CONFLICT_REPLACE, so a row clashing on a unique key
     * is replaced; if the insert throws, endTransaction in the finally block rolls back because
     * success was never marked.
     */
    private void writeCommandToDB(Command command) {
        SQLiteDatabase db = DatabaseHelper.getInstance(CommandListActivity.this).getWritableDatabase();
        if (db == null) throw new IllegalStateException("Cannot access to db");
        db.beginTransaction();
        try {
            db.insertWithOnConflict("commands", null, command.getValues(), SQLiteDatabase.CONFLICT_REPLACE);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Repeats the merge on the existing map and hands the new array to the adapter; used by the
     * service callbacks and by loader 0.
     */
    private void updateData() {

        if (mCommandData == null) {
            return;
        }

        adapter.setData(addStatusDataToCommands(mCommandData));
        adapter.notifyDataSetChanged();
    }
}
