/*
 * Receives Firebase Cloud Messaging events: a new token is stored in preferences and app settings,
 * and each data push is parsed and, when the user is signed in, shown as a system notification.
 * onMessageReceived hands the push to createSendNotification, which builds the tap intent into the
 * pendingIntent field and then calls getNotificationBuilder. That method reads the field, so the
 * two must run in that order. Alarm pushes use their own channel with maximum priority and
 * optional sound and vibration, while other pushes use a second channel and may show the vehicle's
 * icon.
 */
package ru.dalbeza.project1.firebase;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.tasks.Task;
import com.google.firebase.installations.FirebaseInstallations;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import ru.dalbeza.project1.AppSettings;
import ru.dalbeza.project1.R;
import ru.dalbeza.project1.models.NotificationPush;
import ru.dalbeza.project1.models.Vehicle;
import ru.dalbeza.project1.ui.ObjectList.VehicleListActivity;
import ru.dalbeza.project1.util.Account;

public class UfinFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "UfinFirebaseMessagingService";
    String nameAlarm = "UfinFirebaseNotificationChannel_alarm";
    String idAlarm = "UfinNotificationChannel_alarm";
    String nameNotification = "UfinFirebaseNotificationChannel_notification";
    String idNotification = "UfinNotificationChannel_notification";
    String description = "For show push notification as Android Notification";
    /**
     * Static counter that gives each PendingIntent its own request code; it is shared by all
     * instances in the process and resets when the process restarts.
     */
    private static int intentId = 0;

    private NotificationManager mNotificationManager;
    NotificationCompat.Builder builder;
    PendingIntent pendingIntent;
    Intent intent;

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);

        // The token is kept in a private preferences file as well as in app settings.
        SharedPreferences preferences = getSharedPreferences("_", MODE_PRIVATE);
        preferences.edit().putString("fb", token).apply();
        Task<String> task = FirebaseInstallations.getInstance().getId();
        AppSettings.setFirebaseRegistrationId(token);
        // The installation id arrives asynchronously
        task.addOnSuccessListener(id -> AppSettings.setFirebaseAppId(id));
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {

        // Any exception from parsing or showing the push is logged, and the push is then not
        // shown.
        try {
            if (message.getData() != null) {
                NotificationPush push = new NotificationPush(message.getData());
                // Pushes that arrive while signed out are parsed but dropped.
                if (Account.isSignIn()) {
                    createSendNotification(push);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to show push notification", e);
        }
    }

    private void createSendNotification(NotificationPush notificationModel) {
        // A push with empty text shows nothing; null text would throw, and the caller would log
        // it.
        if (notificationModel.getText().length() == 0) {
            return;
        }
        // The manager is fetched once and reused by getNotificationBuilder.
        if (mNotificationManager == null) {
            mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }
        intent = new Intent(this, VehicleListActivity.class);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        // Starts the list screen in a fresh task, clearing any existing one.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Only positive vehicle ids are passed, so zero or a negative id means no vehicle.
        if (notificationModel.getVehicleId() > 0) {
            intent.putExtra("firebase_intent_vehicle_id", notificationModel.getVehicleId());
        }
        // A new request code for each push keeps FLAG_CANCEL_CURRENT from cancelling the intent of
        // a notification already shown; for example, pushes with codes 0 and 1 each keep their own
        // vehicle extra.
        pendingIntent = PendingIntent.getActivity(this, intentId++, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT);
        getNotificationBuilder(notificationModel);
    }


    private void getNotificationBuilder(NotificationPush notificationModel) {
        if (notificationModel == null) {
            return;
        }

        Uri soundUri = Uri.parse("android.resource://" + getApplicationContext().getPackageName() + "/2131755008");


        // A null type counts as an ordinary notification.
        boolean isAlarm = notificationModel.getType() != null && NotificationPush.NotificationType.Alarm.equals(notificationModel.getType());

        // Each channel is looked up first and created only once per id; both use high importance.
        NotificationChannel channel1 = mNotificationManager.getNotificationChannel(isAlarm ? idAlarm : idNotification);
        if (channel1 == null) {
            channel1 = new NotificationChannel(isAlarm ? idAlarm : idNotification, isAlarm ? nameAlarm : nameNotification, NotificationManager.IMPORTANCE_HIGH);
            channel1.setDescription(description);
            mNotificationManager.createNotificationChannel(channel1);
        }

        builder = new NotificationCompat.Builder(this, isAlarm ? idAlarm : idNotification);
        builder.setContentTitle(notificationModel.getTitle())
                .setWhen(notificationModel.getDate().getTime())
                .setContentText(notificationModel.getText())
                .setContentIntent(pendingIntent)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(notificationModel.getText()));


        if (isAlarm) {
            // Sound and vibration play only for alarms, and each defaults to on when its setting
            // is absent.
            if (AppSettings.getBooleanKey("sound_popup_notification", true)) {
                // A failure to play the ringtone is printed and does not stop the notification.
                try {
                    Ringtone ringtone = RingtoneManager.getRingtone(getApplicationContext(), soundUri);
                    ringtone.play();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (AppSettings.getBooleanKey("vibration_popup_notification", true)) {
                vibratePhoneNotificationAppear();
            }
        }

        if (isAlarm) {
            builder.setSmallIcon(R.drawable.icon_alert_small);
            builder.setPriority(NotificationCompat.PRIORITY_MAX);
        } else {
            builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
            if (notificationModel.getVehicleId() > 0) {
                // The vehicle is looked up through the content resolver; if it is found, its icon
                // becomes the large icon, otherwise the app colour tints the small icon.
                Vehicle vehicle = Vehicle.get(getContentResolver(), notificationModel.getVehicleId());
                if (vehicle != null) {
                    builder.setSmallIcon(R.drawable.icon_app_small);
                    Bitmap b = vehicle.getIconWOLabelWOCourse(getApplicationContext());
                    builder.setLargeIcon(b);
                } else {
                    builder.setSmallIcon(R.drawable.icon_app_small);
                    builder.setColor(getResources().getColor(isAlarm ? R.color.battery_yellow : R.color.app_color));
                }
            } else {
                builder.setSmallIcon(R.drawable.icon_app_small);
                builder.setColor(getResources().getColor(isAlarm ? R.color.battery_yellow : R.color.app_color));
            }
        }

        builder.setShowWhen(true);
        Notification notification = builder.build();
        // The push id is the notification id, so a later push with the same id replaces the one
        // already shown.
        mNotificationManager.notify(notificationModel.getId(), notification);
    }

    private void vibratePhoneNotificationAppear() {
        Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

        if (v == null) {
            return;
        }

        // Starts at once, vibrates 500 ms, pauses 300 ms and vibrates 500 ms, 1.3 s in total; -1
        // means no repeat.
        long[] pattern = {0, 500, 300, 500};
        VibrationEffect vibe = VibrationEffect.createWaveform(pattern, -1);
        v.vibrate(vibe);
    }
}
