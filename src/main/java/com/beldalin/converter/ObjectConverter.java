/*
 * Converts API response models into result models through static, stateless methods.
 * convertToAPTransfers passes each transaction through convertToAPTransactionDetailResult and
 * copies the count from the response. Coin and token strings become enum values through two
 * private helpers, with unmatched coin symbols becoming null. convertToAPBalanceResult maps coin
 * symbols inline and drops entries it does not recognise, while convertToAPKeysByIdentifierResult
 * keeps them with a null network.
 */
package com.beldalin.converter;

import com.beldalin.api.model.APBalanceResponse;
import com.beldalin.api.model.APBpDepositKeyResponse;
import com.beldalin.api.model.APTransactionDetailResponse;
import com.beldalin.api.model.APTransactionsResponse;
import com.beldalin.model.APBalanceResult;
import com.beldalin.model.APInternalFee;
import com.beldalin.model.APKeysByIdentifierResult;
import com.beldalin.model.APNetworkSymbol;
import com.beldalin.model.APTokenSymbol;
import com.beldalin.model.APTransactionDetailResult;
import com.beldalin.model.APTransactionLayer;
import com.beldalin.model.APTransactionStatus;
import com.beldalin.model.APTransfersResult;

import java.util.LinkedList;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

public class ObjectConverter {
    /**
     * Case-insensitive match on four coin symbols, e.g. "trx-shasta" gives TRX_SHASTA; a null,
     * empty or other symbol gives null.
     */
    private static APNetworkSymbol convertApCoinSymbolToNetworkSymbol(String coinSymbol) {
        if (StringUtils.isEmpty(coinSymbol)) {
            return null;
        }
        if (coinSymbol.equalsIgnoreCase("TRX-SHASTA")) {
            return APNetworkSymbol.TRX_SHASTA;
        }
        if (coinSymbol.equalsIgnoreCase("SEP")) {
            return APNetworkSymbol.SEP;
        }
        if (coinSymbol.equalsIgnoreCase("TRX")) {
            return APNetworkSymbol.TRX;
        }
        if (coinSymbol.equalsIgnoreCase("ETH")) {
            return APNetworkSymbol.ETH;
        }
        return null;
    }

    /**
     * A null or empty token means the native coin; "usdt" or "Tether" in any case gives USDT, and
     * anything else gives null.
     */
    private static APTokenSymbol convertApTokenSymbolToTokenSymbol(final String tokenSymbol) {
        if (StringUtils.isEmpty(tokenSymbol)) {
            return APTokenSymbol.NATIVE;
        }
        if (tokenSymbol.equalsIgnoreCase("USDT") || tokenSymbol.equalsIgnoreCase("TETHER")) {
            return APTokenSymbol.USDT;
        }
        return null;
    }

    /**
     * The response and its transaction list must be non-null, or the loop throws
     * NullPointerException. Null entries are skipped, because the detail converter returns empty
     * for them, yet transactionCount is copied as it stands, so it can exceed the size of the
     * list.
     */
    public static APTransfersResult convertToAPTransfers(APTransactionsResponse apTransactionsResponse) {
        List<APTransactionDetailResult> transactions = new LinkedList<>();
        for (APTransactionDetailResponse.APTransaction transaction : apTransactionsResponse.getTransactions()) {
            Optional<APTransactionDetailResult> result = convertToAPTransactionDetailResult(transaction);
            result.ifPresent(transactions::add);
        }
        return APTransfersResult.builder()
                .transactions(transactions)
                .transactionCount(apTransactionsResponse.getTransactionCount())
                .build();
    }

    /**
     * Returns empty only for null input. Layer and status go through Enum.valueOf, so a null or
     * unmatched string throws NullPointerException or IllegalArgumentException instead of skipping
     * the entry.
     */
    public static Optional<APTransactionDetailResult> convertToAPTransactionDetailResult(APTransactionDetailResponse.APTransaction apTransaction) {
        if (null == apTransaction) {
            return Optional.empty();
        }
        // Stays null when the response has no fee, so the result carries a null fee rather than an
        // empty one.
        APInternalFee internalFee = null;
        if (apTransaction.getInternalFee() != null) {
            internalFee = APInternalFee.builder()
                    .deposit(apTransaction.getInternalFee().getDeposit())
                    .withdraw(apTransaction.getInternalFee().getWithdraw())
                    .build();
        }
        return Optional.of(APTransactionDetailResult.builder()
                .fromAddress(apTransaction.getFromAddress())
                .toAddress(apTransaction.getToAddress())
                .layer(APTransactionLayer.valueOf(apTransaction.getLayer()))
                .initiatedAt(apTransaction.getInitiatedAt())
                .confirmedAt(apTransaction.getConfirmedAt())
                .amount(apTransaction.getAmount())
                .networkSymbol(convertApCoinSymbolToNetworkSymbol(apTransaction.getCoinSymbol()))
                .status(APTransactionStatus.valueOf(apTransaction.getStatus()))
                .txHash(apTransaction.getTxHash())
                .l2TxnHash(apTransaction.getL2TxnHash())
                .tokenSymbol(convertApTokenSymbolToTokenSymbol(apTransaction.getTokenSymbol()))
                .identifier(apTransaction.getIdentifier())
                .internalFee(internalFee)
                .build());
    }

    public static APBalanceResult convertToAPBalanceResult(APBalanceResponse apBalanceResponse) {
        // A null response, a null list and an empty list all give null rather than an empty
        // result.
        if (apBalanceResponse == null || apBalanceResponse.getTotalBalances() == null || apBalanceResponse.getTotalBalances().size() == 0) {
            return null;
        }
        // Declared outside the loop, but every path that reaches the builder assigns it, so no
        // value carries over from one entry to the next.
        APNetworkSymbol networkSymbol;
        APTokenSymbol tokenSymbol;
        List<APBalanceResult.APBalance> balances = new LinkedList<>();
        for (APBalanceResponse.APBalance balance : apBalanceResponse.getTotalBalances()) {
            if (balance.getCoinSymbol().equalsIgnoreCase("TRX-SHASTA")) {
                networkSymbol = APNetworkSymbol.TRX_SHASTA;
            } else if (balance.getCoinSymbol().equalsIgnoreCase("SEP")) {
                networkSymbol =APNetworkSymbol.SEP;
            } else if (balance.getCoinSymbol().equalsIgnoreCase("TRX")) {
                networkSymbol = APNetworkSymbol.TRX;
            } else if (balance.getCoinSymbol().equalsIgnoreCase("ETH")) {
                networkSymbol = APNetworkSymbol.ETH;
            } else {
                // Unknown coin symbols are dropped; if every entry is dropped, the result holds an
                // empty list rather than null.
                continue;
            }
            // Any non-empty token symbol becomes USDT here, without the name check in
            // convertApTokenSymbolToTokenSymbol, e.g. "XYZ" gives USDT.
            tokenSymbol = StringUtils.isEmpty(balance.getTokenSymbol()) ? APTokenSymbol.NATIVE : APTokenSymbol.USDT;
            APBalanceResult.APBalance apBalance = APBalanceResult.APBalance.builder()
                    .balance(balance.getBalance())
                    .networkSymbol(networkSymbol)
                    .tokenSymbol(tokenSymbol)
                    .build();
            balances.add(apBalance);
        }
        return APBalanceResult.builder().balances(balances).build();
    }

    /**
     * The list must be non-null. Order is kept, and each entry keeps its address, with a null
     * network symbol when the coin is not recognised.
     */
    public static APKeysByIdentifierResult convertToAPKeysByIdentifierResult(List<APBpDepositKeyResponse> keys) {
        List<APKeysByIdentifierResult.APKeyResult> results = new LinkedList<>();
        for (APBpDepositKeyResponse one : keys) {
            APKeysByIdentifierResult.APKeyResult result = APKeysByIdentifierResult.APKeyResult.builder()
                    .networkSymbol(convertApCoinSymbolToNetworkSymbol(one.getCoinSymbol())).address(one.getAddress()).build();
            results.add(result);
        }
        return APKeysByIdentifierResult.builder().keys(results).build();
    }
}
