/*
 * Implements the SDK facade over two back ends: APAPI calls against apBaseUrl and ACAPI calls
 * against the chosen node. init() must run first. It fills the version and HTTP client, picks or
 * checks a node, may onboard a fresh key identity in Development, and then validates the key,
 * recording isFxBP. Each public operation refreshes the logging context, checks its inputs and
 * calls the back ends, then converts replies through ObjectConverter. Failures are logged, an
 * APException is rethrown as is, and any other throwable is wrapped as UnknownError. Deposit flows
 * make sure addresses exist per network and can register a deposit order that expires a minute
 * ahead, while payout picks an L1 or L2 route from an address lookup.
 */
package com.beldalin.sdk;

import com.beldalin.api.ACAPI;
import com.beldalin.api.APAPI;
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
import com.beldalin.constants.ACBaseContract;
import com.beldalin.constants.ACBaseNode;
import com.beldalin.constants.ACNode;
import com.beldalin.constants.ACNodeDev;
import com.beldalin.constants.APBaseUrl;
import com.beldalin.constants.APEnvironment;
import com.beldalin.constants.APError;
import com.beldalin.converter.ObjectConverter;
import com.beldalin.exception.APException;
import com.beldalin.model.ACOtk;
import com.beldalin.model.APBalanceResult;
import com.beldalin.model.APCurrencySymbol;
import com.beldalin.model.APDepositAddressResult;
import com.beldalin.model.APDepositUrlRequest;
import com.beldalin.model.APDepositUrlResult;
import com.beldalin.model.APDepositUrlWithRequestedValueRequest;
import com.beldalin.model.APExchangeRatesResult;
import com.beldalin.model.APExtendedDepositAddressResult;
import com.beldalin.model.APKeysByIdentifierResult;
import com.beldalin.model.APNetworkSymbol;
import com.beldalin.model.APPayoutResult;
import com.beldalin.model.APTokenSymbol;
import com.beldalin.model.APTransactionDetailResult;
import com.beldalin.model.APTransactionsParam;
import com.beldalin.model.APTransfersResult;
import com.beldalin.util.HttpClientManager;
import com.beldalin.util.KeyUtility;
import com.beldalin.util.Utility;
import com.beldalin.util.ValidationUtility;

import java.net.URI;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import lombok.Builder;
import lombok.Getter;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.utils.URIBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

/**
 * The Lombok builder supplies the fields, but init() overwrites sdkVersion, httpClientManager and
 * isFxBP, so builder values for those do not last. acTargetNode may be left null so that init()
 * chooses one by probing.
 */
@Builder
@Getter
public class APSdk implements IAPSdk, AutoCloseable {
    private static final Logger logger = LoggerFactory.getLogger(APSdk.class);
    /**
     * Created in init() from sdkVersion and closed by close(); every APAPI and ACAPI call and the
     * node probes go through it.
     */
    private HttpClientManager httpClientManager;
    /**
     * Its identity is used as the L2 address for balances, transfers and deposit URLs, and its
     * private key is passed when creating deposit orders; validate() rejects a null value with
     * UnHealthyKey.
     */
    private ACOtk otk;
    /**
     * Null means init() picks a node by probing; a supplied node must match the environment's node
     * type.
     */
    private ACBaseNode<?> acTargetNode;
    private APBaseUrl<?> apBaseUrl;
    private ACBaseContract contract;
    /**
     * Drives node type, network validation, the BP requirement and whether keyBackup is allowed;
     * node selection and checking throw InvalidParameter for values other than Development and
     * Production.
     */
    private APEnvironment environment;
    /**
     * HMAC key for verifySignature; when it is empty, verification is refused with AccessDenied
     * before any hashing.
     */
    private String apiSecret;
    /**
     * Stays null until init() reads Utility.getVersion(), and the HTTP client is built from it
     * right after.
     */
    @Builder.Default
    private String sdkVersion = null;
    /**
     * Set from the getIsBp reply during validate(); when true, payouts to an address with an L2
     * mapping go through server-side preparation instead of a direct L2 submit.
     */
    private boolean isFxBP;

    @Override
    public void init() throws APException {
        logger.info("Initializing APSdk");
        try {
            setMDCValue();
            setSdkVersion();
            setHttpClientManager();
            setAkashicChainNode();

            // Only a Development SDK with no identity gets one onboarded here; in Production a
            // missing identity goes on to validate().
            if (APEnvironment.Development == environment && null == otk.getIdentity()) {
                setNewOTK();
            }
            validate();
            logger.info("APSdk initialized successfully");
        } catch (APException ape) {
            throw ape;
        } catch (Throwable t) {
            throw new APException(APError.UnknownError, t);
        }
    }

    /**
     * Resolves the address for one identifier on one network from the owner-and-identifier lookup,
     * in three cases. An address with an unassigned ledger id is first associated with the
     * identifier on the chain and then returned. An address alone is reused. No address means a
     * new key is created on the chain for this network and identifier.
     */
    private String getDepositAddress(String identifier, APNetworkSymbol network) throws Exception {
        APOwnerAndIdentifierResponse ownerAndIdentifierResponse = APAPI.getByOwnerAndIdentifier(apBaseUrl, httpClientManager, otk, identifier, network);
        String depositAddress;

        // Both fields must be non-empty for the association branch; a ledger id with an empty
        // address falls through to the create branch, because the else-if needs an address.
        if (!StringUtils.isEmpty(ownerAndIdentifierResponse.getAddress()) && !StringUtils.isEmpty(ownerAndIdentifierResponse.getUnassignedLedgerId())) {
            // 相应的网络还未创建UnCSA
            ACAPI.associateDepositAddressToIdentity(acTargetNode, contract, httpClientManager, otk,
                    ownerAndIdentifierResponse.getUnassignedLedgerId(), identifier);
            depositAddress = ownerAndIdentifierResponse.getAddress();
        } else if (!StringUtils.isEmpty(ownerAndIdentifierResponse.getAddress())) {
            // 已经创建过相应的UnCSA
            depositAddress = ownerAndIdentifierResponse.getAddress();
        } else {
            // 第一次为身份创建UnCSA
            depositAddress = ACAPI.keyCreateAndDiffTransaction(acTargetNode, contract, httpClientManager, otk, network, identifier);
        }
        return depositAddress;
    }

    @Override
    public APDepositAddressResult getDepositAddress(APNetworkSymbol networkSymbol, String identifier) throws APException {
        // Passing a null referenceId means no deposit order is created.
        return getDepositAddress(networkSymbol, identifier, null);
    }

    @Override
    public APDepositAddressResult getDepositAddress(APNetworkSymbol networkSymbol, String identifier, String referenceId) throws APException {
        // Validates the network for the current environment and a non-empty identifier before any
        // remote call, then resolves the address. A deposit order is made only when referenceId is
        // non-empty.
        logger.debug("Getting getDepositAddress for networkSymbol: {}, identifier: {}, referenceId: {}", networkSymbol, identifier, referenceId);
        try {
            setMDCValue();
            // Network validity depends on the environment, so a symbol accepted in one environment
            // can be rejected in the other.
            if (!ValidationUtility.isValidateNetworkSymbol(environment, networkSymbol)) {
                throw new APException(APError.InvalidParameter, "NetworkSymbol: " + networkSymbol);
            }

            if (StringUtils.isEmpty(identifier)) {
                throw new APException(APError.InvalidParameter, "Identifier should not be empty");
            }

            String depositAddress = getDepositAddress(identifier, networkSymbol);

            // With a single argument, isNoneEmpty is true only for a non-null, non-empty string.
            if (StringUtils.isNoneEmpty(referenceId)) {
                // Plain orders pass null token, currency and amount, and the reply is ignored, so
                // an order failure still fails the whole call through the catch blocks.
                APAPI.createDepositOrder(apBaseUrl, httpClientManager,
                        otk.getIdentity(), otk.getPrivateKey(),
                        Instant.now().plus(1, ChronoUnit.MINUTES), referenceId, identifier, depositAddress, networkSymbol, null, null, null);
            }

            return APDepositAddressResult.builder().address(depositAddress).identifier(identifier).build();
        } catch (APException ape) {
            // The context is set again before logging so the error line carries env, identity,
            // session and node even if the failure happened early.
            setMDCValue();
            logger.error("getDepositAddress Failed, params: {}, {}, {}", networkSymbol, identifier, referenceId, ape);
            throw ape;
        } catch (Throwable t) {
            setMDCValue();
            logger.error("getDepositAddress Failed, params: {}, {}, {}", networkSymbol, identifier, referenceId, t);
            throw new APException(APError.UnknownError, t);
        }
    }

    @Override
    public APExtendedDepositAddressResult getDepositAddressWithRequestedValue(APNetworkSymbol network, String identifier,
                                                                              String referenceId,
                                                                              APCurrencySymbol requestedCurrency, Double requestedAmount, APTokenSymbol token) throws APException {
        // Unlike the plain variant, this always creates a deposit order, even when referenceId is
        // empty, and the result carries the exchange rate and amount from that order's reply.
        logger.debug("Getting getDepositAddressWithRequestedValue for network: {}, identifier: {}, referenceId: {}, requestedCurrency: {}, requestedAmount: {}, token: {}", network, identifier, referenceId, requestedCurrency, requestedAmount, token);
        try {
            setMDCValue();
            if (!ValidationUtility.isValidateNetworkSymbol(environment, network)) {
                throw new APException(APError.InvalidParameter, "NetworkSymbol: " + network);
            }

            if (StringUtils.isEmpty(identifier)) {
                throw new APException(APError.InvalidParameter, "Identifier should not be empty");
            }

            if (null == requestedCurrency) {
                throw new APException(APError.InvalidParameter, "requestedCurrency should not be empty");
            }

            if (null == requestedAmount) {
                throw new APException(APError.InvalidParameter, "requestedAmount should not be empty");
            }

            // Zero passes this check; only amounts below zero are rejected.
            if (requestedAmount < 0) {
                throw new APException(APError.InvalidParameter, "requestedAmount should not be negative");
            }

            if (null == token) {
                throw new APException(APError.InvalidParameter, "token should not be empty");
            }

            // String.valueOf on a Double gives Java's default text, for example 12.5 becomes
            // "12.5" and 10000000.0 becomes "1.0E7".
            String strRequestedAmount = String.valueOf(requestedAmount);
            // The address is resolved, and possibly created on the chain, before the order call,
            // so an order failure can leave a new address behind.
            String depositAddress = getDepositAddress(identifier, network);
            APCreateDepositOrderResponse createDepositOrderRes = APAPI.createDepositOrder(apBaseUrl, httpClientManager,
                    otk.getIdentity(), otk.getPrivateKey(),
                    Instant.now().plus(1, ChronoUnit.MINUTES), referenceId, identifier, depositAddress, network, token, requestedCurrency, strRequestedAmount);

            return APExtendedDepositAddressResult.builder().address(depositAddress).identifier(identifier)
                    .referenceId(referenceId)
                    .requestedAmount(requestedAmount).requestedCurrency(requestedCurrency).network(network).token(token)
                    .exchangeRate(createDepositOrderRes.getExchangeRate()).amount(createDepositOrderRes.getAmount()).build();
        } catch (APException ape) {
            setMDCValue();
            logger.error("getDepositAddressWithRequestedValue Failed, params: {}, {}, {}, {}, {}, {}", network, identifier, referenceId, requestedCurrency, requestedAmount, token, ape);
            throw ape;
        } catch (Throwable t) {
            setMDCValue();
            logger.error("getDepositAddressWithRequestedValue Failed, params: {}, {}, {}, {}, {}, {}", network, identifier, referenceId, requestedCurrency, requestedAmount, token, t);
            throw new APException(APError.UnknownError, t);
        }
    }

    @Override
    public APPayoutResult payout(String recipientId, String to, double amount, APNetworkSymbol networkSymbol) throws APException {
        // Defaults to the native token of the network.
        return payout(recipientId, to, amount, networkSymbol, APTokenSymbol.NATIVE);
    }

    @Override
    public APPayoutResult payout(String recipientId, String to, double amount, APNetworkSymbol networkSymbol, APTokenSymbol tokenSymbol) throws APException {
        // Routes by whether the destination maps to an L2 address. Without one, the server
        // prepares an L1 transaction from the decimal amount and it is submitted to the node with
        // the key. With one, an L2 transfer is made using the amount converted to token decimals.
        // The returned hash is prefixed through Utility.prefixWithAS.
        logger.debug("Processing payout to recipientId: {}, to: {}, amount: {}, networkSymbol: {}, tokenSymbol: {}", recipientId, to, amount, networkSymbol, tokenSymbol);
        try {
            setMDCValue();
            // A null token is treated as native, matching the four-argument overload.
            if (null == tokenSymbol) {
                tokenSymbol = APTokenSymbol.NATIVE;
            }
            // Zero and negative amounts are rejected before any conversion or remote call.
            if (amount <= 0) {
                throw new APException(APError.InvalidParameter, "Amount value should be positive");
            }

            // The decimals conversion runs before the network and address checks, so it sees the
            // symbols as given; this string is used only on the L2 routes.
            String weiAmount = Utility.convertToDecimals(amount, networkSymbol, tokenSymbol);

            if (!ValidationUtility.isValidateNetworkSymbol(environment, networkSymbol)) {
                throw new APException(APError.InvalidParameter, "network symbol: " + networkSymbol);
            }

            // The address is checked against the chosen network, so an address valid on another
            // network is rejected here.
            if (!ValidationUtility.isValidateAddress(networkSymbol, to)) {
                throw new APException(APError.InvalidParameter, "Invalid or mismatch toAddress: " + to);
            }

            APLookForL2AddressResponse l2AddressResponse = APAPI.getLookForL2Address(apBaseUrl, httpClientManager, to, networkSymbol);
            String l2TxHash;
            // An empty or null L2 address from the lookup selects the L1 route.
            if (StringUtils.isEmpty(l2AddressResponse.getL2Address())) {

                // The L1 route sends String.valueOf(amount), the plain decimal value, not
                // weiAmount, so the server does its own scaling.
                APPrepareL1TxnResponse prepareL1TxResponse = APAPI.prepareL1Txn(apBaseUrl, httpClientManager,
                        otk.getIdentity(), recipientId, to, networkSymbol, String.valueOf(amount), tokenSymbol);

                l2TxHash = ACAPI.submitL1TransactionByPreparedL1Tx(acTargetNode, httpClientManager, prepareL1TxResponse.getPreparedTxn(), otk);
            } else {
                // When isFxBP is set, the signed L2 transfer is built locally with the
                // environment's multi-signer identity, sent to the server for preparation, and the
                // prepared transaction is then submitted to the node.
                if (isFxBP) {
                    String multiSignerIdentity = Utility.getMultiSignerIdentity(environment);
                    Map<String, Object> transferObject = ACAPI.createL2SignedTx(contract, otk, networkSymbol, tokenSymbol, weiAmount, l2AddressResponse.getL2Address(), to, recipientId, multiSignerIdentity);
                    APPrepareL2TxnResponse prepareL2TxResponse = APAPI.prepareL2Transaction(apBaseUrl, httpClientManager, transferObject);
                    l2TxHash = ACAPI.submitL2TransactionByPreparedL2Tx(acTargetNode, httpClientManager, prepareL2TxResponse.getPreparedTxn());
                } else {
                    // The other L2 route builds and submits the transfer to the node in one ACAPI
                    // call, with no server preparation.
                    l2TxHash = ACAPI.submitL2Transaction(acTargetNode, contract, httpClientManager, otk, networkSymbol, tokenSymbol,
                            weiAmount, l2AddressResponse.getL2Address(), to, recipientId);
                }
                logger.debug("L2 transaction submitted successfully, txHash: {}", l2TxHash);
            }

            return APPayoutResult.builder().l2Hash(Utility.prefixWithAS(l2TxHash)).build();
        } catch (APException ape) {
            setMDCValue();
            logger.error("payout Failed, params: {}, {}, {}, {}, {}", recipientId, to, amount, networkSymbol, tokenSymbol, ape);
            throw ape;
        } catch (Throwable t) {
            setMDCValue();
            logger.error("payout Failed, params: {}, {}, {}, {}, {}", recipientId, to, amount, networkSymbol, tokenSymbol, t);
            throw new APException(APError.UnknownError, t);
        }
    }

    @Override
    public APTransfersResult getTransfers(APTransactionsParam param) throws APException {
        try {
            if (null == otk || null == otk.getIdentity() || null == otk.getPrivateKey()) {
                throw new APException(APError.UnHealthyKey);
            }
            String l2Address = otk.getIdentity();

            logger.debug("Getting transfers for l2Address: {} with params: {}", l2Address, param);

            // Passing a null network asks the validator for a network-independent check of the
            // identity.
            if (!ValidationUtility.isValidateAddress(null, l2Address)) {
                throw new APException(APError.InvalidParameter, "Invalid l2Address: " + l2Address);
            }

            if (null == param) {
                throw new APException(APError.InvalidParameter, "param should not be null");
            }

            APTransactionsResponse response = APAPI.getTransactions(apBaseUrl, httpClientManager, l2Address, param);
            logger.debug("Transfers obtained: {}", response);

            return ObjectConverter.convertToAPTransfers(response);
        } catch (APException ape) {
            setMDCValue();
            logger.error("getTransfers Failed, params: {}", param, ape);
            throw ape;
        } catch (Throwable t) {
            setMDCValue();
            logger.error("getTransfers Failed, params: {}", param, t);
            throw new APException(APError.UnknownError, t);
        }
    }

    @Override
    public Optional<APBalanceResult> getBalance() throws APException {
        // Declared outside the try block so the catch blocks can log it; it stays null if the key
        // check fails.
        String l2Address = null;
        try {
            if (null == otk || null == otk.getIdentity() || null == otk.getPrivateKey()) {
                throw new APException(APError.UnHealthyKey);
            }

            l2Address = otk.getIdentity();

            logger.debug("Getting balance for l2Address: {}", l2Address);

            // A failed address check here raises L2AddressNotFound, not InvalidParameter as in
            // getTransfers.
            if (!ValidationUtility.isValidateAddress(null, l2Address)) {
                throw new APException(APError.L2AddressNotFound);
            }

            APBalanceResponse apBalanceResponse = APAPI.getBalance(apBaseUrl, httpClientManager, l2Address);

            // A null reply yields an empty Optional rather than an error; a null result from the
            // converter is also turned into empty by ofNullable.
            if (null == apBalanceResponse) {
                logger.debug("Balance response is null for l2Address: {}", l2Address);
                return Optional.empty();
            }
            logger.debug("Balance obtained: {}", apBalanceResponse);
            return Optional.ofNullable(ObjectConverter.convertToAPBalanceResult(apBalanceResponse));
        } catch (APException ape) {
            setMDCValue();
            logger.error("getBalance Failed, params: {}", l2Address, ape);
            throw ape;
        } catch (Throwable t) {
            setMDCValue();
            logger.error("getBalance Failed, params: {}", l2Address, t);
            throw new APException(APError.UnknownError, t);
        }
    }

    @Override
    public APKeysByIdentifierResult getKeysByOwnerAndIdentifier(String identifier) throws APException {
        try {
            if (null == identifier || identifier.isEmpty()) {
                throw new APException(APError.InvalidParameter, "identifier should not be null");
            }
            String l2Address = otk.getIdentity();

            logger.debug("Getting DepositKeys for l2Address: {}", l2Address);

            List<APBpDepositKeyResponse> bpDepositKeyResponses =
                    APAPI.getKeysByOwnerAndIdentifier(apBaseUrl, httpClientManager, l2Address, identifier);
            logger.debug("DepositKeys obtained: {}", bpDepositKeyResponses);

            return ObjectConverter.convertToAPKeysByIdentifierResult(bpDepositKeyResponses);
        } catch (APException ape) {
            setMDCValue();
            logger.error("getKeysByOwnerAndIdentifier Failed, params: {}", identifier, ape);
            throw ape;
        } catch (Throwable t) {
            setMDCValue();
            logger.error("getKeysByOwnerAndIdentifier Failed, params: {}", identifier, t);
            throw new APException(APError.UnknownError, t);
        }
    }

    /**
     * Makes sure the identifier has an address on every network supported in this environment,
     * then optionally records an order. For example, if the supported networks are A, B and C and
     * keys exist only for A, addresses are created for B and C only. A null requestedAmount stays
     * null rather than becoming text.
     */
    private void createDepositUrl(String l2Address, String identifier, String referenceId, APCurrencySymbol requestedCurrency, Double requestedAmount) throws Exception {
        String strRequestedAmount = null;
        if (null != requestedAmount) {
            strRequestedAmount = String.valueOf(requestedAmount);
        }
        List<APBpDepositKeyResponse> bpDepositKeyResponses =
                APAPI.getKeysByOwnerAndIdentifier(apBaseUrl, httpClientManager, l2Address, identifier);
        APKeysByIdentifierResult keysByIdentifierResult = ObjectConverter.convertToAPKeysByIdentifierResult(bpDepositKeyResponses);

        List<APNetworkSymbol> supportedNetworkSymbols = Utility.getSupportedNetworks(environment);
        // A set is used so that repeated keys on one network count once in the membership test.
        Set<APNetworkSymbol> existingNetworkSymbolSet = keysByIdentifierResult.getKeys().stream().map(APKeysByIdentifierResult.APKeyResult::getNetworkSymbol).collect(Collectors.toSet());

        for (APNetworkSymbol tempNetworkSymbol : supportedNetworkSymbols) {
            if (!existingNetworkSymbolSet.contains(tempNetworkSymbol)) {
                // This calls the public overload, so each creation resets the logging context,
                // revalidates the network and logs its own failure; the first APException stops
                // the loop and leaves later networks without addresses.
                getDepositAddress(tempNetworkSymbol, identifier);
            }
        }

        // The order here has no address or network, only identifier, currency and amount, because
        // the addresses now cover every supported network.
        if (!StringUtils.isEmpty(referenceId)) {
            APAPI.createDepositOrder(apBaseUrl, httpClientManager,
                    otk.getIdentity(), otk.getPrivateKey(),
                    Instant.now().plus(1, ChronoUnit.MINUTES), referenceId, identifier, null, null, null, requestedCurrency, strRequestedAmount);
        }
    }

    @Override
    public APDepositUrlResult getDepositUrl(APDepositUrlRequest request) throws APException {
        try {
            // The request's own validation runs first; a null request fails here and is wrapped as
            // UnknownError.
            request.validate();

            String identifier = request.getIdentifier();
            String referenceId = request.getReferenceId();
            List<APCurrencySymbol> receiveCurrencies = request.getReceiveCurrencies();
            String l2Address = otk.getIdentity();

            logger.debug("getDepositUrl for request: {}", request);

            if (null == identifier || identifier.isEmpty()) {
                throw new APException(APError.InvalidParameter, "identifier should not be null");
            }

            if (StringUtils.isEmpty(identifier)) {
                throw new APException(APError.InvalidParameter, "Identifier should not be empty");
            }

            // Remote side effects happen before the URL is built, so a URL-building failure can
            // still leave addresses and an order created.
            createDepositUrl(l2Address, identifier, referenceId, null, null);

            // URIBuilder encodes the parameter values; setParameter replaces any earlier value
            // with the same name.
            URIBuilder uriBuilder = new URIBuilder(apBaseUrl.getBaseUrl() + "/sdk/deposit")
                    .setParameter("identity", l2Address)
                    .setParameter("identifier", identifier);
            if (StringUtils.isNoneEmpty(referenceId)) {
                uriBuilder.setParameter("referenceId", referenceId);
            }

            if(null != receiveCurrencies && !receiveCurrencies.isEmpty()) {
                // Each currency is mapped to its receive symbol for the current environment and
                // joined with commas, for example two currencies give "X,Y" in one parameter.
                uriBuilder.setParameter("displayCurrencies", receiveCurrencies.stream().map(symbol -> symbol.getReceiveSymbol(environment)).collect(Collectors.joining(",")));
            }

            return APDepositUrlResult.builder().url(uriBuilder.build().toString()).build();
        } catch (APException ape) {
            setMDCValue();
            logger.error("getDepositUrl Failed, params: {}", request, ape);
            throw ape;
        } catch (Throwable t) {
            setMDCValue();
            logger.error("getDepositUrl Failed, params: {}", request, t);
            throw new APException(APError.UnknownError, t);
        }
    }

    @Override
    public APDepositUrlResult getDepositUrl(String identifier) throws APException {
        // No receive currencies are set, so the URL has no displayCurrencies parameter.
        APDepositUrlRequest request = APDepositUrlRequest.builder()
                .identifier(identifier)
                .build();
        return getDepositUrl(request);
    }

    @Override
    public APDepositUrlResult getDepositUrl(String identifier, String referenceId) throws APException {
        APDepositUrlRequest request = APDepositUrlRequest.builder()
                .identifier(identifier)
                .referenceId(referenceId)
                .build();
        return getDepositUrl(request);
    }

    @Override
    public APDepositUrlResult getDepositUrlWithRequestedValue(APDepositUrlWithRequestedValueRequest request) throws APException {
        try {
            logger.debug("getDepositUrlWithRequestedValue for request: {}", request);
            request.validate();
            String l2Address = otk.getIdentity();
            String identifier = request.getIdentifier();
            String referenceId = request.getReferenceId();
            APCurrencySymbol requestedCurrency = request.getRequestedCurrency();
            Double requestedAmount = request.getRequestedAmount();
            List<APCurrencySymbol> receiveCurrencies = request.getReceiveCurrencies();
            
            createDepositUrl(l2Address, identifier, referenceId, requestedCurrency, requestedAmount);

            URIBuilder uriBuilder = new URIBuilder(apBaseUrl.getBaseUrl() + "/sdk/deposit")
                    .setParameter("identity", l2Address)
                    .setParameter("identifier", identifier);

            if (StringUtils.isNoneEmpty(referenceId)) {
                uriBuilder.setParameter("referenceId", referenceId);
            }

            if(null != receiveCurrencies && !receiveCurrencies.isEmpty()) {
                uriBuilder.setParameter("displayCurrencies", receiveCurrencies.stream().map(symbol -> symbol.getReceiveSymbol(environment)).collect(Collectors.joining(",")));
            }

            return APDepositUrlResult.builder().url(uriBuilder.build().toString()).build();
        } catch (APException ape) {
            setMDCValue();
            logger.error("getDepositUrlWithRequestedValue Failed, params: {}", request, ape);
            throw ape;
        } catch (Throwable t) {
            setMDCValue();
            logger.error("getDepositUrlWithRequestedValue Failed, params: {}", request, t);
            throw new APException(APError.UnknownError, t);
        }
    }

    @Override
    public APDepositUrlResult getDepositUrlWithRequestedValue(String identifier, String referenceId, APCurrencySymbol requestedCurrency, Double requestedAmount) throws APException {
        // Builds the request without receive currencies, so the URL has no displayCurrencies
        // parameter.
        APDepositUrlWithRequestedValueRequest request = APDepositUrlWithRequestedValueRequest.builder()
                .identifier(identifier)
                .referenceId(referenceId)
                .requestedCurrency(requestedCurrency)
                .requestedAmount(requestedAmount)
                .build();
        return getDepositUrlWithRequestedValue(request);
    }

    @Override
    public Optional<APTransactionDetailResult> getTransactionDetail(String l2TxHash) throws APException {
        logger.debug("Getting transaction detail for l2TxHash: {}", l2TxHash);
        try {
            if (!ValidationUtility.isValidateAddress(null, l2TxHash)) {
                throw new APException(APError.InvalidParameter, "l2TxHash: " + l2TxHash);
            }

            APTransactionDetailResponse response = APAPI.getTransactionDetail(apBaseUrl, httpClientManager, l2TxHash);
            logger.debug("Transaction detail obtained: {}", response.getTransaction());
            if (null == response.getTransaction()) {
                return Optional.empty();
            }
            return ObjectConverter.convertToAPTransactionDetailResult(response.getTransaction());
        } catch (APException ape) {
            setMDCValue();
            logger.error("getTransactionDetail Failed, params: {}", l2TxHash, ape);
            throw ape;
        } catch (Throwable t) {
            setMDCValue();
            logger.error("getTransactionDetail Failed, params: {}", l2TxHash, t);
            throw new APException(APError.UnknownError, t);
        }
    }

    @Override
    public ACOtk keyBackup() throws APException {
        if (environment == APEnvironment.Production) {
            throw new APException(APError.AccessDenied);
        }
        return otk;
    }

    @Override
    public APExchangeRatesResult getExchangeRates(APCurrencySymbol currencySymbol) throws APException {
        try {
            if (null == currencySymbol) {
                throw new APException(APError.InvalidParameter, "currencySymbol should not be null");
            }

            Map<String, String> exchangeRates = APAPI.getExchangeRates(apBaseUrl, httpClientManager, currencySymbol);

            return APExchangeRatesResult.builder().exchangeRates(exchangeRates).build();
        } catch (APException ape) {
            setMDCValue();
            logger.error("getExchangeRates Failed, params: {}", currencySymbol, ape);
            throw ape;
        } catch (Throwable t) {
            setMDCValue();
            logger.error("getExchangeRates Failed, params: {}", currencySymbol, t);
            throw new APException(APError.UnknownError, t);
        }
    }

    @Override
    public Boolean verifySignature(String body, String signature) throws APException {
        // This check sits outside the try block, so a missing secret is thrown without the error
        // log the other failures get.
        if (StringUtils.isEmpty(apiSecret)) {
            throw new APException(APError.AccessDenied, "apiSecret should not be empty");
        }

        try {
            String sortedStrBody = Utility.stableStringify(body);
            String hMac = Utility.calculateHmac(apiSecret, sortedStrBody);
            return hMac.equals(signature);
        } catch (APException ape) {
            setMDCValue();
            logger.error("verifyCallbackSignature Failed, params: {}, {}", body, signature);
            throw ape;
        } catch (Throwable t) {
            setMDCValue();
            logger.error("verifyCallbackSignature Failed, params: {}, {}", body, signature, t);
            throw new APException(APError.UnknownError, t);
        }
    }

    private void setSdkVersion() {
        this.sdkVersion = Utility.getVersion();
    }

    private void setHttpClientManager() {
        // Must run after setSdkVersion, since the client is constructed with the version value.
        this.httpClientManager = new HttpClientManager(this.sdkVersion);
    }

    /**
     * Without a preset node, it blocks on the probe future until a node is chosen; a failed
     * selection surfaces as an exception from get(), which init() wraps. A preset node must be
     * ACNodeDev in Development or ACNode in Production.
     */
    private void setAkashicChainNode() throws Exception {
        logger.debug("Setting Akashic Chain Node");
        if (null == this.acTargetNode) {
            this.acTargetNode = this.chooseBestACNode().get();
            if (null == this.acTargetNode) {
                throw new APException(APError.UnknownError, "All nodes are invalid");
            }
        } else {
            if (APEnvironment.Development == this.environment) {
                if (!(this.acTargetNode instanceof ACNodeDev))
                    throw new APException(APError.InvalidParameter, "baseNode should be ACNodeDev");
            } else if (APEnvironment.Production == this.environment) {
                if (!(this.acTargetNode instanceof ACNode))
                    throw new APException(APError.InvalidParameter, "baseNode should be ACNode");
            } else {
                throw new APException(APError.InvalidParameter, "Invalid environment");
            }
        }

        logger.info("Akashic Chain Node set to: {}", this.acTargetNode);
    }

    /**
     * Checks the key locally, then asks the API whether the identity is BP. Production requires
     * it, while Development only records the isFxBP flag. Warming up the private key is the last
     * step.
     */
    private void validate() throws Exception {
        if (null == this.otk) {
            throw new APException(APError.UnHealthyKey);
        }
        this.otk.validate();
        APIsBPResponse isBPResponse = APAPI.getIsBp(apBaseUrl, httpClientManager, otk.getIdentity());
        if (environment == APEnvironment.Production && !isBPResponse.isBp()) {
            throw new APException(APError.IsNotBp);
        }
        this.isFxBP = isBPResponse.isFxBp();

        KeyUtility.warmUp(this.otk.getPrivateKey());
    }

    /**
     * MDC values are per thread, so this runs at the start of operations and again in each catch
     * block so error logs carry env, identity, session and node. The sessionId is created only
     * once per thread and kept until close() clears the MDC.
     */
    private void setMDCValue() {
        MDC.put("env", this.environment.toString());

        if (this.otk != null && this.otk.getIdentity() != null) {
            MDC.put("identity", this.otk.getIdentity());
        }
        if (null == MDC.get("sessionId")) {
            MDC.put("sessionId", UUID.randomUUID().toString());
        }
        if (this.acTargetNode != null) {
            MDC.put("acNode", this.acTargetNode.toString());
        }
    }

    /**
     * Submits an onboarding transaction to the chosen node and writes the returned identity into
     * the existing key object, so the caller's object is changed as well.
     */
    private void setNewOTK() throws Exception {
        logger.debug("Setting new OTK");
        String identity = ACAPI.onboardOtkTransaction(this.acTargetNode, this.contract, this.httpClientManager, this.otk);
        this.otk.setIdentity(identity);
        logger.debug("New OTK set with identity: {}", identity);
    }

    /**
     * Probes every node of the environment's type in parallel with a GET to its mini-gate URI, and
     * completes with the first node that answers. A failed probe logs, waits 60 seconds, then
     * completes with null. For example, if three nodes answer in 200 ms, 500 ms and never, anyOf
     * completes with the first node.
     */
    private CompletableFuture<ACBaseNode> chooseBestACNode() throws Exception {
        List<ACBaseNode> candidateNodes;
        if (this.environment == APEnvironment.Development) {
            candidateNodes = new ArrayList<>(Arrays.asList(ACNodeDev.values()));
        } else if (this.environment == APEnvironment.Production) {
            candidateNodes = new ArrayList<>(Arrays.asList(ACNode.values()));
        } else {
            throw new APException(APError.InvalidParameter, "Invalid environment");
        }

        // One thread per candidate lets all probes start at once rather than queueing behind slow
        // ones.
        ExecutorService executor = Executors.newFixedThreadPool(candidateNodes.size());

        List<CompletableFuture<ACBaseNode>> futures = candidateNodes.stream()
                .map(node -> CompletableFuture.supplyAsync(() -> {
                    try {
                        this.httpClientManager.sendGetRequest(new URI(node.getMiniGateUri()), String.class);
                        return node;
                    } catch (Exception e) {
                        logger.error("Node {} is invalid", node, e);
                        try {
                            // The 60 second pause keeps a failed probe from finishing ahead of a
                            // slower successful one in anyOf; an interrupt just ends the wait
                            // early.
                            Thread.sleep(60000);
                        } catch (InterruptedException interruptedException) {
                            //do nothing
                        }
                        return null;
                    }
                }, executor))
                .collect(Collectors.toList());

        // anyOf completes with whatever the first finished probe returned, which may be null from
        // a failure.
        CompletableFuture<Object> firstResponded = CompletableFuture.anyOf(futures.toArray(new CompletableFuture[0]));

        // 处理首次返回的结果
        return firstResponded.thenCompose(result -> {
            if (result == null) {
                // 如果结果为null，继续等待其他的异步任务
                List<CompletableFuture<ACBaseNode>> remainingFutures = futures.stream()
                        .filter(future -> !future.isCompletedExceptionally() && !future.isCancelled() && !future.isDone())
                        .collect(Collectors.toList());
                // With no probe still running after a null first result, the future fails with "No
                // successful results".
                if (remainingFutures.isEmpty()) {
                    CompletableFuture<ACBaseNode> future = new CompletableFuture<>();
                    future.completeExceptionally(new RuntimeException("No successful results"));
                    return future;
                }
                return CompletableFuture.anyOf(remainingFutures.toArray(new CompletableFuture[0]))
                        .thenCompose(res -> {
                            // shutdown() stops new tasks but lets running probes, including
                            // sleeping ones, finish.
                            executor.shutdown();
                            return CompletableFuture.completedFuture((ACBaseNode) res);
                        });
            } else {
                // 否则直接使用第一个响应的结果
                executor.shutdown();
                return CompletableFuture.completedFuture((ACBaseNode) result);
            }
        }).exceptionally(ex -> {
            // Any failure is rethrown as a RuntimeException carrying only the message, after the
            // executor is shut down.
            executor.shutdown();
            throw new RuntimeException("An error occurred: " + ex.getMessage());
        });
    }

    @Override
    public void close() throws Exception {
        if (this.httpClientManager != null) {
            this.httpClientManager.close();
        }
        MDC.clear();
    }
}
