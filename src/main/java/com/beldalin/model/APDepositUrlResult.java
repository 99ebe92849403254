/*
 * Carries the deposit URL produced for a request; it can be built or set.
 */
package com.beldalin.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@ToString
@Setter
@Getter
@Builder
@AllArgsConstructor
public class APDepositUrlResult {
    String url;
}
