/*
 * Tests the vehicle card, VehicleActivity, and the screens for sharing access that open from it,
 * against the shared test server. Each test seeds accounts, vehicles, positions, sensor values or
 * rights on server and signs in. openCard then reaches the card through the home list's context
 * menu, by way of contextMenu. Screens are read with screenText, which lays out the window and
 * collects its visible texts, and waits go through helpers built on waitUntil: waitForText, row,
 * alertWith and waitForToast. Results are checked on the screen and on server state. Contacts is a
 * content provider over an in-memory SQLite table; contacts() registers it on the contacts
 * authority and grants the read permission, so the app's contact reading finds the test's names
 * and numbers.
 */
package ru.dalbeza.project1.jobs;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.widget.ListView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.fakes.RoboMenuItem;

import ru.dalbeza.project1.R;
import ru.dalbeza.project1.models.Vehicle;
import ru.dalbeza.project1.ui.ObjectList.VehicleListActivity;
import ru.dalbeza.project1.ui.ObjectList.VehicleListFragment;
import ru.dalbeza.project1.ui.object.VehicleActivity;
import ru.dalbeza.project1.ui.object.access.AddAccessActivity;
import ru.dalbeza.project1.ui.object.access.AskAccessActivity;
import ru.dalbeza.project1.ui.object.rights.RightVehicleEditFragment2;
import ru.dalbeza.project1.ui.object.rule.RuleListActivity;
import ru.dalbeza.project1.ui.softtracker.TrackerIntervalListActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The vehicle card and sharing access. */
public class VehicleCardTest extends JobTest {

    /**
     * JUnit makes a new instance for each test method, so each test gets its own NOW; seeded
     * positions and sensor values are stamped 60000 ms, one minute, before it.
     */
    final long NOW = System.currentTimeMillis();

    /** The texts the activity's window shows, laid out as on a phone. */
    static String screenText(Activity activity) {
        // The whole window is measured at exactly 1080 px wide and at most 4000 px high, then laid
        // out. This creates and binds list rows, which exist only after layout, before their texts
        // are read.
        View decor = activity.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
        decor.layout(0, 0, 1080, decor.getMeasuredHeight());
        StringBuilder text = new StringBuilder();
        collect(decor, text);
        return text.toString();
    }

    /**
     * Depth-first walk in child order. A view that is not VISIBLE is skipped along with its whole
     * subtree. Each TextView's text, buttons included, is followed by " | ", so a label and the
     * value laid out after it read as "BatteryLevel | 87".
     */
    private static void collect(View view, StringBuilder text) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) text.append(((TextView) view).getText()).append(" | ");
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), text);
    }

    void waitForText(Activity activity, String expected) {
        // The screen text in the failure message is taken once, when the wait starts, not when it
        // gives up.
        waitUntil("the screen to show " + expected + "; it shows " + screenText(activity), () -> screenText(activity).contains(expected));
    }

    /** Picks an item of a vehicle's context menu on the home list, as its row's menu button does. */
    void contextMenu(VehicleListActivity home, int vehicleId, int item) {
        // One-element arrays carry the fragment and the button out of the lambda, which can only
        // capture effectively final locals.
        VehicleListFragment[] list = new VehicleListFragment[1];
        View[] button = new View[1];
        // Each try finds the list fragment, forces a 1080×4000 layout of its RecyclerView so rows
        // are bound, and looks for the menu button whose tag is a Vehicle with the wanted id. It
        // keeps trying until the fragment, its recyclerView and that row all exist; if several
        // rows match, the last one is kept.
        waitUntil("the vehicle's row", () -> {
            for (Fragment f : home.getSupportFragmentManager().getFragments())
                if (f instanceof VehicleListFragment) list[0] = (VehicleListFragment) f;
            if (list[0] == null || list[0].recyclerView == null) return false;
            RecyclerView rv = list[0].recyclerView;
            rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
            rv.layout(0, 0, 1080, 4000);
            for (int i = 0; i < rv.getChildCount(); i++) {
                View b = rv.getChildAt(i).findViewById(R.id.object_context_menu_button);
                if (b != null && b.getTag() instanceof Vehicle && ((Vehicle) b.getTag()).id == vehicleId) button[0] = b;
            }
            return button[0] != null;
        });
        // The row's button is clicked as a user would click it, and the item id is then given to
        // the fragment's onContextItemSelected through a RoboMenuItem.
        button[0].performClick();
        list[0].onContextItemSelected(new RoboMenuItem(item));
    }

    VehicleActivity openCard(String login, int vehicleId) throws Exception {
        // Every account in this class is seeded with the password "pw", and openCard relies on it.
        VehicleListActivity home = signIn(login, "pw");
        contextMenu(home, vehicleId, R.id.cm_properties);
        return next(VehicleActivity.class);
    }

    /** The phone's contact book: a provider on the contacts authority over an SQLite table. */
    public static class Contacts extends ContentProvider {
        /**
         * Each provider instance owns one database, which onCreate creates.
         */
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            // With no file name, create gives a memory-backed database, so the contact book exists
            // only as long as this provider.
            db = SQLiteDatabase.create(null);
            // The columns are the Phone data fields the app reads, with data1 holding the number.
            db.execSQL("CREATE TABLE phones (_id INTEGER PRIMARY KEY, display_name TEXT, contact_id INTEGER, data1 TEXT, photo_thumb_uri TEXT)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // The URI is ignored: every query reads the phones table, passing through the caller's
            // projection, selection, arguments and sort order.
            return db.query("phones", projection, selection, args, null, null, sortOrder);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The new row id is appended to the given URI; SQLiteDatabase.insert returns -1 when
            // the insert fails.
            return Uri.withAppendedPath(uri, String.valueOf(db.insert("phones", null, values)));
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // Deletes and updates change nothing and report zero rows, since the tests only insert
            // and read.
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** Puts the contacts (name, phone, …) into the phone's contact book and lets the app read it. */
    static void contacts(String... namesAndPhones) {
        // setupContentProvider creates the provider, runs its onCreate and registers it under
        // ContactsContract.AUTHORITY.
        Contacts book = Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        // Arguments come in pairs, name then phone. contact_id is i / 2 + 1, so the first pair
        // gets 1 and the second gets 2. An odd count fails with an index error on the last name.
        for (int i = 0; i < namesAndPhones.length; i += 2) {
            ContentValues v = new ContentValues();
            v.put("display_name", namesAndPhones[i]);
            v.put("contact_id", i / 2 + 1);
            v.put("data1", namesAndPhones[i + 1]);
            book.insert(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, v);
        }
        // Granting READ_CONTACTS lets the app's permission check pass without a dialog.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
    }

    /** The row of a list that shows the text. */
    View row(Activity activity, ListView list, String text) {
        // Each try calls screenText only to lay out the window so list children exist, then
        // collects each row's visible texts and keeps the last row that contains the text.
        View[] found = new View[1];
        waitUntil("a row with " + text + "; the screen shows " + screenText(activity), () -> {
            screenText(activity);
            for (int i = 0; i < list.getChildCount(); i++) {
                StringBuilder t = new StringBuilder();
                collect(list.getChildAt(i), t);
                if (t.toString().contains(text)) found[0] = list.getChildAt(i);
            }
            return found[0] != null;
        });
        return found[0];
    }

    AlertDialog alertWith(String text) {
        // Only the latest alert dialog counts, and only while it is showing and its text contains
        // the wanted words, so an older dialog cannot satisfy the wait.
        waitUntil("a dialog with " + text, () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing() && dialogText(ShadowAlertDialog.getLatestAlertDialog()).contains(text));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    void waitForToast(String text) {
        // The latest toast in the failure message is the one at the time the wait starts.
        waitUntil("the toast " + text + " (last: " + ShadowToast.getTextOfLatestToast() + ")", () -> ShadowToast.showedToast(text));
    }

    int annaWithVan() {
        // Seeds the card owner, using the same number that aMalformedOrOwnNumberGetsTheAppsMessage
        // enters in another format as the user's own. It also adds a vehicle with one position a
        // minute old; the card shows the 40 in that call as the speed.
        server.addAccount("anna", "pw", "Anna", "+79160000001");
        int car = server.addVehicle("anna", "Blue van", "Vehicle");
        server.addPosition(car, NOW - 60000, 55.75, 37.61, 40, 90);
        return car;
    }

    @Test
    public void cardShowsTheVehicle() throws Exception {
        int car = annaWithVan();
        server.addAccount("boris", "pw", "Boris", "+79161234567");
        // A sensor reading, the paid flag and a second account with access, so the card has
        // battery, tariff and access sections to show.
        server.addSensorValue(car, "BatteryLevel", NOW - 60000, 87);
        server.setPaid(car, true);
        server.grantAccess(car, "boris");
        VehicleActivity card = openCard("anna", car);
        // Waiting for the access holder's name means the access list has loaded before the whole
        // screen is read once below.
        waitForText(card, "Boris");
        String shown = screenText(card);
        assertTrue(shown, shown.contains("Blue van"));
        assertTrue(shown, shown.contains("40 " + card.getString(R.string.kmph)));
        assertTrue(shown, shown.contains("55.75000, 37.61000"));     // the address the server gives
        assertTrue(shown, shown.contains("BatteryLevel | 87"));
        // A substring check, so it holds whether or not the card shows the leading plus.
        assertTrue(shown, shown.contains("79161234567"));
        assertTrue(shown, shown.contains(card.getString(R.string.tariff)));
    }

    @Test
    public void rightsAreEditedAndAccessRemoved() throws Exception {
        int car = annaWithVan();
        server.addAccount("boris", "pw", "Boris", "+79161234567");
        server.grantAccess(car, "boris");
        VehicleActivity card = openCard("anna", car);
        // Tapping the person's row opens the rights list, and the wait holds until that list has
        // more than one right.
        row(card, card.findViewById(R.id.access_layout_lv), "Boris").performClick();
        waitUntil("the rights", () -> card.findViewById(R.id.lv_list_right) != null
                && ((ListView) card.findViewById(R.id.lv_list_right)).getAdapter().getCount() > 1);
        ListView rights = card.findViewById(R.id.lv_list_right);
        // grant the track history to Boris
        switchRight(card, rights, "PathAccess");
        waitUntil("the right granted on the server", () -> server.rights(car, "boris").contains("PathAccess"));
        waitForToast(card.getString(R.string.right_save_to_server_ok));
        // taking the access away asks first, then removes every right and the person from the card
        switchRight(card, rights, "VehicleAccess");
        alertWith(card.getString(R.string.delete_user_rights)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil("the access removed on the server", () -> server.rights(car, "boris").isEmpty());
        waitUntil("Boris gone from the card", () -> !screenText(card).contains("Boris"));
    }

    /**
     * screenText is called only to lay out the list. A ListView holds children for visible rows
     * only, so adapter position i is child i minus getFirstVisiblePosition(). An unknown key ends
     * in an AssertionError.
     */
    private void switchRight(Activity activity, ListView rights, String key) {
        screenText(activity);
        for (int i = 0; i < rights.getAdapter().getCount(); i++) {
            if (((RightVehicleEditFragment2.ObjectRightForSave) rights.getAdapter().getItem(i)).getKey().equals(key)) {
                rights.getChildAt(i - rights.getFirstVisiblePosition()).findViewById(R.id.cb_rule_item).performClick();
                return;
            }
        }
        throw new AssertionError("no right " + key);
    }

    private AddAccessActivity openAddAccess(VehicleActivity card) {
        click(card, R.id.add_access);
        // The add-access choice opens as a dialog titled with the add_access string, and its first
        // item leads to AddAccessActivity.
        AlertDialog choice = alertWith(card.getString(R.string.add_access));
        shadowOf(choice).clickOnItem(0);
        return next(AddAccessActivity.class);
    }

    @Test
    public void aContactGetsAccess() throws Exception {
        int car = annaWithVan();
        server.addAccount("boris", "pw", "Boris", "+79161234567");
        // The numbers are written with spaces and dashes, unlike the account's phone; the first is
        // still expected to reach that account on the server.
        contacts("Boris", "+7 916 123-45-67", "Vera", "+7 903 555-44-33");
        VehicleActivity card = openCard("anna", car);
        AddAccessActivity add = openAddAccess(card);
        ListView list = add.findViewById(R.id.listView);
        row(add, list, "Boris").findViewById(R.id.add_access_btn).performClick();
        waitUntil("Boris's access", () -> server.rights(car, "boris").contains("VehicleAccess"));
        waitForToast(add.getString(R.string.access_person_AccessGranted));
        // Vera has no account yet: her access waits for the app on her phone
        row(add, list, "Vera").findViewById(R.id.add_access_btn).performClick();
        waitForToast(add.getString(R.string.access_granted));
    }

    @Test
    public void aMalformedOrOwnNumberGetsTheAppsMessage() throws Exception {
        int car = annaWithVan();
        // The first number has too many digits. The second is the signed-in owner's own phone,
        // written in another format.
        contacts("Long", "+7 916 123 45 67 89 01 23", "Me", "+7 916 000-00-01");
        VehicleActivity card = openCard("anna", car);
        AddAccessActivity add = openAddAccess(card);
        ListView list = add.findViewById(R.id.listView);
        row(add, list, "Long").findViewById(R.id.add_access_btn).performClick();
        waitForToast(add.getString(R.string.access_person_InvalidMsisdn));
        row(add, list, "Me").findViewById(R.id.add_access_btn).performClick();
        waitForToast(add.getString(R.string.access_person_UnableToInviteSelf));
    }

    /** AskAccessActivity has no caller in the current screens: it is started as the older home screen did. */
    @Test
    public void askingANewUserSharesTheInvitation() throws Exception {
        annaWithVan();
        contacts("Vera", "+7 903 555-44-33");
        signIn("anna", "pw");
        // the phone book as the app read it before (AddAccessActivity reads it; this screen only shows it)
        ru.dalbeza.project1.controller.ContactsManager.getInstance().readContactBook(RuntimeEnvironment.getApplication());
        // The contact book is read in the background, so the wait holds until the filtered list is
        // no longer empty.
        waitUntil("the phone book read", () -> !ru.dalbeza.project1.controller.ContactsManager.getInstance().getContactsWithFilter().isEmpty());
        AskAccessActivity ask = start(AskAccessActivity.class, new Intent(RuntimeEnvironment.getApplication(), AskAccessActivity.class));
        row(ask, ask.findViewById(R.id.listView), "Vera").findViewById(R.id.ask_access_btn).performClick();
        Intent[] shared = new Intent[1];
        // Each poll takes one started activity off the queue, so activities started before the
        // share sheet are passed over until a chooser appears.
        waitUntil("the share sheet", () -> (shared[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null
                && Intent.ACTION_CHOOSER.equals(shared[0].getAction()));
        assertEquals(Intent.ACTION_CHOOSER, shared[0].getAction());
        // The chooser wraps the intent it offers in EXTRA_INTENT, and the text sent is read from
        // there.
        Intent send = shared[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(ask.getString(R.string.message_i_want_get_access_to_you_location), send.getStringExtra(Intent.EXTRA_TEXT));
    }

    private void confirm(Activity activity) {
        // The question is a fragment found by its tag. The wait also requires its view, because
        // the yes button is looked up in that view.
        ru.dalbeza.project1.ui.dialogs.CustomDialog[] d = new ru.dalbeza.project1.ui.dialogs.CustomDialog[1];
        waitUntil("the question", () -> (d[0] = (ru.dalbeza.project1.ui.dialogs.CustomDialog) ((androidx.fragment.app.FragmentActivity) activity)
                .getSupportFragmentManager().findFragmentByTag("custom_dialog_fragment")) != null && d[0].getView() != null);
        d[0].getView().findViewById(R.id.button_yes).performClick();
    }

    /** A vehicle that never sent a position is deleted; one with a track is only hidden. */
    @Test
    public void vehicleIsDeletedOrHidden() throws Exception {
        int car = annaWithVan();
        // The spare tracker gets no position, unlike the van, and this difference decides between
        // deleting and hiding.
        int spare = server.addVehicle("anna", "Spare tracker", "Tracker");
        VehicleListActivity home = signIn("anna", "pw");
        contextMenu(home, spare, R.id.cm_properties);
        VehicleActivity card = next(VehicleActivity.class);
        shadowOf(card).clickMenuItem(R.id.action_delete);
        confirm(card);
        // The server must lose the vehicle, and the card must close itself.
        waitUntil("the vehicle deleted", () -> !server.hasVehicle(spare) && card.isFinishing());
        contextMenu(home, car, R.id.cm_properties);
        VehicleActivity van = next(VehicleActivity.class);
        shadowOf(van).clickMenuItem(R.id.action_delete);
        confirm(van);
        waitUntil("the vehicle hidden", () -> server.hides("anna", car) && van.isFinishing());
        // Hiding is recorded for the user only, and the vehicle itself stays on the server.
        assertTrue(server.hasVehicle(car));
    }

    @Test
    public void cardOpensRulesAndTimetable() throws Exception {
        server.addAccount("anna", "pw", "Anna", "+79160000001");
        int phone = server.addVehicle("anna", "My phone", "Smartphone");
        server.addPosition(phone, NOW - 60000, 55.75, 37.61, 0, 0);
        VehicleActivity card = openCard("anna", phone);
        // The card fills in after loading, so the wait holds until the timetable row is actually
        // shown for this smartphone.
        waitUntil("the timetable row", () -> card.findViewById(R.id.tracking_intervals).isShown());
        click(card, R.id.tracking_intervals);
        // The vehicle id is passed in the "vehicle_id" extra; the default of -1 would fail the
        // comparison.
        assertEquals(phone, next(TrackerIntervalListActivity.class).getIntent().getIntExtra("vehicle_id", -1));
        shadowOf(card).clickMenuItem(R.id.action_set_rules);
        assertEquals(phone, next(RuleListActivity.class).getIntent().getIntExtra("vehicle_id", -1));
    }

    /** The photo button asks for the gallery, picks an image and sends it as the vehicle's Image. */
    @Test
    public void photoPickedFromTheGalleryGoesToTheServer() throws Exception {
        int car = annaWithVan();
        VehicleActivity card = openCard("anna", car);
        click(card, R.id.photo_edit_button);
        // Under Robolectric the permission request is recorded rather than shown, so the grant and
        // the callback are delivered by hand next.
        ShadowActivity.PermissionsRequest asked = shadowOf(card).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_MEDIA_IMAGES, asked.requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        // The same request code and permissions are passed back with a granted result, as the
        // system would return them.
        card.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent[] pick = new Intent[1];
        // Started activities are taken off the queue until one carries ACTION_PICK.
        waitUntil("the gallery", () -> (pick[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null
                && Intent.ACTION_PICK.equals(pick[0].getAction()));
        // the gallery gives back a small PNG
        java.io.File png = java.io.File.createTempFile("photo", ".png");
        // A blank 40×30 RGB image is encoded as PNG with the JVM's ImageIO into a temporary file.
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(40, 30, java.awt.image.BufferedImage.TYPE_INT_RGB);
        javax.imageio.ImageIO.write(image, "png", png);
        // The pick result carries a file URI to that PNG, as a gallery would return one.
        shadowOf(card).receiveResult(pick[0], Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        // The wait holds until the vehicle's Image attribute on the server is set and not empty.
        waitUntil("the photo on the server", () -> server.attribute(car, "Image") != null && !server.attribute(car, "Image").isEmpty());
    }
}
