/*
 * Shows the tariffs available for one vehicle as swipeable pages and lets the user reprice one and
 * switch to it. onCreate reads the vehicle id and starts the balance loader. When that finishes,
 * onLoadFinished starts the tariff-list loader, whose result is sorted, paged and given slider
 * dots. Selecting a page stores selectedTariff and redraws the bottom block through setViews,
 * which also rebuilds the add-on rows. Moving an add-on control changes that tariff and restarts
 * the price loader, whose answer is copied back before another redraw. The setup button either
 * opens a top-up dialog for the shortfall or starts the set-tariff loader, whose result becomes
 * currentTariff.
 */
package ru.dalbeza.project1.ui.object;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import ru.dalbeza.project1.R;
import ru.dalbeza.project1.controller.loader.BalanceInfoLoader;
import ru.dalbeza.project1.controller.loader.PaymentLoader;
import ru.dalbeza.project1.controller.loader.TariffGetPriceLoader;
import ru.dalbeza.project1.controller.loader.TariffSetLoader;
import ru.dalbeza.project1.controller.loader.TariffsGetLoader;
import ru.dalbeza.project1.models.AsyncResult;
import ru.dalbeza.project1.models.BalanceInfo;
import ru.dalbeza.project1.models.Tariff;
import ru.dalbeza.project1.models.Vehicle;
import ru.dalbeza.project1.ui.BaseActivity;
import ru.dalbeza.project1.util.UiUtil;

/**
 * Implements the raw LoaderCallbacks type, so onLoadFinished receives a plain Object and each
 * handler casts it to the AsyncResult type its loader produces.
 */
public class TariffActivity extends BaseActivity implements LoaderManager.LoaderCallbacks {

    /**
     * Loader ids that onCreateLoader and onLoadFinished switch on, so they must stay distinct from
     * each other.
     */
    private static final int LOADER_GET_TARIFFS = 157;
    private static final int LOADER_SET_TARIFF = 159;
    private static final int LOADER_GET_TARIFF_PRICE = 158;
    private static final int LOADER_GET_BALANCE_INFO = 155;

    private static final int LOADER_PAYMENT = 160;

    /**
     * Bundle key under which the payment amount travels; onCreateLoader reads it with getFloat, so
     * the payment loader needs a bundle carrying this key.
     */
    private static final String PARAM_PAYMENT = "payment";

    /**
     * -1 means no vehicle was passed; onCreate checks for it before anything else.
     */
    private int mVehicleId = -1;

    private PagerAdapter pagerAdapter;
    /**
     * Copy of the vehicle's active tariff, taken from the list entry whose id is not -1 or from
     * the set-tariff result. While null, the setup button does nothing and setViews hides the
     * "your tariff" block.
     */
    private Tariff currentTariff;
    /**
     * The list element on the shown page itself, not a copy, so add-on edits change the entry in
     * tariffs directly.
     */
    private Tariff selectedTariff;
    /**
     * Sorted by default price, highest first; pager position i and slider dot i both refer to
     * index i.
     */
    private ArrayList<Tariff> tariffs;

    /**
     * Balance from the balance loader, compared with the selected price when setup is pressed;
     * stays 0 if that load fails.
     */
    private float currentBalance;
    /**
     * Index of the shown page; handleSetTariff uses it to mark which list entry is now active.
     */
    private int selectedPosition;
    private BalanceInfo userBalanceInfo;

    private LayoutInflater layoutInflater;

    private LinearLayout llYourTariff;
    private TextView yourTariff;
    private TextView yourTariffPaidUpTo;

    private TextView yourTariffExpirationDate;
    private TextView totalPrice;
    private TextView tariffTotalPriceTitle;
    private ProgressBar progressBar;

    private TextView textUnavailable;
    private TextView btnSetup;

    /**
     * The pager page for the selected tariff, found by its position tag; updateTariffBaseCard
     * writes the refresh interval into it.
     */
    private View selectedTariffView;
    private LinearLayout bottomBlock;

    /**
     * One dot per tariff, in the same order as the pager pages.
     */
    private ArrayList<View> sliderDots;
    private LinearLayout dotContainer;
    private LinearLayout addonContainer;
    private ViewPager viewPager;
    /**
     * Set true when the payment loader is created and reset once its result arrives;
     * onLoadFinished passes the result to UiUtil.handlePayment only while it is true.
     */
    private Boolean paymentInitiated;
    /**
     * Bottom system-bar inset stored by the insets listener and read as the scroll view's top
     * margin.
     */
    public int sysToolbarHeight;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_tariff);

        actionBarWithBackButton(true);
        // finish() does not return from onCreate, so the rest of the setup below still runs even
        // when the id is -1.
        mVehicleId = getIntent().getIntExtra("vehicle_id", -1);
        if (mVehicleId == -1)
            finish();

        layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        viewPager = (ViewPager) findViewById(R.id.tariff_viewpager);

        // The adapter reads the tariffs field, which stays null until the list loads, so the pager
        // starts with zero pages.
        pagerAdapter = new CustomPagerAdapter();
        viewPager.setAdapter(pagerAdapter);

        dotContainer = findViewById(R.id.ll_dot_container);
        sliderDots = new ArrayList<View>();

        addonContainer = findViewById(R.id.ll_addon_container);
        bottomBlock = findViewById(R.id.ll_bottom_block);

        totalPrice = findViewById(R.id.tv_tariff_price_total);
        tariffTotalPriceTitle = findViewById(R.id.tv_price_title);

        progressBar = findViewById(R.id.tariff_progress_bar);

        btnSetup = findViewById(R.id.btn_setup);
        // Does nothing unless both a selected and a current tariff exist. If the balance is below
        // the selected price, the dialog gets the shortfall, e.g. balance 150 and price 400 give
        // 250. Otherwise the set-tariff loader starts.
        btnSetup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectedTariff != null && currentTariff != null) {
                    if (currentBalance < selectedTariff.getTariffPrice()) {
                        float diff = selectedTariff.getTariffPrice() - currentBalance;
                        UiUtil.createBalanceDialog(false, false, diff, TariffActivity.this, TariffActivity.this, layoutInflater);
                    } else {
                        // restartLoader instead of initLoader, so each press builds a new
                        // TariffSetLoader around selectedTariff as it is at that moment.
                        getSupportLoaderManager().restartLoader(LOADER_SET_TARIFF, null, TariffActivity.this);
                    }
                }
            }
        });

        textUnavailable = (TextView) findViewById(R.id.tv_unavailable);
        llYourTariff = findViewById(R.id.ll_your_tariff);
        yourTariff = findViewById(R.id.tv_your_tariff);
        yourTariffPaidUpTo = findViewById(R.id.tv_your_tariff_paid_upto);
        yourTariffExpirationDate = findViewById(R.id.tv_your_tariff_expiration_date);

        setTitle(Vehicle.get(getContentResolver(), mVehicleId).getName(""));
        // Only the balance loader starts here; the tariff list is requested from its
        // onLoadFinished, so the balance is known before any price comparison.
        getSupportLoaderManager().restartLoader(LOADER_GET_BALANCE_INFO, null, this);
    }

    /**
     * Stores the bottom system-bar inset whenever insets reach parentView, and returns them
     * unchanged so child views still receive them.
     */
    private void getBottomSystemBarHeightForAndroid15(Window window, View parentView) {
        ViewCompat.setOnApplyWindowInsetsListener(parentView, (view, insets) -> {
            sysToolbarHeight = insets.getInsets(WindowInsetsCompat.Type.systemBars()).bottom;
            return insets;
        });
    }

    /**
     * From API 35 on, sets the scroll view's top margin to sysToolbarHeight, which is 0 until the
     * insets listener has run. Older versions keep the layout margin.
     */
    private void setScrollViewForAndroid15() {
        ScrollView scrollView = findViewById(R.id.scroll_view);

        if (Build.VERSION.SDK_INT >= 35) {
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) scrollView.getLayoutParams();
            params.topMargin = sysToolbarHeight;
            scrollView.setLayoutParams(params);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Creates the loader for each id and shows its waiting state. The tariff loader hides the
     * bottom block behind the progress dialog. The price loader only swaps the prices for the
     * inline progress bar. The payment loader reads its amount from the bundle.
     */
    @Override
    public Loader onCreateLoader(int id, Bundle bundle) {
        switch (id) {
            case LOADER_GET_TARIFFS:
                bottomBlock.setVisibility(View.GONE);
                showProgressDialog();
                return new TariffsGetLoader(this, mVehicleId);

            case LOADER_SET_TARIFF:
                showProgressDialog();
                return new TariffSetLoader(this, mVehicleId, selectedTariff);

            case LOADER_GET_TARIFF_PRICE:
                // No loader is created for a price request while no tariff is selected.
                if (selectedTariff == null) return null;
                showPriceElements(false);
                return new TariffGetPriceLoader(this, selectedTariff);

            case LOADER_GET_BALANCE_INFO:
                showProgressDialog();
                return new BalanceInfoLoader(this);

            case LOADER_PAYMENT:
                paymentInitiated = true;
                showProgressDialog(getString(R.string.message_pay));
                float payment = bundle.getFloat(PARAM_PAYMENT);
                return new PaymentLoader(this, payment);
        }
        return null;
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {

        switch (loader.getId()) {
            case LOADER_GET_BALANCE_INFO:
                handleGetBalanceInfo(data);
                getSupportLoaderManager().restartLoader(LOADER_GET_TARIFFS, null, this);
                break;

            case LOADER_GET_TARIFFS:
                hideProgressDialog();
                bottomBlock.setVisibility(View.VISIBLE);

                handleGetTariffs(data);
                break;

            case LOADER_SET_TARIFF:
                hideProgressDialog();

                handleSetTariff(data);
                break;

            case LOADER_GET_TARIFF_PRICE:
                // No progress dialog to hide here; the price loader uses the inline progress bar,
                // which handleGetTariffPrice hides on every exit path.
                handleGetTariffPrice(data);

                break;

            case LOADER_PAYMENT:
                hideProgressDialog();

                if (paymentInitiated)
                    UiUtil.handlePayment(this, data);
                paymentInitiated = false;
                break;
        }
    }

    /**
     * On error or null data it returns early and leaves currentBalance unchanged. When the account
     * has any discount, the total's caption switches to the discounted wording.
     */
    private void handleGetBalanceInfo(Object data) {
        @SuppressWarnings("unchecked") AsyncResult<BalanceInfo> asyncBalanceInfo = (AsyncResult<BalanceInfo>) data;
        if (!UiUtil.checkAsyncResultErrors(this, asyncBalanceInfo))
            return;

        userBalanceInfo = asyncBalanceInfo.getData();
        if (userBalanceInfo == null) {
            Toast.makeText(this, R.string.unknown_error, Toast.LENGTH_LONG).show();
            return;
        }

        currentBalance = userBalanceInfo.getBalance();
        if (!userBalanceInfo.getDiscounts().isEmpty()) {
            tariffTotalPriceTitle.setText(getBaseContext().getString(R.string.tariffs_total_with_discount).toLowerCase());
        }
    }

    /**
     * Copies the recalculated price of the selected tariff and of its add-ons into selectedTariff.
     * Every exit path calls showPriceElements(true), undoing the hiding done when the loader was
     * created.
     */
    private void handleGetTariffPrice(Object data) {
        @SuppressWarnings("unchecked") AsyncResult<Tariff> asyncTariffGetPrice = (AsyncResult<Tariff>) data;
        if (!UiUtil.checkAsyncResultErrors(this, asyncTariffGetPrice)) {
            showPriceElements(true);
            return;
        }

        Tariff tariffWithPrice = asyncTariffGetPrice.getData();
        if (tariffWithPrice == null) {
            Toast.makeText(this, R.string.unknown_error, Toast.LENGTH_LONG).show();
            showPriceElements(true);
            return;
        }

        selectedTariff.setPrice(tariffWithPrice.getPrice());
        ArrayList<Tariff.TariffAddon> selectedTariffAddons = selectedTariff.getAddons();
        ArrayList<Tariff.TariffAddon> newTariffAddons = tariffWithPrice.getAddons();
        // Add-ons are paired by index, so both lists must share the same order. The loop stops at
        // the shorter list: with 5 local and 4 returned add-ons, the fifth keeps its old price.
        if (selectedTariffAddons != null && newTariffAddons != null)
            for (int i = 0; i < selectedTariffAddons.size() && i < newTariffAddons.size(); i++)
                selectedTariffAddons.get(i).setPrice(newTariffAddons.get(i).getPrice());

        setViews();
        showPriceElements(true);
    }

    /**
     * true shows the total and each add-on price and hides the progress bar; false does the
     * reverse. Add-on prices use INVISIBLE, not GONE, so their rows keep their layout space while
     * loading.
     */
    private void showPriceElements(boolean b) {
        totalPrice.setVisibility(b ? View.VISIBLE : View.GONE);
        progressBar.setVisibility(b ? View.GONE : View.VISIBLE);

        if (addonContainer == null)
            return;
        // Every child of addonContainer is a row inflated by addBooleanAddonView or
        // addIntegerAddonView, and both layouts contain tv_addon_price.
        for (int i = 0; i < addonContainer.getChildCount(); i++) {
            View addonView = addonContainer.getChildAt(i);
            TextView tvPrice = addonView.findViewById(R.id.tv_addon_price);
            tvPrice.setVisibility(b ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * After the server accepts the tariff, marks the selected list entry as the active one and
     * stores a copy of the returned tariff as currentTariff. It then copies the returned prices
     * into selectedTariff the same way handleGetTariffPrice does and redraws the page.
     */
    private void handleSetTariff(Object data) {
        @SuppressWarnings("unchecked") AsyncResult<Tariff> asyncTariffSet = (AsyncResult<Tariff>) data;
        if (!UiUtil.checkAsyncResultErrors(this, asyncTariffSet)) {
            showPriceElements(true);
            return;
        }

        Tariff tariffWithPrice = asyncTariffSet.getData();
        if (tariffWithPrice == null) {
            Toast.makeText(this, R.string.unknown_error, Toast.LENGTH_LONG).show();
            showPriceElements(true);
            return;
        }

        // Elsewhere an id of -1 means "not the current tariff", so only the not -1 part of 100
        // matters. With 3 tariffs and selectedPosition 1 the ids become -1, 100, -1.
        for (int i = 0; i < tariffs.size(); i++)
            tariffs.get(i).setId(i == selectedPosition ? 100 : -1);
        // Stored as a copy, so later add-on edits on the selected entry do not alter the saved
        // current tariff.
        currentTariff = tariffWithPrice.copy();

        selectedTariff.setPrice(tariffWithPrice.getPrice());
        ArrayList<Tariff.TariffAddon> selectedTariffAddons = selectedTariff.getAddons();
        ArrayList<Tariff.TariffAddon> newTariffAddons = tariffWithPrice.getAddons();
        if (selectedTariffAddons != null && newTariffAddons != null)
            for (int i = 0; i < selectedTariffAddons.size() && i < newTariffAddons.size(); i++)
                selectedTariffAddons.get(i).setPrice(newTariffAddons.get(i).getPrice());

        pagerAdapter.notifyDataSetChanged();

        setViews();
        Toast.makeText(this, R.string.success, Toast.LENGTH_LONG).show();
    }

    /**
     * Handles the tariff list: sorts it, rebuilds the pages and dots, finds the active tariff and
     * selects its page.
     */
    private void handleGetTariffs(Object data) {

        @SuppressWarnings("unchecked") AsyncResult<ArrayList<Tariff>> asyncTariffResult = (AsyncResult<ArrayList<Tariff>>) data;
        if (!UiUtil.checkAsyncResultErrors(this, asyncTariffResult))
            return;

        tariffs = asyncTariffResult.getData();
        if (tariffs == null) {
            Toast.makeText(this, R.string.unknown_error, Toast.LENGTH_LONG).show();
            return;
        }
        // Compares o2 with o1, so the order is descending by default price, e.g. 300, 100, 500
        // becomes 500, 300, 100. A null entry compares equal to anything.
        Collections.sort(tariffs, new Comparator<Tariff>() {
            @Override
            public int compare(Tariff o1, Tariff  o2) {
                if (o1 != null && o2 != null)
                    return Float.valueOf(o2.getTariffDefaultPrice()).compareTo(o1.getTariffDefaultPrice());
                return 0;
            }
        });
        pagerAdapter.notifyDataSetChanged();

        // Dots are rebuilt from scratch on each list load so their count matches the tariffs. The
        // first dot starts active until onPageSelected recolours them.
        dotContainer.removeAllViews();
        sliderDots.clear();
        int selectedPage = 0;
        for (int i = 0; i < tariffs.size(); i++) {
            View dot = layoutInflater.inflate(R.layout.view_img_slider_dot, dotContainer, false);
            dot.setBackgroundResource(i == 0 ? R.drawable.img_slider_dot_active : R.drawable.img_slider_dot);
            final int index = i;
            dot.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    viewPager.setCurrentItem(index);
                }
            });

            sliderDots.add(dot);
            dotContainer.addView(dot);
            // Any entry whose id is not -1 counts as the current tariff. If several match, the
            // last one wins, because each match overwrites the previous one.
            if (tariffs.get(i).getId() != -1) {
                currentTariff = tariffs.get(i).copy();
                selectedPage = i;
            }
        }
        // Forwards the pager's page selections to the activity's onPageSelected.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                TariffActivity.this.onPageSelected(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        // ViewPager reports no selection when the item does not change, and it starts at 0. Page 0
        // is therefore selected by a direct call, and the emptiness check keeps tariffs.get(0)
        // from running on an empty list.
        viewPager.setCurrentItem(selectedPage);
        if (selectedPage == 0 && !tariffs.isEmpty())
            onPageSelected(selectedPage);

    }

    /**
     * Recolours the dots, records the position and the tariff on it, finds that page's view, then
     * redraws the bottom block. It needs tariffs to be loaded and the position to be in range.
     */
    private void onPageSelected(int position) {

        if (sliderDots != null)
            for (int i = 0; i < sliderDots.size(); i++) {
                View dot = sliderDots.get(i);
                dot.setBackgroundResource(i == position ? R.drawable.img_slider_dot_active : R.drawable.img_slider_dot);
            }
        selectedPosition = position;
        selectedTariff = tariffs.get(position);
        // instantiateItem tags each page with its Integer position, so the tag equals the boxed
        // current item.
        selectedTariffView = viewPager.findViewWithTag(viewPager.getCurrentItem());
        setViews();

    }

    /**
     * Redraws the bottom block for selectedTariff: button and "unavailable" label, add-on rows,
     * total, and the "your tariff" block. The button visibility chosen in the first part is
     * overridden further down. In the end the button is visible exactly when currentTariff is not
     * null, and the first part only decides its label.
     */
    private void setViews() {
        if (selectedTariff.isTariffActive()) {
            textUnavailable.setVisibility(View.GONE);
            if (selectedTariff.getId() == -1) { // not the current tariff
                btnSetup.setText(R.string.tariffs_new_setup);
                btnSetup.setVisibility(View.VISIBLE);
            } else {
                // When the selected entry is the active one but differs from the saved copy, for
                // example after add-on edits, the label becomes the change text; otherwise the
                // label keeps whatever text it had before.
                boolean equal = selectedTariff.isEqualTo(currentTariff);
                if (!equal) {
                    btnSetup.setText(R.string.tariffs_change);
                }
                btnSetup.setVisibility(equal ? View.INVISIBLE : View.VISIBLE);
            }
        } else {
            btnSetup.setVisibility(View.GONE);
            textUnavailable.setVisibility(View.VISIBLE);
        }

        // Add-on rows are rebuilt on every redraw and are editable only while the tariff is
        // active.
        setAddonsView(selectedTariff.getAddons(), selectedTariff.isTariffActive());

        // Two decimals plus the rouble sign, e.g. 349.5 shows as 349.50 ₽, with the default
        // locale's decimal separator.
        totalPrice.setText(String.format("%.02f ₽", selectedTariff.getTariffPrice()));
        llYourTariff.setVisibility(View.INVISIBLE);
        yourTariff.setVisibility(View.INVISIBLE);
        yourTariffPaidUpTo.setVisibility(View.INVISIBLE);
        yourTariffExpirationDate.setVisibility(View.INVISIBLE);
        btnSetup.setVisibility(View.INVISIBLE);

        if (currentTariff != null) {
            yourTariff.setTextColor(getResources().getColor(R.color.app_color));
            yourTariff.setTextSize(16);
            yourTariffPaidUpTo.setTextColor(getResources().getColor(R.color.app_standard_text_color));
            yourTariffPaidUpTo.setTextSize(16);
            // The expiry text is only written when the current tariff has a date; otherwise the
            // view keeps its earlier text. The month is written out in full in the default locale.
            if (currentTariff.getExpirationDate() != null) {
                SimpleDateFormat df = new SimpleDateFormat("dd MMMM yyyy, HH:mm");
                String dateFormat = df.format(currentTariff.getExpirationDate());
                yourTariffExpirationDate.setText(dateFormat);
                yourTariffExpirationDate.setTextColor(getResources().getColor(R.color.battery_yellow));
                yourTariffExpirationDate.setTextSize(16);
            }
            // Same tariff type shows the "your tariff / paid" wording. For another type the
            // default prices decide: current 300 and selected 500, or equal prices, give the
            // more-expensive wording with "now"; current 500 and selected 300 give the plain
            // change wording.
            if (selectedTariff.getTypeId() == currentTariff.getTypeId()) {
                yourTariff.setText(getString(R.string.tariffs_your_tariff));
                yourTariffPaidUpTo.setText(getString(R.string.services_paid));
                btnSetup.setVisibility(View.VISIBLE);
            } else {
                if (currentTariff.getTariffDefaultPrice() <= selectedTariff.getTariffDefaultPrice()) {
                    yourTariff.setTextColor(getResources().getColor(R.color.black));
                    yourTariff.setTextSize(16);
                    yourTariff.setText(getString(R.string.tariff_change_to_more_expensive));
                    yourTariffPaidUpTo.setTextSize(16);
                    yourTariffPaidUpTo.setTextColor(getResources().getColor(R.color.battery_yellow));
                    yourTariffPaidUpTo.setText(getString(R.string.right));
                    yourTariffExpirationDate.setTextColor(getResources().getColor(R.color.app_color));
                    yourTariffExpirationDate.setText(getString(R.string.now));
                    yourTariffExpirationDate.setTextSize(16);
                    btnSetup.setVisibility(View.VISIBLE);
                } else {
                    yourTariff.setTextColor(getResources().getColor(R.color.black));
                    yourTariff.setTextSize(16);
                    yourTariff.setText(getString(R.string.tariff_change));
                    yourTariffPaidUpTo.setTextSize(16);
                    yourTariffPaidUpTo.setTextColor(getResources().getColor(R.color.battery_yellow));
                    yourTariffPaidUpTo.setTextColor(getResources().getColor(R.color.app_color));
                    yourTariffPaidUpTo.setText(getString(R.string.services_paid));
                    yourTariffExpirationDate.setTextSize(16);
                    btnSetup.setVisibility(View.VISIBLE);
                }
            }
            llYourTariff.setVisibility(View.VISIBLE);
            yourTariff.setVisibility(View.VISIBLE);
            yourTariffPaidUpTo.setVisibility(View.VISIBLE);
            yourTariffExpirationDate.setVisibility(View.VISIBLE);
        } else {
            btnSetup.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Fills one pager card from a tariff: title, icon, update interval and its units, the two
     * feature checkboxes and the default price. A null tariff leaves the card as inflated.
     */
    private void buildTariffView(Tariff pageTariff, View tariffView) {
        if (pageTariff == null) return;

        TextView tvTariffTitle = tariffView.findViewById(R.id.tv_tariff_title);
        tvTariffTitle.setText(pageTariff.getTariffBaseName());

        Bitmap bitmap = UiUtil.getBitmapFromBase64(pageTariff.getBase64Icon());
        // When the icon cannot be decoded into a bitmap, the layout's own image stays.
        if (bitmap != null) {
            ImageView ivIcon = tariffView.findViewById(R.id.iv_tariff_logo);
            ivIcon.setImageBitmap(bitmap);
        }
        int refresh = 0;
        String refreshUnits = "";
        boolean control = false;
        ArrayList<Tariff.TariffAddon> addons = pageTariff.getAddons();
        if (addons != null) {
            for (Tariff.TariffAddon addon : addons) {
                String addonCode = addon.getCode();
                if ("FrequencyDataReception".equals(addonCode)) { // frequency of data reception
                    refreshUnits = addon.getValueUnits();
                }
                if ("ControlCommandsIsAvailable".equals(addonCode)) { // control commands is available
                    int value = addon.getValueUser();
                    control = (value == 1);
                }
                // Seconds between updates by integer division, e.g. 288 packets a day give 86400 /
                // 288 = 300, and 1000 give 86 with the remainder dropped. A later add-on with the
                // same code overwrites the earlier value.
                if (addon.getCode().equalsIgnoreCase("mo_packetsperday")) { // packets per day limit, shown as seconds between updates
                    refresh = 86400 / addon.getValueUser();
                }
            }
        }
        View updatesEvery = tariffView.findViewById(R.id.tv_tariff_updates_every);
        View refreshView = tariffView.findViewById(R.id.tv_tariff_refresh);
        View refreshUnitsView = tariffView.findViewById(R.id.tv_tariff_refresh_units);
        // 0 is View.VISIBLE's value; with no packets-per-day add-on, refresh stays 0 and the three
        // refresh views are hidden, though their texts are still set below.
        int visible = 0;
        if (refresh <= 0)
            visible = View.GONE;

        updatesEvery.setVisibility(visible);
        refreshView.setVisibility(visible);
        refreshUnitsView.setVisibility(visible);


        TextView tvRefresh = tariffView.findViewById(R.id.tv_tariff_refresh);
        tvRefresh.setText(String.format(" %s ", refresh));

        TextView tvRefreshUnits = tariffView.findViewById(R.id.tv_tariff_refresh_units);
        tvRefreshUnits.setText(refreshUnits);

        // The setup box is always checked; the manage box is checked only when the control
        // add-on's user value is exactly 1.
        CheckBox cbSetup = tariffView.findViewById(R.id.cb_setup);
        cbSetup.setChecked(true);
        CheckBox cbManage = tariffView.findViewById(R.id.cb_manage);
        cbManage.setChecked(control);


        TextView tvPrice = tariffView.findViewById(R.id.tv_tariff_price);
        // The card shows the default price, while the bottom total uses getTariffPrice, so add-on
        // changes update only the total.
        tvPrice.setText(String.format("%.02f ₽", pageTariff.getTariffDefaultPrice()));
    }

    /**
     * Builds a switch row for a yes/no add-on. The switch is enabled only when the add-on can be
     * modified and the tariff is active. Toggling it writes 1 or 0 into the shared add-on and asks
     * for a new price.
     */
    private void addBooleanAddonView(final Tariff.TariffAddon addon, boolean modifyAllowed) {
        RelativeLayout addonView = (RelativeLayout) layoutInflater.inflate(R.layout.a_tariff_addon_bool, addonContainer, false);
        ((TextView) addonView.findViewById(R.id.tv_addon_name)).setText(addon.getName().toUpperCase());
        ((TextView) addonView.findViewById(R.id.tv_addon_desc)).setText(addon.getDesc().toLowerCase());
        TextView tvPrice = addonView.findViewById(R.id.tv_addon_price);
        tvPrice.setText(String.format("%.02f ₽", addon.getAddonPrice()));

        Switch addonSwitch = addonView.findViewById(R.id.addon_switch);
        addonSwitch.setEnabled(addon.canBeModified() && modifyAllowed);
        // The state is set before the listener is attached, so drawing the row does not start a
        // price request.
        addonSwitch.setChecked(addon.getValueUser() == 1);
        if (modifyAllowed) {
            addonSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    addon.setValueUser(b ? 1 : 0);
                    getSupportLoaderManager().restartLoader(LOADER_GET_TARIFF_PRICE, null, TariffActivity.this);
                }
            });
        }
        addonContainer.addView(addonView);
    }

    /**
     * Builds a seek-bar row for a numeric add-on. Bar progress is stored as an offset from
     * valueInit: with init 24, max 288 and step 24, the bar runs from 0 to 264.
     */
    private void addIntegerAddonView(final Tariff.TariffAddon addon, boolean modifyAllowed) {
        final RelativeLayout addonView = (RelativeLayout) layoutInflater.inflate(R.layout.a_tariff_addon_int, addonContainer, false);
        ((TextView) addonView.findViewById(R.id.tv_addon_name)).setText(addon.getName().toUpperCase());
        ((TextView) addonView.findViewById(R.id.tv_addon_desc)).setText(addon.getDesc().toLowerCase());
        ((TextView) addonView.findViewById(R.id.tv_addon_units)).setText(String.format(" %s", addon.getValueUnits()));
        TextView tvPrice = addonView.findViewById(R.id.tv_addon_price);
        tvPrice.setText(String.format("%.02f ₽", addon.getAddonPrice()));

        TextView tvValue = addonView.findViewById(R.id.tv_addon_value);
        tvValue.setText(Integer.toString(addon.getValueUser()));

        SeekBar seekBar = addonView.findViewById(R.id.sb_control);
        final int valueMin = addon.getValueInit();
        final int valueStep = addon.getValueStep();
        seekBar.incrementProgressBy(valueStep);
        seekBar.setMax(addon.getValueMax() - valueMin);
        UiUtil.configureAddonSeekBar(this, seekBar, addon.getBase64Icon());
        seekBar.setEnabled(addon.canBeModified() && modifyAllowed);
        if (modifyAllowed) {
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                    // Rounds progress down to a multiple of the step: with step 24, progress 50
                    // becomes 48 and the value becomes init + 48. Only the value and its label
                    // change while dragging; the card and the price are updated when the touch
                    // ends.
                    int progress = i / valueStep * valueStep;
                    addon.setValueUser(valueMin + progress);
                    tvValue.setText(Integer.toString(valueMin + progress));
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    updateTariffBaseCard(addon);
                    getSupportLoaderManager().restartLoader(LOADER_GET_TARIFF_PRICE, null, TariffActivity.this);
                }
            });
        }
        // Set after the listener is attached, so when the value differs from the bar's starting 0
        // the listener runs once and writes the value back rounded to the step, without requesting
        // a price.
        seekBar.setProgress(addon.getValueUser() - valueMin);
        addonContainer.addView(addonView);
    }

    /**
     * Rewrites the update interval on the selected card after the packets-per-day bar is released,
     * using the same 86400 division as buildTariffView; other add-on codes are ignored.
     */
    private void updateTariffBaseCard(Tariff.TariffAddon addon) {
        if (addon.getCode().equalsIgnoreCase("mo_packetsperday")) { // packets per day limit, shown as seconds between updates

            int refresh = 86400 / addon.getValueUser();
            TextView tvRefresh = selectedTariffView.findViewById(R.id.tv_tariff_refresh);
            tvRefresh.setText(String.format(" %s ", refresh));
        }
    }

    /**
     * Routes an add-on to the row builder for its value type. The two codes that buildTariffView
     * already shows on the card get no row, and neither do value types other than Integer or
     * Boolean.
     */
    private void addOneAddonView(final Tariff.TariffAddon addon, boolean modifyAllowed) {

        String addonCode = addon.getCode();
        if ("FrequencyDataReception".equals(addonCode)) { // skip frequency of data reception
            return;
        }
        if ("ControlCommandsIsAvailable".equals(addonCode)) { // skip control is available
            return;
        }

        String valueType = addon.getValueType();
        if ("Integer".equals(valueType))
            addIntegerAddonView(addon, modifyAllowed);

        if ("Boolean".equals(valueType))
            addBooleanAddonView(addon, modifyAllowed);

    }

    /**
     * Clears and rebuilds the rows with packets-per-day first and the rest in list order, e.g. [A,
     * mo_packetsperday, B] becomes packets, A, B. The code match here is case-sensitive, unlike
     * the one in buildTariffView.
     */
    private void setAddonsView(final ArrayList<Tariff.TariffAddon> addons, boolean modifyAllowed) {
        addonContainer.removeAllViews();
        if (addons == null) return;

        /* first the "packets per day" add-on */
        for (Tariff.TariffAddon addon : addons) {
            if ("mo_packetsperday".equals(addon.getCode())) {
                addOneAddonView(addon, modifyAllowed);
            }
        }

        for (Tariff.TariffAddon addon : addons) { // other add-ons
            if (!"mo_packetsperday".equals(addon.getCode())) {
                addOneAddonView(addon, modifyAllowed);
            }
        }
    }


    @Override
    public void onLoaderReset(Loader loader) {
    }

    /**
     * Pager adapter over the tariffs field: one card per tariff, built by buildTariffView and
     * tagged with its position so onPageSelected can find it.
     */
    public class CustomPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return (tariffs == null ? 0 : tariffs.size());
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page object is its own view, as returned by instantiateItem.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ViewGroup tariffView = (ViewGroup) layoutInflater.inflate(R.layout.a_tariff_container, container, false);
            buildTariffView(tariffs.get(position), tariffView);
            tariffView.setTag(position);
            container.addView(tariffView);
            return tariffView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the card when the pager drops a page.
            container.removeView((View) object);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tariffs == null ? "" : tariffs.get(position).getTariffBaseName();
        }
    }
}
