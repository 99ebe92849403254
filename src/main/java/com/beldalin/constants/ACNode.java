package com.beldalin.constants;

/**
 * Each node pairs a main URI with its minigate URI. No URI has a trailing slash, and the constant
 * names differ from ACNodeDev. The system property beldalin.node.url, when set, replaces both URIs
 * of every node.
 */
public enum ACNode implements ACBaseNode<ACNode> {
    SG1("https://sg1.akashicchain.com", "https://sg1-minigate.akashicchain.com"),
    SG2("https://sg2.akashicchain.com", "https://sg2-minigate.akashicchain.com"),
    HK1("https://hk1.akashicchain.com", "https://hk1-minigate.akashicchain.com"),
    HK2("https://hk2.akashicchain.com", "https://hk2-minigate.akashicchain.com"),
    JP1("https://jp1.akashicchain.com", "https://jp1-minigate.akashicchain.com"),
    JP2("https://jp2.akashicchain.com", "https://jp2-minigate.akashicchain.com"),
    ;

    private final String uri;
    private final String miniGateUri;

    ACNode(final String uri, final String miniGateUri) {
        this.uri = uri;
        this.miniGateUri = miniGateUri;
    }

    public String getUri() {
        return System.getProperty("beldalin.node.url", uri);
    }

    public String getMiniGateUri() {
        return System.getProperty("beldalin.node.url", miniGateUri);
    }
}
