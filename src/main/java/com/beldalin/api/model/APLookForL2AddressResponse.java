/*
 * Holds an L2 address and alias; with no annotations, JSON keys must equal the field names.
 */
package com.beldalin.api.model;

import lombok.Data;

@Data
public class APLookForL2AddressResponse {
    String l2Address;
    String alias;
}
