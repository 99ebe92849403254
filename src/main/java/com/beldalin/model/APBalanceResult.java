/*
 * Result wrapper holding a list of balances, each tagged with network and token symbols and kept
 * as a string.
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
public class APBalanceResult {
    private List<APBalance> balances;

    /**
     * Entries have no setters, so their values are fixed once built.
     */
    @Builder
    @Getter
    @ToString
    public static class APBalance {
        APNetworkSymbol networkSymbol;
        APTokenSymbol tokenSymbol;
        String balance;
    }
}
