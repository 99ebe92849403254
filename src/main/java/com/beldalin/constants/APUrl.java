package com.beldalin.constants;

public enum APUrl implements APBaseUrl<APUrl>{
    Env("production")
    ;
    private final String env;

    APUrl(final String env) {
        this.env = env;
    }

    /**
     * Fixed production URLs with no trailing slash. The API URL already ends in /api.
     * The system property beldalin.api.url, when set, replaces the API URL.
     */
    public String getApiBaseUrl() {
        return System.getProperty("beldalin.api.url", "https://api.akashicscan.com/api");
    }
    public String getBaseUrl() {
        return "https://www.beldalin.com";
    }

}
