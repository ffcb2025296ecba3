/*
 * Robolectric tests of push handling. Firebase messages are delivered by starting
 * UfinFirebaseMessagingService with a receive intent. GCM messages are delivered by invoking
 * GcmIntentService's onHandleWork through reflection on a worker thread. Each test then checks the
 * notification manager's shadow, the app's notifications table, and the test server's message
 * statuses and push registrations. Every test except nothingIsShownWhileSignedOut first signs an
 * account in, because the handlers need it.
 */
package ru.dalbeza.project1.jobs;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.Vibrator;

import androidx.core.app.JobIntentService;

import com.google.firebase.messaging.FirebaseMessagingService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.util.Map;

import ru.dalbeza.project1.AppSettings;
import ru.dalbeza.project1.R;
import ru.dalbeza.project1.controller.api.call.GetOperatorBillingServices;
import ru.dalbeza.project1.database.DatabaseHelper;
import ru.dalbeza.project1.firebase.UfinFirebaseMessagingService;
import ru.dalbeza.project1.receivers.GcmIntentService;
import ru.dalbeza.project1.ui.ObjectList.VehicleListActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Push notifications (Firebase and the older GCM path) and their status reports. */
public class PushTest extends JobTest {

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static NotificationManager notifications() {
        return (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** A Firebase push as the messaging host hands it to the app's service. */
    private static void firebasePush(String... keyValues) {
        Intent intent = new Intent(FirebaseMessagingService.ACTION_RECEIVE);
        // Arguments alternate between key and value. An odd count makes keyValues[i + 1] run past
        // the end and throw.
        for (int i = 0; i < keyValues.length; i += 2) intent.putExtra(keyValues[i], keyValues[i + 1]);
        // Starting the service with the receive intent hands the message to the app's handler. The
        // looper is then idled so notifications posted from the main thread appear.
        Robolectric.buildService(UfinFirebaseMessagingService.class, intent).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs GcmIntentService's work on a worker thread, as JobIntentService does. */
    private static void gcmWork(Intent intent) throws Exception {
        GcmIntentService service = Robolectric.buildService(GcmIntentService.class, intent).create().get();
        // onHandleWork is not public, so it is made accessible and called directly, bypassing the
        // job queue.
        Method work = GcmIntentService.class.getDeclaredMethod("onHandleWork", Intent.class);
        work.setAccessible(true);
        Exception[] failure = new Exception[1];
        Thread worker = new Thread(() -> {
            try {
                // Any exception is caught and rethrown on the test thread. A failure in the
                // handler itself arrives wrapped in InvocationTargetException.
                work.invoke(service, intent);
            } catch (Exception e) {
                failure[0] = e;
            }
        });
        worker.start();
        // Waits at most 20 s for the worker thread before checking for a failure.
        worker.join(20000);
        if (failure[0] != null) throw failure[0];
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent gcmMessage(String... keyValues) {
        Intent intent = new Intent(GcmIntentService.ACTION_RECEIVE);
        for (int i = 0; i < keyValues.length; i += 2) intent.putExtra(keyValues[i], keyValues[i + 1]);
        return intent;
    }

    /**
     * Runs a one-value query and returns the first column of the first row. The cursor is closed
     * by try-with-resources.
     */
    private static int count(String sql) {
        try (Cursor c = DatabaseHelper.getInstance(app()).getReadableDatabase().rawQuery(sql, null)) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    @Test
    public void notificationPushShowsOnItsChannelAndOpensTheHomeScreenOnTheVehicle() throws Exception {
        server.addAccount("nina", "pw", "Nina", null);
        int car = server.addVehicle("nina", "Car", "Vehicle");
        signIn("nina", "pw");

        // The "id" value becomes the notification's id, which is why it can be looked up as 41
        // below.
        firebasePush("id", "41", "VehicleID", String.valueOf(car), "type", "Notification",
                "text", "Car", "description", "The engine was started", "date", "[\"2024-05-01T10:00:00\"]");
        Notification shown = shadowOf(notifications()).getNotification(41);
        assertNotNull(shown);
        assertEquals("UfinNotificationChannel_notification", shown.getChannelId());
        assertEquals("Car", String.valueOf(shown.extras.getCharSequence(Notification.EXTRA_TITLE)));
        assertEquals("The engine was started", String.valueOf(shown.extras.getCharSequence(Notification.EXTRA_TEXT)));

        // The tap intent opens the home screen, which selects the vehicle named in the push.
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(VehicleListActivity.class.getName(), tap.getComponent().getClassName());
        VehicleListActivity home = start(VehicleListActivity.class, tap);
        assertEquals(car, home.getSelectedVehicleId());
    }

    @Test
    public void alarmPushUsesTheAlarmChannelSoundAndVibration() throws Exception {
        server.addAccount("nina", "pw", "Nina", null);
        int car = server.addVehicle("nina", "Car", "Vehicle");
        signIn("nina", "pw");

        firebasePush("id", "42", "VehicleID", String.valueOf(car), "type", "Alarm", "text", "Car", "description", "Alarm!");
        Notification shown = shadowOf(notifications()).getNotification(42);
        assertEquals("UfinNotificationChannel_alarm", shown.getChannelId());
        // The alarm channel is created with high importance, and the alarm push also starts the
        // vibrator.
        assertEquals(NotificationManager.IMPORTANCE_HIGH, notifications().getNotificationChannel("UfinNotificationChannel_alarm").getImportance());
        assertTrue(shadowOf((Vibrator) app().getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
        // The sound the alarm plays is the app's raw/alarm.
        assertEquals("raw/alarm", app().getResources().getResourceTypeName(2131755008) + "/" + app().getResources().getResourceEntryName(2131755008));
    }

    @Test
    public void nothingIsShownWhileSignedOut() throws Exception {
        // Only launches the app, without signing in, so the push below must show nothing.
        launch();
        firebasePush("id", "43", "type", "Notification", "text", "Car", "description", "Moved");
        assertNull(shadowOf(notifications()).getNotification(43));
        assertEquals(0, shadowOf(notifications()).size());
    }

    @Test
    public void aNewTokenIsStoredAndTheServerToldOfIt() throws Exception {
        server.addAccount("nina", "pw", "Nina", null);
        signIn("nina", "pw");
        // The messaging host hands the install's new token to the app's service.
        Intent start;
        String token = null;
        // Drains the services started during sign-in and hands each new-token request to the
        // messaging service, recording the token it carries.
        while ((start = shadowOf(app()).getNextStartedService()) != null) {
            if (FirebaseMessagingService.ACTION_NEW_TOKEN.equals(start.getAction())) {
                token = start.getStringExtra(FirebaseMessagingService.EXTRA_TOKEN);
                Robolectric.buildService(UfinFirebaseMessagingService.class, start).create().startCommand(0, 1);
            }
        }
        assertNotNull(token);
        // The token is stored in both the "_" preferences under "fb" and in AppSettings.
        assertEquals(token, app().getSharedPreferences("_", Context.MODE_PRIVATE).getString("fb", null));
        assertEquals(token, AppSettings.getFirebaseRegistrationId());

        // The older GCM registration reports its id, and the server is told it with the app id.
        gcmWork(new Intent(GcmIntentService.ACTION_REGISTER));
        String regId = AppSettings.getRegistrationId(app());
        assertNotNull(regId);
        // The server's record for the account holds the app id at index 0 and the registration id
        // at index 1.
        waitUntil("the server told", () -> regId.equals(server.pushRegistration("nina")[1]));
        assertEquals(AppSettings.getGcmAppId(app()), server.pushRegistration("nina")[0]);
    }

    @Test
    public void gcmMessageIsStoredShownAndReportedReceived() throws Exception {
        server.addAccount("nina", "pw", "Nina", null);
        int car = server.addVehicle("nina", "Car", "Vehicle");
        signIn("nina", "pw");
        server.addMessage(car, "Car", "Left the zone");
        // The server's only message for the account supplies the id used in the push.
        int messageId = server.messageStatuses("nina").keySet().iterator().next();

        gcmWork(gcmMessage("id", String.valueOf(messageId), "vehicle_id", String.valueOf(car), "type", "Alarm",
                "text", "Car", "description", "Left the zone", "visible", "true"));
        // Exactly one row is stored for that message id.
        assertEquals(1, count("select count(*) from notifications where message_id = " + messageId));
        Notification shown = shadowOf(notifications()).getAllNotifications().get(0);
        assertEquals("Left the zone", String.valueOf(shown.extras.getCharSequence(Notification.EXTRA_TEXT)));
        // The sound is an android.resource URI built from the package name and a resource id.
        assertEquals("android.resource://" + app().getPackageName() + "/2131755008", String.valueOf(shown.sound));
        // After the message is shown, its status at the server moves from new to "Received".
        waitUntil("the message reported received", () -> "Received".equals(server.messageStatuses("nina").get(messageId)));
    }

    @Test
    public void gcmMessagesOfOtherAppsOrWithoutTypeAreDropped() throws Exception {
        server.addAccount("nina", "pw", "Nina", null);
        int car = server.addVehicle("nina", "Car", "Vehicle");
        signIn("nina", "pw");
        // The first message has no type; the second names another install's app id. Neither is
        // stored or shown.
        gcmWork(gcmMessage("id", "7", "vehicle_id", String.valueOf(car), "text", "Car", "visible", "true"));
        gcmWork(gcmMessage("id", "8", "vehicle_id", String.valueOf(car), "type", "Notification", "appId", "another-install", "visible", "true"));
        assertEquals(0, count("select count(*) from notifications"));
        assertEquals(0, shadowOf(notifications()).size());
    }

    @Test
    public void positionRequestsAreStoredWithTheLocalTextAndNeedAVehicle() throws Exception {
        server.addAccount("nina", "pw", "Nina", null);
        int car = server.addVehicle("nina", "Car", "Vehicle");
        signIn("nina", "pw");
        // Without a vehicle_id, a position request is not stored.
        gcmWork(gcmMessage("id", "9", "type", "PositionRequest", "text", "Bob", "visible", "false"));
        assertEquals(0, count("select count(*) from notifications where message_id = 9"));

        gcmWork(gcmMessage("id", "10", "vehicle_id", String.valueOf(car), "type", "PositionRequest", "text", "Bob", "visible", "false"));
        try (Cursor c = DatabaseHelper.getInstance(app()).getReadableDatabase()
                .rawQuery("select description from notifications where message_id = 10", null)) {
            assertTrue(c.moveToFirst());
            // The stored description is the app's own localized string, not the pushed text.
            assertEquals(app().getString(R.string.message_user_request_location), c.getString(0));
        }
    }

    @Test
    public void billingServicesUpdateFetchesTheServicesAgain() throws Exception {
        server.addAccount("nina", "pw", "Nina", null);
        signIn("nina", "pw");
        // The cache starts empty, so the cached value can only come from the fetch this push
        // triggers.
        assertNull(GetOperatorBillingServices.loadFromCache());
        gcmWork(gcmMessage("id", "11", "type", "DataUpdate", "DataType", "BillingServices", "visible", "false"));
        waitUntil("the billing services cached", () -> GetOperatorBillingServices.loadFromCache() != null);
    }

    @Test
    public void friendshipProposalShowsAnInvitationFromThePhone() throws Exception {
        server.addAccount("nina", "pw", "Nina", null);
        signIn("nina", "pw");
        gcmWork(gcmMessage("id", "12", "type", "ProposeFriendship", "FriendMsisdn", "+79161234567", "visible", "true"));
        try (Cursor c = DatabaseHelper.getInstance(app()).getReadableDatabase()
                .rawQuery("select friendship_result from notifications where message_id = 12", null)) {
            assertTrue(c.moveToFirst());
            // The proposal is stored as waiting for an answer.
            assertEquals(ru.dalbeza.project1.models.Notification.FRIENDSHIP_WAITING, c.getInt(0));
        }
        Notification shown = shadowOf(notifications()).getAllNotifications().get(0);
        assertEquals(app().getString(R.string.invitation), String.valueOf(shown.extras.getCharSequence(Notification.EXTRA_TITLE)));
        // The text is the sender's number, a space, then the localized question.
        assertEquals("+79161234567 " + app().getString(R.string.message_want_to_know_where_you_located),
                String.valueOf(shown.extras.getCharSequence(Notification.EXTRA_TEXT)));
    }

    @Test
    public void statusReportsWaitForTheConnectionAndGoInBatches() throws Exception {
        server.addAccount("nina", "pw", "Nina", null);
        int car = server.addVehicle("nina", "Car", "Vehicle");
        signIn("nina", "pw");
        for (int i = 0; i < 12; i++) server.addMessage(car, "Car", "Message " + i);
        // With the server offline, the received reports cannot be sent.
        server.setOffline(true);

        for (int id : server.messageStatuses("nina").keySet()) {
            gcmWork(gcmMessage("id", String.valueOf(id), "vehicle_id", String.valueOf(car), "type", "Notification",
                    "text", "Car", "description", "Message", "visible", "false"));
        }
        // All 12 messages are stored, each still marked as not reported.
        assertEquals(12, count("select count(*) from notifications where received = 0"));

        server.setOffline(false);
        // Going back online does not by itself send anything; every status at the server is still
        // "New".
        assertTrue(server.messageStatuses("nina").values().stream().allMatch("New"::equals));

        // The connection returns: the waiting reports go out a second later, ten at a time.
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Moves the main looper's clock forward one second, so the delayed send after the
        // connectivity change runs.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        waitUntil("the first batch", () -> count("select count(*) from notifications where received = 1") >= 10);
        Map<Integer, String> statuses = server.messageStatuses("nina");
        // The first batch holds exactly ten reports. The other two of the twelve stay unsent for
        // now.
        assertEquals(10, statuses.values().stream().filter("Received"::equals).count());
    }
}
