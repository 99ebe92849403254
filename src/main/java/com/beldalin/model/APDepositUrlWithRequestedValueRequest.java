/*
 * Request for a deposit URL that also names the currency and amount to be paid. Its validate
 * override checks the identifier, currency, amount and receive currencies in that order, and
 * throws an InvalidParameter APException at the first failure.
 */
package com.beldalin.model;

import com.beldalin.constants.APError;
import com.beldalin.exception.APException;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.apache.commons.lang3.StringUtils;

@AllArgsConstructor
@Getter
@Setter
@Builder
@ToString
public class APDepositUrlWithRequestedValueRequest extends APValidatableRequest {

    private String identifier;
    private String referenceId;
    private APCurrencySymbol requestedCurrency;
    /**
     * Boxed Double lets a missing amount stay null and be reported apart from a non-positive one.
     */
    private Double requestedAmount;
    private List<APCurrencySymbol> receiveCurrencies;

    @Override
    public void validate() throws APException {

        if (StringUtils.isEmpty(this.identifier)) {
            throw new APException(APError.InvalidParameter, "Identifier should not be empty");
        }

        if (null == this.requestedCurrency) {
            throw new APException(APError.InvalidParameter, "requestedCurrency should not be empty");
        }

        // Must run before the comparison below, because unboxing a null Double would throw
        // NullPointerException instead of APException.
        if (null == this.requestedAmount) {
            throw new APException(APError.InvalidParameter, "requestedAmount should not be empty");
        }

        // Zero fails as well as negatives, e.g. 0.0 and -5.0.
        if (this.requestedAmount <= 0) {
            throw new APException(APError.InvalidParameter, "requestedAmount should be positive");
        }

        // Receive currencies follow the same rule as the plain deposit URL request, while
        // requestedCurrency itself may be any symbol, e.g. CNY.
        if (null != receiveCurrencies && !receiveCurrencies.isEmpty()) {
            for (APCurrencySymbol currency : receiveCurrencies) {
                if (currency != APCurrencySymbol.USDT && currency != APCurrencySymbol.TRX && currency != APCurrencySymbol.ETH) {
                    throw new APException(APError.InvalidParameter, "Unsupported currency in receiveCurrencies: " + currency);
                }
            }
        }
    }
}
