/*
 * Gson-mapped model of a deposit order reply: the target address, coin and token, the requested
 * value with its currency, and the converted amount and exchange rate, all kept as text.
 */
package com.beldalin.api.model;

import com.google.gson.annotations.SerializedName;

import lombok.Data;
import lombok.Getter;

@Data
public class APCreateDepositOrderResponse {
    @SerializedName("id") String id;
    @SerializedName("referenceId") String referenceId;
    @SerializedName("identifier") private String identifier;
    @SerializedName("toAddress") private String toAddress;
    @SerializedName("coinSymbol") private String coinSymbol;
    @SerializedName("tokenSymbol") private String tokenSymbol;
    @SerializedName("requestedValue") private APRequestedValue requestedValue;
    @SerializedName("amount") private String amount;
    @SerializedName("exchangeRate") private String exchangeRate;

    /**
     * Only getters are generated here, so Gson fills these fields by reflection.
     */
    @Getter
    public static class APRequestedValue {
        @SerializedName("amount") private String amount;
        @SerializedName("currency") private String currency;
    }
}
