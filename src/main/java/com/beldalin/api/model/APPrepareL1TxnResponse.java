/*
 * Wraps a Jackson tree from an L1 prepare reply, keeping the sender address and the prepared
 * transaction node.
 */
package com.beldalin.api.model;

import com.fasterxml.jackson.databind.JsonNode;

import lombok.Getter;
import lombok.ToString;

@Getter
@ToString
public class APPrepareL1TxnResponse {
    JsonNode preparedTxn;
    String fromAddress;

    public APPrepareL1TxnResponse(JsonNode prepareWithdrawalResponse) {
        // Jackson's get returns null for a missing key, so a reply without fromAddress throws
        // here.
        this.fromAddress = prepareWithdrawalResponse.get("fromAddress").asText();
        this.preparedTxn = prepareWithdrawalResponse.get("preparedTxn");
    }
}
