/*
 * Binds a list of Rule objects to RecyclerView rows. Each row has one block per kind of condition
 * a rule may hold: motion start, sensors, speed, time of day, geozone, data absence, position
 * absence and notification targets. Each row also has delete, edit and enable controls. setData
 * stores the rules and the sensor and contact lookup maps, takes both listeners from the supplied
 * activity and loads geozones through its ContentResolver. RuleViewHolder looks up each block once
 * and sets its fixed title. onBindViewHolder then runs the fill methods, each of which hides its
 * block when the rule has no conditions of that kind, or otherwise builds a newline-separated text
 * from them.
 */
package ru.dalbeza.project1.ui.adapter;

import android.content.ContentResolver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;
import java.util.Map;

import ru.dalbeza.project1.App;
import ru.dalbeza.project1.R;
import ru.dalbeza.project1.models.Geozone;
import ru.dalbeza.project1.models.Rule;
import ru.dalbeza.project1.models.SensorInfo;
import ru.dalbeza.project1.models.ServerContact;
import ru.dalbeza.project1.ui.BaseActivity;

/**
 * Relies on the activity passed to setData implementing both View.OnClickListener and
 * RuleListListener. The click listener is shared by every row's delete and edit buttons, which
 * carry the rule id as their tag.
 */
public class RuleListAdapter extends RecyclerView.Adapter<RuleListAdapter.RuleViewHolder> {

    private ContentResolver contentResolver;
    private List<Rule> rules;
    /**
     * Geozones keyed by zone id, reloaded from the ContentResolver on each setData call and used
     * only to turn zone ids into display names.
     */
    private Map<Integer, Geozone> geozones;
    /**
     * Keyed by the sensor identifier stored in each SensorCondition; every sensor a rule refers to
     * is looked up here when its row is bound.
     */
    private Map<String, SensorInfo> sensorsInfo;
    /**
     * Keyed by contact id; resolves the phone ids and email ids of a subscription into their
     * stored values.
     */
    private Map<Integer, ServerContact> serverContacts;

    /**
     * Handed to each RuleViewHolder at creation, so holders created before a later setData keep
     * the listener they were built with.
     */
    private View.OnClickListener mListener;
    private RuleListListener mRuleListListener;

    public RuleListAdapter(List<Rule> rules, Map<String, SensorInfo> sensorsInfo, Map<Integer, ServerContact> serverContacts, BaseActivity context) {
        setData(rules, sensorsInfo, serverContacts, context);
    }

    /**
     * Replaces the rules, lookup maps and listeners together; the two casts throw
     * ClassCastException if the activity does not implement both interfaces.
     */
    public void setData(List<Rule> rules, Map<String, SensorInfo> sensorsInfo, Map<Integer, ServerContact> serverContacts, BaseActivity context) {
        this.rules = rules;
        this.sensorsInfo = sensorsInfo;
        this.serverContacts = serverContacts;
        this.mListener = (View.OnClickListener) context;
        mRuleListListener = (RuleListListener)context;
        contentResolver = context.getContentResolver();
        // Queried on every call, so geozones added since the previous call can be named once rows
        // are bound again.
        geozones = Geozone.getGeozonesAsMap(contentResolver);
    }

    @NonNull
    @Override
    public RuleViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_rule, parent, false);
        return new RuleViewHolder(view, mListener);
    }

    @Override
    public void onBindViewHolder(@NonNull RuleViewHolder holder, int position) {
        // Final so the switch listener below can capture it; a tap therefore updates the rule that
        // was bound when the listener was set.
        final Rule rule = rules.get(position);

        // Each fill call sets its block's visibility on every bind, which clears whatever a
        // recycled holder still shows from the rule it held before.
        fillMotionStartCondition(rule, holder);
        fillSensorCondition(rule, holder);
        fillSpeedCondition(rule, holder);
        fillTimeCondition(rule, holder);
        fillZoneCondition(rule, holder);
        fillNoDataCondition(rule, holder);
        fillPositionAbsenceCondition(rule, holder);
        fillSubscriptionsCondition(rule, holder);

        // The rule id goes on the tags so the shared activity listener can tell which rule a
        // delete or edit click belongs to.
        holder.btnDelete.setTag(rule.getId());
        holder.btnEdit.setTag(rule.getId());

        holder.btnSwitch.setTag(rule.getId());
        holder.btnSwitch.setChecked(rule.isEnabled());
        // Replaces the activity listener that prepareButtons attached to the switch. Switch taps
        // therefore go to onRuleChanged, with the rule already set to the new checked state, not
        // to the shared click listener.
        holder.btnSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rule.setEnabled(holder.btnSwitch.isChecked());
                mRuleListListener.onRuleChanged(rule);
            }
        });
    }

    @Override
    public int getItemCount() {
        return rules.size();
    }

    /**
     * Implemented by the activity passed to setData; called after a rule's enabled flag has been
     * changed from its row switch.
     */
    public interface RuleListListener {
        public void onRuleChanged(Rule rule);
    }

    /**
     * Each condition block is an included layout that reuses the ids tv_title and tv_description,
     * so every lookup is scoped to the block's root view rather than the whole row.
     */
    public static class RuleViewHolder extends RecyclerView.ViewHolder {

        View.OnClickListener mListener;

        View motionDetectedRoot;
        View sensorsRoot;
        TextView sensorsValue;
        View speedRoot;
        TextView speedValue;
        View dayPeriodRoot;
        TextView dayPeriodValue;
        View zoneRoot;
        TextView zoneTitle;
        TextView zoneValue;
        View noDataRoot;
        TextView noDataValue;
        View noPositionRoot;
        TextView noPositionValue;
        View subscriptionsRoot;
        TextView subscriptionsValue;

        ImageView btnDelete, btnEdit;
        Switch btnSwitch;

        /**
         * Titles that never change are set once here. Only the zone title is left to binding,
         * because it depends on the rule's event type.
         */
        RuleViewHolder(@NonNull View itemView, View.OnClickListener listener) {
            super(itemView);
            this.mListener = listener;

            prepareMotionDetected(itemView);
            prepareSensors(itemView);
            prepareSpeed(itemView);
            prepareDayPeriod(itemView);
            prepareZone(itemView);
            prepareNoData(itemView);
            prepareNoPosition(itemView);
            prepareSubscriptions(itemView);
            prepareButtons(itemView);
        }

        /**
         * The motion block carries no value text, so its description view is hidden and only the
         * title shows.
         */
        private void prepareMotionDetected(View root) {
            motionDetectedRoot = root.findViewById(R.id.condition_motion_detected);

            TextView title = motionDetectedRoot.findViewById(R.id.tv_title);
            title.setText(App.getInstance().getString(R.string.motion_detected));

            View description = motionDetectedRoot.findViewById(R.id.tv_description);
            description.setVisibility(View.GONE);
        }

        private void prepareSensors(View root) {
            sensorsRoot = root.findViewById(R.id.condition_sensors);

            TextView title = sensorsRoot.findViewById(R.id.tv_title);
            title.setText(App.getInstance().getString(R.string.sensors));

            sensorsValue = sensorsRoot.findViewById(R.id.tv_description);
        }

        private void prepareSpeed(View root) {
            speedRoot = root.findViewById(R.id.condition_speed);

            TextView title = speedRoot.findViewById(R.id.tv_title);
            title.setText(App.getInstance().getString(R.string.speed));

            speedValue = speedRoot.findViewById(R.id.tv_description);
        }

        private void prepareDayPeriod(View root) {
            dayPeriodRoot = root.findViewById(R.id.condition_day_period);

            TextView title = dayPeriodRoot.findViewById(R.id.tv_title);
            title.setText(App.getInstance().getString(R.string.day_period));

            dayPeriodValue = dayPeriodRoot.findViewById(R.id.tv_description);
        }

        /**
         * No title is set here; fillZoneCondition picks it per rule from the first zone
         * condition's event type.
         */
        private void prepareZone(View root) {
            zoneRoot = root.findViewById(R.id.condition_geozone);

            zoneTitle = zoneRoot.findViewById(R.id.tv_title);
            zoneValue = zoneRoot.findViewById(R.id.tv_description);
        }

        private void prepareNoData(View root) {
            noDataRoot = root.findViewById(R.id.condition_no_data);

            TextView title = noDataRoot.findViewById(R.id.tv_title);
            title.setText(App.getInstance().getString(R.string.data_absence));

            noDataValue = noDataRoot.findViewById(R.id.tv_description);
        }

        private void prepareNoPosition(View root) {
            noPositionRoot = root.findViewById(R.id.condition_no_position);

            TextView title = noPositionRoot.findViewById(R.id.tv_title);
            title.setText(App.getInstance().getString(R.string.position_absence));

            noPositionValue = noPositionRoot.findViewById(R.id.tv_description);
        }

        private void prepareSubscriptions(View root) {
            subscriptionsRoot = root.findViewById(R.id.condition_subscriptions);

            TextView title = subscriptionsRoot.findViewById(R.id.tv_title);
            title.setText(App.getInstance().getString(R.string.send_notification));

            subscriptionsValue = subscriptionsRoot.findViewById(R.id.tv_description);
        }

        /**
         * The switch gets the shared listener here too, but onBindViewHolder replaces it on every
         * bound row.
         */
        private void prepareButtons(View root) {
            btnDelete = root.findViewById(R.id.delete_btn);
            btnDelete.setOnClickListener(mListener);

            btnEdit = root.findViewById(R.id.edit);
            btnEdit.setOnClickListener(mListener);

            btnSwitch = root.findViewById(R.id.switch1);
            btnSwitch.setOnClickListener(mListener);
        }
    }

    /**
     * Motion start is a flag with no details, so only the block's visibility changes.
     */
    private void fillMotionStartCondition(Rule rule, RuleViewHolder holder) {
        if (rule.isMotionStart()) {
            holder.motionDetectedRoot.setVisibility(View.VISIBLE);
        } else {
            holder.motionDetectedRoot.setVisibility(View.GONE);
        }
    }

    /**
     * Each condition becomes one line of the form "name: value". For a digital sensor, the stored
     * value cast to int indexes the sensor's list of value names, so a value of 1 shows the second
     * name. For an analog sensor, the line is the comparison label, a space, then the value with
     * the unit directly after it. A sensor of any other type shows only its name and the colon.
     */
    private void fillSensorCondition(Rule rule, RuleViewHolder holder) {
        if (rule.getSensorConditions() != null && rule.getSensorConditions().size() > 0) {
            holder.sensorsRoot.setVisibility(View.VISIBLE);

            StringBuilder value = new StringBuilder();
            for (int i = 0; i < rule.getSensorConditions().size(); i++) {
                Rule.SensorCondition sensorCondition = rule.getSensorConditions().get(i);
                SensorInfo sensorInfo = sensorsInfo.get(rule.getSensorConditions().get(i).getSensor());
                value.append(sensorInfo.getName()).append(": ");
                if (sensorInfo.getType().equals(Rule.SensorCondition.SENSOR_CONDITION_TYPE_DIGITAL)) {
                    value.append(sensorInfo.getValueNames().get((int) rule.getSensorConditions().get(i).getValue()));
                } else if (sensorInfo.getType().equals(Rule.SensorCondition.SENSOR_CONDITION_TYPE_ANALOG)) {
                    value.append(getSensorTypeString(sensorCondition.getType())).append(" ")
                            .append(sensorCondition.getValue())
                            .append(sensorInfo.getUnit());
                }

                // Newlines go only between lines, so the last condition has no trailing line
                // break.
                if (i < rule.getSensorConditions().size() - 1) {
                    value.append("\n");
                }
            }

            holder.sensorsValue.setText(value.toString());
        } else {
            holder.sensorsRoot.setVisibility(View.GONE);
        }
    }

    /**
     * Each line reads comparison label, value and the km_h string, separated by spaces, with lines
     * joined by newlines.
     */
    private void fillSpeedCondition(Rule rule, RuleViewHolder holder) {
        if (rule.getSpeedConditions() != null && rule.getSpeedConditions().size() > 0) {
            holder.speedRoot.setVisibility(View.VISIBLE);

            StringBuilder value = new StringBuilder();
            for (int i = 0; i < rule.getSpeedConditions().size(); i++) {
                Rule.SpeedCondition speedCondition = rule.getSpeedConditions().get(i);
                value.append(getSpeedTypeString(speedCondition.getType()))
                        .append(" ")
                        .append(speedCondition.getValue()).append(" ")
                        .append(App.getInstance().getString(R.string.km_h));

                if (i < rule.getSpeedConditions().size() - 1) {
                    value.append("\n");
                }
            }

            holder.speedValue.setText(value.toString());
        } else {
            holder.speedRoot.setVisibility(View.GONE);
        }
    }

    /**
     * A type matching neither constant is returned as its raw string.
     */
    private String getSpeedTypeString(String type) {
        if (type.equals(Rule.SpeedCondition.SPEED_TYPE_LESS)) {
            return App.getInstance().getString(R.string.speed_type_less);
        } else if (type.equals(Rule.SpeedCondition.SPEED_TYPE_MORE)) {
            return App.getInstance().getString(R.string.speed_type_more);
        } else {
            return type;
        }
    }

    /**
     * Maps each of the six comparison constants to its localised label; any unmatched type is
     * returned unchanged.
     */
    private String getSensorTypeString(String type) {
        if (type.equals(Rule.SensorCondition.SENSOR_TYPE_EQUAL)) {
            return App.getInstance().getString(R.string.sensor_type_equal);
        } else if (type.equals(Rule.SensorCondition.SENSOR_TYPE_EQUAL_OR_LESS)) {
            return App.getInstance().getString(R.string.sensor_type_equal_or_less);
        } else if (type.equals(Rule.SensorCondition.SENSOR_TYPE_EQUAL_OR_MORE)) {
            return App.getInstance().getString(R.string.sensor_type_equal_or_more);
        } else if (type.equals(Rule.SensorCondition.SENSOR_TYPE_LESS)) {
            return App.getInstance().getString(R.string.sensor_type_less);
        } else if (type.equals(Rule.SensorCondition.SENSOR_TYPE_MORE)) {
            return App.getInstance().getString(R.string.sensor_type_more);
        } else if (type.equals(Rule.SensorCondition.SENSOR_TYPE_NOT_EQUAL)) {
            return App.getInstance().getString(R.string.sensor_type_not_equal);
        } else {
            return type;
        }
    }

    /**
     * Each condition becomes one line of the form HH:MM - HH:MM. Every part below 10 gets a
     * leading zero, so hours 8, minutes 5 to hours 17, minutes 30 gives 08:05 - 17:30.
     */
    private void fillTimeCondition(Rule rule, RuleViewHolder holder) {
        if (rule.getTimeConditions() != null && rule.getTimeConditions().size() > 0) {
            holder.dayPeriodRoot.setVisibility(View.VISIBLE);

            StringBuilder value = new StringBuilder();
            for (int i = 0; i < rule.getTimeConditions().size(); i++) {
                Rule.TimeCondition timeCondition = rule.getTimeConditions().get(i);
                String hoursFrom = String.valueOf(timeCondition.getHoursFrom());
                if (timeCondition.getHoursFrom() < 10) {
                    hoursFrom = "0" + hoursFrom;
                }

                String hoursTo = String.valueOf(timeCondition.getHoursTo());
                if (timeCondition.getHoursTo() < 10) {
                    hoursTo = "0" + hoursTo;
                }

                String minutesFrom = String.valueOf(timeCondition.getMinutesFrom());
                if (timeCondition.getMinutesFrom() < 10) {
                    minutesFrom = "0" + minutesFrom;
                }

                String minutesTo = String.valueOf(timeCondition.getMinutesTo());
                if (timeCondition.getMinutesTo() < 10) {
                    minutesTo = "0" + minutesTo;
                }

                value.append(hoursFrom)
                        .append(":")
                        .append(minutesFrom);

                value.append(" - ");

                value.append(hoursTo)
                        .append(":")
                        .append(minutesTo);

                if (i < rule.getTimeConditions().size() - 1) {
                    value.append("\n");
                }
            }
            holder.dayPeriodValue.setText(value.toString());

        } else {
            holder.dayPeriodRoot.setVisibility(View.GONE);
        }
    }

    /**
     * A zone id missing from geozones, or a null geozones map, adds no name but still gets its
     * separating newline, so that zone shows as an empty line.
     */
    private void fillZoneCondition(Rule rule, RuleViewHolder holder) {
        if (rule.getZoneConditions() != null && rule.getZoneConditions().size() > 0) {
            holder.zoneRoot.setVisibility(View.VISIBLE);

            StringBuilder value = new StringBuilder();

            for (int i = 0; i < rule.getZoneConditions().size(); i++) {
                Rule.ZoneCondition zoneCondition = rule.getZoneConditions().get(i);
                if (geozones != null && geozones.containsKey(zoneCondition.getZoneId())) {
                    value.append(geozones.get(zoneCondition.getZoneId()).getDisplayName());
                }
                if (i < rule.getZoneConditions().size() - 1) {
                    value.append("\n");
                }
            }

            holder.zoneValue.setText(value.toString());

            // The title reflects only the first condition's event type; an event type matching
            // none of the four constants leaves the title as it was.
            if (rule.getZoneConditions().get(0).getEventType().equals(Rule.ZoneCondition.INCOMING)) {
                holder.zoneTitle.setText(App.getInstance().getString(R.string.incoming));
            } else if (rule.getZoneConditions().get(0).getEventType().equals(Rule.ZoneCondition.OUTGOING)) {
                holder.zoneTitle.setText(App.getInstance().getString(R.string.outgoing));
            } else if (rule.getZoneConditions().get(0).getEventType().equals(Rule.ZoneCondition.IN_ZONE)) {
                holder.zoneTitle.setText(App.getInstance().getString(R.string.in_zone));
            } else if (rule.getZoneConditions().get(0).getEventType().equals(Rule.ZoneCondition.OUT_OF_ZONE)) {
                holder.zoneTitle.setText(App.getInstance().getString(R.string.out_of_zone));
            }
        } else {
            holder.zoneRoot.setVisibility(View.GONE);
        }
    }

    /**
     * getQuantityString gets the minutes both as the count that picks the plural form and as the
     * format argument, so 5 is inserted into the form chosen for 5.
     */
    private void fillNoDataCondition(Rule rule, RuleViewHolder holder) {
        if (rule.getDataAbsenceConditions() != null && rule.getDataAbsenceConditions().size() > 0) {
            holder.noDataRoot.setVisibility(View.VISIBLE);

            StringBuilder value = new StringBuilder();
            for (int i = 0; i < rule.getDataAbsenceConditions().size(); i++) {
                Rule.DataAbsenceCondition noDataCondition = rule.getDataAbsenceConditions().get(i);
                value.append(App.getInstance().getResources().getQuantityString(R.plurals.minutes, noDataCondition.getMinutes(), noDataCondition.getMinutes()));

                if (i < rule.getDataAbsenceConditions().size() - 1) {
                    value.append("\n");
                }
            }
            holder.noDataValue.setText(value.toString());
        } else {
            holder.noDataRoot.setVisibility(View.GONE);
        }
    }

    /**
     * Formatted the same way as the data absence block, with the same minutes plural resource.
     */
    private void fillPositionAbsenceCondition(Rule rule, RuleViewHolder holder) {
        if (rule.getPositionAbsenceConditions() != null && rule.getPositionAbsenceConditions().size() > 0) {
            holder.noPositionRoot.setVisibility(View.VISIBLE);

            StringBuilder value = new StringBuilder();
            for (int i = 0; i < rule.getPositionAbsenceConditions().size(); i++) {
                Rule.PositionAbsenceCondition noPositionCondition = rule.getPositionAbsenceConditions().get(i);
                value.append(App.getInstance().getResources().getQuantityString(R.plurals.minutes, noPositionCondition.getMinutes(), noPositionCondition.getMinutes()));

                if (i < rule.getPositionAbsenceConditions().size() - 1) {
                    value.append("\n");
                }
            }
            holder.noPositionValue.setText(value.toString());
        } else {
            holder.noPositionRoot.setVisibility(View.GONE);
        }
    }

    /**
     * Each subscription adds one line per enabled built-in target (app client, own phone, own
     * email), then its literal emails and phones, then its phone ids and email ids resolved
     * through serverContacts. Ids not found in the map are skipped, and each line is written with
     * a trailing newline.
     */
    private void fillSubscriptionsCondition(Rule rule, RuleViewHolder holder) {
        if (rule.getSubscriptions() != null && rule.getSubscriptions().size() > 0) {
            holder.subscriptionsRoot.setVisibility(View.VISIBLE);

            StringBuilder value = new StringBuilder();
            for (int i = 0; i < rule.getSubscriptions().size(); i++) {
                Rule.Subscription subscription = rule.getSubscriptions().get(i);

                if (subscription.isToAppClient()) {
                    value.append(App.getInstance().getString(R.string.to_app_client));
                    value.append("\n");
                }
                if (subscription.isToOwnPhone()) {
                    value.append(App.getInstance().getString(R.string.to_own_phone));
                    value.append("\n");
                }
                if (subscription.isToOwnEmail()) {
                    value.append(App.getInstance().getString(R.string.to_own_email));
                    value.append("\n");
                }

                if (subscription.getEmails() != null && subscription.getEmails().size() > 0) {
                    for (int j = 0; j < subscription.getEmails().size(); j++) {
                        value.append(subscription.getEmails().get(j));
                        value.append("\n");
                    }
                }

                if (subscription.getPhones() != null && subscription.getPhones().size() > 0) {
                    for (int j = 0; j < subscription.getPhones().size(); j++) {
                        value.append(subscription.getPhones().get(j));
                        value.append("\n");
                    }
                }

                if (subscription.getPhoneIds() != null && subscription.getPhoneIds().size() > 0) {
                    for (int j = 0; j < subscription.getPhoneIds().size(); j++) {
                        // Phone ids and email ids are both resolved through the single
                        // serverContacts map.
                        if (serverContacts.containsKey(subscription.getPhoneIds().get(j))) {
                            value.append(serverContacts.get(subscription.getPhoneIds().get(j)).getValue());
                            value.append("\n");
                        }
                    }
                }

                if (subscription.getEmailIds() != null && subscription.getEmailIds().size() > 0) {
                    for (int j = 0; j < subscription.getEmailIds().size(); j++) {
                        if (serverContacts.containsKey(subscription.getEmailIds().get(j))) {
                            value.append(serverContacts.get(subscription.getEmailIds().get(j)).getValue());
                            value.append("\n");
                        }
                    }
                }
                // Removes the final character, which after any appended line is a newline. Once
                // the text is longer than three characters, this runs at the end of each
                // subscription's entries.
                if (value.length() > 3) {
                    value.setLength(value.length() - 1);
                }
            }

            holder.subscriptionsValue.setText(value.toString());
        } else {
            holder.subscriptionsRoot.setVisibility(View.GONE);
        }
    }
}
