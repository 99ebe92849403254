/*
 * Declares the operations a client of the remote service can call: deposit addresses and URLs,
 * payouts, transfer listings, balance, exchange rates, key lookup and backup, transaction detail
 * and signature checks. Overloads let callers pass loose arguments or a request object, and add an
 * optional reference, requested value or token. Every method reports failure through the checked
 * APException. Two lookups return Optional where a result may be absent.
 */
package com.beldalin.sdk;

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

import java.util.Optional;

public interface IAPSdk {
    void init() throws APException;

    APDepositAddressResult getDepositAddress(
            APNetworkSymbol networkSymbol,
            String identifier) throws APException;

    /**
     * Same as the two-argument form; a non-empty referenceId also opens a deposit order.
     */
    APDepositAddressResult getDepositAddress(
            APNetworkSymbol networkSymbol,
            String identifier,
            String referenceId) throws APException;

    /**
     * Adds a requested value, an amount in requestedCurrency, plus a token choice; the amount is a
     * boxed Double, so null can be passed.
     */
    APExtendedDepositAddressResult getDepositAddressWithRequestedValue(
            APNetworkSymbol network,
            String identifier,
            String referenceId,
            APCurrencySymbol requestedCurrency,
            Double requestedAmount,
            APTokenSymbol token
    ) throws APException;

    /**
     * Payout without a token argument; the amount is a primitive double and cannot be null, unlike
     * the requested amounts elsewhere in this interface.
     */
    APPayoutResult payout(
            String recipientId,
            String to,
            double amount,
            APNetworkSymbol networkSymbol) throws APException;

    /**
     * Same payout with an explicit token symbol added.
     */
    APPayoutResult payout(
            String recipientId,
            String to,
            double amount,
            APNetworkSymbol networkSymbol,
            APTokenSymbol tokenSymbol) throws APException;

    /**
     * Filters come from an APTransactionsParam whose fields are all boxed, so any of them may be
     * left null.
     */
    APTransfersResult getTransfers(APTransactionsParam param) throws APException;

    /**
     * Wrapped in Optional, so an absent balance comes back as an empty value rather than null.
     */
    Optional<APBalanceResult> getBalance() throws APException;

    APDepositUrlResult getDepositUrl(String identifier) throws APException;

    APDepositUrlResult getDepositUrl(String identifier, String referenceId) throws APException;

    APDepositUrlResult getDepositUrl(APDepositUrlRequest request) throws APException;

    APDepositUrlResult getDepositUrlWithRequestedValue(String identifier, String referenceId, APCurrencySymbol requestedCurrency, Double requestedAmount) throws APException;

    APDepositUrlResult getDepositUrlWithRequestedValue(APDepositUrlWithRequestedValueRequest request) throws APException;

    APExchangeRatesResult getExchangeRates(APCurrencySymbol currencySymbol) throws APException;

    APKeysByIdentifierResult getKeysByOwnerAndIdentifier(String identifier) throws APException;

    /**
     * An unknown transaction hash yields an empty Optional.
     */
    Optional<APTransactionDetailResult> getTransactionDetail(String l2TxHash) throws APException;

    ACOtk keyBackup() throws APException;

    /**
     * Returns a boxed Boolean: whether the signature is the HMAC of the key-sorted body.
     */
    Boolean verifySignature(String body, String signature) throws APException;
}
