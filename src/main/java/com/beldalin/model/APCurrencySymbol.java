package com.beldalin.model;

import com.beldalin.constants.APEnvironment;

public enum APCurrencySymbol {
    USDT("USDT"),
    TRX("TRX"),
    ETH("ETH"),
    CNY("CNY"),
    HKD("HKD"),
    TWD("TWD"),
    USD("USD");

    // Constructor
    APCurrencySymbol(String value) {
        this.value = value;
    }

    private final String value;

    public String getValue() {
        return value;
    }

    /**
     * This method returns the correct symbol to use to receive transaction
     *
     * @param environment Environment
     * @return Currency symbol to use for the environment
     */
    public String getReceiveSymbol(APEnvironment environment) {

        // Only ETH in Development maps to a different symbol; every other currency and environment
        // returns its own value.
        if (environment == APEnvironment.Development && this == ETH) {
            return "SEP";
        }
        return this.getValue();
    }
}
