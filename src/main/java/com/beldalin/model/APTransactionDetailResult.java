/*
 * Carries one transfer as the SDK reports it: both addresses, layer, status, the initiated and
 * confirmed times, the amount as text, network and token, the L1 hash and the L2 hash, the
 * identifier and the fees.
 */
package com.beldalin.model;

import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Builder
@ToString
@Getter
@Setter
@AllArgsConstructor
public class APTransactionDetailResult {
    String fromAddress;
    String toAddress;
    APTransactionLayer layer;
    Date initiatedAt;
    Date confirmedAt;
    String amount;
    APNetworkSymbol networkSymbol;
    APTransactionStatus status;
    String txHash;
    String l2TxnHash;
    APTokenSymbol tokenSymbol;
    String identifier;
    APInternalFee internalFee;
}
