package com.beldalin.constants;

public enum APUrlDev implements APBaseUrl<APUrlDev>{
    Env("develop")
    ;
    private final String env;

    APUrlDev(final String env) {
        this.env = env;
    }




    /**
     * Testnet URLs with the same shape as APUrl: no trailing slash, and the API URL ends in /api.
     * The system property beldalin.api.url, when set, replaces the API URL.
     */
    public String getApiBaseUrl() {
        return System.getProperty("beldalin.api.url", "https://api.testnet.akashicscan.com/api");
    }
    public String getBaseUrl() {
        return "https://testnet.beldalin.com";
    }
}
