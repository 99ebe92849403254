/*
 * Stand-in, not the real service: the backend API, which can't be reached from here. It serves the
 * routes the SDK calls, from the in-memory state it shares with StubChain, plus one route of its
 * own, /v0/stub/deposit, that plays an incoming L1 payment to a deposit address.
 */
package com.beldalin.stubs;

import com.beldalin.model.APNetworkSymbol;
import com.beldalin.model.APTokenSymbol;
import com.beldalin.stubs.StubServer.DepositKey;
import com.beldalin.stubs.StubServer.Identity;
import com.beldalin.stubs.StubServer.StubError;
import com.beldalin.stubs.StubServer.Txn;
import com.beldalin.util.KeyUtility;
import com.beldalin.util.Utility;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

class StubBackend {
    private static final String EXCHANGE_RATE = "/v0/exchange-rate/";
    /**
     * Prices in USD, from which every exchange rate and converted amount is computed.
     */
    private static final Map<String, BigDecimal> PRICES = new LinkedHashMap<>();

    static {
        PRICES.put("USD", new BigDecimal("1"));
        PRICES.put("USDT", new BigDecimal("1"));
        PRICES.put("ETH", new BigDecimal("3000"));
        PRICES.put("TRX", new BigDecimal("0.25"));
        PRICES.put("CNY", new BigDecimal("0.14"));
        PRICES.put("HKD", new BigDecimal("0.128"));
        PRICES.put("TWD", new BigDecimal("0.032"));
    }

    private final StubServer state;

    StubBackend(StubServer state) {
        this.state = state;
    }

    Object handle(String path, Map<String, String> query, JsonNode body) throws Exception {
        switch (path) {
            case "/v0/public-api/owner/is-bp": {
                Identity identity = state.identities.get(query.get("address"));
                return Map.of("isBp", identity != null && identity.bp, "isFxBp", identity != null && identity.fxBp);
            }
            case "/v0/key/bp-deposit-key":
                return depositKey(query);
            case "/v0/key/all-bp-deposit-keys":
                return boundKeys(query.get("identity"), query.get("identifier"))
                        .map(key -> Map.of("coinSymbol", key.coinSymbol, "address", key.address))
                        .collect(Collectors.toList());
            case "/v0/deposit-request":
                return depositRequest((ObjectNode) body);
            case "/v0/public-api/owner/details":
                return Map.of("totalBalances", identity(query.get("address")).balances.entrySet().stream()
                        .map(entry -> {
                            String[] coinAndToken = entry.getKey().split("\\|", -1);
                            Map<String, String> balance = new HashMap<>();
                            balance.put("coinSymbol", coinAndToken[0]);
                            balance.put("tokenSymbol", coinAndToken[1].isEmpty() ? null : coinAndToken[1]);
                            balance.put("balance", entry.getValue().stripTrailingZeros().toPlainString());
                            return balance;
                        }).collect(Collectors.toList()));
            case "/v0/public-api/owner/transactions":
                return transactions(query);
            case "/v0/transactions/transfer": {
                Map<String, Object> reply = new HashMap<>();
                state.transactions.stream().filter(txn -> txn.l2TxnHash.equals(query.get("l2Hash")))
                        .findFirst().ifPresent(txn -> reply.put("transaction", txn));
                return reply;
            }
            case "/v0/nft/look-for-l2-address": {
                Map<String, Object> reply = new HashMap<>();
                state.keys.values().stream()
                        .filter(key -> key.address.equals(query.get("to")))
                        .filter(key -> query.get("coinSymbol") == null || key.coinSymbol.equals(query.get("coinSymbol")))
                        .findFirst().ifPresent(key -> reply.put("l2Address", key.owner));
                return reply;
            }
            case "/v0/l1-txn-orchestrator/prepare-withdrawal":
                return prepareWithdrawal(body);
            case "/v0/l2-txn-orchestrator/prepare-l2-withdrawal":
                return prepareL2Withdrawal((ObjectNode) body.path("signedTx"));
            case "/v0/stub/deposit":
                return playDeposit(body);
            default:
                if (path.startsWith(EXCHANGE_RATE)) {
                    return exchangeRates(path.substring(EXCHANGE_RATE.length()));
                }
                throw new StubError(404, "Not found: " + path);
        }
    }

    private Identity identity(String id) {
        Identity identity = state.identities.get(id);
        if (identity == null) {
            throw new StubError(404, "Identity not found: " + id);
        }
        return identity;
    }

    private Stream<DepositKey> boundKeys(String owner, String identifier) {
        return state.keys.values().stream().filter(key -> key.owner.equals(owner) && identifier.equals(key.identifier));
    }

    /**
     * The key bound to (identity, identifier, coin); else, with usePreSeed, the identity's
     * pre-seeded key for the coin, handed out once; else nothing.
     */
    private Map<String, String> depositKey(Map<String, String> query) {
        String coinSymbol = query.get("coinSymbol");
        Map<String, String> reply = new HashMap<>();
        boundKeys(query.get("identity"), query.get("identifier"))
                .filter(key -> key.coinSymbol.equals(coinSymbol))
                .findFirst().ifPresentOrElse(key -> reply.put("address", key.address), () -> {
                    if (Boolean.parseBoolean(query.get("usePreSeed"))) {
                        state.keys.values().stream()
                                .filter(key -> key.preSeeded && !key.handedOut && key.owner.equals(query.get("identity")) && key.coinSymbol.equals(coinSymbol))
                                .findFirst().ifPresent(key -> {
                                    key.handedOut = true;
                                    reply.put("address", key.address);
                                    reply.put("unassignedLedgerId", key.id);
                                });
                    }
                });
        return reply;
    }

    /**
     * Stores the order once its signature, over the body less "signature", holds. With a requested
     * value and a coin, the amount to pay is converted at the price table's rate.
     */
    private Map<String, Object> depositRequest(ObjectNode body) {
        Identity identity = identity(body.path("identity").asText());
        String signature = body.remove("signature").asText();
        if (!StubServer.verify(identity.publicKey, body, signature)) {
            throw new StubError(401, "Invalid signature");
        }
        Map<String, Object> order = new LinkedHashMap<>();
        order.put("id", UUID.randomUUID().toString());
        for (String field : List.of("identity", "referenceId", "identifier", "toAddress", "coinSymbol", "tokenSymbol", "expires")) {
            order.put(field, body.path(field).isMissingNode() ? null : StubServer.JSON.convertValue(body.path(field), Object.class));
        }
        JsonNode requested = body.path("requestedValue");
        if (requested.isObject()) {
            order.put("requestedValue", Map.of("currency", requested.path("currency").asText(), "amount", requested.path("amount").asText()));
            if (body.has("coinSymbol")) {
                BigDecimal rate = rate(pricedAs(body.path("coinSymbol").asText(), body.path("tokenSymbol").asText(null)), requested.path("currency").asText());
                order.put("exchangeRate", rate.toPlainString());
                order.put("amount", new BigDecimal(requested.path("amount").asText()).divide(rate, 8, RoundingMode.UP).stripTrailingZeros().toPlainString());
            }
        }
        state.orders.add(order);
        return order;
    }

    /**
     * How much of the quote currency one unit of the base buys.
     */
    private static BigDecimal rate(String base, String quote) {
        if (!PRICES.containsKey(base) || !PRICES.containsKey(quote)) {
            throw new StubError(404, "Unknown currency: " + base + "/" + quote);
        }
        return PRICES.get(base).divide(PRICES.get(quote), 8, RoundingMode.HALF_UP).stripTrailingZeros();
    }

    private Map<String, String> exchangeRates(String base) {
        Map<String, String> rates = new LinkedHashMap<>();
        for (String quote : PRICES.keySet()) {
            if (!quote.equals(base)) {
                rates.put(quote, rate(base, quote).toPlainString());
            }
        }
        return rates;
    }

    /**
     * The identity's transactions, either side, newest first, filtered, then paged (page from 1).
     * Dates arrive as Date.toString prints them; small means under one USD.
     */
    private Map<String, Object> transactions(Map<String, String> query) throws Exception {
        String identity = identity(query.get("identity")).id;
        SimpleDateFormat dateFormat = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US);
        Instant start = query.containsKey("startDate") ? dateFormat.parse(query.get("startDate")).toInstant() : Instant.MIN;
        Instant end = query.containsKey("endDate") ? dateFormat.parse(query.get("endDate")).toInstant() : Instant.MAX;
        boolean hideSmall = Boolean.parseBoolean(query.get("hideSmallTransactions"));
        List<Txn> newestFirst = new ArrayList<>(state.transactions);
        Collections.reverse(newestFirst);
        List<Txn> found = newestFirst.stream()
                .filter(txn -> identity.equals(txn.fromIdentity) || identity.equals(txn.toIdentity))
                .filter(txn -> !query.containsKey("layer") || txn.layer.equals(query.get("layer")))
                .filter(txn -> !query.containsKey("status") || txn.status.equals(query.get("status")))
                .filter(txn -> !Instant.parse(txn.initiatedAt).isBefore(start) && !Instant.parse(txn.initiatedAt).isAfter(end))
                .filter(txn -> !hideSmall || usdValue(txn).compareTo(BigDecimal.ONE) >= 0)
                .collect(Collectors.toList());
        int limit = Integer.parseInt(query.getOrDefault("limit", "10"));
        int page = Math.max(1, Integer.parseInt(query.getOrDefault("page", "1")));
        List<Txn> paged = found.stream().skip((long) (page - 1) * limit).limit(limit).collect(Collectors.toList());
        return Map.of("transactionCount", found.size(), "transactions", paged);
    }

    private static BigDecimal usdValue(Txn txn) {
        return new BigDecimal(txn.amount).multiply(PRICES.get(pricedAs(txn.coinSymbol, txn.tokenSymbol)));
    }

    /**
     * The price table's name for a coin or token: the token itself, or the network's coin family.
     */
    private static String pricedAs(String coinSymbol, String tokenSymbol) {
        return tokenSymbol != null ? tokenSymbol : StubServer.network(coinSymbol).getNetworkSymbolForAC();
    }

    /**
     * Past the balance, a 400 that says "exceeds total savings"; else a withdrawal for the owner to
     * sign, its amount in the smallest unit, sent from the backend's wallet for the network.
     */
    private Map<String, Object> prepareWithdrawal(JsonNode body) throws Exception {
        Identity owner = identity(body.path("identity").asText());
        APNetworkSymbol network = StubServer.network(body.path("coinSymbol").asText());
        APTokenSymbol token = StubServer.token(network, body.path("tokenSymbol").asText(null));
        BigDecimal amount = new BigDecimal(body.path("amount").asText());
        if (state.balance(owner, network, token).compareTo(amount) < 0) {
            throw new StubError(400, "Withdrawal amount exceeds total savings");
        }
        String fromAddress = state.hotWallets.get(network);
        Map<String, Object> tx = new LinkedHashMap<>();
        tx.put("$namespace", "akashicchain");
        tx.put("$entry", "withdraw");
        tx.put("$i", Map.of("owner", Map.of("$stream", owner.id, "network", network.getValue(), "token", token.getSymbol(network),
                "amount", amount.movePointRight(Utility.getDecimalCount(network, token)).toBigInteger().toString())));
        tx.put("$o", Map.of("to", Map.of("address", body.path("toAddress").asText())));
        tx.put("metadata", Map.of("identifier", body.path("identifier").asText(), "fromAddress", fromAddress));
        tx.put("$expire", Instant.now().plusSeconds(60).toString());
        return Map.of("fromAddress", fromAddress, "preparedTxn", Map.of("$tx", tx, "$selfsign", false, "$sigs", Map.of()));
    }

    /**
     * Adds the multi-signer's signature, which only the backend can make, to a signed transfer.
     */
    private JsonNode prepareL2Withdrawal(ObjectNode signedTx) throws Exception {
        Identity signer = state.identities.get(signedTx.path("$tx").path("$i").path("afx").path("$stream").asText());
        if (signer == null || signer.privateKey == null) {
            throw new StubError(400, "No multi-signer on the transfer");
        }
        ((ObjectNode) signedTx.path("$sigs")).put(signer.id, KeyUtility.sign(signer.privateKey, signedTx.path("$tx")));
        return StubServer.JSON.createObjectNode().set("preparedTxn", signedTx);
    }

    /**
     * Plays an incoming L1 payment of {address, amount, token} to a deposit address: credits its
     * owner and records the deposit under the key's identifier.
     */
    private Txn playDeposit(JsonNode body) {
        DepositKey key = state.keys.values().stream().filter(k -> k.address.equals(body.path("address").asText()))
                .findFirst().orElseThrow(() -> new StubError(404, "Unknown deposit address"));
        APNetworkSymbol network = StubServer.network(key.coinSymbol);
        APTokenSymbol token = StubServer.token(network, body.path("token").asText(null));
        BigDecimal amount = new BigDecimal(body.path("amount").asText());
        Txn txn = state.record(state.identities.get(key.owner), network, token, amount, "AS" + StubServer.randomHex(32), key.identifier);
        txn.layer = "L1";
        txn.fromAddress = StubServer.newAddress(network);
        txn.toAddress = key.address;
        txn.txHash = StubServer.newL1Hash(network);
        return txn;
    }
}
