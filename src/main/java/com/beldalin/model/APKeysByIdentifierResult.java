/*
 * Lists an identifier's deposit keys as network and address pairs; ObjectConverter leaves the
 * network null when the backend's coin symbol matches no APNetworkSymbol, as UtilityRulesTest
 * shows.
 */
package com.beldalin.model;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Builder
@ToString
@Setter
@Getter
@AllArgsConstructor
public class APKeysByIdentifierResult {
    private List<APKeyResult> keys;

    @Builder
    @Getter
    @ToString
    public static class APKeyResult {
        APNetworkSymbol networkSymbol;
        String address;
    }
}
