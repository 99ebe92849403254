package com.beldalin.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Even a payout settled on L1 returns this L2 hash, which getTransactionDetail accepts.
 */
@Builder
@ToString
@Getter
@Setter
@AllArgsConstructor
public class APPayoutResult {
    /**
     * The submitted transaction's hash with the AS prefix.
     */
    String l2Hash;
}
