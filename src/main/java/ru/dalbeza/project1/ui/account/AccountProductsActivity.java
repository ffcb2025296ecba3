/*
 * Shows the account's products of one type, chosen by an intent extra, and lets the user buy them,
 * either by adjusting a product's addons with seek bars and switches or by picking a piece count
 * with plus and minus buttons. Two loaders fetch the available and the current products at start,
 * and the screen is built only after both have finished: first a block of not-yet-active orders
 * grouped from the current products, then one card per product. Releasing a seek bar fetches a
 * recalculated price. A confirmed purchase checks the balance and then orders the pieces one
 * request at a time. The selected product, the selected seek bar, the remaining piece count and
 * the snapshot of addon values are fields that carry state between these callbacks.
 */
package ru.dalbeza.project1.ui.account;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import ru.dalbeza.project1.R;
import ru.dalbeza.project1.controller.loader.AccountCurrentProductsLoader;
import ru.dalbeza.project1.controller.loader.AccountProductsLoader;
import ru.dalbeza.project1.controller.loader.AccountTariffSetLoader;
import ru.dalbeza.project1.controller.loader.BalanceInfoLoader;
import ru.dalbeza.project1.controller.loader.PaymentLoader;
import ru.dalbeza.project1.controller.loader.TariffGetPriceLoader;
import ru.dalbeza.project1.models.AsyncResult;
import ru.dalbeza.project1.models.BalanceInfo;
import ru.dalbeza.project1.models.Tariff;
import ru.dalbeza.project1.models.TariffOrder;
import ru.dalbeza.project1.ui.BaseActivity;
import ru.dalbeza.project1.ui.dialogs.CustomDialog;
import ru.dalbeza.project1.util.UiUtil;

/**
 * Acts as the callbacks for every loader it starts, so results arrive as plain Object and each
 * handler casts them according to the loader id.
 */
public class AccountProductsActivity extends BaseActivity  implements LoaderManager.LoaderCallbacks {

    /**
     * Loader ids: each one selects a case in onCreateLoader and in onLoadFinished, and restarting
     * an id replaces any loader already running under it.
     */
    private static final int ACCOUNT_AVAILABLE_PRODUCTS_LOADER = 149;
    private static final int ACCOUNT_CURRENT_PRODUCTS_LOADER = 150;
    private static final int ACCOUNT_BALANCE_INFO_LOADER = 155;
    private static final int ACCOUNT_GET_TARIFF_PRICE_LOADER = 158;
    private static final int ACCOUNT_PAY_LOADER = 160;
    private static final int ACCOUNT_PRODUCT_PURCHASE = 163;

    /**
     * Intent extra holding the product type; "oemkit" and "installationofequipment" pick those
     * kinds, and any other value is treated as additional services.
     */
    private static final String BUNDLE_ACCOUNT_SERVICES = "BUNDLE_ACCOUNT_SERVICES";
    /**
     * Bundle key under which the payment loader expects its float amount.
     */
    private static final String KEY_PAYMENT = "payment";
    /**
     * Compared case-insensitively with the product type; when it matches, no orders block is
     * built.
     */
    private static final String ADDITIONAL_SERVICES = "ADDITIONAL_SERVICES";
    /**
     * Addon value types that get a control; an addon of any other type gets no view.
     */
    private static final String VALUE_TYPE_INTEGER = "Integer";
    private static final String VALUE_TYPE_BOOLEAN = "Boolean";
    /**
     * A boolean addon's switch starts checked only when its user value equals this.
     */
    private static final int BOOLEAN_TRUE = 1;

    private LayoutInflater layoutInflater;
    /**
     * Starts from the intent's "BALANCE" extra and is replaced by each successful balance reload;
     * while it is null, confirming a purchase only reloads it.
     */
    private BalanceInfo userBalanceInfo;
    private ArrayList<Tariff> accountAvailableProducts;
    private ArrayList<Tariff> accountCurrentProducts;
    /**
     * Set when a seek bar is released or a purchase is confirmed, and read by the price and
     * purchase loaders and by the price display.
     */
    private Tariff selectedProduct;
    /**
     * Rebuilt from the current products on every render; whether it is empty also tells the
     * purchase case if the orders block is the container's first child.
     */
    private ArrayList<TariffOrder> resultOrderList;
    private String productType;
    private LinearLayout accountServicesContainer;
    /**
     * The seek bar released last; the price display climbs its parents to reach the product card.
     */
    private SeekBar selectedSeekbar;
    /**
     * Looked up lazily by showRunningWheel, which both start-up loaders call before any handler
     * hides it.
     */
    private ProgressBar prgProducts;
    /**
     * Addon user values recorded when the cards are built, one entry per integer or boolean addon,
     * used to tell whether the user has changed anything.
     */
    private ArrayList<ProductCurrentAddonValue> productCurrentAddonValues;
    /**
     * False while the current-products request runs; rendering waits until it is true.
     */
    private boolean currentAccountProductsRequestDone;
    /**
     * True from the creation of a payment loader until its result is handled, so only payments
     * started here are passed on.
     */
    private Boolean paymentInitiated;
    /**
     * Purchase requests still to send for the product being bought.
     */
    private int piecesToOrder;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.account_products);

        // Read before setActionBarAndTitle, which compares it with the known product types.
        productType = getIntent().getStringExtra(BUNDLE_ACCOUNT_SERVICES);

        setActionBarAndTitle();

        layoutInflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The two lists below load together, and whichever result arrives second lets
        // setAccountProductsContainerView build the screen inside this container.
        accountServicesContainer = findViewById(R.id.ll_account_products);

        (getSupportLoaderManager()).restartLoader(ACCOUNT_AVAILABLE_PRODUCTS_LOADER, null, this);

        (getSupportLoaderManager()).restartLoader(ACCOUNT_CURRENT_PRODUCTS_LOADER, null, this);

        // Initial balance used by the purchase check until a balance reload replaces it.
        userBalanceInfo = (BalanceInfo) getIntent().getSerializableExtra("BALANCE");
    }

    /**
     * Finds the progress bar once and shows it; later calls reuse the stored view.
     */
    private void showRunningWheel() {
        if(prgProducts == null) {
            prgProducts = findViewById(R.id.account_products_prb);
        }

        prgProducts.setVisibility(View.VISIBLE);
    }

    /**
     * Titles the screen by product type, ignoring case; any type other than the two named ones
     * gets the additional services title.
     */
    private void setActionBarAndTitle() {
        ActionBar actionBar = actionBarWithBackButton(true);

        if(productType.equalsIgnoreCase("oemkit")) {
           actionBar.setTitle(R.string.buy_trackers);
        } else if (productType.equalsIgnoreCase("installationofequipment")) {
            actionBar.setTitle(R.string.buy_installation_services);
        } else {
            actionBar.setTitle(R.string.additional_account_services);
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

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        switch(id) {
            case ACCOUNT_AVAILABLE_PRODUCTS_LOADER:
                showRunningWheel();
                showProgressDialog();

                return new AccountProductsLoader(AccountProductsActivity.this);


            // Clears the product cards before ordering. When orders exist, child 0 is the orders
            // block that setAccountProductsContainerView adds first, so it is kept and only the
            // cards after it are removed.
            case ACCOUNT_PRODUCT_PURCHASE:
                if(resultOrderList.isEmpty()) {
                    accountServicesContainer.removeAllViews();
                } else {
                    accountServicesContainer.removeViews(1, accountServicesContainer.getChildCount() - 1);
                }

                accountServicesContainer.addView(prgProducts);

                showRunningWheel();
                showProgressDialog();

                return new AccountTariffSetLoader(AccountProductsActivity.this, selectedProduct);

            case ACCOUNT_CURRENT_PRODUCTS_LOADER:
                showRunningWheel();

                // Cleared here so that a render prompted by the available products waits for this
                // fresh list.
                currentAccountProductsRequestDone = false;
                showProgressDialog();

                return new AccountCurrentProductsLoader(AccountProductsActivity.this);


            case ACCOUNT_GET_TARIFF_PRICE_LOADER:
                // Without a selected product there is nothing to price, so no loader is made.
                if(selectedProduct == null) return null;

                return new TariffGetPriceLoader(AccountProductsActivity.this, selectedProduct);

            case ACCOUNT_BALANCE_INFO_LOADER:
                return new BalanceInfoLoader(AccountProductsActivity.this);

            case ACCOUNT_PAY_LOADER:
                // Marks that this payment was started here, so onLoadFinished handles only its
                // result.
                paymentInitiated = true;

                showProgressDialog(getString(R.string.message_pay));

                // The amount comes from args under KEY_PAYMENT, so whoever starts this id must
                // pass a bundle holding that float.
                return new PaymentLoader(AccountProductsActivity.this, args.getFloat(KEY_PAYMENT));
        }

        return null;
    }

    @Override
    public void onLoadFinished(Loader loader, Object result) {
        int id = loader.getId();

        switch(id) {
            case ACCOUNT_AVAILABLE_PRODUCTS_LOADER:
                handleAvailableProducts(result);
                break;

            case ACCOUNT_CURRENT_PRODUCTS_LOADER:
                // Set before the handler runs so that its render call can go ahead even when the
                // request failed.
                currentAccountProductsRequestDone = true;
                handleCurrentProducts(result);
                break;

            case ACCOUNT_PRODUCT_PURCHASE:
                handlePurchase(result);
                break;

            case ACCOUNT_GET_TARIFF_PRICE_LOADER:
                handleGetTariffPrice(result);
                break;

            case ACCOUNT_BALANCE_INFO_LOADER:
                handleBalanceInfo(result);
                break;

            case ACCOUNT_PAY_LOADER:
                hideProgressDialog();

                // The result is handled only while the flag is set, and the flag is cleared
                // afterwards in either case.
                if (paymentInitiated) {
                    UiUtil.handlePayment(AccountProductsActivity.this, result);
                }

                paymentInitiated = false;
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {

    }

    /**
     * Copies the server's recalculated price onto the selected product and its addons, then
     * redraws that card's price and purchase button; an error or missing data leaves the old
     * prices in place.
     */
    private void handleGetTariffPrice(Object result) {
        AsyncResult asyncResult = (AsyncResult) result;

        if(!UiUtil.checkAsyncResultErrors(AccountProductsActivity.this, asyncResult)) {
            showPriceElements(true);
            return;
        }

        Tariff calculatedPriceTariff = (Tariff) asyncResult.getData();

        if(calculatedPriceTariff == null) {
            Toast.makeText(AccountProductsActivity.this, R.string.unknown_error, Toast.LENGTH_LONG).show();
            showPriceElements(true);
            return;
        }

        selectedProduct.setPrice(calculatedPriceTariff.getPrice());

        ArrayList<Tariff.TariffAddon> addons = selectedProduct.getAddons();
        ArrayList<Tariff.TariffAddon> calculatedAddons = calculatedPriceTariff.getAddons();

        // Addon prices are paired by position up to the shorter list: with three local addons and
        // two calculated ones, the first two are updated and the third keeps its old price.
        if (addons != null && calculatedAddons != null)
            for (int addonIndex = 0; addonIndex < addons.size() && addonIndex < calculatedAddons.size(); addonIndex++) {
                addons.get(addonIndex).setPrice(calculatedAddons.get(addonIndex).getPrice());
            }

        showPriceElements(true);
        // Runs after the prices are copied, since it reads the selected product's new total.
        setProductItemPrice();
    }

    /**
     * Balance is reloaded whether or not the purchase succeeded. On success the next piece is
     * ordered while pieces remain; after the last, both product lists are reloaded, which rebuilds
     * the screen.
     */
    private void handlePurchase(Object result) {
       (getSupportLoaderManager()).restartLoader(ACCOUNT_BALANCE_INFO_LOADER, null, this);

        AsyncResult asyncResult = (AsyncResult) result;

        // On failure nothing is reloaded: the progress is hidden and the screen is rebuilt from
        // the lists already held.
        if(!UiUtil.checkAsyncResultErrors(AccountProductsActivity.this, asyncResult)) {
            hideProgressDialog();

            prgProducts.setVisibility(View.GONE);

            Toast errorToast = Toast.makeText(AccountProductsActivity.this, getBaseContext().getString(R.string.operation_exit_with_error), Toast.LENGTH_LONG);

            errorToast.show();

            setAccountProductsContainerView();

            return;
        }

        // The pre-decrement counts this success. With 3 pieces, the first success leaves 2 and
        // orders again, the second leaves 1 and orders again, and the third reaches 0 and falls
        // through to the final message.
        if (--piecesToOrder > 0) {
            (getSupportLoaderManager()).restartLoader(ACCOUNT_PRODUCT_PURCHASE, null, this);
            return;
        }

        // Picks the success message by product type, using the same type tests as the title.
        if(productType.equalsIgnoreCase("oemkit")) {
            Toast.makeText(AccountProductsActivity.this, R.string.product_purchased_message, Toast.LENGTH_LONG).show();
        } else if (productType.equalsIgnoreCase("installationofequipment")) {
            Toast.makeText(AccountProductsActivity.this, R.string.installation_ordered_message, Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(AccountProductsActivity.this, R.string.account_product_purchased, Toast.LENGTH_LONG).show();
        }

        (getSupportLoaderManager()).restartLoader(ACCOUNT_AVAILABLE_PRODUCTS_LOADER, null, this);
        (getSupportLoaderManager()).restartLoader(ACCOUNT_CURRENT_PRODUCTS_LOADER, null, this);
    }

    /**
     * Keeps the previous balance when the request fails or returns no data.
     */
    private void handleBalanceInfo(Object result) {
        AsyncResult asyncResult = (AsyncResult) result;

        if(!UiUtil.checkAsyncResultErrors(AccountProductsActivity.this, asyncResult)) {
            return;
        }

        BalanceInfo balanceInfo = (BalanceInfo) asyncResult.getData();

        if(balanceInfo == null) {
            Toast.makeText(AccountProductsActivity.this, R.string.unknown_error, Toast.LENGTH_LONG).show();
            return;
        }

        userBalanceInfo = balanceInfo;
    }

    /**
     * Stores the available products, sorted, and tries to render. On error a toast is shown and
     * the render is attempted with the list already held, if any.
     */
    private void handleAvailableProducts(Object result) {
        AsyncResult asyncResult = (AsyncResult) result;

        if(!UiUtil.checkAsyncResultErrors(AccountProductsActivity.this, asyncResult)) {
            Toast.makeText(AccountProductsActivity.this, R.string.unknown_error, Toast.LENGTH_LONG).show();
            setAccountProductsContainerView();
            return;
        }

        accountAvailableProducts = (ArrayList<Tariff>) asyncResult.getData();

        // The field is already null here, so the render call below returns without drawing.
        if(accountAvailableProducts == null) {
            Toast.makeText(AccountProductsActivity.this, R.string.unknown_error, Toast.LENGTH_LONG).show();
            setAccountProductsContainerView();
            return;
        }

        // Sorts by code descending, so a code "b" comes before "a"; a null entry compares equal to
        // anything.
        Collections.sort(accountAvailableProducts, new Comparator<Tariff>() {
            public int compare(Tariff tariff1, Tariff tariff2) {
                if(tariff1 == null || tariff2 == null) return 0;

                return  tariff2.getCode().compareTo(tariff1.getCode());
            }
        });

        setAccountProductsContainerView();
    }

    private void handleCurrentProducts(Object result) {
        AsyncResult asyncResult = (AsyncResult) result;

        // On error the previous list is kept and the screen is rendered with it, as the flag is
        // already set; with no list yet only the available products are shown.
        if(!UiUtil.checkAsyncResultErrors(AccountProductsActivity.this, asyncResult)) {
            setAccountProductsContainerView();
            return;
        }

        // Null data is stored as it is. The sort is then skipped, no orders are built and the
        // cards come from the available products alone.
        accountCurrentProducts = (ArrayList<Tariff>) asyncResult.getData();

        if (accountCurrentProducts != null)
            Collections.sort(accountCurrentProducts, new Comparator<Tariff>() {
                public int compare(Tariff tariff1, Tariff tariff2) {
                    if(tariff1 == null || tariff2 == null) return 0;

                    return  tariff2.getCode().compareTo(tariff1.getCode());
                }
            });

        setAccountProductsContainerView();
    }

    /**
     * Tells whether a product belongs on this screen by its base code, ignoring case. The two
     * named types match only their own code, and any other type takes every product that is
     * neither; for type "ADDITIONAL_SERVICES", a product with base code "oemkit" is left out.
     */
    private boolean checkProductType(Tariff productItem) {
        if (productType.equalsIgnoreCase("oemkit")) return productItem.getProductBaseCode().equalsIgnoreCase("oemkit");

        if(productType.equalsIgnoreCase("installationofequipment")) return productItem.getProductBaseCode().equalsIgnoreCase("installationofequipment");

        return !productItem.getProductBaseCode().equalsIgnoreCase("oemkit") && !productItem.getProductBaseCode().equalsIgnoreCase("installationofequipment");

    }

    /**
     * Builds the list for the orders block from current products of this screen's type. The list
     * is always replaced, and it stays empty for the additional services type or when no current
     * products are held.
     */
    public void createOrdersArray() {
        resultOrderList = new ArrayList<>();

        if(productType.equalsIgnoreCase(ADDITIONAL_SERVICES)) return;

        // Distinct product codes in order of first appearance, collected before the sort below.
        ArrayList<String> productCodes = new ArrayList<>();

        if (accountCurrentProducts == null) return;

        for (Tariff tariff : accountCurrentProducts) {
            if (!checkProductType(tariff)) continue;

            String productCode = tariff.getProductCode();

            if (!productCodes.contains(productCode)) productCodes.add(productCode);
        }

        // Sorts the shared current list by product code descending, so the cards built afterwards
        // also see this order.
        Collections.sort(accountCurrentProducts, new Comparator<Tariff>() {
            public int compare(Tariff obj1, Tariff obj2) {
                if(obj1 == null || obj2 == null) return 0;

                return obj2.getProductCode().compareTo(obj1.getProductCode());
            }
        });

        // Feeds tariffs to createOrder grouped by product code, so all tariffs with one code are
        // merged before the next code starts.
        for(String productCode : productCodes) {
            for (Tariff tariff : accountCurrentProducts) {
                if(!checkProductType(tariff)) continue;

                if(tariff.getProductCode().equalsIgnoreCase(productCode))
                    createOrder(tariff);
            }

        }

    }

    /**
     * Merges one non-active tariff into the orders, counting pieces per product code and status.
     * For tariffs A/s1, A/s1, A/s2: the first creates A/s1 with qty 1; the second finds A/s1 and
     * raises it to 2; the third meets A/s1 with another status, so j is 1 and k stays 0, and A/s2
     * is added with qty 1.
     */
    public void createOrder(Tariff tariff) {
            // Tariffs whose status code is "active" never appear as orders.
            if(tariff.getStatus().getCode().equalsIgnoreCase("active")) return;

            if (resultOrderList.isEmpty())
                resultOrderList.add(create1Order(tariff));
            else {
                // i counts orders with another product code, j counts orders with the same code
                // but another status, and k counts status matches found once an exact match is
                // reached.
                int i = 0;
                int j = 0;
                int k = 0;
                TariffOrder resultOrdersLooper = null;

                for (TariffOrder tariffOrder : resultOrderList) {
                    if (!tariffOrder.getProductCode().equalsIgnoreCase(tariff.getProductCode())) {
                        i++;

                        continue;
                    }

                    if(!tariffOrder.getStatusCode().equalsIgnoreCase(tariff.getStatus().getCode())) {
                        j++;

                        continue;
                    }

                    // Raises the qty of the last order in the list whose status matches, whatever
                    // its product code.
                    for (TariffOrder innerTariffOrder : resultOrderList) {
                        if (innerTariffOrder.getStatusCode().equalsIgnoreCase(tariff.getStatus().getCode())) {
                            resultOrdersLooper = innerTariffOrder;
                            k++;
                        }
                    }

                    resultOrdersLooper.setQty(resultOrdersLooper.getQty() + 1);
                }

                // New orders are appended only after the loop, since adding inside the for-each
                // would break its iterator. No order with this code gives a new one.
                if (i == resultOrderList.size()) resultOrderList.add(create1Order(tariff));

                // An order with this code but only other statuses also gives a new one.
                if(k == 0 && j > 0) resultOrderList.add(create1Order(tariff));
            }

    }

    /**
     * Builds a single-piece order from the tariff's product and status fields.
     */
    public TariffOrder create1Order(Tariff tariff) {
        TariffOrder order = new TariffOrder();

        order.setProductCode(tariff.getProductCode());
        order.setProductName(tariff.getProductItemName());
        order.setStatusCode(tariff.getStatus().getCode());
        order.setStatusName(tariff.getStatus().getName());
        order.setQty(1);

        return order;
    }

    /**
     * Returns true on the first product whose base code equals the given one, ignoring case; an
     * empty list gives false.
     */
    public boolean checkIfListContainTheProduct(ArrayList<Tariff> list, String productBaseCode) {
        boolean flag = false;

        for(Tariff tariff : list) {
            if(tariff.getProductBaseCode().equalsIgnoreCase(productBaseCode)) {
                flag = true;
                break;
            }

        }

        return flag;
    }

    /**
     * Draws nothing until the available list is held and the current-products request has
     * finished. It then hides progress and rebuilds the whole container with the orders block
     * first, so the purchase case can keep it as child 0.
     */
    private void setAccountProductsContainerView() {
        if(accountAvailableProducts == null || !currentAccountProductsRequestDone) return;

        prgProducts.setVisibility(View.GONE);
        hideProgressDialog();

        accountServicesContainer.removeAllViews();

        addOrdersToContainerView();
        addProductsToContainerView();
    }

    /**
     * Adds one row per order, showing its product name, status name and count in pieces, all
     * inside a single block; nothing is added when the list is empty.
     */
    private void addOrdersToContainerView() {
        createOrdersArray();

        if(resultOrderList.isEmpty()) return;

        RelativeLayout orderContainerLayout = (RelativeLayout) layoutInflater.inflate(R.layout.a_order_list, accountServicesContainer, false);

        LinearLayout ordersContainerLayout = orderContainerLayout.findViewById(R.id.ll_product_type_orders);

        for(TariffOrder resultOrder : resultOrderList) {
            RelativeLayout orderLayout = (RelativeLayout) layoutInflater.inflate(R.layout.a_order, ordersContainerLayout, false);

            TextView productNameDescription = orderLayout.findViewById(R.id.tv_product_name);

            productNameDescription.setText(resultOrder.getProductName());

            TextView productStatusDescription = orderLayout.findViewById(R.id.tv_status_name);

            productStatusDescription.setText( resultOrder.getStatusName());

            TextView productOrderQty = orderLayout.findViewById(R.id.tv_qty);

            productOrderQty.setText(String.valueOf(resultOrder.getQty()) + " " + getBaseContext().getString(R.string.pcs));

            ordersContainerLayout.addView(orderLayout);
        }

        accountServicesContainer.addView(orderContainerLayout);

    }

    private void addProductsToContainerView() {
        // This is the same list object as accountAvailableProducts, so current products appended
        // here stay in it until the next reload.
        ArrayList<Tariff> availableProducts = accountAvailableProducts;
        ArrayList<Tariff> currentProducts = accountCurrentProducts;

        // Current products whose base code has no available product are appended, so items the
        // account already holds still get a card.
        if (currentProducts != null)
            for (Tariff currentProduct : currentProducts) {
                String productBaseCode = currentProduct.getProductBaseCode();

                if (!checkIfListContainTheProduct(accountAvailableProducts, productBaseCode) && !checkIfListContainTheProduct(availableProducts, productBaseCode))
                    availableProducts.add(currentProduct);
            }

        // The snapshot starts empty on every render and is filled as the addon controls are built.
        productCurrentAddonValues = new ArrayList<>();

        for(Tariff availableProduct : availableProducts) {
            if(!checkProductType(availableProduct)) continue;

            // Create filled product container.
            RelativeLayout productContainerLayout = (RelativeLayout) layoutInflater.inflate(R.layout.a_product_item, accountServicesContainer, false);

            TextView productNameDescription = (TextView) productContainerLayout.findViewById(R.id.tv_product_item_name);
            productNameDescription.setText(availableProduct.getProductItemName().toUpperCase());

            TextView productDesc = productContainerLayout.findViewById(R.id.tv_product_item_desc);
            productDesc.setText(availableProduct.getProductItemDesc().toLowerCase());

            TextView productItemPriceTotal = (TextView) productContainerLayout.findViewById(R.id.tv_product_item_price_total);
            // The total starts at zero and is set when a quantity or a price changes.
            productItemPriceTotal.setText(String.format("%.02f ₽", 0f));

            ArrayList<Tariff.TariffAddon> addons = availableProduct.getAddons();

            RelativeLayout productContentLayout = productContainerLayout.findViewById(R.id.rl_product_item_content);

            TextView purchaseButton = productContainerLayout.findViewById(R.id.btn_purchase);
            // The purchase button starts disabled and is enabled only by a price update or a
            // nonzero piece count.
            purchaseButton.setBackground(getResources().getDrawable(R.drawable.bg_rounded_disabled_gray));
            purchaseButton.setEnabled(false);

            // Products with addons get addon controls and the "new setup" label; products without
            // addons get a piece counter and a buy label.
            if (addons.size() > 0) {
                addProductItemAddons(availableProduct, productContentLayout, productContainerLayout);
                productContainerLayout.findViewById(R.id.price_per_period).setVisibility(View.VISIBLE);
                purchaseButton.setText(getBaseContext().getString(R.string.tariffs_new_setup).toLowerCase());
            }
            else {
                addProductNoAddonsPlusMinusButtons(availableProduct, productContentLayout, productContainerLayout);
                productContainerLayout.findViewById(R.id.price_per_period).setVisibility(View.GONE);

                purchaseButton.setText(getBaseContext().getString(R.string.buy_items).toLowerCase());
            }

            // When the balance carries any discount, the total label says the price includes it.
            if(userBalanceInfo != null && !userBalanceInfo.getDiscounts().isEmpty()) {
                TextView totalPriceLabel = productContainerLayout.findViewById(R.id.tv_total_price_label);

                totalPriceLabel.setText(getBaseContext().getString(R.string.tariffs_total_with_discount).toLowerCase());
            }

            addPurchaseButtonOnClickListener(purchaseButton, availableProduct);

            // Add view to layout.

            accountServicesContainer.addView(productContainerLayout);

        }

    }

    /**
     * Opens a confirmation dialog. On yes it selects the product, checks the balance against the
     * total and starts the first purchase request.
     */
    private void addPurchaseButtonOnClickListener(TextView purchaseBtn, Tariff product) {
        purchaseBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CustomDialog.OnClickListener buttonDialogOnClickListener = new CustomDialog.OnClickListener() {

                    @Override
                    public void onClick(CustomDialog dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                selectedProduct = product;

                                // Without a balance the dialog stays open and the balance is
                                // reloaded, so a later yes can proceed.
                                if(userBalanceInfo == null) {
                                    Toast.makeText(AccountProductsActivity.this, R.string.unknown_error, Toast.LENGTH_LONG).show();
                                    (getSupportLoaderManager()).restartLoader(ACCOUNT_BALANCE_INFO_LOADER, null, AccountProductsActivity.this);

                                    return;
                                }

                                // Shortfall is the total minus balance. A total of 500 with a
                                // balance of 320 opens the balance dialog for 180, and no purchase
                                // is started.
                                piecesToOrder = selectedProduct.getAddons().isEmpty() ? selectedProduct.getNoAddonQty() : 1;
                                // A product without addons at 3 pieces and 250 per piece totals
                                // 750; a product with addons totals its tariff price once.
                                float total = piecesToOrder * selectedProduct.getTariffPrice();
                                if(userBalanceInfo.getBalance() < total) {
                                    UiUtil.createBalanceDialog(false, false, total - userBalanceInfo.getBalance(), AccountProductsActivity.this, AccountProductsActivity.this, layoutInflater);

                                    return;
                                }

                                // The pieces are ordered one after another: handlePurchase starts
                                // the next one.
                                if (piecesToOrder > 0)
                                    (getSupportLoaderManager()).restartLoader(ACCOUNT_PRODUCT_PURCHASE, null, AccountProductsActivity.this);

                                // The dialog is dismissed only here; the two early returns above
                                // leave it open.
                                dialog.dismiss();

                                return;

                            case DialogInterface.BUTTON_NEGATIVE:
                                dialog.dismiss();
                                break;
                        }
                    }
                };

                // Both buttons share one listener, which tells them apart by which.
                CustomDialog cDialog = UiUtil.createCustomDialog(AccountProductsActivity.this);
                cDialog.setPositiveButton(getString(R.string.yes), buttonDialogOnClickListener);
                cDialog.setNegativeButton(getString(R.string.cancel), buttonDialogOnClickListener);
                cDialog.setNegativeButtonVisible(true);
                cDialog.setMessage(getString(R.string.make_order));
                cDialog.setStyle(0, R.style.AlertDialogTheme);
                cDialog.show(getSupportFragmentManager(), "custom_dialog_fragment");
            }
        });
    }

    /**
     * Builds the piece counter for a product without addons. Its value runs from 0 to 10, and each
     * change shows count times unit price as the card total and enables the purchase button only
     * when that total is nonzero.
     */
    private void addProductNoAddonsPlusMinusButtons(Tariff product, RelativeLayout container, RelativeLayout parent) {
        // With attachToRoot true, inflate returns container itself, so the lookups below search
        // the whole content area.
        RelativeLayout addonContainerLayout = (RelativeLayout) layoutInflater.inflate(R.layout.a_tariff_addon_int_core_plus_minus, container, true);

        addonContainerLayout.setVisibility(View.VISIBLE);

        TextView addonUnits = addonContainerLayout.findViewById(R.id.tv_addon_units_pm);

        addonUnits.setText(getBaseContext().getString(R.string.pcs));

        TextView addonValue = addonContainerLayout.findViewById(R.id.tv_addon_value_pm);
        addonValue.setText(Integer.toString(0));

        TextView addonPrice = addonContainerLayout.findViewById(R.id.tv_addon_price_pm);
        // Shows the unit price; the %.02f format uses the default locale for the decimal
        // separator.
        addonPrice.setText(String.format("%.02f ₽", product.getTariffPrice()));

        TextView purchaseBtn = parent.findViewById(R.id.btn_purchase);

        TextView plusBtn = addonContainerLayout.findViewById(R.id.btn_plus);
        TextView minusBtn = addonContainerLayout.findViewById(R.id.btn_minus);

        plusBtn.setEnabled(true);
        plusBtn.setBackground(getResources().getDrawable(R.drawable.bg_rounded_yellow));

        minusBtn.setEnabled(true);
        minusBtn.setBackground(getResources().getDrawable(R.drawable.bg_rounded_yellow));

        plusBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Going from 2 to 3 pieces at 250 each sets the total to 750.00; an eleventh piece
                // is refused.
                int newQty = product.getNoAddonQty() + 1;

                if(newQty > 10) return;

                product.setNoAddonQty(newQty);

                float addonPriceCalc = newQty * product.getTariffPrice();

                String priceStr = String.format("%.02f ₽", addonPriceCalc);
                addonValue.setText(Integer.toString(newQty));

                setProductItemPriceForNoAddonsProductPlusMinus(v, priceStr, addonPriceCalc);
            }
        });

        minusBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int newQty = product.getNoAddonQty() - 1;

                // Zero pieces is the floor, and reaching it disables the purchase button through
                // the zero total.
                if(newQty < 0) return;

                product.setNoAddonQty(newQty);

                float addonPriceCalc = newQty * product.getTariffPrice();

                String priceStr = String.format("%.02f ₽", addonPriceCalc);
                addonValue.setText(Integer.toString(newQty));

                setProductItemPriceForNoAddonsProductPlusMinus(v, priceStr, addonPriceCalc);

            }
        });

    }

    /**
     * Adds one control per addon: a seek bar for Integer and a switch for Boolean, each recording
     * the addon's current value in the snapshot first.
     */
    private void addProductItemAddons(Tariff product, RelativeLayout container, RelativeLayout parent) {
        TextView purchaseBtn = parent.findViewById(R.id.btn_purchase);

        for (final Tariff.TariffAddon productAddon : product.getAddons()) {
            String valueType = productAddon.getValueType();

            if (VALUE_TYPE_INTEGER.equals(valueType)) addProductAddonSeekBar(product, container, parent, productAddon);

            if (VALUE_TYPE_BOOLEAN.equals(valueType)) {
                addAddonUserValueToCheckPreviousValuesArray(productAddon);

                // Inflated with parent only for layout parameters, then added to container.
                RelativeLayout addonContainerboolean = (RelativeLayout) layoutInflater.inflate(R.layout.a_tariff_addon_bool_core, parent, false);
                container.addView(addonContainerboolean);

                TextView addonPriceBool = addonContainerboolean.findViewById(R.id.tv_addon_price);
                addonPriceBool.setText(String.format("%.02f ₽", productAddon.getAddonPrice()));

                Switch addonSwitch = addonContainerboolean.findViewById(R.id.addon_switch);

                // The switch is enabled only when the addon can be modified.
                final boolean addonBooleanInitState = productAddon.canBeModified();
                addonSwitch.setEnabled(addonBooleanInitState);
                // Set before the listener is attached, so the initial state does not write back to
                // the addon.
                addonSwitch.setChecked(productAddon.getValueUser() == BOOLEAN_TRUE);
                addonSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Flipping a switch updates the addon's user value but does not request a
                        // price or change the purchase button.
                        productAddon.setValueUser(isChecked ? 1 : 0);
                    }
                });

                addonSwitch.setEnabled(addonBooleanInitState);
                }
        }
    }

    /**
     * Builds an integer addon's seek bar, whose progress runs from 0 to max minus init and maps to
     * a value of init plus progress.
     */
    private void addProductAddonSeekBar(final Tariff product, RelativeLayout container, RelativeLayout parent, final Tariff.TariffAddon productAddon) {
        addAddonUserValueToCheckPreviousValuesArray(productAddon);

        // Inflated without attaching and then added to container, so each lookup searches only
        // this addon's layout.
        RelativeLayout addonContainerLayout = (RelativeLayout) layoutInflater.inflate(R.layout.a_tariff_addon_int_core, container, false);
        container.addView(addonContainerLayout);

        final TextView addonUnits = addonContainerLayout.findViewById(R.id.tv_addon_units);
        addonUnits.setText(String.format(" %s", productAddon.getValueUnits()));

        final TextView addonValue = addonContainerLayout.findViewById(R.id.tv_addon_value);
        addonValue.setText(Integer.toString(productAddon.getValueUser()));

        TextView addonPrice = addonContainerLayout.findViewById(R.id.tv_addon_price);
        addonPrice.setText(String.format("%.02f ₽", productAddon.getAddonPrice()));

        final SeekBar addonSeekBar = addonContainerLayout.findViewById(R.id.sb_control);

        final int valueInit = productAddon.getValueInit();
        final int valueStep = productAddon.getValueStep();
        int valueMax = productAddon.getValueMax();

        addonSeekBar.incrementProgressBy(valueStep);
        // With init 10, max 100 and step 5, the bar runs from 0 to 90; progress 37 snaps to 35 and
        // sets the value to 45.
        addonSeekBar.setMax(valueMax - valueInit);

        UiUtil.configureAddonSeekBar(this, addonSeekBar, productAddon.getBase64Icon());

        addonSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The price is requested only on release, not while dragging; the product and bar
                // are stored for the handler that draws the result.
                selectedProduct = product;

                selectedSeekbar = seekBar;

                (getSupportLoaderManager()).restartLoader(ACCOUNT_GET_TARIFF_PRICE_LOADER, null, AccountProductsActivity.this);

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Snap progress to the addon's step.
                progress = (progress / valueStep) * valueStep;

                addonValue.setText(Integer.toString(valueInit + progress));

                // The user value changes on every move, before any price is fetched.
                productAddon.setValueUser(valueInit + progress);
            }
        });

        addonSeekBar.setEnabled(true);

        // Set after the listener is attached, so the initial position passes through
        // onProgressChanged and its step snapping.
        addonSeekBar.setProgress(productAddon.getValueUser() - valueInit);


    }

    /**
     * Shows the selected product's recalculated total on the released seek bar's row and on the
     * card. It then enables the purchase button only if some addon value differs from the
     * snapshot; a total of 0 labels the button as turning the product off.
     */
    private void setProductItemPrice() {
        String priceStr = String.format("%.02f ₽", selectedProduct.getTariffPrice());

        float addonPriceFloat = selectedProduct.getTariffPrice();

        // Four getParent calls must reach the product card's root, so this depends on the nesting
        // of the addon and card layouts.
        RelativeLayout container = (RelativeLayout) selectedSeekbar.getParent().getParent().getParent().getParent();

        TextView addonPrice = ((RelativeLayout) selectedSeekbar.getParent()).findViewById(R.id.tv_addon_price);

        addonPrice.setText(priceStr);

        TextView purchaseButton = container.findViewById(R.id.btn_purchase);
        purchaseButton.setEnabled(true);
        purchaseButton.setBackground(getResources().getDrawable(R.drawable.bg_rounded_yellow));

        if (addonPriceFloat == 0)
            purchaseButton.setText(getBaseContext().getString(R.string.product_turn_off).toLowerCase());
        else
            purchaseButton.setText(getBaseContext().getString(R.string.tariffs_new_setup).toLowerCase());


        setProductItemPriceForNoAddonProductSeekBar(selectedSeekbar, priceStr);


        // Runs after the button is enabled above, so an unchanged product ends with the button
        // disabled.
        if (!checkIfProductQtyChangedNew()) {
            purchaseButton.setEnabled(false);
            purchaseButton.setBackground(getResources().getDrawable(R.drawable.bg_rounded_disabled_gray));
        }
    }

    /**
     * Matches each addon of the selected product to the first snapshot entry with its code; an
     * addon with no entry never counts. A value moved from 20 to 30 gives true.
     */
    private boolean checkIfProductQtyChangedNew() {
        boolean flag = false;

        // Any addon whose value differs from its stored previous value makes the result true.
        for(Tariff.TariffAddon addon : selectedProduct.getAddons()) {

            for (ProductCurrentAddonValue addonValue : productCurrentAddonValues) {
                if(!addon.getCode().equals(addonValue.getProductCode())) continue;

                if(addon.getValueUser() != addonValue.getValueUser())
                    flag = true;

                break;
            }
        }

        return flag;
    }

    /**
     * Records the addon's code and current user value as the baseline for later change checks.
     */
    private void addAddonUserValueToCheckPreviousValuesArray(Tariff.TariffAddon productAddon) {
        ProductCurrentAddonValue addonValueObj = new ProductCurrentAddonValue();

        addonValueObj.setProductCode(productAddon.getCode());
        addonValueObj.setValueUser(productAddon.getValueUser());

        productCurrentAddonValues.add(addonValueObj);
    }

    /**
     * v is a plus or minus button, and four getParent calls reach the product card, whose total
     * and purchase button are updated. A zero total disables the button.
     */
    private void setProductItemPriceForNoAddonsProductPlusMinus(View v, String priceStr, float tariffPrice) {
        RelativeLayout container = (RelativeLayout) v.getParent().getParent().getParent().getParent();

        TextView productItemPriceTotal = container.findViewById(R.id.tv_product_item_price_total);
        productItemPriceTotal.setText(priceStr);

        TextView purchaseButton = container.findViewById(R.id.btn_purchase);

        if (tariffPrice == 0) {
            purchaseButton.setEnabled(false);
            purchaseButton.setBackground(getResources().getDrawable(R.drawable.bg_rounded_disabled_gray));
        } else {
            purchaseButton.setEnabled(true);
            purchaseButton.setBackground(getResources().getDrawable(R.drawable.bg_rounded_yellow));
        }
    }

    /**
     * Writes the total into the card found four parents above the seek bar.
     */
    private void setProductItemPriceForNoAddonProductSeekBar(SeekBar selectedSeekbar, String priceStr) {
        RelativeLayout container = (RelativeLayout) selectedSeekbar.getParent().getParent().getParent().getParent();

        TextView productItemPriceTotal = container.findViewById(R.id.tv_product_item_price_total);
        productItemPriceTotal.setText(priceStr);
    }

    private void showPriceElements(boolean state) {
    }

    /**
     * Baseline for one addon: its code, kept in productCode, and the user value it had when the
     * card was built.
     */
    private class ProductCurrentAddonValue {
        private String productCode;
        private int valueUser;

        public ProductCurrentAddonValue() {}

        public String getProductCode() {return  productCode;}

        public int getValueUser() {return  valueUser;}

        public void setProductCode(String productCode) {this.productCode = productCode;}

        public void setValueUser(int valueUser) {this.valueUser = valueUser;}
    }


}
