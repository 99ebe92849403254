package com.beldalin.api.model;

import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * Node reply read through the base envelope: umid, streams and summary.
 */
@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
@ToString
public class ACTransferResponse extends ACBaseResponse {
}
