package com.beldalin.model;

/**
 * Each constant's name is the text the backend sends back, so valueOf reads replies.
 */
public enum APTransactionLayer {
    /**
     * A payout to another identity's deposit address is L2; to any other address, L1.
     */
    L1,
    L2;

    public String getValue() {
        return name();
    }
}
