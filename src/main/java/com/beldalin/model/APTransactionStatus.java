package com.beldalin.model;

/**
 * Each constant's name is the text the backend sends back, so valueOf reads replies.
 */
public enum APTransactionStatus {
    /**
     * Case matters: valueOf needs "Pending", not "PENDING".
     */
    Pending,
    Confirmed,
    Failed;

    public String getValue() {
        return name();
    }
}
