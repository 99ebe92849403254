/*
 * Decodes the owner-details reply into one balance entry per coin and token symbol pair.
 */
package com.beldalin.api.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import lombok.Data;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@NoArgsConstructor
@Setter
@Data
@Getter
@ToString
public class APBalanceResponse {

    @SerializedName("totalBalances")
    List<APBalance> totalBalances;

    @Getter
    @ToString
    public static class APBalance {

        @SerializedName("coinSymbol")
        String coinSymbol;

        @SerializedName("tokenSymbol")
        String tokenSymbol;

        /**
         * The balance stays a string, so no numeric parsing or rounding happens while decoding.
         */
        @SerializedName("balance")
        String balance;
    }
}
