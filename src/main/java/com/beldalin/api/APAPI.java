/*
 * Static client for a remote REST API. Each method joins the base URL from APBaseUrl with one
 * APEndpoints path, adds query parameters or a JSON body, and passes the request to the supplied
 * HttpClientManager, which returns a typed result. The class holds no state: callers pass the base
 * URL and HTTP client on every call, so methods can be called in any order. GET calls carry their
 * inputs in the query string. POST calls build a HashMap body, and createDepositOrder signs that
 * body with the caller's private key before sending. Some replies are wrapped from raw JsonNode,
 * and others are parsed into generic types through Gson TypeToken.
 */
package com.beldalin.api;

import com.beldalin.api.model.APBalanceResponse;
import com.beldalin.api.model.APBpDepositKeyResponse;
import com.beldalin.api.model.APCreateDepositOrderResponse;
import com.beldalin.api.model.APIsBPResponse;
import com.beldalin.api.model.APLookForL2AddressResponse;
import com.beldalin.api.model.APOwnerAndIdentifierResponse;
import com.beldalin.api.model.APPrepareL1TxnResponse;
import com.beldalin.api.model.APPrepareL2TxnResponse;
import com.beldalin.api.model.APTransactionDetailResponse;
import com.beldalin.api.model.APTransactionsResponse;
import com.beldalin.constants.APBaseUrl;
import com.beldalin.constants.APError;
import com.beldalin.exception.APException;
import com.beldalin.model.ACOtk;
import com.beldalin.model.APCurrencySymbol;
import com.beldalin.model.APNetworkSymbol;
import com.beldalin.model.APTokenSymbol;
import com.beldalin.model.APTransactionLayer;
import com.beldalin.model.APTransactionStatus;
import com.beldalin.model.APTransactionsParam;
import com.beldalin.util.HttpClientManager;
import com.beldalin.util.KeyUtility;
import com.fasterxml.jackson.databind.JsonNode;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.net.URI;
import java.time.Instant;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.http.client.utils.URIBuilder;

public class APAPI {

    /**
     * Relative endpoint paths. Each begins with '/' and is appended to the API base URL by plain
     * string concatenation, so no separator is inserted between them.
     */
    public enum APEndpoints {
        // GET - get l2 address by l1 address
        L2Lookup("/v0/nft/look-for-l2-address"),
        // GET - get owner transactions
        OwnerTransaction("/v0/public-api/owner/transactions"),
        // GET - get owner details with balances
        OwnerBalance("/v0/public-api/owner/details"),
        // GET - get a transaction detail
        TransactionsDetails("/v0/transactions/transfer"),
        // POST - prepare a withdrawal transaction with the given data
        PrepareTx("/v0/l1-txn-orchestrator/prepare-withdrawal"),
        // GET - get a deposit-address key with the given identifier and identity
        IdentifierLookup("/v0/key/bp-deposit-key"),
        // GET - check whether the given address is a BP
        IsBp("/v0/public-api/owner/is-bp"),
        // GET - returns all keys of given identity and identifier
        AllKeysOfIdentifier("/v0/key/all-bp-deposit-keys"),
        // POST - create a deposit-request instance
        CreateDepositOrder("/v0/deposit-request"),
        // POST - prepare a l2-transaction transaction with the given data
        PrepareL2Txn("/v0/l2-txn-orchestrator/prepare-l2-withdrawal"),
        // GET - get the latest exchange rates for the given base currency
        ExchangeRates("/v0/exchange-rate");

        private final String url;

        APEndpoints(String url) {
            this.url = url;
        }
        public String getEndpoint() {
            return url;
        }
    }

    /**
     * Sends the L2 address as the 'address' query parameter and decodes the reply into
     * APIsBPResponse.
     */
    public static APIsBPResponse getIsBp(APBaseUrl<?> baseUri, HttpClientManager httpClientManager, String l2Address) throws Exception {
        URI uri = new URIBuilder(baseUri.getApiBaseUrl() + APAPI.APEndpoints.IsBp.getEndpoint())
                .setParameter("address", l2Address)
                .build();

        return httpClientManager.sendGetRequest(uri, APIsBPResponse.class);
    }

    /**
     * Fetches the deposit key for one identifier. The identity comes from otk rather than from a
     * string argument, the network is sent as coinSymbol, and usePreSeed is always the literal
     * 'true'.
     */
    public static APOwnerAndIdentifierResponse getByOwnerAndIdentifier(APBaseUrl<?> baseUri, HttpClientManager httpClientManager,
                                                                       ACOtk otk, String identifier, APNetworkSymbol networkSymbol) throws Exception {

        URI uri = new URIBuilder(baseUri.getApiBaseUrl() + APEndpoints.IdentifierLookup.getEndpoint())
                .setParameter("identifier", identifier)
                .setParameter("identity", otk.getIdentity())
                .setParameter("coinSymbol", networkSymbol.getValue())
                .setParameter("usePreSeed", "true")
                .build();

        return httpClientManager.sendGetRequest(uri, APOwnerAndIdentifierResponse.class);
    }

    /**
     * Prepares an L1 withdrawal from identity and identifier to toAddress, then wraps the raw JSON
     * reply in APPrepareL1TxnResponse. The amount is passed through as the caller's string,
     * unparsed.
     */
    public static APPrepareL1TxnResponse prepareL1Txn(APBaseUrl<?> baseUri, HttpClientManager httpClientManager,
                                  String identity, String identifier, String toAddress,
                                  APNetworkSymbol networkSymbol, String amount, APTokenSymbol tokenSymbol) throws Exception {
        URI uri = new URIBuilder(baseUri.getApiBaseUrl() + APEndpoints.PrepareTx.getEndpoint())
                .build();

        Map<String, Object> body = new HashMap<>();
        body.put("identity", identity);
        body.put("identifier", identifier);
        body.put("toAddress", toAddress);
        body.put("coinSymbol", networkSymbol.getValue());
        body.put("amount", amount);
        // The fee strategy is fixed, so callers cannot choose another one through this method.
        body.put("feeDelegationStrategy", "Delegate");

        // The native coin is identified by coinSymbol alone, so tokenSymbol is left out for
        // NATIVE. For any other token, the network-specific symbol from getSymbol(networkSymbol)
        // is sent.
        if (tokenSymbol != APTokenSymbol.NATIVE) {
            body.put("tokenSymbol", tokenSymbol.getSymbol(networkSymbol));
        }

        try {
            JsonNode response = httpClientManager.sendPostRequest(uri, body);
            return new APPrepareL1TxnResponse(response);
        } catch (APException ape) {
            // A server error whose message mentions exceeding total savings is turned into the
            // typed SavingsExceeded error, so callers can match on APError instead of text. Every
            // other APException is rethrown unchanged.
            if (ape.getMessage().contains("exceeds total savings")) {
                throw new APException(APError.SavingsExceeded);
            }
            throw ape;
        }
    }

    /**
     * Lists an owner's transactions, sending the L2 address as 'identity'. param must be non-null,
     * because each of its getters is called.
     */
    public static APTransactionsResponse getTransactions(APBaseUrl<?> baseUri, HttpClientManager httpClientManager,
                                                         String l2Address, APTransactionsParam param) throws Exception {

        URIBuilder builder = new URIBuilder(baseUri.getApiBaseUrl() + APEndpoints.OwnerTransaction.getEndpoint())
                .setParameter("identity", l2Address);

        // Every filter below follows one pattern: a null field is skipped rather than sent empty.
        // For example, page 2 and limit 20 with all other fields null produce only identity,
        // page=2 and limit=20 in the query.
        Optional.ofNullable(param.getPage())
                .map(Object::toString)
                .ifPresent(page -> builder.setParameter("page", page));

        Optional.ofNullable(param.getLimit())
                .map(Object::toString)
                .ifPresent(limit -> builder.setParameter("limit", limit));

        // Dates are sent in java.util.Date.toString form, which uses the JVM default time zone,
        // not as ISO-8601 strings.
        Optional.ofNullable(param.getStartDate())
                .map(Date::toString)
                .ifPresent(startDate -> builder.setParameter("startDate", startDate));

        Optional.ofNullable(param.getEndDate())
                .map(Date::toString)
                .ifPresent(endDate -> builder.setParameter("endDate", endDate));

        Optional.ofNullable(param.getLayer())
                .map(APTransactionLayer::getValue)
                .ifPresent(layer -> builder.setParameter("layer", layer));

        Optional.ofNullable(param.getStatus())
                .map(APTransactionStatus::getValue)
                .ifPresent(status -> builder.setParameter("status", status));

        Optional.ofNullable(param.getHideSmallTransactions())
                .map(Object::toString)
                .ifPresent(hideSmallTransactions -> builder.setParameter("hideSmallTransactions", hideSmallTransactions));

        URI uri = builder.build();

        return httpClientManager.sendGetRequest(uri, APTransactionsResponse.class);
    }

    /**
     * Fetches owner details with balances for one L2 address, passed as 'address'.
     */
    public static APBalanceResponse getBalance(APBaseUrl<?> baseUri, HttpClientManager httpClientManager, String l2Address) throws Exception {
        URI uri = new URIBuilder(baseUri.getApiBaseUrl() + APEndpoints.OwnerBalance.getEndpoint())
                .setParameter("address", l2Address)
                .build();

        return httpClientManager.sendGetRequest(uri, APBalanceResponse.class);
    }

    public static APTransactionDetailResponse getTransactionDetail(APBaseUrl<?> baseUri, HttpClientManager httpClientManager, String l2Hash) throws Exception {
        URI uri = new URIBuilder(baseUri.getApiBaseUrl() + APEndpoints.TransactionsDetails.getEndpoint())
                .setParameter("l2Hash", l2Hash)
                .build();

        return httpClientManager.sendGetRequest(uri, APTransactionDetailResponse.class);
    }

    /**
     * Sends the L1 address as 'to'. coinSymbol is added only when networkSymbol is non-null, so a
     * null network sends no coinSymbol at all.
     */
    public static APLookForL2AddressResponse getLookForL2Address(APBaseUrl<?> baseUri, HttpClientManager httpClientManager,
                                                                 String l1Address, APNetworkSymbol networkSymbol) throws Exception {

        URIBuilder builder = new URIBuilder(baseUri.getApiBaseUrl() + APEndpoints.L2Lookup.getEndpoint())
                .setParameter("to", l1Address);

        Optional.ofNullable(networkSymbol).ifPresent(symbol -> {
            builder.setParameter("coinSymbol", networkSymbol.getValue());
        });

        URI uri = builder.build();

        return httpClientManager.sendGetRequest(uri, APLookForL2AddressResponse.class);
    }

    public static List<APBpDepositKeyResponse> getKeysByOwnerAndIdentifier(APBaseUrl<?> baseUri, HttpClientManager httpClientManager,
                                                                           String identity, String identifier) throws Exception {

        URIBuilder builder = new URIBuilder(baseUri.getApiBaseUrl() + APEndpoints.AllKeysOfIdentifier.getEndpoint())
                .setParameter("identity", identity)
                .setParameter("identifier", identifier);

        URI uri = builder.build();

        // The reply is a JSON array, so it is read as a raw string and parsed with Gson using a
        // TypeToken. Plain List.class would lose the element type to erasure and yield generic
        // maps.
        String responseBody = httpClientManager.sendGetRequest(uri, String.class);
        Type listType = new TypeToken<List<APBpDepositKeyResponse>>(){}.getType();
        return new GsonBuilder().create().fromJson(responseBody, listType);
    }

    /**
     * Creates a deposit request. Only identity, expires, referenceId and identifier are always
     * sent. toAddress, coinSymbol, tokenSymbol and requestedValue depend on which optional
     * arguments are non-null. privateKey never enters the body; it is used only to sign it.
     */
    public static APCreateDepositOrderResponse createDepositOrder(APBaseUrl<?> baseUri, HttpClientManager httpClientManager,
                                                                  String identity, String privateKey, Instant expireDateTime, String referenceId,
                                                                  String identifier, String toAddress, APNetworkSymbol networkSymbol,
                                                                  APTokenSymbol tokenSymbol, APCurrencySymbol currencySymbol,
                                                                  String requestedAmount) throws Exception {

        URIBuilder builder = new URIBuilder(baseUri.getApiBaseUrl() + APEndpoints.CreateDepositOrder.getEndpoint());

        URI uri = builder.build();

        Map<String, Object> body = new HashMap<>();
        body.put("identity", identity);
        // The expiry goes out as epoch milliseconds, so an Instant 1.5 seconds after the epoch
        // becomes 1500.
        body.put("expires", expireDateTime.toEpochMilli());
        body.put("referenceId", referenceId);
        body.put("identifier", identifier);

        if (null != toAddress) {
            body.put("toAddress", toAddress);
        }

        if (null != networkSymbol) {
            body.put("coinSymbol", networkSymbol.getValue());

            // tokenSymbol is considered only inside the network branch, because its symbol is
            // resolved per network. It is dropped when null or NATIVE.
            if (null != tokenSymbol && APTokenSymbol.NATIVE != tokenSymbol) {
                body.put("tokenSymbol", tokenSymbol.getSymbol(networkSymbol));
            }
        }

        // requestedValue is a nested object, sent only when both currency and amount are given.
        // Either one alone is ignored.
        if (null != currencySymbol && null != requestedAmount) {
            Map<String, Object> requestedValueBody = new HashMap<>();
            requestedValueBody.put("currency", currencySymbol.getValue());
            requestedValueBody.put("amount", requestedAmount);

            body.put("requestedValue", requestedValueBody);
        }

        // Signing must happen before 'signature' is inserted. The signature covers every other
        // field, and any field added after this line would fall outside the signed data.
        String signature = KeyUtility.sign(privateKey, body);
        body.put("signature", signature);

        return httpClientManager.sendPostRequest(uri, body, APCreateDepositOrderResponse.class);
    }

    /**
     * Sends the caller's transfer map unchanged under the 'signedTx' key and wraps the raw JSON
     * reply in APPrepareL2TxnResponse.
     */
    public static APPrepareL2TxnResponse prepareL2Transaction(APBaseUrl<?> baseUri, HttpClientManager httpClientManager,
                                                              Map<String, Object> transferObject) throws Exception {

        URIBuilder builder = new URIBuilder(baseUri.getApiBaseUrl() + APEndpoints.PrepareL2Txn.getEndpoint());

        URI uri = builder.build();

        Map<String, Object> body = new HashMap<>();
        body.put("signedTx", transferObject);

        JsonNode response = httpClientManager.sendPostRequest(uri, body);
        return new APPrepareL2TxnResponse(response);
    }

    public static Map<String, String> getExchangeRates(APBaseUrl<?> baseUri, HttpClientManager httpClientManager,
                                                       APCurrencySymbol currencySymbol) throws Exception {
        // The currency is a path segment, not a query parameter: the URL becomes the base URL plus
        // '/v0/exchange-rate/' plus the currency value.
        URIBuilder builder = new URIBuilder(baseUri.getApiBaseUrl() + APEndpoints.ExchangeRates.getEndpoint() + "/" + currencySymbol.getValue());

        URI uri = builder.build();

        // The reply is decoded as a string-to-string map, so rates stay as text.
        Type type = new TypeToken<Map<String, String>>(){}.getType();
        return httpClientManager.sendGetRequest(uri, type);
    }
}
