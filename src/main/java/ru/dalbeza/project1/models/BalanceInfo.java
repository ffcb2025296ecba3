package ru.dalbeza.project1.models;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Account balance as the billing server reports it (get-account-balance-info). Serializable
 * because screens pass it to each other as an intent extra.
 */
public class BalanceInfo implements Serializable {

    private float balance;
    /**
     * Monthly charge for all monitoring objects of the account.
     */
    private float monitoringObjectAmount;
    private ArrayList<Discount> discounts = new ArrayList<>();

    public float getBalance() {
        return balance;
    }

    public float getMonitoringObjectAmount() {
        return monitoringObjectAmount;
    }

    /**
     * Screens call isEmpty() on this list, so a reply without discounts yields an empty list.
     */
    public ArrayList<Discount> getDiscounts() {
        if (discounts == null) {
            discounts = new ArrayList<>();
        }
        return discounts;
    }

    public static class Discount implements Serializable {
        private String name;
        private String period;

        public String getName() {
            return name;
        }

        public String getPeriod() {
            return period;
        }
    }
}
