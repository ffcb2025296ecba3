/*
 * Lists the commands available for one vehicle and lets the user send or cancel them through the
 * API service, or compose them as an SMS. A loader delivers a map of command types keyed by type.
 * Each type is merged with the vehicle's stored commands to get its status, dates, result text and
 * command id, and the merged array feeds the list adapter. Rows with no scenario, or whose
 * scenario result is "NotSupported", send over the service after a confirmation dialog and are
 * marked Received at once; other rows open the SMS composer. Service callbacks write posted
 * commands to the database and call updateData, which re-merges the cached map so the row statuses
 * refresh.
 */
package ru.dalbeza.project1.ui.object;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import java.util.Calendar;
import java.util.Date;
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
import ru.dalbeza.project1.ui.BaseActivity;
import ru.dalbeza.project1.util.DateHelper;
import ru.dalbeza.project1.util.PhoneHelper;
import ru.dalbeza.project1.util.Utils;

public class CommandListActivity extends BaseActivity implements LoaderManager.LoaderCallbacks,
        AdapterView.OnItemClickListener {

    /**
     * Map from the loader, cached so updateData can re-merge it later. Its values are the same
     * objects the adapter holds, so changes made through the adapter also change these entries.
     * The "Setup" entry is removed from this map itself on the first merge.
     */
    private Map<String, Command.Type> mCommandData;
    private Vehicle mVehicle;
    private TextView mExceptionTv;
    private ListView mListView;
    private CommandAdapter adapter;
    /**
     * Created lazily by getApiServiceConnection and reused for every bind and unbind, so the
     * callbacks are defined only once.
     */
    private ApiServiceConnection mApiServiceConnection;

    public static class ViewHolder {
        /**
         * Stays -1 until getView assigns the row's position.
         */
        public int position = -1;
        TextView commandName;
        Button sendSmsButton;
        LinearLayout statusLayout;
        TextView commandCreatedDate;
        TextView commandResultDate;
        TextView commandStatus;
        View line1;
        ImageView arrow;
        ImageView commandStatusIcon;
        ProgressBar commandProgress;

        public ViewHolder() {
        }
    }

    /**
     * Exposes the merged command types in array order. It also offers a lookup by id, which the
     * send and cancel actions use to update a row in place.
     */
    public class CommandAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private Command.Type[] mData;

        CommandAdapter(Context context, Command.Type[] commandTypes) {
            this.mData = commandTypes;
            this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Replaces the array the adapter reads from. The caller must call notifyDataSetChanged
         * afterwards, as updateData does.
         */
        public void setData(Command.Type[] data) {
            for (int i = 0; i < data.length; i++) {
                this.mData[i] = null;
            }
            this.mData = data;
        }

        public int getCount() {
            // An empty array yields 0 rows, and the ListView then shows the empty view set in
            // onCreate.
            if (this.mData.length <= 0) {
                return 0;
            }
            return this.mData.length;
        }

        /**
         * Linear scan that skips types with a null id and returns the first type whose id matches,
         * or null when none does. startCommandGPRS and stopCommandGPRS call it once per field they
         * set, so each call repeats the scan.
         */
        public Command.Type getCommandType(String id) {
            for (Command.Type commandType : this.mData) {
                if (commandType.getId() != null && commandType.getId().equals(id)) {
                    return commandType;
                }
            }
            return null;
        }

        public Command.Type[] getData() {
            return this.mData;
        }

        public Object getItem(int position) {
            return this.mData[position];
        }

        public long getItemId(int position) {
            return (long) position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated on every call and convertView is not reused, so each row is
            // built fresh from the current type state.
            View rowView = this.inflater.inflate(R.layout.item_command, parent, false);
            ViewHolder viewHolder = new ViewHolder();
            viewHolder.position = position;
            viewHolder.commandName = (TextView) rowView.findViewById(R.id.command_name);
            viewHolder.statusLayout = rowView.findViewById(R.id.status_layout);
            viewHolder.commandCreatedDate = rowView.findViewById(R.id.command_created_date);
            viewHolder.commandResultDate = rowView.findViewById(R.id.command_result_date);
            viewHolder.commandStatus = rowView.findViewById(R.id.command_status);
            viewHolder.sendSmsButton = rowView.findViewById(R.id.send_sms_command_button);
            viewHolder.line1 = rowView.findViewById(R.id.line1);
            viewHolder.arrow = rowView.findViewById(R.id.arrow);
            viewHolder.commandStatusIcon = rowView.findViewById(R.id.command_status_icon);
            viewHolder.commandProgress = rowView.findViewById(R.id.pb_command_progress);
            rowView.setTag(viewHolder);
            final Command.Type type = this.mData[position];
            viewHolder.commandName.setText(type.getName());
            Command.Type.Scenario scenario = type.getScenario();
            // A null scenario or a "NotSupported" result selects the network row: dates, status
            // and the arrow action. Any other scenario selects the SMS row, where the send button
            // is shown and the status area is hidden.
            if (scenario == null || scenario.getResult().equals("NotSupported")) {
                String status = type.getStatus();
                viewHolder.sendSmsButton.setVisibility(View.GONE);
                // Each label is first set to the "none" text and overwritten only when the
                // matching date or status exists. A type that was never sent keeps all three
                // placeholders.
                viewHolder.commandCreatedDate.setText(getBaseContext().getString(R.string.created_timestamp) + " " + getBaseContext().getString(R.string.none));
                Date creationTime = type.getCreationDate();
                String time1 = DateHelper.formatTimeElapsed(creationTime);
                if (creationTime != null) {
                    viewHolder.commandCreatedDate.setText(getBaseContext().getString(R.string.created_timestamp) + " " + time1.toLowerCase());
                }
                viewHolder.commandResultDate.setText(getBaseContext().getString(R.string.launch_timestamp) + " " + getBaseContext().getString(R.string.none));
                Date resultTime = type.getStatusDate();
                String time2 = DateHelper.formatTimeElapsed(resultTime);
                if (resultTime != null) {
                    viewHolder.commandResultDate.setText(getBaseContext().getString(R.string.launch_timestamp) + " " + time2.toLowerCase());
                }
                viewHolder.commandStatus.setText(getBaseContext().getString(R.string.command_status) + " " + getBaseContext().getString(R.string.none));
                if (status != null) {
                    viewHolder.commandStatus.setText(getBaseContext().getString(R.string.command_status) + " " + type.getResultText().toLowerCase());
                }
                // The listener reads the status when the arrow is tapped, not when the row is
                // built. Because the type object is changed in place, a command just marked
                // Received offers cancel on the next tap.
                viewHolder.arrow.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        String status = type.getStatus();

                        if (status == null) {
                            showWarningDialogGPRS(type);
                        } else if (status.equals("Received") || status.equals("Processing")) {
                            showStopDialogGPRS(type);
                        } else {
                            showWarningDialogGPRS(type);
                        }
                    }
                });
                // Status selects the icons. Null gives the send arrow with a placeholder marker,
                // "Completed" gives a done icon, and "Received" or "Processing" shows the spinner
                // with a cancel arrow. Any other value gives the send arrow with an error icon.
                if (status == null) {
                    viewHolder.arrow.setImageResource(R.drawable.icon_send_command);
                    viewHolder.commandProgress.setVisibility(View.GONE);
                    viewHolder.commandStatusIcon.setImageResource(R.drawable.icon_dummy_marker);
                } else if (status.equals("Completed")) {
                    viewHolder.arrow.setImageResource(R.drawable.icon_send_command);
                    viewHolder.commandProgress.setVisibility(View.GONE);
                    viewHolder.commandStatusIcon.setImageResource(R.drawable.icon_done);
                } else if (status.equals("Received") || status.equals("Processing")) {
                    viewHolder.commandProgress.setVisibility(View.VISIBLE);
                    viewHolder.arrow.setImageResource(R.drawable.icon_cancel);
                    viewHolder.commandStatusIcon.setVisibility(View.GONE);
                } else {
                    viewHolder.arrow.setImageResource(R.drawable.icon_send_command);
                    viewHolder.commandProgress.setVisibility(View.GONE);
                    viewHolder.commandStatusIcon.setVisibility(View.VISIBLE);
                    if (status != null) {
                        viewHolder.commandStatusIcon.setImageResource(R.drawable.icon_error);
                    } else {
                        viewHolder.commandStatusIcon.setImageResource(R.drawable.icon_dummy_marker);
                    }
                }
            } else {
                viewHolder.sendSmsButton.setVisibility(View.VISIBLE);
                // The SMS path only opens the composer after the user confirms the warning;
                // nothing is posted to the API.
                viewHolder.sendSmsButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        showWarningDialogSMS(type);
                    }
                });
                viewHolder.arrow.setVisibility(View.GONE);
                viewHolder.line1.setVisibility(View.GONE);
                viewHolder.statusLayout.setVisibility(View.GONE);
            }
            return rowView;
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        actionBarWithBackButton(true);
        setContentView(R.layout.a_command_list);
        // A missing extra gives -1. If no vehicle is found, the activity finishes before any
        // loader starts, because loader 6 needs mVehicle.id.
        int vehicleId = getIntent().getIntExtra("vehicle_id", -1);
        this.mVehicle = Vehicle.get(getContentResolver(), vehicleId);
        if (this.mVehicle == null) {
            Log.e(Utils.getMethodName(), "Vehicle with id " + vehicleId + " does not exist");
            Toast.makeText(this, R.string.object_not_found, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        this.mListView = (ListView) findViewById(R.id.commands_list_view);
        this.mExceptionTv = (TextView) findViewById(R.id.commands_exception);
        // The exception text view doubles as the empty view, so error messages and an empty list
        // use the same place.
        this.mListView.setEmptyView(this.mExceptionTv);
        getSupportLoaderManager().initLoader(6, null, this);
        setTitle(this.mVehicle.name);
    }

    public void onResume() {
        super.onResume();
        // Binding on resume and unbinding on pause means service callbacks only reach the list
        // while it is in the foreground.
        getApiServiceConnection().bindService();
    }

    public void onPause() {
        super.onPause();
        // Skips unbinding when no connection object was ever created.
        if (this.mApiServiceConnection != null) {
            getApiServiceConnection().unbindService();
        }
    }

    public Loader onCreateLoader(int id, Bundle args) {
        switch (id) {
            case 0:
                // Case 0 builds a cursor over the vehicle table with change notifications
                // throttled to 2000 ms, and its completion only calls updateData.
                CursorLoader cursorLoader = new CursorLoader(this, DBContentProvider.VEHICLE_CONTENT_URI, Vehicle.PROJECTION, null, null, null);
                cursorLoader.setUpdateThrottle(2000);
                return cursorLoader;
            case 6:
                // The progress dialog shown here is hidden in onLoadFinished, whatever the
                // loader's result.
                showProgressDialog();
                return new CommandListLoader(this, this.mVehicle.id);
            default:
                return null;
        }
    }

    public void onLoadFinished(Loader loader, Object data) {
        hideProgressDialog();
        switch (loader.getId()) {
            case 0:
                updateData();
                return;
            case 6:
                handleCommandsData(data);
                return;
            default:
                return;
        }
    }

    public void onLoaderReset(Loader loader) {
    }

    /**
     * Three outcomes. Command data builds a new adapter and caches the map. An API exception shows
     * its message. Anything else shows "not available" and hides the list container.
     */
    private void handleCommandsData(Object data) {
        AsyncResult result = (AsyncResult) data;
        if (result.getData() != null) {
            this.mCommandData = (Map) result.getData();
            this.adapter = new CommandAdapter(this, addStatusDataToCommands(this.mCommandData));
            this.mListView.setAdapter(this.adapter);
            this.mListView.setOnItemClickListener(this);
        } else if (result.getApiException() != null) {
            this.mExceptionTv.setVisibility(View.VISIBLE);
            String errorText;
            try {
                errorText = App.getInstance().getString(result.getApiException().getMessageResourceId());
            } catch (Exception e) {
                errorText = App.getInstance().getString(R.string.error);
            }
            this.mExceptionTv.setText(errorText);
        } else {
            this.mExceptionTv.setVisibility(View.VISIBLE);
            this.mExceptionTv.setText(getString(R.string.commands_are_not_available));
            findViewById(R.id.commands_list_container).setVisibility(View.GONE);
        }
    }

    /**
     * Reloads the vehicle so its stored command list is current, then copies each stored command's
     * fields onto the type with the same key. Types are changed in place, so local changes made by
     * startCommandGPRS stay visible across calls. The returned order follows the map's iteration
     * order.
     */
    private Command.Type[] addStatusDataToCommands(Map<String, Command.Type> commands) {
        // Re-reads the vehicle rather than reusing the field, so commands written by
        // writeCommandToDB since the last merge are seen.
        this.mVehicle = Vehicle.get(getContentResolver(), this.mVehicle.id);
        List<Command> listCommand = this.mVehicle.getCommands();
        if (listCommand != null && listCommand.size() > 0) {
            for (Command command : listCommand) {
                // Stored commands whose type is not a key in the map are ignored.
                if (commands.containsKey(command.getType())) {
                    Command.Type stat = commands.get(command.getType());
                    Date startCommandDate = stat.getStatusDate();
                    Date resultCommandDate = command.resultDate;
                    // Stored commands older than the locally tracked status are ignored
                    if (startCommandDate == null || resultCommandDate == null || !startCommandDate.after(resultCommandDate)) {
                        // The stored command's result date is written into the creation date, and
                        // only non-null fields overwrite what the type already holds.
                        if (command.resultDate != null) {
                            stat.setCreationDate(command.resultDate);
                        }
                        if (command.resultText != null) {
                            stat.setResultText(command.resultText);
                        }
                        if (command.status != null) {
                            stat.setStatus(command.status);
                        }
                        if (command.id != null) {
                            // Keeping the stored command id here is what lets stopCommandGPRS
                            // cancel the right command later.
                            stat.setCommandId(command.id);
                        }
                    }
                }
            }
        }
        // Removing "Setup" from the cached map itself keeps that type out of every later merge as
        // well.
        commands.remove("Setup");
        Command.Type[] commandTypes = commands.values().toArray(new Command.Type[commands.size()]);
        return commandTypes;
    }

    private void showStopDialogGPRS(final Command.Type type) {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    // -2 is DialogInterface.BUTTON_NEGATIVE and only closes the dialog. -1 is
                    // BUTTON_POSITIVE and runs the cancel before closing.
                    case -2:
                        dialog.dismiss();
                        return;
                    case -1:
                        CommandListActivity.this.stopCommandGPRS(type);
                        dialog.dismiss();
                        return;
                    default:
                        return;
                }
            }
        };
        new AlertDialog.Builder(this, R.style.AlertDialogTheme).setMessage(getString(R.string.cancel_command)).setPositiveButton(getString(R.string.ok), dialogClickListener).setNegativeButton(getString(R.string.cancel), dialogClickListener).show();
    }

    private void showWarningDialogGPRS(final Command.Type type) {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case -2:
                        dialog.dismiss();
                        return;
                    case -1:
                        CommandListActivity.this.startCommandGPRS(type);
                        dialog.dismiss();
                        return;
                    default:
                        return;
                }
            }
        };
        // The message joins the description, the warning inserted into the attention string, and
        // the confirmation prompt, with blank lines between them.
        new AlertDialog.Builder(this, R.style.AlertDialogTheme).setMessage(String.format("%s\n\n%s\n\n%s", new Object[]{type.getDescription(), getString(R.string.attention_warning, type.getWarning()), getString(R.string.confirm_command_send)})).setPositiveButton(getString(R.string.ok), dialogClickListener).setNegativeButton(getString(R.string.cancel), dialogClickListener).show();
    }

    private void showWarningDialogSMS(final Command.Type type) {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case -2:
                        dialog.dismiss();
                        return;
                    case -1:
                        CommandListActivity.this.startCommandSMS(type);
                        dialog.dismiss();
                        return;
                    default:
                        return;
                }
            }
        };
        new AlertDialog.Builder(this, R.style.AlertDialogTheme).setMessage(String.format("%s\n\n%s\n\n%s", new Object[]{type.getDescription(), getString(R.string.attention_warning, type.getWarning()), getString(R.string.confirm_command_send)})).setPositiveButton(getString(R.string.ok), dialogClickListener).setNegativeButton(getString(R.string.cancel), dialogClickListener).show();
    }

    private void startCommandGPRS(Command.Type type) {
        // Marks the row as Received with both dates set to now before the request goes out, so the
        // spinner and cancel arrow show at once. The new status date also makes
        // addStatusDataToCommands skip stored commands with older result dates.
        this.adapter.getCommandType(type.getId()).setCreationDate(Calendar.getInstance().getTime());
        this.adapter.getCommandType(type.getId()).setStatusDate(Calendar.getInstance().getTime());
        this.adapter.getCommandType(type.getId()).setStatus("Received");
        this.adapter.getCommandType(type.getId()).setResultText(getBaseContext().getString(R.string.command_received));
        this.adapter.notifyDataSetChanged();
        // Posting is the last step, so the optimistic state is already in place when the
        // onCommandPost or onApiCallFinish callbacks trigger updateData.
        this.mApiServiceConnection.postCommand(this.mVehicle.id, type.getId());
    }

    private void stopCommandGPRS(Command.Type type) {
        // Cancelling also sets the row to Received with current dates, so it shows as in progress
        // while the cancel request runs.
        this.adapter.getCommandType(type.getId()).setCreationDate(Calendar.getInstance().getTime());
        this.adapter.getCommandType(type.getId()).setStatusDate(Calendar.getInstance().getTime());
        this.adapter.getCommandType(type.getId()).setStatus("Received");
        this.adapter.getCommandType(type.getId()).setResultText(getBaseContext().getString(R.string.command_received));
        this.adapter.notifyDataSetChanged();
        // Uses the command id copied from the stored command during the merge. The request targets
        // that command, not the type.
        this.mApiServiceConnection.cancelCommand(this.adapter.getCommandType(type.getId()).getCommandId());
    }

    private void startCommandSMS(Command.Type type) {
        String number = PhoneHelper.getPhoneForIntent(this.mVehicle.getPhone());
        // ACTION_VIEW on an sms: URI opens a composer with the vehicle's number, and the
        // "sms_body" extra fills in the command text. The user still has to send it.
        Intent sendIntent = new Intent("android.intent.action.VIEW", Uri.parse("sms:" + number));
        sendIntent.putExtra("sms_body", type.getText());
        startActivity(sendIntent);
    }

    /**
     * Returns the cached connection or builds it once. Its overrides route service events into
     * database writes and updateData refreshes.
     */
    private ApiServiceConnection getApiServiceConnection() {
        if (this.mApiServiceConnection != null) {
            return this.mApiServiceConnection;
        }
        this.mApiServiceConnection = new ApiServiceConnection(this) {
            public void onServiceConnected() {
                super.onServiceConnected();
            }

            public void onVehiclesLoaded(Message msg) {
                // Refreshes only after the first successful load has created the adapter.
                if (CommandListActivity.this.adapter != null) {
                    CommandListActivity.this.updateData();
                }
            }

            public void onConnectionFailed(Message msg) {
                // arg1 of the failure message is used as a string resource id for the toast.
                Toast.makeText(CommandListActivity.this, CommandListActivity.this.getString(msg.arg1), Toast.LENGTH_LONG).show();
                CommandListActivity.this.updateData();
            }

            public void onCommandPost(Message msg, Command command) {
                // The returned command is stored first so the following merge reads it from the
                // reloaded vehicle.
                CommandListActivity.this.writeCommandToDB(command);
                CommandListActivity.this.updateData();
            }

            public void onApiCallFinish(ApiCall call) {
                super.onApiCallFinish(call);
                // GetVehicles is matched with instanceof, so its subclasses also match.
                // PostCommand and CancelCommand are matched by exact class only.
                if (call instanceof GetVehicles) {
                    loadVehicles(10000);
                    CommandListActivity.this.updateData();
                }
                if (call.getClass() == PostCommand.class) {
                    loadVehicles(1000);
                    CommandListActivity.this.updateData();
                }
                if (call.getClass() == CancelCommand.class) {
                    loadVehicles(1000);
                    CommandListActivity.this.updateData();
                }
            }

            public void onCommandDeleted(Message msg, Command command) {
            }
        };
        return this.mApiServiceConnection;
    }

    private void writeCommandToDB(Command command) {
        // The command is inserted in its own transaction; only setTransactionSuccessful marks it
        // to be committed when endTransaction runs.
        SQLiteDatabase db = DatabaseHelper.getInstance(this).getWritableDatabase();
        if (db != null) {
            db.beginTransaction();
            try {
                // Conflict mode 5 is SQLiteDatabase.CONFLICT_REPLACE, so a row clashing on a
                // unique key is replaced by this command.
                db.insertWithOnConflict("commands", null, command.getValues(), 5);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } else {
            throw new IllegalStateException("Cannot access to db");
        }
    }

    /**
     * Does nothing before the first successful load, because mCommandData is still null. Otherwise
     * it re-merges stored statuses into the cached types and redraws the list.
     */
    private void updateData() {
        if (this.mCommandData != null) {
            this.adapter.setData(addStatusDataToCommands(this.mCommandData));
            this.adapter.notifyDataSetChanged();
        }
    }

    /**
     * Row taps do nothing. Actions come only from the arrow and SMS button listeners set in
     * getView.
     */
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }
}
