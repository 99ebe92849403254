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
     */
    public String getApiBaseUrl() {
        return "https://api.akashicscan.com/api";
    }
    public String getBaseUrl() {
        return "https://www.beldalin.com";
    }

}
