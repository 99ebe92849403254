package com.beldalin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.beldalin.constants.ACNode;
import com.beldalin.constants.ACNodeDev;
import com.beldalin.constants.APEnvironment;
import com.beldalin.constants.APError;
import com.beldalin.exception.APException;
import com.beldalin.model.ACOtk;
import com.beldalin.model.APBalanceResult;
import com.beldalin.model.APCurrencySymbol;
import com.beldalin.model.APDepositUrlRequest;
import com.beldalin.model.APDepositUrlWithRequestedValueRequest;
import com.beldalin.model.APExtendedDepositAddressResult;
import com.beldalin.model.APKeysByIdentifierResult;
import com.beldalin.model.APNetworkSymbol;
import com.beldalin.model.APTokenSymbol;
import com.beldalin.model.APTransactionDetailResult;
import com.beldalin.model.APTransactionLayer;
import com.beldalin.model.APTransactionsParam;
import com.beldalin.model.APTransfersResult;
import com.beldalin.sdk.APSdk;
import com.beldalin.sdk.IAPSdk;
import com.beldalin.stubs.StubServer;
import com.beldalin.util.KeyUtility;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

/**
 * One test a job of the SDK, each through APSdkFactory against the stand-in.
 */
class APSdkJobsTest {
    private static final StubServer STUB = StandIn.STUB;

    /**
     * Returns the exception so the caller can check its error code, and fails the test if the call
     * returns or throws another type.
     */
    private static APException apException(org.junit.jupiter.api.function.Executable call) {
        return assertThrows(APException.class, call);
    }

    @Test
    void makeKey() throws Exception {
        ACOtk fresh = APSdkFactory.createOtk();
        StandIn.newClient(fresh);
        // The identity exists only after newClient has onboarded the key; it is AS followed by 64
        // lowercase hex digits.
        assertTrue(fresh.getIdentity().matches("AS[0-9a-f]{64}"));
        assertNotEquals(fresh.getPrivateKey(), APSdkFactory.createOtk().getPrivateKey());

        String phrase = "correct horse battery staple " + fresh.getIdentity();
        ACOtk fromPhrase = APSdkFactory.createOtkFromRecoveryPhrase(phrase, null);
        // The phrase-derived key gets its public key set from the private key before it is
        // onboarded.
        fromPhrase.setPublicKey(KeyUtility.privateKeyToPublicKey(fromPhrase.getPrivateKey()));
        StandIn.newClient(fromPhrase);
        ACOtk again = APSdkFactory.createOtkFromRecoveryPhrase(phrase, fromPhrase.getIdentity());
        // Passing the identity does not change the derivation: the same phrase gives the same
        // private key as the earlier call with null.
        assertEquals(fromPhrase.getPrivateKey(), again.getPrivateKey());
        // Both rebuilt keys sign chain transactions that the node accepts for that identity.
        StandIn.newClient(again).getDepositAddress(APNetworkSymbol.SEP, "phrase");
        // Rebuilding from the raw key pair must also let the node accept this identity's signed
        // chain transactions.
        StandIn.newClient(APSdkFactory.createOtkFromKeyPair(fresh.getPrivateKey(), fresh.getIdentity()))
                .getDepositAddress(APNetworkSymbol.SEP, "pair");
    }

    @Test
    void buildClient() throws Exception {
        ACOtk otk = APSdkFactory.createOtk();
        IAPSdk withNode = APSdkFactory.createSDK(APEnvironment.Development, ACNodeDev.Japan1, otk);
        // An explicit node is kept as given. Without one, a Development client still ends up on
        // some ACNodeDev node.
        assertEquals(ACNodeDev.Japan1, ((APSdk) withNode).getAcTargetNode());
        assertTrue(((APSdk) StandIn.newClient(APSdkFactory.createOtk())).getAcTargetNode() instanceof ACNodeDev);

        // ACNode is the Production node set, and it is refused for a Development client.
        assertEquals(APError.InvalidParameter, apException(() ->
                APSdkFactory.createSDK(APEnvironment.Development, ACNode.SG1, APSdkFactory.createOtk())).getApError());
        ACOtk existing = APSdkFactory.createOtkFromKeyPair(otk.getPrivateKey(), otk.getIdentity());
        assertEquals(APError.IsNotBp, apException(() -> APSdkFactory.createSDK(APEnvironment.Production, existing)).getApError());
    }

    @Test
    void depositAddress() throws Exception {
        IAPSdk sdk = StandIn.newClient(APSdkFactory.createOtk());
        String preSeeded = sdk.getDepositAddress(APNetworkSymbol.SEP, "first").getAddress();
        String created = sdk.getDepositAddress(APNetworkSymbol.SEP, "second").getAddress();
        assertTrue(STUB.isPreSeeded(preSeeded));
        assertFalse(STUB.isPreSeeded(created));
        assertTrue(created.matches("0x[0-9a-f]{40}"));
        // Asking again for the same identifier returns the bound key, not a new one.
        assertEquals(preSeeded, sdk.getDepositAddress(APNetworkSymbol.SEP, "first").getAddress());

        sdk.getDepositAddress(APNetworkSymbol.SEP, "second", "order-3");
        // With a reference id, the call also stores an order that points at the identifier's
        // existing address.
        assertTrue(STUB.orders().stream().anyMatch(order ->
                "order-3".equals(order.get("referenceId")) && created.equals(order.get("toAddress"))));

        String named = sdk.getDepositAddress(APNetworkSymbol.SEP, "\u5ba2\u6237-\u00fc").getAddress();
        // An identifier with non-ASCII characters must map to the same key on each request, so it
        // has to reach the backend intact.
        assertEquals(named, sdk.getDepositAddress(APNetworkSymbol.SEP, "\u5ba2\u6237-\u00fc").getAddress());
        STUB.setConsensusStatus("rejected");
        try {
            // When the consensus step is rejected, key creation fails as UnknownError.
            assertEquals(APError.UnknownError, apException(() -> sdk.getDepositAddress(APNetworkSymbol.SEP, "third")).getApError());
        } finally {
            // The consensus setting is shared by every test in the run, so it is put back even
            // when the assertion fails.
            STUB.setConsensusStatus("confirmed");
        }
    }

    @Test
    void depositAddressWithRequestedValue() throws Exception {
        IAPSdk sdk = StandIn.newClient(APSdkFactory.createOtk());
        APExtendedDepositAddressResult result = sdk.getDepositAddressWithRequestedValue(APNetworkSymbol.TRX_SHASTA, "buyer", "order-4",
                APCurrencySymbol.USD, 30.0, APTokenSymbol.USDT);
        // Opening the order does not make a new key: the address is the identifier's plain deposit
        // address.
        assertEquals(result.getAddress(), sdk.getDepositAddress(APNetworkSymbol.TRX_SHASTA, "buyer").getAddress());
        assertEquals(0, new BigDecimal(result.getAmount()).multiply(new BigDecimal(result.getExchangeRate())).compareTo(new BigDecimal(30)));
    }

    @Test
    void payout() throws Exception {
        ACOtk payer = APSdkFactory.createOtk();
        IAPSdk sdk = StandIn.newClient(payer);
        StandIn.deposit(sdk.getDepositAddress(APNetworkSymbol.SEP, "payer").getAddress(), "3", null);
        String other = StandIn.newClient(APSdkFactory.createOtk()).getDepositAddress(APNetworkSymbol.SEP, "payee").getAddress();

        // Paying to another identity's deposit address goes over L2.
        String l2Hash = sdk.payout("payee", other, 1, APNetworkSymbol.SEP).getL2Hash();
        assertEquals(APTransactionLayer.L2, sdk.getTransactionDetail(l2Hash).orElseThrow().getLayer());
        // Paying to an address no identity owns goes over L1, yet the method still returns the
        // AS-prefixed hash.
        String l1Hash = sdk.payout("outside", "0x" + "12".repeat(20), 0.5, APNetworkSymbol.SEP).getL2Hash();
        assertEquals(APTransactionLayer.L1, sdk.getTransactionDetail(l1Hash).orElseThrow().getLayer());

        STUB.setBp(payer.getIdentity(), false, true);
        // The FX client is rebuilt from the same key pair after its flags change, and it pays from
        // the same balance.
        IAPSdk fx = StandIn.newClient(APSdkFactory.createOtkFromKeyPair(payer.getPrivateKey(), payer.getIdentity()));
        String fxHash = fx.payout("payee", other, 1, APNetworkSymbol.SEP).getL2Hash();
        assertTrue(fxHash.matches("AS[0-9a-f]{64}"));
        assertEquals("0.5", fx.getBalance().orElseThrow().getBalances().get(0).getBalance());
    }

    @Test
    void transfers() throws Exception {
        IAPSdk sdk = StandIn.newClient(APSdkFactory.createOtk());
        String address = sdk.getDepositAddress(APNetworkSymbol.SEP, "t").getAddress();
        StandIn.deposit(address, "2", null);
        StandIn.deposit(address, "0.0001", null);
        sdk.payout("t", "0x" + "34".repeat(20), 1, APNetworkSymbol.SEP);

        // The three transfers are the two deposits and the one L1 payout.
        assertEquals(3, sdk.getTransfers(APTransactionsParam.builder().build()).getTransactionCount());
        APTransfersResult page = sdk.getTransfers(APTransactionsParam.builder().page(2).limit(2).build());
        // Page 2 with a limit of 2 skips the first two of the three transfers, which leaves 1.
        assertEquals(1, page.getTransactions().size());
        Date hourAgo = new Date(System.currentTimeMillis() - 3600_000);
        APTransfersResult filtered = sdk.getTransfers(APTransactionsParam.builder().layer(APTransactionLayer.L1)
                .startDate(hourAgo).endDate(new Date(hourAgo.getTime() + 7200_000)).hideSmallTransactions(true).build());
        assertEquals(List.of("1", "2"), filtered.getTransactions().stream().map(APTransactionDetailResult::getAmount).collect(Collectors.toList()));
        // An end date an hour back falls before every transfer, so the count is 0.
        assertEquals(0, sdk.getTransfers(APTransactionsParam.builder().endDate(hourAgo).build()).getTransactionCount());
    }

    @Test
    void balance() throws Exception {
        IAPSdk sdk = StandIn.newClient(APSdkFactory.createOtk());
        // An identity with no deposits gets an empty Optional, not an empty list.
        assertTrue(sdk.getBalance().isEmpty());
        StandIn.deposit(sdk.getDepositAddress(APNetworkSymbol.TRX_SHASTA, "b").getAddress(), "7.25", "USDT");
        APBalanceResult.APBalance balance = sdk.getBalance().orElseThrow().getBalances().get(0);
        // A deposit with token USDT on TRX_SHASTA comes back as a USDT balance on that network,
        // with the amount text unchanged.
        assertEquals(List.of(APNetworkSymbol.TRX_SHASTA, APTokenSymbol.USDT, "7.25"),
                List.of(balance.getNetworkSymbol(), balance.getTokenSymbol(), balance.getBalance()));
    }

    @Test
    void depositUrl() throws Exception {
        ACOtk otk = APSdkFactory.createOtk();
        IAPSdk sdk = StandIn.newClient(otk);
        String url = sdk.getDepositUrl("shop", "order-8").getUrl();
        // The link carries the identity, the identifier and the reference id as query parameters.
        assertTrue(url.contains("identity=" + otk.getIdentity()) && url.contains("identifier=shop") && url.contains("referenceId=order-8"));
        // Getting the link leaves two deposit keys bound to the identifier and stores an order for
        // the reference id.
        assertEquals(2, sdk.getKeysByOwnerAndIdentifier("shop").getKeys().size());
        assertTrue(STUB.orders().stream().anyMatch(order -> "order-8".equals(order.get("referenceId"))));

        String display = sdk.getDepositUrl(APDepositUrlRequest.builder().identifier("shop")
                .receiveCurrencies(List.of(APCurrencySymbol.ETH, APCurrencySymbol.USDT)).build()).getUrl();
        // ETH as a receive currency is shown as SEP, the Development network. The comma between
        // the two symbols is URL-encoded as %2C.
        assertTrue(display.contains("displayCurrencies=SEP%2CUSDT"), display);
    }

    @Test
    void depositUrlWithRequestedValue() throws Exception {
        IAPSdk sdk = StandIn.newClient(APSdkFactory.createOtk());
        // Both the positional form and the builder form store an order. The requested amount is
        // recorded as Double text, so 80.0 is stored as "80.0".
        assertTrue(sdk.getDepositUrlWithRequestedValue("cart", "order-9a", APCurrencySymbol.HKD, 80.0).getUrl().contains("referenceId=order-9a"));
        sdk.getDepositUrlWithRequestedValue(APDepositUrlWithRequestedValueRequest.builder().identifier("cart").referenceId("order-9b")
                .requestedCurrency(APCurrencySymbol.TWD).requestedAmount(5.0).build());
        assertTrue(STUB.orders().stream().anyMatch(order -> "order-9a".equals(order.get("referenceId"))
                && Map.of("currency", "HKD", "amount", "80.0").equals(order.get("requestedValue"))));
        assertTrue(STUB.orders().stream().anyMatch(order -> "order-9b".equals(order.get("referenceId"))
                && Map.of("currency", "TWD", "amount", "5.0").equals(order.get("requestedValue"))));
    }

    @Test
    void exchangeRates() throws Exception {
        Map<String, String> rates = StandIn.newClient(APSdkFactory.createOtk()).getExchangeRates(APCurrencySymbol.USDT).getExchangeRates();
        // USD and USDT have the same price, so the rate is 1. The base currency is left out of its
        // own rates.
        assertEquals("1", rates.get("USD"));
        assertFalse(rates.containsKey("USDT"));
    }

    @Test
    void keysOfIdentifier() throws Exception {
        IAPSdk sdk = StandIn.newClient(APSdkFactory.createOtk());
        String sep = sdk.getDepositAddress(APNetworkSymbol.SEP, "k").getAddress();
        String trx = sdk.getDepositAddress(APNetworkSymbol.TRX_SHASTA, "k").getAddress();
        Map<APNetworkSymbol, String> keys = sdk.getKeysByOwnerAndIdentifier("k").getKeys().stream()
                .collect(Collectors.toMap(APKeysByIdentifierResult.APKeyResult::getNetworkSymbol, APKeysByIdentifierResult.APKeyResult::getAddress));
        assertEquals(Map.of(APNetworkSymbol.SEP, sep, APNetworkSymbol.TRX_SHASTA, trx), keys);
    }

    @Test
    void transactionDetail() throws Exception {
        IAPSdk sdk = StandIn.newClient(APSdkFactory.createOtk());
        String address = sdk.getDepositAddress(APNetworkSymbol.SEP, "d").getAddress();
        StandIn.deposit(address, "1", null);
        // The only transfer is the deposit, and its L2 hash is what getTransactionDetail looks up.
        String hash = sdk.getTransfers(APTransactionsParam.builder().build()).getTransactions().get(0).getL2TxnHash();
        APTransactionDetailResult detail = sdk.getTransactionDetail(hash).orElseThrow();
        assertEquals(List.of(address, "d", APNetworkSymbol.SEP), List.of(detail.getToAddress(), detail.getIdentifier(), detail.getNetworkSymbol()));
        // An unknown hash gives an empty Optional, not an exception.
        assertTrue(sdk.getTransactionDetail("AS" + "0".repeat(64)).isEmpty());
    }

    @Test
    void keyBackup() throws Exception {
        ACOtk otk = APSdkFactory.createOtk();
        // keyBackup hands back a key equal to the one the client was built with.
        assertEquals(otk, StandIn.newClient(otk).keyBackup());
    }

    @Test
    void callbackSignature() throws Exception {
        IAPSdk sdk = APSdkFactory.createSDK(APEnvironment.Development, APSdkFactory.createOtk(), "secret");
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec("secret".getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        // The HMAC is taken over the body with its keys in alphabetical order, while the payload
        // checked below lists them in another order. The match therefore shows that key order in
        // the payload does not affect verification.
        String signature = HexFormat.of().formatHex(mac.doFinal("{\"amount\":\"1\",\"status\":\"ok\"}".getBytes(StandardCharsets.UTF_8)));
        assertTrue(sdk.verifySignature("{\"status\":\"ok\",\"amount\":\"1\"}", signature));
        // Every occurrence of the first hex digit is swapped for a different one, so the signature
        // changes and verification must fail.
        assertFalse(sdk.verifySignature("{\"status\":\"ok\",\"amount\":\"1\"}", signature.replace(signature.charAt(0), signature.charAt(0) == 'f' ? 'e' : 'f')));
    }

    @Test
    void close() throws Exception {
        IAPSdk sdk = StandIn.newClient(APSdkFactory.createOtk());
        ((APSdk) sdk).close();
        assertEquals(APError.UnknownError, apException(sdk::getBalance).getApError());
    }
}
