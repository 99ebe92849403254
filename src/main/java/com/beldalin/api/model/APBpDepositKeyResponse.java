/*
 * Element type of the list that getKeysByOwnerAndIdentifier returns, pairing a coin symbol with a
 * deposit address.
 */
package com.beldalin.api.model;

import com.google.gson.annotations.SerializedName;

import lombok.Data;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@NoArgsConstructor
@Setter
@Data
@ToString
@Getter
public class APBpDepositKeyResponse {

    @SerializedName("coinSymbol")
    private String coinSymbol;

    @SerializedName("address")
    private String address;
}
