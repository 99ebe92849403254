/*
 * Holds a deposit address and its identifier; @SuperBuilder lets subclass builders set both
 * fields.
 */
package com.beldalin.model;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.SuperBuilder;

@ToString
@Getter
@Setter
@SuperBuilder
public class APDepositAddressResult {
    private String address;
    private String identifier;
}
