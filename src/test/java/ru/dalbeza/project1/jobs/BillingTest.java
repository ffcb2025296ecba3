/*
 * Drives the app's billing screens against a test server that each test seeds with an account,
 * email, balance and vehicles. It then checks both what the screens show and the balance the
 * server holds afterwards. row and openTariffs find a vehicle on the home list and walk from its
 * context menu to the tariff screen. dialogWith, press and paymentPage handle the alert dialogs
 * and read the payment WebView's loaded HTML. order confirms a purchase through the products
 * screen's dialog fragment.
 */
package ru.dalbeza.project1.jobs;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import ru.dalbeza.project1.R;
import ru.dalbeza.project1.models.Vehicle;
import ru.dalbeza.project1.ui.ObjectList.VehicleListActivity;
import ru.dalbeza.project1.ui.ObjectList.VehicleListFragment;
import ru.dalbeza.project1.ui.account.AccountProductsActivity;
import ru.dalbeza.project1.ui.account.SettingsActivity;
import ru.dalbeza.project1.ui.object.TariffActivity;
import ru.dalbeza.project1.ui.object.VehicleActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Tariffs, balance, payment and account products. */
public class BillingTest extends JobTest {

    /** The row of the vehicle on the home list (its menu button carries the vehicle). */
    private View row(VehicleListActivity home, int vehicleId, View[] menuButton) {
        // A one-element array is used because the lambda may only capture effectively final
        // locals; the match is written into it and into menuButton[0], so the caller gets both the
        // row and its menu button.
        View[] found = new View[1];
        waitUntil("the vehicle's row", () -> {
            for (Fragment f : home.getSupportFragmentManager().getFragments()) {
                // Fragments of other types, and a VehicleListFragment whose recyclerView is not
                // set yet, are skipped, so the condition stays false until the list exists.
                if (!(f instanceof VehicleListFragment) || ((VehicleListFragment) f).recyclerView == null) continue;
                RecyclerView rv = ((VehicleListFragment) f).recyclerView;
                // A RecyclerView attaches its item views during layout, so it is measured and laid
                // out explicitly at 1080 by 4000 pixels; a row past that height would not be
                // attached and so not found.
                rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
                rv.layout(0, 0, 1080, 4000);
                for (int i = 0; i < rv.getChildCount(); i++) {
                    View b = rv.getChildAt(i).findViewById(R.id.object_context_menu_button);
                    // Rows are matched by the Vehicle stored in the menu button's tag and compared
                    // by id; if several rows match, the last one is kept.
                    if (b != null && b.getTag() instanceof Vehicle && ((Vehicle) b.getTag()).id == vehicleId) {
                        found[0] = rv.getChildAt(i);
                        menuButton[0] = b;
                    }
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** Signs in and starts the app again, signed in: the home screen shows the account's vehicles. */
    private VehicleListActivity home(String login) throws Exception {
        return signIn(login, "pw");
    }

    /** Signs in, opens the vehicle's card from its context menu and taps its tariff. */
    private TariffActivity openTariffs(String login, int vehicleId) throws Exception {
        VehicleListActivity home = home(login);
        View[] button = new View[1];
        row(home, vehicleId, button);
        // The click on the menu button is followed by a direct call to onContextItemSelected with
        // a RoboMenuItem for cm_properties, made on every VehicleListFragment present, which
        // chooses the properties item without tapping a menu.
        button[0].performClick();
        for (Fragment f : home.getSupportFragmentManager().getFragments())
            if (f instanceof VehicleListFragment) f.onContextItemSelected(new RoboMenuItem(R.id.cm_properties));
        VehicleActivity card = next(VehicleActivity.class);
        waitUntil("the card's tariff", () -> card.findViewById(R.id.rl_tariff_container).isShown());
        click(card, R.id.rl_tariff_container);
        TariffActivity tariffs = next(TariffActivity.class);
        // The tariff screen counts as loaded only when the total ends in the ruble sign and the
        // add-on container has rows; setArchiveDays looks for its slider inside that container.
        waitUntil("the tariff's price", () -> text(tariffs, R.id.tv_tariff_price_total).endsWith("₽")
                && ((LinearLayout) tariffs.findViewById(R.id.ll_addon_container)).getChildCount() > 0);
        return tariffs;
    }

    /** Drags the archive-depth slider of the tariff screen to the value given. */
    private void setArchiveDays(TariffActivity tariffs, int days) {
        SeekBar bar = tariffs.findViewById(R.id.ll_addon_container).findViewById(R.id.sb_control);
        // Progress counts days above 30, so 150 days sets progress 120. setProgress alone does not
        // end a drag, so onStopTrackingTouch is invoked by hand on the listener registered with
        // the bar.
        bar.setProgress(days - 30);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
    }

    /**
     * Casts the view to TextView, so an id of another view type throws ClassCastException.
     */
    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private AlertDialog dialogWith(String what) {
        // Only the latest alert dialog is examined: it must be showing and its text must contain
        // the given string, so an older dialog with the same text does not satisfy the wait.
        waitUntil(what, () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing() && dialogText(ShadowAlertDialog.getLatestAlertDialog()).contains(what));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private String paymentPage() {
        // The payment page is the WebView found in the latest alert dialog's decor view; the HTML
        // passed to its last loadDataWithBaseURL is returned, and tests look in it for the sum,
        // such as "by 500.0".
        waitUntil("the payment page", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && findView(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), WebView.class) != null);
        WebView page = findView(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), WebView.class);
        return shadowOf(page).getLastLoadDataWithBaseURL().data;
    }



    private void press(AlertDialog dialog, int which) {
        // After the button click the main looper is idled, so work posted by the click (toasts,
        // requests, new dialogs) has run before the caller asserts.
        dialog.getButton(which).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void tariffAddOnTunedRepricedAndSet() throws Exception {
        // Anna starts with 1000 and a paid vehicle; the tariff totals 340.00, raising the archive
        // to 150 days makes it 380.00, and setting it leaves 1000 - 380 = 620 on the server.
        server.addAccount("anna", "pw", "Anna", null);
        server.addEmail("anna", "anna@mail.example");
        server.setBalance("anna", 1000);
        int car = server.addVehicle("anna", "Blue van", "Vehicle");
        server.setPaid(car, true);
        TariffActivity tariffs = openTariffs("anna", car);
        assertEquals("340.00 ₽", text(tariffs, R.id.tv_tariff_price_total));

        setArchiveDays(tariffs, 150);
        waitUntil("the new price", () -> text(tariffs, R.id.tv_tariff_price_total).equals("380.00 ₽"));
        assertTrue(tariffs.findViewById(R.id.btn_setup).isShown());
        click(tariffs, R.id.btn_setup);
        waitUntil("the tariff set", () -> server.balance("anna") == 620f
                && ShadowToast.showedToast(tariffs.getString(R.string.success)));
    }

    @Test
    public void unpaidVehicleOffersTopUpAndShowsThePaymentPage() throws Exception {
        server.addAccount("anna", "pw", "Anna", null);
        int car = server.addVehicle("anna", "Blue van", "Vehicle");
        server.addPosition(car, System.currentTimeMillis() - 60000, 55.75, 37.61, 40, 90);
        VehicleListActivity home = home("anna");
        row(home, car, new View[1]).performClick();
        AlertDialog topUp = dialogWith(home.getString(R.string.plus_balance_message));
        findView(topUp.getWindow().getDecorView(), EditText.class).setText("500");
        press(topUp, DialogInterface.BUTTON_POSITIVE);
        assertTrue(paymentPage().contains("by 500.0"));
    }

    @Test
    public void tooLittleBalanceAsksForTheShortfallAndRefusesLess() throws Exception {
        // A balance of 100 against a price of 380 leaves a shortfall of 280, which the top-up
        // dialog prefills as "280.00".
        server.addAccount("anna", "pw", "Anna", null);
        server.addEmail("anna", "anna@mail.example");
        server.setBalance("anna", 100);
        int car = server.addVehicle("anna", "Blue van", "Vehicle");
        server.setPaid(car, true);
        TariffActivity tariffs = openTariffs("anna", car);
        setArchiveDays(tariffs, 150);
        waitUntil("the new price", () -> text(tariffs, R.id.tv_tariff_price_total).equals("380.00 ₽"));
        click(tariffs, R.id.btn_setup);

        AlertDialog topUp = dialogWith(tariffs.getString(R.string.tariffs_no_balance_text));
        EditText sum = findView(topUp.getWindow().getDecorView(), EditText.class);
        assertEquals("280.00", sum.getText().toString());
        // 200 is below the 280 shortfall, so the minimum-sum toast appears and the server balance
        // stays at 100; entering 280 then reaches the payment page.
        sum.setText("200");
        press(topUp, DialogInterface.BUTTON_POSITIVE);
        assertEquals(tariffs.getString(R.string.tariffs_minimum_replenish_sum), ShadowToast.getTextOfLatestToast());
        assertEquals(100f, server.balance("anna"), 0f);
        sum.setText("280");
        press(topUp, DialogInterface.BUTTON_POSITIVE);
        assertTrue(paymentPage().contains("by 280.0"));
    }

    @Test
    public void trackersOrderedByQuantityFromSettings() throws Exception {
        server.addAccount("anna", "pw", "Anna", null);
        server.addEmail("anna", "anna@mail.example");
        server.setBalance("anna", 6000);
        VehicleListActivity home = signIn("anna", "pw");
        click(home, R.id.btn_map_settings);
        SettingsActivity settings = next(SettingsActivity.class);
        waitUntil("the balance", () -> text(settings, R.id.tv_balance).contains("6000.00"));
        click(settings, R.id.buy_trackers);
        AccountProductsActivity products = next(AccountProductsActivity.class);
        waitUntil("the trackers", () -> products.findViewById(R.id.btn_plus) != null);
        assertEquals("GPS TRACKER", text(products, R.id.tv_product_item_name));
        for (int i = 0; i < 3; i++) click(products, R.id.btn_plus);
        // Three pieces cost 7500.00, so one piece is 2500.00; against a balance of 6000 the
        // prefilled shortfall is 7500 - 6000 = 1500.00.
        assertEquals("7500.00 ₽", text(products, R.id.tv_product_item_price_total));
        // Three pieces cost more than the balance: the top-up offers the shortfall, nothing is ordered.
        order(products);
        AlertDialog topUp = dialogWith(products.getString(R.string.tariffs_no_balance_text));
        assertEquals("1500.00", findView(topUp.getWindow().getDecorView(), EditText.class).getText().toString());
        // The negative button closes the top-up without any payment, so the balance stays at 6000.
        press(topUp, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(6000f, server.balance("anna"), 0f);
        click(products, R.id.btn_minus);
        assertEquals("5000.00 ₽", text(products, R.id.tv_product_item_price_total));
        // Two pieces: each is ordered once, and the orders are listed.
        order(products);
        // Two pieces cost 5000, taking the balance from 6000 to 1000; a tv_qty view appearing
        // means the orders list is shown.
        waitUntil("both orders", () -> server.balance("anna") == 1000f && ShadowToast.showedToast(products.getString(R.string.product_purchased_message))
                && products.findViewById(R.id.tv_qty) != null);
        assertEquals("GPS tracker", text(products, R.id.tv_product_name));
        assertEquals("2 " + products.getString(R.string.pcs), text(products, R.id.tv_qty));
        assertEquals(1000f, server.balance("anna"), 0f);
    }

    /** Taps the product's purchase button and confirms the order. */
    private void order(AccountProductsActivity products) {
        click(products, R.id.btn_purchase);
        // The confirmation is a DialogFragment tagged "custom_dialog_fragment"; the wait requires
        // both the fragment and its Dialog, since getDialog returns null until the fragment has
        // created the dialog.
        waitUntil("the order dialog", () -> products.getSupportFragmentManager().findFragmentByTag("custom_dialog_fragment") != null
                && ((androidx.fragment.app.DialogFragment) products.getSupportFragmentManager().findFragmentByTag("custom_dialog_fragment")).getDialog() != null);
        ((androidx.fragment.app.DialogFragment) products.getSupportFragmentManager().findFragmentByTag("custom_dialog_fragment"))
                .getDialog().findViewById(R.id.button_yes).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void settingsBalanceRowTopsUpThroughThePaymentPage() throws Exception {
        server.addAccount("anna", "pw", "Anna", null);
        server.addEmail("anna", "anna@mail.example");
        VehicleListActivity home = signIn("anna", "pw");
        click(home, R.id.btn_map_settings);
        SettingsActivity settings = next(SettingsActivity.class);
        waitUntil("the balance", () -> settings.findViewById(R.id.btn_balance).isShown());
        click(settings, R.id.btn_balance);
        waitUntil("the top-up dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && findView(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), EditText.class) != null);
        AlertDialog topUp = ShadowAlertDialog.getLatestAlertDialog();
        // The positive button is pressed first with the sum field left as the dialog shows it,
        // which brings the incorrect-sum toast; 750 is then entered and reaches the payment page.
        press(topUp, DialogInterface.BUTTON_POSITIVE);
        assertEquals(settings.getString(R.string.incorrect_sum), ShadowToast.getTextOfLatestToast());
        findView(topUp.getWindow().getDecorView(), EditText.class).setText("750");
        press(topUp, DialogInterface.BUTTON_POSITIVE);
        assertTrue(paymentPage().contains("by 750.0"));
    }

    @Test
    public void installationAndAccountServiceRowsListTheirProducts() throws Exception {
        server.addAccount("anna", "pw", "Anna", null);
        server.addEmail("anna", "anna@mail.example");
        VehicleListActivity home = signIn("anna", "pw");
        click(home, R.id.btn_map_settings);
        SettingsActivity settings = next(SettingsActivity.class);
        // The shown balance must contain "0.00", since no balance is set for this account.
        waitUntil("the balance", () -> text(settings, R.id.tv_balance).contains("0.00"));
        click(settings, R.id.buy_installation_services);
        AccountProductsActivity installation = next(AccountProductsActivity.class);
        waitUntil("the installation", () -> installation.findViewById(R.id.tv_product_item_name) != null);
        assertEquals("TRACKER INSTALLATION", text(installation, R.id.tv_product_item_name));
        // The second row is tapped on the same settings activity, and next is called again to get
        // the products screen that tap starts.
        click(settings, R.id.additional_account_services);
        AccountProductsActivity services = next(AccountProductsActivity.class);
        waitUntil("the account services", () -> services.findViewById(R.id.tv_product_item_name) != null);
        assertEquals("EXTRA USERS", text(services, R.id.tv_product_item_name));
    }
}
