/*
 * Holds a deserialized transaction-list reply, a count plus transaction entries, with Gson mapping
 * each JSON key to its field.
 */
package com.beldalin.api.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import lombok.Data;

@Data
public class APTransactionsResponse {
    @SerializedName("transactionCount")
    Integer transactionCount;

    @SerializedName("transactions")
    List<APTransactionDetailResponse.APTransaction> transactions;
}
