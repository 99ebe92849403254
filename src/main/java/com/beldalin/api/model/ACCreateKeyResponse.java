package com.beldalin.api.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Adds the "$responses" list of created keys to the base envelope.
 */
@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
@Setter
@ToString
@Getter
public class ACCreateKeyResponse extends ACBaseResponse {

    /**
     * The leading $ is part of the JSON name, which a Java field cannot carry, so Gson maps it
     * here.
     */
    @SerializedName("$responses")
    private List<Response> responses;

    /**
     * One created key: its stream id, its L1 address and the hashes the consensus step repeats.
     */
    @Getter
    @ToString
    public static class Response {
        /**
         * id is the key's stream id, which differs from its L1 address.
         */
        @SerializedName("id")
        private String id;

        @SerializedName("address")
        private String address;

        @SerializedName("hashes")
        private List<String> hashes;
    }
}
