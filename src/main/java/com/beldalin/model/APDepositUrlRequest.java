/*
 * Request for a deposit URL, keyed by an identifier, with an optional reference id and an optional
 * list of accepted currencies. The validate override throws an InvalidParameter APException at the
 * first rule broken.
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
public class APDepositUrlRequest extends APValidatableRequest {

    private String identifier;
    private String referenceId;
    private List<APCurrencySymbol> receiveCurrencies;

    @Override
    public void validate() throws APException {

        // isEmpty rejects both null and "", but a whitespace-only identifier passes.
        if (StringUtils.isEmpty(this.identifier)) {
            throw new APException(APError.InvalidParameter, "identifier should not be null");
        }

        // A null or empty list skips the check; otherwise every entry must be USDT, TRX or ETH, so
        // [USDT, CNY] fails on CNY and a null entry fails too.
        if (null != receiveCurrencies && !receiveCurrencies.isEmpty()) {
            for (APCurrencySymbol currency : receiveCurrencies) {
                if (currency != APCurrencySymbol.USDT && currency != APCurrencySymbol.TRX && currency != APCurrencySymbol.ETH) {
                    throw new APException(APError.InvalidParameter, "Unsupported currency in receiveCurrencies: " + currency);
                }
            }
        }
    }
}
