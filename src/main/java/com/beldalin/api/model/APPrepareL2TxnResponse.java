/*
 * Keeps only the preparedTxn subtree of an L2 prepare reply; a missing key leaves the field null.
 */
package com.beldalin.api.model;

import com.fasterxml.jackson.databind.JsonNode;

import lombok.Getter;
import lombok.ToString;

@Getter
@ToString
public class APPrepareL2TxnResponse {
    JsonNode preparedTxn;

    public APPrepareL2TxnResponse(JsonNode prepareL2WithdrawalResponse) {
        this.preparedTxn = prepareL2WithdrawalResponse.get("preparedTxn");
    }
}
