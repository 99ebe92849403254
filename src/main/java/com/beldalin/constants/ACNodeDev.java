package com.beldalin.constants;

/**
 * The constant names (Singapore1, Japan1, ...) differ from ACNode's (SG1, JP1, ...), so a node
 * cannot be moved between environments by name with valueOf. The system property
 * beldalin.node.url, when set, replaces both URIs of every node.
 */
public enum ACNodeDev implements ACBaseNode<ACNodeDev> {
    Singapore1("https://sg1.testnet.akashicchain.com", "https://sg1-minigate.testnet.akashicchain.com"),
    Singapore2("https://sg2.testnet.akashicchain.com", "https://sg2-minigate.testnet.akashicchain.com"),
    Japan1("https://jp1.testnet.akashicchain.com", "https://jp1-minigate.testnet.akashicchain.com"),
    Japan2("https://jp2.testnet.akashicchain.com", "https://jp2-minigate.testnet.akashicchain.com"),
    HongKong1("https://hk1.testnet.akashicchain.com", "https://hk1-minigate.testnet.akashicchain.com"),
    HongKong2("https://hk2.testnet.akashicchain.com", "https://hk2-minigate.testnet.akashicchain.com");

    private final String uri;
    private final String miniGateUri;

    ACNodeDev(final String uri, final String miniGateUri) {
        this.uri = uri;
        this.miniGateUri = miniGateUri;
    }

    public String getUri() { return System.getProperty("beldalin.node.url", this.uri);}

    public String getMiniGateUri() {return System.getProperty("beldalin.node.url", this.miniGateUri); }
}
