/*
 * Shows one category of account products, chosen by the "BUNDLE_ACCOUNT_SERVICES" intent extra,
 * with pending orders at the top and purchasable products below, and lets the user price and buy
 * them. Loaders identified by numbers carry every request: onCreateLoader builds them,
 * onLoadFinished routes each result to a handler, and the handlers rebuild the container view only
 * once both the available and the current product lists have arrived. Releasing an addon seek bar
 * requests a price for the product, and the answer updates that product's labels and purchase
 * button. The purchase button checks the cached balance before it starts a purchase or opens a
 * balance dialog. Fields such as selectedProduct and selectedSeekbar carry state from the view
 * listeners to the loader callbacks, so they must be set before the matching loader is restarted.
 */
package ru.dalbeza.project1.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewParent;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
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
import ru.dalbeza.project1.util.UiUtil;

public class AccountProductsActivity extends BaseActivity implements LoaderManager.LoaderCallbacks  {

    private LayoutInflater layoutInflater;
    private LinearLayout accountServicesContainer;
    /**
     * Category filter for the screen. It is compared case-insensitively with "oemkit" and
     * "installationofequipment", and any other value selects the remaining products;
     * "ADDITIONAL_SERVICES" also suppresses the order block.
     */
    private String productType;

    /**
     * Result of loader 149, sorted by code in descending order. Current products it lacks are
     * appended to it when the product rows are built, so it can grow between rebuilds.
     */
    private ArrayList<Tariff> accountAvailableProducts;
    /**
     * Result of loader 150, or null until that loader succeeds. Its order is changed both by
     * handleCurrentProducts and by createOrdersArray.
     */
    private ArrayList<Tariff> accountCurrentProducts;
    /**
     * Starts from the "BALANCE" extra and is replaced by each successful result of loader 155;
     * purchases are not attempted while it is null.
     */
    private BalanceInfo userBalanceInfo;
    /**
     * False from the moment loader 150 is created until its result arrives, whether that result is
     * an error or not. The container is not rebuilt while it is false.
     */
    private boolean currentAccountProductsRequestDone;

    /**
     * Product whose button or addon seek bar was last used. Loaders 158 and 163 read it when they
     * are created, so it has to be assigned before those restarts.
     */
    private Tariff selectedProduct;
    /**
     * Seek bar last released on an addon; setProductItemPrice climbs from it to the product row
     * that receives the new price.
     */
    private SeekBar selectedSeekbar;
    /**
     * Orders rebuilt by createOrdersArray on each container rebuild, one entry per product code
     * and status, each with a quantity.
     */
    private ArrayList<TariffOrder> resultOrderList;
    /**
     * Addon values captured while the rows were built, used to tell whether the user changed any
     * addon since then.
     */
    private ArrayList<ProductCurrentAddonValue> productCurrentAddonValues;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_products);
        // Read before setActionBarAndTitle, which calls equalsIgnoreCase on it, so the extra must
        // be present.
        productType = getIntent().getStringExtra("BUNDLE_ACCOUNT_SERVICES");
        setActionBarAndTitle();

        layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        accountServicesContainer = (LinearLayout) findViewById(R.id.ll_account_products);
        // Loaders 149 (available products) and 150 (current products) start together.
        // restartLoader creates each at once through onCreateLoader, which shows the progress
        // dialog and, for 150, clears currentAccountProductsRequestDone.
        getSupportLoaderManager().restartLoader(149, null, this);
        getSupportLoaderManager().restartLoader(150, null, this);

        Intent intent = getIntent();
        // Initial balance for the purchase check. If the extra is absent it stays null, and the
        // first purchase attempt requests loader 155 instead.
        userBalanceInfo = (BalanceInfo) intent.getSerializableExtra("BALANCE");
    }

    /**
     * Any value other than the two known kinds gets the generic services title.
     */
    private void setActionBarAndTitle() {
        ActionBar actionBar = actionBarWithBackButton(true);
        if(productType.equalsIgnoreCase("oemkit"))
            actionBar.setTitle(R.string.buy_trackers);
        else if (productType.equalsIgnoreCase("installationofequipment"))
            actionBar.setTitle(R.string.buy_installation_services);
        else actionBar.setTitle(R.string.additional_account_services);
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
        // Loader ids: 149 available products, 150 current products, 155 balance, 158 price of
        // selectedProduct, 160 payment, 163 purchase of selectedProduct. An unknown id yields
        // null.
        switch (id) {
            case 158:
                // No loader is made for a price request when no product is selected.
                if(selectedProduct == null)
                    return null;
                return new TariffGetPriceLoader(this, selectedProduct);
            case 150:
                // Clearing the flag at creation keeps the container from being rebuilt with an
                // outdated current list while this request is in flight.
                currentAccountProductsRequestDone = false;
                showProgressDialog();
                return new AccountCurrentProductsLoader(this);
            case 149:
                showProgressDialog();
                return new AccountProductsLoader(this);
            case 163:
                showProgressDialog();
                return new AccountTariffSetLoader(this, selectedProduct);
            case 155:
                return new BalanceInfoLoader(this);
            case 160:
                showProgressDialog();
                // The sum is taken from args under the key "payment", so a restart of loader 160
                // needs a bundle that holds it.
                float paymentSum = args.getFloat("payment");
                return new PaymentLoader(this, paymentSum);
            default:
                return null;
        }
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // Results of 163 and 160 close the progress dialog here. Results of 149 and 150 close it
        // only once the container is rebuilt.
        switch (loader.getId()) {
            case 149:
                handleAvailableProducts(data);
                break;
            case 150:
                // Set before the handler runs so that setAccountProductsContainerView, which the
                // handler always reaches, sees this request as done even when it failed.
                currentAccountProductsRequestDone = true;
                handleCurrentProducts(data);
                break;
            case 163:
                hideProgressDialog();
                handlePurchase(data);
                break;
            case 158:
                handleGetTariffPrice(data);
                break;
            case 160:
                hideProgressDialog();
                UiUtil.handlePayment(this, data);
                break;
            case 155:
                handleBalanceInfo(data);
                break;
            default:
                break;
        }
    }

    private void handleGetTariffPrice(Object data) {
        // A failed check means the result carries an error, and the product keeps its old prices.
        AsyncResult asyncResult = (AsyncResult) data;
        if (!UiUtil.checkAsyncResultErrors(this, asyncResult)) {
            showPriceElements(true);
        } else {
            Tariff tariff = (Tariff) asyncResult.getData();
            if (tariff == null) {
                Toast.makeText(this, R.string.unknown_error, Toast.LENGTH_LONG).show();
                showPriceElements(true);
            }else {
                // Copies the calculated total, then copies the addon prices pairwise by position.
                // With 3 selected addons and 2 calculated ones, only the first two are updated and
                // the third keeps its price.
                selectedProduct.setPrice(tariff.getPrice());
                // set addons price
                ArrayList<Tariff.TariffAddon> selectedProductAddons = selectedProduct.getAddons();
                ArrayList<Tariff.TariffAddon> calculatedProductAddons = tariff.getAddons();
                if(selectedProductAddons != null && calculatedProductAddons != null) {
                    for (int i = 0; i < selectedProductAddons.size() && i < calculatedProductAddons.size(); i++) {
                        selectedProductAddons.get(i).setPrice(calculatedProductAddons.get(i).getPrice());
                    }
                }
                showPriceElements(true);
                // Relies on selectedSeekbar, which was set together with selectedProduct when the
                // seek bar that started this request was released.
                setProductItemPrice();
            }
        }
    }

    private void handlePurchase(Object data){
        AsyncResult asyncResult = (AsyncResult) data;
        // On failure the message joins the server-error text and the API exception's localized
        // message on two lines.
        if (!UiUtil.checkAsyncResultErrors(this, asyncResult)) {
            String resultMessage = getBaseContext().getString(R.string.message_internal_server_error) + "\n"
                    + asyncResult.getApiException().getLocalizedMessage();
            Toast.makeText(this, resultMessage, Toast.LENGTH_LONG).show();
        } else {

            if(productType.equalsIgnoreCase("oemkit"))
                Toast.makeText(this, R.string.product_purchased_message, Toast.LENGTH_LONG).show();
            else if (productType.equalsIgnoreCase("installationofequipment"))
                Toast.makeText(this, R.string.installation_ordered_message, Toast.LENGTH_LONG).show();
            else
                Toast.makeText(this, R.string.account_product_purchased, Toast.LENGTH_LONG).show();

            //show updated product list
            getSupportLoaderManager().restartLoader(149, null, this);
            // All three lists are requested again: available and current products to redraw the
            // screen, and the balance so the next purchase is checked against the reduced amount.
            // Restarting 150 clears currentAccountProductsRequestDone, so the redraw waits for the
            // new current list.
            getSupportLoaderManager().restartLoader(150, null, this);
            getSupportLoaderManager().restartLoader(155, null, this);
        }
    }

    /**
     * Replaces the cached balance only on a successful, non-null result; on an error or null data
     * the previous balance remains.
     */
    private void handleBalanceInfo(Object data) {
        AsyncResult asyncResult = (AsyncResult) data;
        if (!UiUtil.checkAsyncResultErrors(this, asyncResult)) {
            return;
        }
        BalanceInfo balanceInfo = (BalanceInfo) asyncResult.getData();
        if (balanceInfo == null) {
            Toast.makeText(this, R.string.unknown_error, Toast.LENGTH_LONG).show();
            return;
        }
        userBalanceInfo = balanceInfo;
    }

    private void handleAvailableProducts(Object data) {
        AsyncResult asyncResult = (AsyncResult) data;
        if(!UiUtil.checkAsyncResultErrors(this, asyncResult))
            return;
        // Raw cast: the list is taken to hold Tariff objects, which the sort and the row builders
        // below depend on.
        accountAvailableProducts = (ArrayList) asyncResult.getData();
        if(accountAvailableProducts == null)
            Toast.makeText(this, R.string.unknown_error, Toast.LENGTH_LONG).show();
        else {
            // Sorts descending by code: codes "B", "C", "A" end as "C", "B", "A". A null element
            // compares as equal to anything.
            Collections.sort(accountAvailableProducts, new Comparator<Tariff>() {
                @Override
                public int compare(final Tariff object1, final Tariff object2) {
                    if(object1 == null || object2 == null) return 0;
                    else return object2.getCode().compareTo(object1.getCode());
                }
            });

            // Draws nothing yet if loader 150 has not finished; its handler draws then.
            setAccountProductsContainerView();
        }
    }

    private void handleCurrentProducts(Object data) {

        AsyncResult asyncResult = (AsyncResult) data;
        // On an error the previous list is kept. A null list (no data, or an error on the first
        // load) gives no orders, and the available products are still shown.
        if(!UiUtil.checkAsyncResultErrors(this, asyncResult)) {
            setAccountProductsContainerView();
            return;
        }
        // On success the data replaces the old list, even when it is null.
        accountCurrentProducts = (ArrayList) asyncResult.getData();

        // Same descending order by code as the available list.
        if(accountCurrentProducts != null)
        Collections.sort(accountCurrentProducts, new Comparator<Tariff>() {
            @Override
            public int compare(final Tariff object1, final Tariff object2) {
                if(object1 == null || object2 == null) return 0;
                else return object2.getCode().compareTo(object1.getCode());
            }
        });

        setAccountProductsContainerView();
    }

    /**
     * Returns whether a tariff belongs to this screen's category by its base code, ignoring case.
     * With productType "oemkit" only base code "OEMKIT" (any case) passes. With a type that is
     * neither known kind, both "oemkit" and "installationofequipment" tariffs are rejected and
     * every other tariff passes.
     */
    private boolean checkProductType(Tariff tariff) {
        boolean productTypeCheck = false;

        // check if we request this type of product list
        if(productType.equalsIgnoreCase("oemkit"))
            productTypeCheck = tariff.getProductBaseCode().equalsIgnoreCase("oemkit");
        else if (productType.equalsIgnoreCase("installationofequipment"))
            productTypeCheck = tariff.getProductBaseCode().equalsIgnoreCase("installationofequipment");
        else {
            productTypeCheck = !(tariff.getProductBaseCode().equalsIgnoreCase("oemkit") ||
                    tariff.getProductBaseCode().equalsIgnoreCase("installationofequipment"));
        }
        return productTypeCheck;
    }

    /**
     * Rebuilds resultOrderList from the current products of this category, grouping the non-active
     * tariffs by product code and status.
     */
    public void createOrdersArray() {

        // The list is replaced even on the early returns, so the order block never shows stale
        // orders.
        resultOrderList = new ArrayList<>();

        if(productType.equalsIgnoreCase("ADDITIONAL_SERVICES")) return;

        if(accountCurrentProducts == null) return;

        // Collects distinct product codes in the order they appear in the current list, which
        // handleCurrentProducts left sorted by code in descending order. This sequence decides the
        // order in which tariffs become orders.
        ArrayList<String> productCodes = new ArrayList<>();
        for(Tariff tariff: accountCurrentProducts) {
            if(!checkProductType(tariff)) continue;
            String productCode = tariff.getProductCode();
            if(!productCodes.contains(productCode)) productCodes.add(productCode);
        }

        // sort by product code, descending
        Collections.sort(accountCurrentProducts, new Comparator<Tariff>() {
            @Override
            public int compare(final Tariff object1, final Tariff object2) {
                if(object1 == null || object2 == null) return 0;
                else return object2.getProductCode().compareTo(object1.getProductCode());
            }
        });

        // The sort just before this loop reorders accountCurrentProducts in place by product code,
        // descending, so each pass over a code meets its tariffs in that order.
        for(String code: productCodes) {
            for(Tariff tariff: accountCurrentProducts) {
                if(!checkProductType(tariff)) continue;
                if(tariff.getProductCode().equalsIgnoreCase(code)) createOrder(tariff);
            }
        }
    }

    /**
     * Merges one tariff into resultOrderList. Active tariffs are skipped. A tariff that matches an
     * existing order on both product code and status adds one to a quantity. Any other tariff
     * starts a new order of quantity 1.
     */
    public void createOrder(Tariff tariff) {
        if(tariff.getStatus().getCode().equalsIgnoreCase("active"))
            return;
        if(resultOrderList.isEmpty())
            resultOrderList.add(create1Order(tariff));
        else {
            boolean orderStatusChanged = false;
            boolean orderProductChanged = false;
            // Counts orders for other products; when it equals the list size, no order has this
            // product code yet.
            int order_product_change_check = 0;
            // Counts orders with this product code but a different status.
            int order_status_change_check = 0;
            for(TariffOrder order: resultOrderList) {
                if(!order.getProductCode().equalsIgnoreCase(tariff.getProductCode()))
                    order_product_change_check++;
                else if(!order.getStatusCode().equalsIgnoreCase(tariff.getStatus().getCode()))
                    order_status_change_check ++;
                else {
                    // the last order with the same status gets the extra item
                    TariffOrder addOrder = null;
                    for(TariffOrder statusOrder: resultOrderList) {
                        if(statusOrder.getStatusCode().equalsIgnoreCase(tariff.getStatus().getCode())) {
                            addOrder = statusOrder;
                        }
                    }
                    addOrder.setQty(addOrder.getQty() + 1);
                    orderStatusChanged = true;
                }
            }
            // Example with orders [A/new x1]: a tariff B/new counts 1 of 1 as another product and
            // becomes a new order. A tariff A/done counts one status mismatch and no match, so it
            // also becomes a new order. A second A/new matches and raises a quantity to 2.
            if(order_product_change_check == resultOrderList.size())
                orderProductChanged = true;
            // A status mismatch creates an order only when no order in the list matched both
            // product code and status.
            if(!orderStatusChanged && order_status_change_check > 0)
                orderProductChanged = true;
            if(orderProductChanged) {
                resultOrderList.add(create1Order(tariff));
            }
        }
    }

    /**
     * Builds an order of quantity 1 whose product and status names are the ones displayed in the
     * order rows.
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
     * Returns true at the first element whose base code equals the given code, ignoring case; an
     * empty list gives false.
     */
    public boolean checkIfListContainTheProduct(ArrayList<Tariff> list, String productCode) {
        boolean checkResult = false;
        for(Tariff product: list) {
            if(product.getProductBaseCode().equalsIgnoreCase(productCode)) {
                checkResult = true;
                break;
            }
        }
        return checkResult;
    }

    /**
     * Draws the screen only when the available list exists and the current-products request has
     * finished, so both handlers can call it in either order of arrival.
     */
    private void setAccountProductsContainerView() {

        if(accountAvailableProducts == null || !currentAccountProductsRequestDone) return;
        // The progress dialog stays up until this point, which covers both product loads.
        hideProgressDialog();

        // clear this layout while data loaded to prevent duplicates
        accountServicesContainer.removeAllViews();

        // add orders for current products
        addOrdersToContainerView();

        // add available products
        addProductsToContainerView();

    }

    /**
     * Adds one order block with a row per order, or nothing when there are no orders.
     */
    private void addOrdersToContainerView() {

        createOrdersArray();
        if(resultOrderList.isEmpty()) return;

        RelativeLayout productItem = (RelativeLayout) layoutInflater.inflate(R.layout.a_order_list, accountServicesContainer, false);

        LinearLayout productItemContent = (LinearLayout) productItem.findViewById(R.id.ll_product_type_orders);

        for(TariffOrder order: resultOrderList) {

            RelativeLayout productOrder = (RelativeLayout) layoutInflater.inflate(R.layout.a_order, productItemContent, false);
            ((TextView) productOrder.findViewById(R.id.tv_product_name)).setText(order.getProductName());
            ((TextView) productOrder.findViewById(R.id.tv_status_name)).setText(order.getStatusName());
            // Quantity label: an order of 3 shows "3" followed by the pcs string.
            String qty = String.valueOf(order.getQty()) + " " + getBaseContext().getString(R.string.pcs);
            ((TextView) productOrder.findViewById(R.id.tv_qty)).setText(qty);
            productItemContent.addView(productOrder);
        }

        // This is added before addProductsToContainerView runs, so the order block sits above the
        // product rows.
        accountServicesContainer.addView(productItem);

    }

    private void addProductsToContainerView() {

        // This is the same list object as accountAvailableProducts, not a copy. Current products
        // added here stay in the available list for later rebuilds, and the containment check
        // keeps them from being added twice.
        ArrayList<Tariff> availableProducts = accountAvailableProducts;
        // add products from currenctAccountProducts to availableProducts if they are not there
        if (accountCurrentProducts != null)
        for (Tariff tariff : accountCurrentProducts) {
            // Matching is by base code: a current tariff whose base code is absent from the
            // available list is appended so that it still gets a row.
            String productCode = tariff.getProductBaseCode();
            if(!checkIfListContainTheProduct(accountAvailableProducts, productCode)) {
                if(!checkIfListContainTheProduct(availableProducts, productCode)) {
                    availableProducts.add(tariff);
                }
            }
        }

        // The snapshot starts again here, so each rebuild records the addon values as loaded, and
        // later changes are measured against them.
        productCurrentAddonValues = new ArrayList<>();

        for (final Tariff product: availableProducts) {

            if(!checkProductType(product)) continue;

            // Row for one product, inflated without attaching and added at the end of the loop.
            // Prices are formatted with two decimals and the currency sign, so 1234.5 shows as
            // "1234.50"; the decimal separator follows the default locale.
            RelativeLayout productItem = (RelativeLayout) layoutInflater.inflate(R.layout.a_product_item, accountServicesContainer, false);
            ((TextView) productItem.findViewById(R.id.tv_product_item_name)).setText(product.getProductItemName().toUpperCase());
            ((TextView) productItem.findViewById(R.id.tv_product_item_desc)).setText(product.getProductItemDesc().toLowerCase());
            ((TextView) productItem.findViewById(R.id.tv_product_item_price_total)).setText(String.format("%.02f \u20BD", product.getTariffPrice()));

            ArrayList<Tariff.TariffAddon> productAddons = product.getAddons();
            RelativeLayout productItemContent = (RelativeLayout) productItem.findViewById(R.id.rl_product_item_content);
            TextView button = (TextView) productItem.findViewById(R.id.btn_purchase);

            // Every product starts with a disabled gray button; a seek bar or a price result
            // enables it later.
            button.setBackground(getResources().getDrawable(R.drawable.bg_rounded_disabled_gray));
            button.setEnabled(false);


            // Relies on getAddons returning a list, possibly empty. Products with addons are
            // priced per period and set up; products without addons are bought in a chosen
            // quantity.
            if(productAddons.size() > 0) {
                // product with addons and checkbox object
                addProductItemAddons(product, productItemContent, productItem);
                productItem.findViewById(R.id.price_per_period).setVisibility(View.VISIBLE);
                button.setText(getBaseContext().getString(R.string.tariffs_new_setup).toLowerCase());
            } else {
                // product no addons
                addProductItemNoAddons(product, productItemContent, productItem);
                productItem.findViewById(R.id.price_per_period).setVisibility(View.GONE);
                button.setText(getBaseContext().getString(R.string.buy_items).toLowerCase());
            }

            //set total price label
            if(userBalanceInfo != null && !userBalanceInfo.getDiscounts().isEmpty()) {
                ((TextView) productItem.findViewById(R.id.tv_total_price_label)).setText(getBaseContext().getString(R.string.tariffs_total_with_discount).toLowerCase());
            }

            button.setOnClickListener(new View.OnClickListener() {
                                          @Override
                                          public void onClick(View view) {
                                              // Records the clicked product for loader 163, which
                                              // reads selectedProduct when it is created.
                                              selectedProduct =  product;
                                              // Without a balance no purchase is attempted. The
                                              // balance is requested again, so a later click can
                                              // proceed.
                                              if(userBalanceInfo == null) {
                                                  Toast.makeText(AccountProductsActivity.this, R.string.unknown_error, Toast.LENGTH_LONG).show();
                                                  getSupportLoaderManager().restartLoader(155, null, AccountProductsActivity.this);
                                                  return;
                                              }
                                              // A product without addons costs quantity times unit
                                              // price, so 3 at 150.00 gives 450.00. A product with
                                              // addons costs its current tariff price, which the
                                              // price request may have updated.
                                              float totalPrice = selectedProduct.getAddons().isEmpty()
                                                      ? selectedProduct.getNoAddonQty() * selectedProduct.getTariffPrice()
                                                      : selectedProduct.getTariffPrice();
                                              if(userBalanceInfo.getBalance() < totalPrice) {
                                                  // Only the shortfall is offered for payment: a
                                                  // balance of 300.00 against 450.00 gives 150.00.
                                                  float moneyToPay = totalPrice - userBalanceInfo.getBalance();
                                                  UiUtil.createBalanceDialog(false,
                                                          false,
                                                          moneyToPay,
                                                          AccountProductsActivity.this,
                                                          AccountProductsActivity.this,
                                                          layoutInflater);
                                              } else {
                                                  // A product without addons is bought by restarting
                                                  // loader 163 once per chosen unit; a product with
                                                  // addons is set up by a single restart.
                                                  if(selectedProduct.getAddons().isEmpty()) {
                                                      int noAddonQty = selectedProduct.getNoAddonQty();
                                                      for(int i=0; i < noAddonQty; i++) {
                                                          getSupportLoaderManager().restartLoader(163, null, AccountProductsActivity.this);
                                                      }
                                                  } else {
                                                      getSupportLoaderManager().restartLoader(163, null, AccountProductsActivity.this);
                                                  }

                                              }
                                          }
                                      }
            );

            accountServicesContainer.addView(productItem);

        }
    }

    /**
     * Adds a quantity picker from 0 to 10 for a product without addons. Moving it stores the
     * quantity in the tariff and updates the row's prices and button.
     */
    private void addProductItemNoAddons(final Tariff productWithoutAddonsToSave, RelativeLayout productItemContent, RelativeLayout productItem) {

        // With attachToRoot true, inflate returns productItemContent itself, so the lookups below
        // search the whole content area rather than only the inflated row.
        RelativeLayout tariffAddonLayout = (RelativeLayout) layoutInflater.inflate(R.layout.a_tariff_addon_int_core, productItemContent, true);

        ((TextView) tariffAddonLayout.findViewById(R.id.tv_addon_units)).setText(getBaseContext().getString(R.string.pcs));
        final TextView tvValue = ((TextView) tariffAddonLayout.findViewById(R.id.tv_addon_value));  //синхронизируем кол-во с сиком
        tvValue.setText(Integer.toString(0));
        final TextView tvPrice = ((TextView) tariffAddonLayout.findViewById(R.id.tv_addon_price)); //синхронизируем цену с сиком
        // Shows the unit price before any quantity is chosen, while the quantity shows 0.
        tvPrice.setText(String.format("%.02f \u20BD", productWithoutAddonsToSave.getTariffPrice()));

        TextView button = (TextView) productItem.findViewById(R.id.btn_purchase);
        final TextView fbutton = button;

        SeekBar sbInt = (SeekBar) tariffAddonLayout.findViewById(R.id.sb_control);
        sbInt.incrementProgressBy(1);
        sbInt.setMax(10);
        UiUtil.configureAddonSeekBar(this,
                sbInt,
                productWithoutAddonsToSave.getBase64Icon());

        sbInt.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            // Этот этап происходит каждый раз при перетаскивании (onProgressChanged)
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // Progress 4 at a unit price of 125.00 gives 500.00, shown both next to the picker
                // and as the product total.
                float newPrice = progress * productWithoutAddonsToSave.getTariffPrice();
                String newPriceString = String.format("%.02f \u20BD", newPrice);
                tvPrice.setText(newPriceString);
                tvValue.setText(Integer.toString(progress));
                setProductItemPriceForNoAddonsProduct(seekBar, newPriceString);
                // The quantity stored here is what the purchase button multiplies by the unit
                // price and what sets the number of purchase requests.
                productWithoutAddonsToSave.setNoAddonQty(progress);
                // The button is enabled only for a nonzero total; a zero quantity or a zero unit
                // price keeps it disabled.
                if(newPrice == 0)  {
                    fbutton.setEnabled(false);
                    fbutton.setBackground(getResources().getDrawable(R.drawable.bg_rounded_disabled_gray));
                } else {
                    fbutton.setEnabled(true);
                    fbutton.setBackground(getResources().getDrawable(R.drawable.bg_rounded_yellow));
                }
            }

            // Этот момент выделения не нужен для нас (onStartTrackingTouch)
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            // этот этап после того, как перестали сдвигать (onStopTrackingTouch)
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        sbInt.setEnabled(true);
        sbInt.setProgress(0);
    }

    /**
     * Adds a control for each addon by value type: a seek bar for "Integer" and a switch for
     * "Boolean". Addons of any other type get no row and no snapshot entry.
     */
    private void addProductItemAddons(final Tariff product, RelativeLayout productItemContent, RelativeLayout productItem) {

        TextView button = (TextView) productItem.findViewById(R.id.btn_purchase);

        ArrayList<Tariff.TariffAddon> productAddons = product.getAddons();

        for(final Tariff.TariffAddon productAddon: productAddons) {

            String productAddonValueType = productAddon.getValueType();

            // Each integer addon records its starting value before the seek bar can change it, so
            // checkIfProductQtyChangedNew compares against the loaded value.
            if("Integer".equals(productAddonValueType)) {

                // add to check array
                addAddonUserValueToCheckPreviousValuesArray(productAddon);

                // Each addon layout is inflated unattached and then added, so the findViewById
                // calls below search only this addon's layout.
                RelativeLayout tariffAddonLayout = (RelativeLayout) layoutInflater.inflate(R.layout.a_tariff_addon_int_core, productItemContent, false);
                productItemContent.addView(tariffAddonLayout);
                ((TextView) tariffAddonLayout.findViewById(R.id.tv_addon_units)).setText(
                        String.format(" %s", productAddon.getValueUnits()));
                final TextView tvValue = (TextView) tariffAddonLayout.findViewById(R.id.tv_addon_value);
                tvValue.setText(Integer.toString(productAddon.getValueUser()));
                final TextView tvPrice = (TextView) tariffAddonLayout.findViewById(R.id.tv_addon_price);
                tvPrice.setText(String.format("%.02f \u20BD", productAddon.getAddonPrice()));
                SeekBar sbInt = (SeekBar) tariffAddonLayout.findViewById(R.id.sb_control);
                final int valueMin = productAddon.getValueInit();
                final int valueStep = productAddon.getValueStep();
                sbInt.incrementProgressBy(valueStep);
                // The seek bar runs from 0 to the maximum minus the initial value, and the shown
                // value is the initial value plus the progress. An initial value of 10 and a
                // maximum of 50 give a range of 0 to 40.
                sbInt.setMax(productAddon.getValueMax() - valueMin);
                UiUtil.configureAddonSeekBar(this,
                        sbInt,
                        productAddon.getBase64Icon());
                sbInt.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    // Этот этап происходит каждый раз при перетаскивании (onProgressChanged)
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        int pValueStep = valueStep;
                        // Integer division snaps progress down to a multiple of the step: with
                        // step 5 and initial value 10, progress 13 gives 10 and a value of 20.
                        int stepValue = progress/pValueStep * pValueStep;
                        tvValue.setText(Integer.toString(valueMin+stepValue)); //синхронизируем кол-во с сиком
                        productAddon.setValueUser(valueMin+stepValue); //синхронизируем значение с сикбаром
                    }

                    // Этот момент выделения не нужен для нас (onStartTrackingTouch)
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    // этот этап после того, как перестали сдвигать (onStopTrackingTouch)
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // Stores the product and seek bar for the price request;
                        // handleGetTariffPrice and setProductItemPrice apply its result.
                        selectedProduct = product;
                        selectedSeekbar = seekBar;
                        // The price is requested only when the user releases the seek bar, not on
                        // every change during a drag.
                        getSupportLoaderManager().restartLoader(158, null, AccountProductsActivity.this);
                    }
                });
                sbInt.setEnabled(true);
                // Progress is offset by the initial value: a stored value of 25 with an initial
                // value of 10 puts the thumb at 15.
                sbInt.setProgress(productAddon.getValueUser() - valueMin);
            }

            if("Boolean".equals(productAddonValueType)) {

                // add to check array
                addAddonUserValueToCheckPreviousValuesArray(productAddon);

                // Inflated with productItem as the parent for layout parameters but not attached;
                // it is added to productItemContent below.
                RelativeLayout tariffAddonLayout = (RelativeLayout) layoutInflater.inflate(R.layout.a_tariff_addon_bool_core, productItem, false);
                ((TextView) tariffAddonLayout.findViewById(R.id.tv_addon_price)).setText(
                                                                                String.format("%.02f \u20BD", productAddon.getAddonPrice()));
                Switch addonSwitch = (Switch) tariffAddonLayout.findViewById(R.id.addon_switch);
                // The switch can be toggled only when the addon allows modification; it is shown
                // checked when the stored value is 1.
                addonSwitch.setEnabled(productAddon.canBeModified());
                addonSwitch.setChecked(productAddon.getValueUser() == 1);
                addonSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                        // Toggling only writes 1 or 0 to the addon and makes no price request, so
                        // the button and totals change only after an integer addon is released.
                        productAddon.setValueUser(isChecked?1:0);
                    }
                });
                productItemContent.addView(tariffAddonLayout);

            }

        }

    }

    /**
     * Applies a calculated price to the row that holds selectedSeekbar. It sets the product total
     * and the addon price to the tariff price, and enables the button unless no addon value
     * differs from the snapshot.
     */
    private void setProductItemPrice() {

        String tariffPriceString = String.format("%.02f \u20BD", selectedProduct.getTariffPrice());
        float tariffPrice = selectedProduct.getTariffPrice();

        // The product row is taken to sit four parents above the seek bar; a change in the nesting
        // of the addon or product layouts breaks this cast.
        ViewParent viewParent = selectedSeekbar.getParent().getParent();

        // find parent of all -- current product item
        viewParent = viewParent.getParent().getParent();
        RelativeLayout parentItem = (RelativeLayout) viewParent;

        // set new price for whole product
        TextView tvTotal = (TextView) parentItem.findViewById(R.id.tv_product_item_price_total);
        tvTotal.setText(tariffPriceString);

        // set new price per unit of addon
        TextView tvAddonPrice = (TextView) ((RelativeLayout)selectedSeekbar.getParent()).findViewById(R.id.tv_addon_price);
        // The seek bar's direct parent is searched for the addon price label, which also gets the
        // whole tariff price.
        tvAddonPrice.setText(tariffPriceString);

        TextView button = (TextView) parentItem.findViewById(R.id.btn_purchase);
        button.setEnabled(true);
        button.setBackground(getResources().getDrawable(R.drawable.bg_rounded_yellow));

        // A zero total gives the button the turn-off label; any other total keeps the setup label.
        if (tariffPrice == 0) {
            button.setText(getBaseContext().getString(R.string.product_turn_off).toLowerCase());
        }
        else button.setText(getBaseContext().getString(R.string.tariffs_new_setup).toLowerCase());

        // Undoes the enabling above when every addon still has its loaded value, so moving a seek
        // bar away and back leaves the button disabled.
        boolean productAddonChanged = checkIfProductQtyChangedNew();
        if(!productAddonChanged) {
            button.setEnabled(false);
            button.setBackground(getResources().getDrawable(R.drawable.bg_rounded_disabled_gray));
        }

    }

    // any addon whose value differs from its stored previous value makes the result true
    private boolean checkIfProductQtyChangedNew() {

        boolean productAddonChanged = false;
        // Addons are matched with snapshot entries by code, using the first entry with that code
        // from any product. An addon with no entry never counts as changed.
        for(final Tariff.TariffAddon productAddon: selectedProduct.getAddons()) {

            for(final ProductCurrentAddonValue v: productCurrentAddonValues) {
                if(productAddon.getCode().equals(v.getProductCode())) {
                    if(productAddon.getValueUser() != v.getValueUser())
                        productAddonChanged = true;
                    break;
                }
            }
        }
        return productAddonChanged;
    }

    /**
     * Records an addon's code and current value; it is called once for each integer or boolean
     * addon as the rows are built.
     */
    private void addAddonUserValueToCheckPreviousValuesArray(Tariff.TariffAddon addon){
        ProductCurrentAddonValue v = new ProductCurrentAddonValue();
        v.setProductCode(addon.getCode());
        v.setValueUser(addon.getValueUser());
        productCurrentAddonValues.add(v);
    }


    /**
     * Sets the product total of a product without addons to an already formatted price string.
     */
    private void setProductItemPriceForNoAddonsProduct(SeekBar seekBar, String price) {

        // Here too the product row is taken to sit four parents above the seek bar.
        ViewParent viewParent = seekBar.getParent().getParent().getParent().getParent();
        // find parent of all -- current product item
        RelativeLayout parentItem = (RelativeLayout) viewParent;

        // add new price for whole product
        TextView tvTotal = (TextView) parentItem.findViewById(R.id.tv_product_item_price_total);
        tvTotal.setText(price);

    }

    private void showPriceElements(boolean showFlag) {
    }

    @Override
    public void onLoaderReset(Loader loader) {

    }

    /**
     * Snapshot pair of an addon code and the value it had when the rows were built; the field
     * named productCode receives the addon's code.
     */
    private class ProductCurrentAddonValue {
        private String productCode;
        private int valueUser;

        public ProductCurrentAddonValue() {

        }

        public String getProductCode() {
            return productCode;
        }

        public int getValueUser() {
            return valueUser;
        }

        public void setProductCode(String productCode) {
            this.productCode = productCode;
        }

        public void setValueUser(int valueUser) {
            this.valueUser = valueUser;
        }
    }


}
