/*
 * Gson-mapped transaction detail reply, whose outer object wraps one transaction under the
 * transaction key. APTransaction holds the fields of that transaction, including its layer, both
 * addresses, coin and token, amount, status and hashes. Its fields are final, and Gson sets them
 * by reflection when parsing. Fees arrive as a nested object with deposit and withdraw strings.
 */
package com.beldalin.api.model;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

import lombok.Data;
import lombok.Value;
import lombok.experimental.NonFinal;

@Data
public class APTransactionDetailResponse {
    @SerializedName("transaction")
    private APTransaction transaction;

    @Value
    @NonFinal
    public static class APTransaction {
        /**
         * The date is read with whatever date handling the Gson instance is configured with.
         */
        @SerializedName("initiatedAt")
        private final Date initiatedAt;
        @SerializedName("confirmedAt")
        private final Date confirmedAt;
        @SerializedName("layer")
        private final String layer;
        @SerializedName("toAddress")
        private final String toAddress;
        @SerializedName("fromAddress")
        private final String fromAddress;
        @SerializedName("coinSymbol")
        private final String coinSymbol;
        @SerializedName("tokenSymbol")
        private final String tokenSymbol;
        @SerializedName("amount")
        private final String amount;
        @SerializedName("status")
        private final String status;
        @SerializedName("txHash")
        private final String txHash;
        @SerializedName("internalFee")
        private final InternalFee internalFee;
        @SerializedName("l2TxnHash")
        private final String l2TxnHash;
        @SerializedName("identifier")
        private final String identifier;

        /**
         * Each argument is stored in its field as given, with no checks, so nulls pass straight
         * through.
         */
        public APTransaction(
                Date initiatedAt,
                Date confirmedAt,
                String layer,
                String toAddress,
                String fromAddress,
                String coinSymbol,
                String tokenSymbol,
                String amount,
                String status,
                String txHash,
                InternalFee internalFee,
                String l2TxnHash,
                String identifier
        ) {
            this.initiatedAt = initiatedAt;
            this.confirmedAt = confirmedAt;
            this.layer = layer;
            this.toAddress = toAddress;
            this.fromAddress = fromAddress;
            this.coinSymbol = coinSymbol;
            this.tokenSymbol = tokenSymbol;
            this.amount = amount;
            this.status = status;
            this.txHash = txHash;
            this.internalFee = internalFee;
            this.l2TxnHash = l2TxnHash;
            this.identifier = identifier;
        }
    }

    @Data
    public static class InternalFee {
        @SerializedName("deposit") String deposit;
        @SerializedName("withdraw") String withdraw;
    }
}
