/*
 * Result of a transfers query, a count plus the transaction details, built through the builder or
 * the all-arguments constructor.
 */
package com.beldalin.model;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Builder
@Getter
@Setter
@ToString
@AllArgsConstructor
public class APTransfersResult {
    Integer transactionCount;
    List<APTransactionDetailResult> transactions;
}
