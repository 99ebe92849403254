/*
 * Stand-in, not the real service: the backend API and the chain nodes can't be reached from here,
 * so this one process plays both for the tests and the example. It keeps its state in memory and
 * computes every answer from the requests it got. Start it with main (port as the only argument)
 * and point the SDK at it with -Dbeldalin.api.url=<apiUrl> and -Dbeldalin.node.url=<nodeUrl>.
 */
package com.beldalin.stubs;

import com.beldalin.constants.APEnvironment;
import com.beldalin.model.APNetworkSymbol;
import com.beldalin.model.APTokenSymbol;
import com.beldalin.util.KeyUtility;
import com.beldalin.util.Utility;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.bouncycastle.jce.ECNamedCurveTable;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.jce.spec.ECParameterSpec;
import org.bouncycastle.jce.spec.ECPublicKeySpec;
import org.bouncycastle.util.encoders.Hex;

public class StubServer implements AutoCloseable {
    static final ObjectMapper JSON = new ObjectMapper();
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final String BASE58 = "123456789ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz";

    /**
     * A route answers with an object that is written back as JSON.
     */
    interface Route {
        Object handle(String path, Map<String, String> query, JsonNode body) throws Exception;
    }

    /**
     * Ends a backend request with the given HTTP status and message.
     */
    static class StubError extends RuntimeException {
        final int status;

        StubError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    static class Identity {
        final String id;
        final String publicKey;
        /** Held only for the backend's own multi-signer identities. */
        String privateKey;
        boolean bp;
        boolean fxBp;
        /** Keyed by coin symbol and token ("ETH|" for the native coin, "ETH|USDT"). */
        final Map<String, BigDecimal> balances = new TreeMap<>();

        Identity(String id, String publicKey) {
            this.id = id;
            this.publicKey = publicKey;
        }
    }

    static class DepositKey {
        String id;
        String address;
        String coinSymbol;
        String owner;
        String identifier;
        List<String> hashes;
        boolean preSeeded;
        boolean handedOut;
    }

    /**
     * A recorded transaction, written as the backend's transaction JSON.
     */
    public static class Txn {
        @JsonIgnore public String fromIdentity;
        @JsonIgnore public String toIdentity;
        public String initiatedAt = Instant.now().truncatedTo(ChronoUnit.MILLIS).toString();
        public String confirmedAt = initiatedAt;
        public String layer;
        public String toAddress;
        public String fromAddress;
        public String coinSymbol;
        public String tokenSymbol;
        public String amount;
        public String status = "Confirmed";
        public String txHash;
        public String l2TxnHash;
        public String identifier;
    }

    final Map<String, Identity> identities = new HashMap<>();
    final Map<String, DepositKey> keys = new LinkedHashMap<>();
    final List<Txn> transactions = new ArrayList<>();
    final List<Map<String, Object>> orders = new ArrayList<>();
    final Map<APNetworkSymbol, String> hotWallets = new HashMap<>();
    /** The status a differential consensus answers; a key is bound only when it is "confirmed". */
    String consensusStatus = "confirmed";
    private final HttpServer server;

    public StubServer(int port) throws Exception {
        Security.addProvider(new BouncyCastleProvider());
        // The backend's multi-signers, whose keys only the backend holds.
        for (APEnvironment environment : APEnvironment.values()) {
            String privateKey = KeyUtility.generatePrivateKey();
            Identity signer = new Identity(Utility.getMultiSignerIdentity(environment), KeyUtility.privateKeyToPublicKey(privateKey));
            signer.privateKey = privateKey;
            identities.put(signer.id, signer);
        }
        for (APNetworkSymbol network : APNetworkSymbol.values()) {
            hotWallets.put(network, newAddress(network));
        }
        StubChain chain = new StubChain(this);
        StubBackend backend = new StubBackend(this);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/node", exchange -> serve(exchange, "/node", chain::handle));
        server.createContext("/api", exchange -> serve(exchange, "/api", backend::handle));
        server.start();
    }

    public static void main(String[] args) throws Exception {
        StubServer stub = new StubServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Stand-in backend and chain node running:");
        System.out.println("  -Dbeldalin.api.url=" + stub.apiUrl() + " -Dbeldalin.node.url=" + stub.nodeUrl());
    }

    public String apiUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/api";
    }

    public String nodeUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/node";
    }

    /**
     * The sign-up flags, which no route sets: only a test's own call does.
     */
    public synchronized void setBp(String identity, boolean isBp, boolean isFxBp) {
        Identity found = identities.get(identity);
        found.bp = isBp;
        found.fxBp = isFxBp;
    }

    /**
     * Only a test's own call sets another consensus status.
     */
    public synchronized void setConsensusStatus(String status) {
        consensusStatus = status;
    }

    public synchronized boolean isPreSeeded(String address) {
        return keys.values().stream().anyMatch(key -> key.preSeeded && key.address.equals(address));
    }

    public synchronized List<Map<String, Object>> orders() {
        return new ArrayList<>(orders);
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void serve(HttpExchange exchange, String context, Route route) throws IOException {
        try {
            byte[] request = exchange.getRequestBody().readAllBytes();
            JsonNode body = request.length == 0 ? null : JSON.readTree(request);
            String path = exchange.getRequestURI().getPath().substring(context.length());
            int status = 200;
            Object reply;
            try {
                synchronized (this) {
                    reply = route.handle(path, query(exchange.getRequestURI().getRawQuery()), body);
                }
            } catch (StubError e) {
                status = e.status;
                reply = Map.of("message", e.getMessage());
            } catch (Exception e) {
                status = 500;
                reply = Map.of("message", String.valueOf(e));
            }
            byte[] response = JSON.writeValueAsBytes(reply);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(status, response.length);
            exchange.getResponseBody().write(response);
        } finally {
            exchange.close();
        }
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] parts = pair.split("=", 2);
                query.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                        parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
            }
        }
        return query;
    }

    static String randomHex(int bytes) {
        byte[] random = new byte[bytes];
        RANDOM.nextBytes(random);
        return Hex.toHexString(random);
    }

    /**
     * An L1 address in its network's format: TRX "T" plus 33 base58 characters, ETH "0x" plus 40 hex.
     */
    static String newAddress(APNetworkSymbol network) {
        if (network.getNetworkSymbolForAC().equals("TRX")) {
            StringBuilder address = new StringBuilder("T");
            for (int i = 0; i < 33; i++) {
                address.append(BASE58.charAt(RANDOM.nextInt(BASE58.length())));
            }
            return address.toString();
        }
        return "0x" + randomHex(20);
    }

    static String newL1Hash(APNetworkSymbol network) {
        return network.getNetworkSymbolForAC().equals("TRX") ? randomHex(32) : "0x" + randomHex(32);
    }

    static APNetworkSymbol network(String coinSymbol) {
        for (APNetworkSymbol network : APNetworkSymbol.values()) {
            if (network.getValue().equals(coinSymbol)) {
                return network;
            }
        }
        throw new StubError(400, "Unsupported coinSymbol: " + coinSymbol);
    }

    /**
     * No token, or the network's own coin, means the native coin.
     */
    static APTokenSymbol token(APNetworkSymbol network, String tokenSymbol) {
        if (tokenSymbol == null || tokenSymbol.isEmpty()) {
            return APTokenSymbol.NATIVE;
        }
        for (APTokenSymbol token : APTokenSymbol.values()) {
            if (token.getSymbol(network).equalsIgnoreCase(tokenSymbol)) {
                return token;
            }
        }
        throw new StubError(400, "Unsupported tokenSymbol: " + tokenSymbol);
    }

    /**
     * The token as the backend names it in replies: null for the native coin.
     */
    static String tokenName(APTokenSymbol token) {
        return token == APTokenSymbol.NATIVE ? null : token.name();
    }

    /**
     * Turns an amount in the smallest unit into a decimal, by the network's and token's decimals.
     */
    static BigDecimal fromSmallestUnit(String amount, APNetworkSymbol network, APTokenSymbol token) throws Exception {
        return new BigDecimal(new BigInteger(amount), Utility.getDecimalCount(network, token));
    }

    BigDecimal balance(Identity identity, APNetworkSymbol network, APTokenSymbol token) {
        return identity.balances.getOrDefault(balanceKey(network, token), BigDecimal.ZERO);
    }

    void credit(Identity identity, APNetworkSymbol network, APTokenSymbol token, BigDecimal amount) {
        identity.balances.merge(balanceKey(network, token), amount, BigDecimal::add);
    }

    /**
     * Credits the receiver, if any, and records the transaction.
     */
    Txn record(Identity to, APNetworkSymbol network, APTokenSymbol token, BigDecimal amount, String l2TxnHash, String identifier) {
        Txn txn = new Txn();
        if (to != null) {
            credit(to, network, token, amount);
            txn.toIdentity = to.id;
        }
        txn.coinSymbol = network.getValue();
        txn.tokenSymbol = tokenName(token);
        txn.amount = amount.stripTrailingZeros().toPlainString();
        txn.l2TxnHash = l2TxnHash;
        txn.identifier = identifier;
        transactions.add(txn);
        return txn;
    }

    private static String balanceKey(APNetworkSymbol network, APTokenSymbol token) {
        return network.getValue() + "|" + (token == APTokenSymbol.NATIVE ? "" : token.name());
    }

    /**
     * Checks a signature as KeyUtility.sign makes it: SHA256withECDSA over the JSON text of the
     * signed object, Base64, against a compressed secp256k1 public key in hex.
     */
    static boolean verify(String publicKeyHex, JsonNode signed, String signature) {
        try {
            ECParameterSpec curve = ECNamedCurveTable.getParameterSpec("secp256k1");
            ECPublicKeySpec keySpec = new ECPublicKeySpec(curve.getCurve().decodePoint(Hex.decode(publicKeyHex.replace("0x", ""))), curve);
            Signature verifier = Signature.getInstance("SHA256withECDSA", "BC");
            verifier.initVerify(KeyFactory.getInstance("ECDSA", "BC").generatePublic(keySpec));
            verifier.update(JSON.writeValueAsString(signed).getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.getDecoder().decode(signature));
        } catch (Exception e) {
            return false;
        }
    }
}
