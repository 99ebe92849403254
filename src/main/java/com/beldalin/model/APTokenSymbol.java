package com.beldalin.model;

public enum APTokenSymbol {
    NATIVE,
    USDT;

    /**
     * The token as the chain names it on the given network; the native coin goes by the network's
     * own coin symbol.
     */
    public String getSymbol(APNetworkSymbol networkSymbol) {
        // NATIVE on TRX_SHASTA gives "TRX-SHASTA"; USDT has one name on every network.
        return this == NATIVE ? networkSymbol.getValue() : "USDT";
    }
}
