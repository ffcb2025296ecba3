/*
 * Runs push-message work on a background job thread: it registers the device with Google Cloud
 * Messaging and handles incoming messages. Work arrives through enqueueWork or the register
 * pending intent, and onHandleWork routes it by intent action. A received message is filtered by
 * sign-in state, type and app id. It may then trigger a vehicle refresh through the API, is stored
 * through the content provider, and can be shown as a system notification by one of three builders
 * chosen by type. Each normal exit from onReceive completes the wakeful intent, and the static
 * request-code counter is shared by every instance.
 */
package ru.dalbeza.project1.receivers;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;

import androidx.core.app.JobIntentService;
import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

import ru.dalbeza.project1.AppSettings;
import ru.dalbeza.project1.R;
import ru.dalbeza.project1.controller.ContactsManager;
import ru.dalbeza.project1.controller.api.ApiManager;
import ru.dalbeza.project1.controller.api.ApiServiceConnection;
import ru.dalbeza.project1.controller.api.call.GetOperatorBillingServices;
import ru.dalbeza.project1.database.DBContentProvider;
import ru.dalbeza.project1.exception.ApiException;
import ru.dalbeza.project1.models.DeviceContact;
import ru.dalbeza.project1.models.Notification;
import ru.dalbeza.project1.models.Vehicle;
import ru.dalbeza.project1.ui.ObjectList.VehicleListActivity;
import ru.dalbeza.project1.ui.object.VehicleActivity;
import ru.dalbeza.project1.util.Account;
import ru.dalbeza.project1.util.Utils;

public class GcmIntentService extends JobIntentService {

    /**
     * Passed to GoogleCloudMessaging.register in onRegisterGcm to obtain the registration id.
     */
    public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

    /**
     * Local broadcast sent after each notification row insert, so listeners in the app can reload
     * stored messages.
     */
    public static final String INTENT_NOTIFICATION_WRITTEN = "ru.dalbeza.project1.NOTIFICATION_WRITTEN";
    public static final String INTENT_VEHICLE_ID           = "ru.dalbeza.project1.VehicleId";
    public static final String ACTION_REGISTER             = "ru.dalbeza.project1.REGISTER_GCM";
    public static final String ACTION_RECEIVE              = "com.google.android.c2dm.intent.RECEIVE";
    /**
     * Action of the global broadcast that carries the registration id under the VALUE extra.
     */
    public static final String ACTION_REPORT_REGISTRATION_ID = "ru.dalbeza.project1.receivers.GcmIntentService.REPORT_REGISTRATION_ID";
    public static final String VALUE = "VALUE";

    /**
     * JobIntentService requires the same job id for every enqueue of this class.
     */
    static final int SERVICE_JOB_ID = 50;

    private NotificationManager mNotificationManager;
    public static final int NOTIFICATION_ID = 701;

    // Distinct request code for each notification's pending intent
    private static int requestCode = 0;

    /**
     * Fires an ACTION_REGISTER intent through a service pending intent. Request code 0 with
     * FLAG_UPDATE_CURRENT means repeated calls reuse one pending intent. A cancelled pending
     * intent is only logged.
     */
    public static void register(final Context context) {
        final Intent intent = new Intent(ACTION_REGISTER);

        PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        try {
            pendingIntent.send();
        } catch (PendingIntent.CanceledException e) {
            Log.e(Utils.getMethodName(), "Pending intent cancel exception", e);
        }
    }

    /**
     * After enqueuing, the system calls onHandleWork on a background thread, so blocking network
     * calls below are allowed.
     */
    public static void enqueueWork(Context context, Intent work){
        enqueueWork(context, GcmIntentService.class, SERVICE_JOB_ID, work);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        onHandleIntent(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    /**
     * For a register request, an already stored registration id is broadcast again without
     * contacting GCM; registration runs only when none is stored. Intents with any other action
     * are ignored.
     */
    protected void onHandleIntent(final Intent intent) {
        if (ACTION_REGISTER.equals(intent.getAction())) {
            final String regId = AppSettings.getRegistrationId(this);
            if (regId == null) {
                onRegisterGcm(intent);
            } else {
                reportRegistrationId(regId);
            }
        } else if (ACTION_RECEIVE.equals(intent.getAction())) {
            onReceive(intent);
        }
    }

    /**
     * Messages arriving while no user is signed in are dropped without being stored or shown.
     */
    private void onReceive(final Intent intent) {
        if (!Account.isSignIn()) {
            GcmBroadcastReceiver.completeWakefulIntent(intent);
            return;
        }

        final Bundle extras                = intent.getExtras();
        // The message type separates real messages from other GCM events; only
        // MESSAGE_TYPE_MESSAGE with non-empty extras is processed, while anything else skips
        // straight to completing the wakeful intent.
        String       messageType           = GoogleCloudMessaging.getInstance(this).getMessageType(intent);

        if (!extras.isEmpty() && GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType))  {
            final Notification notification = new Notification(extras);

            if (notification.type == null) {
                GcmBroadcastReceiver.completeWakefulIntent(intent);
                return;
            }
            // A position request cannot be handled without a vehicle id, so it is discarded.
            if ("PositionRequest".equals(notification.type) && (notification.vehicleId == null)) {
                GcmBroadcastReceiver.completeWakefulIntent(intent);
                return;
            }

            // A message carrying another app id is reported to the server and discarded; a message
            // with no app id is accepted. Example: app id "A" with stored id "B" calls
            // sendWrongAppId and returns.
            String appId    =    notification.getAppId();
            String clientId =    AppSettings.getGcmAppId(getApplicationContext());
            if (appId != null && !appId.equals(clientId)) {
                ru.dalbeza.project1.controller.NotificationManager.getInstance().sendWrongAppId(notification.messageId, appId);
                GcmBroadcastReceiver.completeWakefulIntent(intent);
                return;
            }

            if (notification.vehicleId != null) {
                // For types other than PositionRequest, DataUpdate and FriendWasRegistered, the
                // vehicle is refreshed from the API and a global "vehicle_id_updated" broadcast
                // carries its id. An ApiException only prints a stack trace, and processing
                // continues.
                if (!"PositionRequest".equals(notification.type) && !"DataUpdate".equals(notification.type) && !"FriendWasRegistered".equals(notification.type)) {
                    try {
                        ApiManager.updateVehicle(notification.vehicleId);

                        Intent refreshVehicle = new Intent("vehicle_id_updated");
                        refreshVehicle.putExtra("vehicle_id_updated", notification.vehicleId);
                        sendBroadcast(refreshVehicle);
                    } catch (ApiException e) {
                        e.printStackTrace();
                    }
                }
            }

            // These two types get a user name as text and a localized description before storage,
            // so both the database row and the popup show them.
            if ("PositionRequest".equals(notification.type)) {
                notification.text = Notification.getUserName(notification);
                notification.description = getString(R.string.message_user_request_location);
            }

            if ("FriendWasRegistered".equals(notification.type)) {
                notification.text = Notification.getUserName(notification);
                notification.description = getString(R.string.message_registered_in_xxx2);
            }

            // The row is written before any popup so that its id can serve as the system
            // notification id and as an activity extra.
            notification.id = writeNotificationToDb(notification);

            if ("PositionRequest".equals(notification.type)) {
            }

            if ("DataUpdate".equals(notification.type) && (notification.dataType != null)) {
                switch(notification.dataType) {
                    case "Schedule":
                        if (notification.vehicleId != null) {
                            if (Account.getVehicleId() == notification.vehicleId) {
                            }
                        }
                        break;

                    case "BillingServices":
                        // A BillingServices data update makes the app fetch operator billing
                        // services through the service connection.
                        ApiServiceConnection.callServer(this, GetOperatorBillingServices.create());
                        break;

                    default:
                        break;
                }

            }

            // Failures while posting or updating status are logged and swallowed, so the wakeful
            // intent below still completes.
            try {
                // The popup needs both a visible notification and the "popup_notification"
                // preference, which defaults to true.
                if (notification.isVisible() && AppSettings.getBooleanKey("popup_notification", true)) {
                    sendNotification(notification);
                }
                // Runs for each processed message, whether or not a popup was shown.
                ru.dalbeza.project1.controller.NotificationManager.getInstance().updateMessagesStatus("Received");
            } catch (Exception e) {
                Log.e("UNKNOWN", "Error handling GCM message", e);
            }
        }

        // Releases the wake lock that GcmBroadcastReceiver holds for this intent.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    /**
     * Formats a bundle as "{ key : value; }" entries in keySet order. For example, one key
     * type=Alarm gives "{ type : Alarm; }", an empty bundle gives "{ }", and null gives null.
     */
    public static String bundle2string(Bundle bundle) {
        if (bundle == null) {
            return null;
        }
        String string = "{";
        for (String key : bundle.keySet()) {
            string += " " + key + " : " + bundle.get(key) + ";";
        }
        string += " }";
        return string;
    }

    /**
     * Inserts the values, then reads the new row back through the returned URI to take its _id. If
     * the cursor is empty, the notification keeps its previous id, which is what gets returned.
     */
    private Integer writeNotificationToDb(Notification notification) {
        Uri   uri  = getContentResolver().insert(DBContentProvider.NOTIFICATION_CONTENT_URI, notification.getValues());
        Cursor cur = null;
        try {
            cur = getContentResolver().query(uri, Notification.PROJECTION, "_id", null, null);

            if (cur.moveToFirst()) {
                notification.id = cur.getInt(cur.getColumnIndex("_id"));
            }
        } finally {
            if (cur != null) {
                cur.close();
            }
        }

        // Sent after the cursor is closed, whether or not an id was read.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(INTENT_NOTIFICATION_WRITTEN));

        return notification.id;
    }

    private void onRegisterGcm(final Intent intent) {
        try {
                // Blocking network call; it is acceptable here because it runs on the job's worker
                // thread. The id is saved before it is broadcast.
                final String regId = GoogleCloudMessaging.getInstance(getApplication()).register(SENDER_ID);
                AppSettings.setRegistrationId(this, regId);

                Log.d(Utils.getMethodName(), "Device registered, registration ID=" + regId);
                reportRegistrationId(regId);
        } catch (IOException ex) {
            // SERVICE_NOT_AVAILABLE is skipped silently and other failures are logged; this method
            // never retries, so a later register call must try again.
            if ("SERVICE_NOT_AVAILABLE".equals(ex.getMessage())) {

            } else {
                Log.e(Utils.getMethodName(), "GCM registration", ex);
            }
        }
    }

    private void reportRegistrationId(final String regId) {
        final Intent action = new Intent();
        action.setAction(ACTION_REPORT_REGISTRATION_ID);
        // Broadcast receivers must list the default category in their intent filter, because every
        // category on the intent has to match.
        action.addCategory(Intent.CATEGORY_DEFAULT);
        action.putExtra(VALUE, regId);

        sendBroadcast(action);
    }

    /**
     * Opens the vehicle screen when the id refers to a vehicle stored locally. Otherwise it opens
     * the vehicle list with SINGLE_TOP, so an existing top instance is reused. The vehicle id
     * extra is added in both cases.
     */
    private void sendNotification(Notification notification) {
        final NotificationCompat.Builder builder;
        Intent                           intent;
        PendingIntent                    pendingIntent;

        mNotificationManager =  (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

        if ((notification.vehicleId != null) && (Vehicle.get(getContentResolver(), notification.vehicleId) != null)) {
            intent = new Intent(this, VehicleActivity.class);
            intent.putExtra("vehicle_id", notification.vehicleId);
            intent.putExtra("_id", notification.id);
        }
        else {
            intent = new Intent(this, VehicleListActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        }
        if (notification.vehicleId != null) {
            intent.putExtra(INTENT_VEHICLE_ID, notification.vehicleId.intValue());
        }

        // Each call takes a new request code, so FLAG_UPDATE_CURRENT does not overwrite the extras
        // of earlier notifications' pending intents. The counter restarts at 0 when the process
        // restarts.
        pendingIntent = PendingIntent.getActivity(this, requestCode++, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // The type is non-null here because onReceive returns early for a null type.
        if (notification.type.equals("ProposeFriendship")) {
            builder = getProposeFriendshipBuilder(notification, pendingIntent);
        } else if (notification.type.equals("Alarm")) {
            builder = getAlarmBuilder(notification, pendingIntent);
		} else {
			builder = getNotificationBuilder(notification, pendingIntent);
		}

        // Using the row id gives each stored message its own system notification. With a null id
        // it falls back to 0, and such notifications replace one another.
        mNotificationManager.notify(notification.id != null ? notification.id : 0, builder.build());
    }

    /**
     * Builds a friendship invitation. Vibration starts immediately while building, separately from
     * the posted notification. The pattern waits 0 ms, vibrates 500 ms, pauses 300 ms, vibrates
     * 500 ms, and -1 means it does not repeat.
     */
    private NotificationCompat.Builder getProposeFriendshipBuilder(Notification notification, PendingIntent pendingIntent) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setContentTitle(getString(R.string.invitation))
                .setWhen(notification.getDate() != null ? notification.getDate().getTime() : System.currentTimeMillis())
                .setContentText(getFriendShipText(notification))
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);

        if (AppSettings.getBooleanKey("sound_popup_notification", true)) {
            builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        }

        if (AppSettings.getBooleanKey("vibration_popup_notification", true)) {
            Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            vibrator.vibrate(new long[]{0, 500, 300, 500}, -1);
        }

        builder.setSmallIcon((R.drawable.icon_location));
        builder.setColor(getResources().getColor(R.color.app_color));

        return builder;
    }

    private NotificationCompat.Builder getAlarmBuilder(Notification notification, PendingIntent pendingIntent) {
        NotificationCompat.Builder builder;
        Uri   uri;

        // The sound is a raw resource addressed by a fixed numeric id inside this app's package.
        uri     = Uri.parse("android.resource://" + getPackageName() + "/2131755008");
        builder = new NotificationCompat.Builder(this)
                .setContentTitle(notification.text)
                .setWhen(notification.getDate() != null ? notification.getDate().getTime() : System.currentTimeMillis())
                .setContentText(notification.description)
                .setContentIntent(pendingIntent)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(notification.description))
                .setAutoCancel(true);
        if (AppSettings.getBooleanKey("sound_popup_notification", true)) {
            builder.setSound(uri);
        }

        // The 3000 ms alarm vibration happens only when Utils reports silent or vibrate mode and
        // the vibration preference allows it.
        if (Utils.isSilentOrVibrateMode(getApplicationContext())){
            if (AppSettings.getBooleanKey("vibration_popup_notification", true)) {
                Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                vibrator.vibrate(3000);
            }
        }

        builder.setSmallIcon(R.drawable.icon_alert);
        builder.setColor(getResources().getColor(R.color.app_color));

        return  builder;
    }

    /**
     * Default builder for all other types; it applies the same sound and vibration preferences as
     * the invitation builder, plus expanded description text.
     */
    private NotificationCompat.Builder getNotificationBuilder(Notification notification, PendingIntent pendingIntent) {
        NotificationCompat.Builder  builder;

        builder = new NotificationCompat.Builder(this)
                .setContentTitle(notification.text)
                .setContentText(notification.description)
                .setWhen(notification.getDate() != null ? notification.getDate().getTime() : System.currentTimeMillis())
                .setContentIntent(pendingIntent)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(notification.description))
                .setAutoCancel(true);

        if (AppSettings.getBooleanKey("sound_popup_notification", true)) {
            builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        }

        if (AppSettings.getBooleanKey("vibration_popup_notification", true)) {
            Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            vibrator.vibrate(new long[]{0, 500, 300, 500}, -1);
        }

        builder.setSmallIcon((R.drawable.icon_location));
        builder.setColor(getResources().getColor(R.color.app_color));

        return builder;
    }

    /**
     * Uses the device contact's name when the phone number matches a contact with a non-empty
     * name, otherwise the raw phone number, followed by the localized request phrase.
     */
    private String getFriendShipText(final Notification notification) {
        String  text;

        if (ContactsManager.getInstance().hasContact(notification.friendPhone)) {
            DeviceContact contact = ContactsManager.getInstance().getContactByPhone(notification.friendPhone);
            text = (contact.name.equals("")  ? notification.friendPhone : contact.name) + " " + getString(R.string.message_want_to_know_where_you_located);
        }
        else {
            text = notification.friendPhone + " " + getString(R.string.message_want_to_know_where_you_located);
        }

        return text;
    }
}
