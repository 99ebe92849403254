/*
 * Production contract set whose no-arg constructor fills every contract field, the namespace and
 * database index 0.
 */
package com.beldalin.constants;

import lombok.Builder;

@Builder
public class ACContract extends ACBaseContract {

    /**
     * Each instance gets the same fixed values; callers read them through the getters in
     * ACBaseContract.
     */
    public ACContract() {
        namespace = "akashicchain";
        onboardContract = "a456ddc07da6d46a6897d24de188e767b87a9d9f2f3c617d858aaf819e0e5bce@1";
        createContract = "50e1372f0d3805dac4a51299bb0e99960862d7d01f247e85725d99011682b8ac@1";
        diffConsensusContract = "94479927cbe0860a3f51cbd36230faef7d1b69974323a83c8abcc78e3d0e8dd9@1";
        cryptoTransferContract = "2bae6ea681826c0307ee047ef68eb0cf53487a257c498de7d081d66de119d666@1";
        associateContract = "7afea15e8028af9f5aeafb6db6c0d2e8969c0c0492360ab15a6bc3754b818e19@1";
        // Differs from the index 15 in ACContractDev, while the namespace is the same in both.
        dbIndex = 0;
    }
}
