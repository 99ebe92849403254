/*
 * Holds a transaction's deposit and withdraw fees as strings, built through its builder or
 * constructor.
 */
package com.beldalin.model;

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
public class APInternalFee {
    String deposit;
    String withdraw;
}
