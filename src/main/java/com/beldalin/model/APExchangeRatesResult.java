/*
 * Wraps exchange rates as a string-to-string map, so both keys and rates are kept as text.
 */
package com.beldalin.model;

import java.util.Map;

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
public class APExchangeRatesResult {
    Map<String, String> exchangeRates;
}
