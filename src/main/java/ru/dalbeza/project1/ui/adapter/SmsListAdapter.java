/*
 * Shows a header with tracker connection details and three confirmation checkboxes, followed by
 * one row per SMS command that the user sends to the tracker step by step. Position 0 is the
 * header and position n shows command n-1 of the list, and the sent and received sets hold these
 * 1-based positions. The first step is enabled once the header's three boxes are checked, and each
 * later step once the previous one is both sent and answered; an incomplete step clears the marks
 * of all later steps in memory. Box states and both sets are saved to a per-vehicle
 * NewTrackerCache JSON entry in AppSettings and read back on binding, and a completed last step
 * notifies SmsListListener.
 */
package ru.dalbeza.project1.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ru.dalbeza.project1.AppSettings;
import ru.dalbeza.project1.R;
import ru.dalbeza.project1.models.NewTrackerCache;
import ru.dalbeza.project1.models.SmsCommand;
import ru.dalbeza.project1.ui.object.newtracker.NewTrackerListener;
import ru.dalbeza.project1.util.PhoneHelper;
import ru.dalbeza.project1.util.StringUtil;

public class SmsListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;
    private SmsListListener mListener;
    private NewTrackerListener mNewTrackerListener;
    private Context mContext;
    /**
     * Public and read by other code. On each item bind, these sets are replaced with the cached
     * sets when a cache entry exists.
     */
    public List<SmsCommand> mSmsList;
    public Set<Integer> sentSms;
    public Set<Integer> receivedSms;
    private String[] mOrdinals;
    /**
     * Holds the most recently created header holder.
     */
    public SmsVHHeader mSmsVHHeader;
    /**
     * True once all three header boxes are checked. It is set from the cache when the header binds
     * and on each header box click. Item binds read it to enable step 1, and isAllStepsDone reads
     * it too.
     */
    private boolean isItemsEnabled = false;


    @Override
    public int getItemViewType(int position) {
        if (isPositionHeader(position))
            return TYPE_HEADER;

        return TYPE_ITEM;
    }


    public SmsListAdapter(Context context, SmsListListener listener,
                          List<SmsCommand> list,
                          NewTrackerListener mNewTrackerListener) {
        mListener = listener;
        mContext = context;
        mSmsList = list;
        sentSms = new HashSet<>();
        receivedSms = new HashSet<>();
        this.mNewTrackerListener = mNewTrackerListener;
        // Item rows index this array by position minus one, so it needs at least one label per
        // command.
        mOrdinals = mContext.getResources().getStringArray(R.array.ordinals);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        RecyclerView.ViewHolder vh;

        if (viewType == TYPE_ITEM) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.view_sms_item, viewGroup, false);

            vh = new SmsVHItem(view);
            return vh;

        } else if (viewType == TYPE_HEADER) {
            View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.view_sms_header, viewGroup, false);
            mSmsVHHeader = new SmsVHHeader(v);
            return mSmsVHHeader;
        }
        // Only the two view types returned by getItemViewType are expected here.
        throw new RuntimeException("there is no type that matches the type " + viewType + " + make sure your using types correctly");
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof SmsVHItem) {
            boolean isSent = false;
            boolean isAnswered = false;
            boolean isActivated = false;

            // Loads the persisted sets before any check below, so the row reflects saved progress.
            restoreSMSCommandsFromCache();

            final SmsCommand smsCommand = getItem(position);
            final SmsVHItem smsVHItem = (SmsVHItem) holder;
            smsVHItem.setData(smsCommand);
            // Position 1 is the first command and so takes the first ordinal.
            smsVHItem.sendSmsBtn.setText(String.format(mContext.getString(R.string.send_command_frmt), mOrdinals[position - 1]));
            smsVHItem.setPos(position);

            // Guards against the cached sets being null, so the contains calls below cannot fail.
            if (sentSms == null) sentSms = new HashSet<>();
            if (receivedSms == null) receivedSms = new HashSet<>();

            isSent = sentSms.contains(position);
            isAnswered = receivedSms.contains(position);


            // A row is active when it is step 1 and all header boxes are checked, or when the step
            // before it is both sent and received. For example, position 3 is active only if both
            // sets contain 2.
            if ((position != 1 || !isItemsEnabled)
                    && !((position > 1) && sentSms.contains(position - 1)
                    && receivedSms.contains(position - 1))) {
                isActivated = false;
            } else {
                isActivated = true;
            }

            // A reply does not count without a sent mark, so a stray received mark is dropped.
            if (!isSent && isAnswered) {
                isAnswered = false;
                receivedSms.remove(position);
            }

            // When this step is not complete, every later step loses its marks, so later rows bind
            // as inactive and unchecked. This pruning changes only the in-memory sets and is not
            // written to the cache here.
            if (!isSent || !isAnswered) {
                for (int i = position + 1; i <= mSmsList.size(); i++) {
                    sentSms.remove(i);
                    receivedSms.remove(i);
                }
            }


            // Received can be ticked only after sent is ticked. An inactive row shows nothing
            // checked, even if the sets still contain its position.
            smsVHItem.sendSmsBtn.setEnabled(isActivated);
            smsVHItem.isSent.setChecked(isSent && isActivated);
            smsVHItem.isSent.setEnabled(isActivated);
            smsVHItem.isReceived.setChecked(isSent && isAnswered && isActivated);
            smsVHItem.isReceived.setEnabled(isSent && isActivated);

            // Fires when every command up to the last is active, sent and answered. It repeats on
            // every rebind of that row while this holds.
            if (position == mSmsList.size() && isSent && isAnswered && isActivated
                    && isAllStepsDone()) {
                mListener.onTrackerInstallationCompleted();
            }

        } else if (holder instanceof SmsVHHeader) {
            final SmsVHHeader smsVHHeader = ((SmsVHHeader) holder);
            // Header lines are built from the hosting screen's current tracker details on every
            // bind.
            smsVHHeader.phone.setText(mContext.getString(R.string.phone_number) + ": " + mNewTrackerListener.getPhone());
            smsVHHeader.trackerType.setText(mContext.getString(R.string.tracker_type) + ": " + mNewTrackerListener.getTrackerType().getUserFriendlyName());
            smsVHHeader.imei.setText(mContext.getString(R.string.unique_tracker_number) + ": " + mNewTrackerListener.getDeviceIMEI());

            // The password and each APN line are hidden when empty, while the APN block as a whole
            // follows hasApnSettings independently.
            if (!StringUtil.isNullOrEmpty(mNewTrackerListener.getPassword())) {
                smsVHHeader.password.setText(mContext.getString(R.string.password) + ": " + mNewTrackerListener.getPassword());
                smsVHHeader.password.setVisibility(View.VISIBLE);
            } else {
                smsVHHeader.password.setVisibility(View.GONE);
            }

            if (mNewTrackerListener.hasApnSettings()) {
                smsVHHeader.apnContainer.setVisibility(View.VISIBLE);
            } else {
                smsVHHeader.apnContainer.setVisibility(View.GONE);
            }
            if (StringUtil.isNullOrEmpty(mNewTrackerListener.getApnName())) {
                smsVHHeader.apnName.setVisibility(View.GONE);
            } else {
                smsVHHeader.apnName.setVisibility(View.VISIBLE);
                smsVHHeader.apnName.setText(mContext.getString(R.string.name) + ": " + mNewTrackerListener.getApnName());
            }
            if (StringUtil.isNullOrEmpty(mNewTrackerListener.getApnUserName())) {
                smsVHHeader.apnUserName.setVisibility(View.GONE);
            } else {
                smsVHHeader.apnUserName.setVisibility(View.VISIBLE);
                smsVHHeader.apnUserName.setText(mContext.getString(R.string.user_name) + ": " + mNewTrackerListener.getApnUserName());
            }
            if (StringUtil.isNullOrEmpty(mNewTrackerListener.getApnUserPassword())) {
                smsVHHeader.apnUserPassword.setVisibility(View.GONE);
            } else {
                smsVHHeader.apnUserPassword.setVisibility(View.VISIBLE);
                smsVHHeader.apnUserPassword.setText(mContext.getString(R.string.password) + ": " + mNewTrackerListener.getApnUserPassword());
            }

            // Restores the three boxes from the cache and derives isItemsEnabled from them.
            // Without a cache entry, the boxes keep whatever state the holder already had.
            restoreDataFromNewTrackerCache(smsVHHeader);

        }
    }

    /**
     * Reads the current vehicle's JSON cache entry. An empty or missing entry yields null, which
     * callers treat as nothing to restore.
     */
    private NewTrackerCache getNewTrackerCache() {
        String cacheId = NewTrackerCache.getCacheId(mNewTrackerListener.getVehicleId());
        String cachedTrackerJson = AppSettings.getStringKey(cacheId, "");
        if (!cachedTrackerJson.isEmpty()) {
            return NewTrackerCache.fromJson(cachedTrackerJson);
        }
        return null;
    }

    private void restoreSMSCommandsFromCache() {
        NewTrackerCache cache = getNewTrackerCache();
        if (cache != null) {
            sentSms = cache.getSentSMS();
            receivedSms = cache.getReceivedSMSReplies();
        }
    }

    private void restoreDataFromNewTrackerCache(SmsVHHeader smsVHHeader) {
        NewTrackerCache cache = getNewTrackerCache();
        if (cache != null) {
            boolean isSimChecked = cache.getSmsCheckSimCheckBox();
            smsVHHeader.simCheckBox.setChecked(isSimChecked);

            boolean isTreckerChecked = cache.getSmsTrackerCheckBox();
            smsVHHeader.treckerCheckBox.setChecked(isTreckerChecked);

            boolean isZoneChecked = cache.getSmsMobileZoneCheckBox();
            smsVHHeader.mobileZoneCheckBox.setChecked(isZoneChecked);

            isItemsEnabled = isSimChecked && isTreckerChecked && isZoneChecked;
        }
    }

    @Override
    public int getItemCount() {
        // One extra row for the header.
        return mSmsList.size() + 1;
    }

    private SmsCommand getItem(int position) {
        // Converts an adapter position to a list index by skipping the header, so position 1 gives
        // element 0.
        return mSmsList.get(position - 1);
    }

    /**
     * True only when the header boxes are all checked and every step from 1 to the list size is in
     * both sets.
     */
    private boolean isAllStepsDone() {
        if (!isItemsEnabled) return false;
        for (int i = 1; i <= mSmsList.size(); i++) {
            if (!sentSms.contains(i) || !receivedSms.contains(i)) return false;
        }
        return true;
    }

    /**
     * Each add or remove is persisted straight away through updateNewTrackerCacheSMSState.
     */
    public void addSmsSent(int pos) {
        sentSms.add(pos);
        updateNewTrackerCacheSMSState();
    }

    public void removeSmsSent(int pos) {
        sentSms.remove(pos);
        updateNewTrackerCacheSMSState();
    }

    public void addSmsReceived(int pos) {
        receivedSms.add(pos);
        updateNewTrackerCacheSMSState();
    }

    public void removeSmsReceived(int pos) {
        receivedSms.remove(pos);
        updateNewTrackerCacheSMSState();
    }

    /**
     * Rewrites only an existing cache entry: the stored JSON is parsed, its two sets are replaced,
     * and the result is saved, leaving the other cached fields as they were. With no entry, the
     * marks stay only in memory.
     */
    private void updateNewTrackerCacheSMSState() {
        String cacheId = NewTrackerCache.getCacheId(mNewTrackerListener.getVehicleId());
        String cachedTrackerJson = AppSettings.getStringKey(cacheId, "");
        if (!cachedTrackerJson.isEmpty()) {
            NewTrackerCache cache = NewTrackerCache.fromJson(cachedTrackerJson);
            cache.setSentSMS(sentSms);
            cache.setReceivedSMSReplies(receivedSms);
            AppSettings.setStringKey(cacheId, cache.toJson());
        }

    }

    public class SmsVHItem extends RecyclerView.ViewHolder implements View.OnClickListener {

        private SmsCommand data;
        /**
         * Adapter position of the bound command, set on every bind; it is -1 until the first bind.
         */
        private int pos = -1;
        SmsListAdapter adapter;
        CheckBox isSent;
        CheckBox isReceived;
        Button sendSmsBtn;

        SmsVHItem(View itemView) {
            super(itemView);
            sendSmsBtn = (Button) itemView.findViewById(R.id.send_sms_button);
            sendSmsBtn.setOnClickListener(this);
            isSent = (CheckBox) itemView.findViewById(R.id.is_sent_cb);
            isSent.setOnClickListener(this);
            isReceived = (CheckBox) itemView.findViewById(R.id.is_received_cb);
            isReceived.setOnClickListener(this);
            adapter = SmsListAdapter.this;
        }

        /**
         * The send button opens the SMS app with the tracker phone number and the command text
         * filled in rather than sending directly. The two checkboxes record the user's own
         * confirmation.
         */
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.send_sms_button:
                    String smsNumber = PhoneHelper.getPhoneForIntent(mNewTrackerListener.getPhone());
                    Intent sendIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:" + smsNumber));
                    sendIntent.putExtra("sms_body", data.getText());
                    mContext.startActivity(sendIntent);
                    break;
                case R.id.is_sent_cb: {
                    if (isSent.isChecked()) {
                        adapter.addSmsSent(pos);
                    } else adapter.removeSmsSent(pos);
                    // Rebinds all rows, because this step's marks decide whether later steps are
                    // active or pruned.
                    notifyDataSetChanged();
                    break;
                }
                case R.id.is_received_cb: {
                    if (isReceived.isChecked()) {
                        adapter.addSmsReceived(pos);
                    } else adapter.removeSmsReceived(pos);
                    notifyDataSetChanged();
                    break;
                }

            }
        }


        public void setData(SmsCommand smsData) {
            data = smsData;
        }

        public void setPos(int pos) {
            this.pos = pos;
        }
    }

    public class smsCommandState {
        private SmsCommand data;
        private boolean isSent;
        private boolean isReceived;
    }

    /**
     * Header holder whose three boxes gate the first step. Each click saves them and rebinds the
     * list.
     */
    public class SmsVHHeader extends RecyclerView.ViewHolder implements View.OnClickListener {
        public CheckBox simCheckBox;
        public CheckBox treckerCheckBox;
        public CheckBox mobileZoneCheckBox;
        TextView trackerType;
        TextView phone;
        TextView imei;
        TextView password;
        View apnContainer;
        TextView apnName;
        TextView apnUserName;
        TextView apnUserPassword;

        public SmsVHHeader(View headerView) {
            super(headerView);
            simCheckBox = (CheckBox) headerView.findViewById(R.id.sim_checkBox);
            simCheckBox.setOnClickListener(this);
            treckerCheckBox = (CheckBox) headerView.findViewById(R.id.trecker_checkBox);
            treckerCheckBox.setOnClickListener(this);
            mobileZoneCheckBox = (CheckBox) headerView.findViewById(R.id.mobile_zone_checkBox);
            mobileZoneCheckBox.setOnClickListener(this);

            trackerType = (TextView) headerView.findViewById(R.id.type);
            phone = (TextView) headerView.findViewById(R.id.phone);
            imei = (TextView) headerView.findViewById(R.id.imei);
            password = (TextView) headerView.findViewById(R.id.password);

            apnContainer = (View) headerView.findViewById(R.id.apn_container);
            apnName = (TextView) headerView.findViewById(R.id.apn_name);
            apnUserName = (TextView) headerView.findViewById(R.id.apn_user_name);
            apnUserPassword = (TextView) headerView.findViewById(R.id.apn_user_password);

        }

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.sim_checkBox: {
                    updateItemsChecker();
                    break;
                }
                case R.id.trecker_checkBox: {
                    updateItemsChecker();
                    break;
                }
                case R.id.mobile_zone_checkBox: {
                    updateItemsChecker();
                    break;
                }
            }
        }

        /**
         * Saving comes first because the rebind below reloads the box states and both sets from
         * the cache; saving afterwards would let that reload undo the click.
         */
        private void updateItemsChecker() {
            updateNewTrackerCache();
            isItemsEnabled = simCheckBox.isChecked() && treckerCheckBox.isChecked()
                    && mobileZoneCheckBox.isChecked();
            notifyDataSetChanged();

        }

        /**
         * Also writes the current sent and received sets, so the entry matches what the rebind
         * reloads. Nothing is saved when no entry exists for the vehicle.
         */
        private void updateNewTrackerCache() {
            String cacheId = NewTrackerCache.getCacheId(mNewTrackerListener.getVehicleId());
            String cachedTrackerJson = AppSettings.getStringKey(cacheId, "");
            if (!cachedTrackerJson.isEmpty()) {
                NewTrackerCache cache = NewTrackerCache.fromJson(cachedTrackerJson);
                cache.setSmsCheckSimCheckBox(simCheckBox.isChecked());
                cache.setSmsTrackerCheckBox(treckerCheckBox.isChecked());
                cache.setSmsMobileZoneCheckBox(mobileZoneCheckBox.isChecked());
                cache.setSentSMS(sentSms);
                cache.setReceivedSMSReplies(receivedSms);
                AppSettings.setStringKey(cacheId, cache.toJson());
            }
        }
    }

    /**
     * Notified when the last step's row binds as complete, under the condition described at its
     * call.
     */
    public interface SmsListListener {
        void onTrackerInstallationCompleted();
    }

    /**
     * Only position 0 is the header; every other position is a command row.
     */
    private boolean isPositionHeader(int position) {
        return position == 0;
    }
}
