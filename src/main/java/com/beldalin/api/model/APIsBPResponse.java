/*
 * Gson-mapped pair of flags read from the JSON keys isBp and isFxBp.
 */
package com.beldalin.api.model;

import com.google.gson.annotations.SerializedName;

import lombok.Data;

@Data
public class APIsBPResponse {
    @SerializedName("isBp") boolean isBp;
    @SerializedName("isFxBp") boolean isFxBp;
}
