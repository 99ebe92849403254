package com.beldalin.model;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.SuperBuilder;

/**
 * The deposit address with the order opened for a requested value: the exchange rate and the
 * amount to pay come from the backend's reply.
 */
@ToString(callSuper = true)
@Getter
@Setter
@SuperBuilder
public class APExtendedDepositAddressResult extends APDepositAddressResult {
    private String referenceId;
    private Double requestedAmount;
    private APCurrencySymbol requestedCurrency;
    private APNetworkSymbol network;
    private APTokenSymbol token;
    /**
     * Both stay text from the reply. Parse them with BigDecimal: amount times exchangeRate gives
     * the requested amount.
     */
    private String exchangeRate;
    private String amount;
}
