package com.beldalin.api.model;

import com.google.gson.annotations.SerializedName;

import lombok.Data;

/**
 * Deposit key lookup reply. An unassigned ledger id means the address is pre-seeded and not yet
 * bound to the identifier; both fields are null when there is no key.
 */
@Data
public class APOwnerAndIdentifierResponse {
    @SerializedName("address") private String address;
    /**
     * Gson leaves both fields null when the reply omits them.
     */
    @SerializedName("unassignedLedgerId") private String unassignedLedgerId;
}
