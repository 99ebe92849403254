package com.beldalin.model;

public enum APNetworkSymbol {
    /**
     * value is what the backend sees. Testnets share the chain family, e.g. SEP carries ETH and
     * Sepolia.
     */
    TRX("TRX", "TRX", "Mainnet"),
    /**
     * The value has a hyphen where name() has an underscore, so send value, not name().
     */
    TRX_SHASTA("TRX-SHASTA", "TRX", "Shasta"),
    ETH("ETH", "ETH", "Mainnet"),
    SEP("SEP", "ETH", "Sepolia");

    APNetworkSymbol(String value, String networkSymbolForAC, String networkForAC) {
        this.value = value;
        this.networkSymbolForAC = networkSymbolForAC;
        this.networkForAC = networkForAC;
    }

    /**
     * The backend's coin symbol.
     */
    private final String value;
    /**
     * The chain family and the network within it, as a key-create transaction carries them.
     */
    private final String networkSymbolForAC;
    private final String networkForAC;

    public String getValue() {
        return value;
    }

    public String getNetworkSymbolForAC() {
        return networkSymbolForAC;
    }

    public String getNetworkForAC() {
        return networkForAC;
    }
}
