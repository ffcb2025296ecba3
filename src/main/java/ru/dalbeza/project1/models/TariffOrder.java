/*
 * Holds one order-summary row as plain fields with a getter and setter for each, and no checks on
 * the values set.
 */
package ru.dalbeza.project1.models;

/**
 * One row of the account's order summary: a product in one status and how many of it there are.
 */
public class TariffOrder {

    private String productCode;
    private String productName;
    /**
     * An int, so a row whose count was never set reads as 0 rather than null.
     */
    private int qty;
    /**
     * Code and name describe the same status; the row pairs one product with exactly one status.
     */
    private String statusCode;
    private String statusName;

    public String getProductCode() {
        return productCode;
    }

    public void setProductCode(String productCode) {
        this.productCode = productCode;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public int getQty() {
        return qty;
    }

    public void setQty(int qty) {
        this.qty = qty;
    }

    public String getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(String statusCode) {
        this.statusCode = statusCode;
    }

    public String getStatusName() {
        return statusName;
    }

    public void setStatusName(String statusName) {
        this.statusName = statusName;
    }
}
