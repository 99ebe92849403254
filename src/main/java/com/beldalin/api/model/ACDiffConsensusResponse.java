/*
 * Extends the base reply with a '$responses' list of strings. equals and hashCode also compare the
 * inherited fields.
 */
package com.beldalin.api.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
@Setter
@ToString
@Getter
public class ACDiffConsensusResponse extends ACBaseResponse {

    @SerializedName("$responses")
    private List<String> responses;
}
