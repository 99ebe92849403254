/*
 * Development counterpart of ACContract, with the same namespace but different contract strings
 * and database index 15.
 */
package com.beldalin.constants;

import lombok.Builder;

@Builder
public class ACContractDev extends ACBaseContract {

    /**
     * Values are fixed per instance; getContract in ACBaseContract picks one of them by
     * ContractType.
     */
    public ACContractDev() {
        namespace = "akashicchain";
        onboardContract = "c19c6f4d3c443ae7abb14d17d33b29d134df8d11bdabc568bd23f7023ee991fd@1";
        createContract = "ad171259a7c628ba6993c6bd555f07111525128194aa4226662e48a0b0a93116@1";
        diffConsensusContract = "17be1db84dbf81c1ff1b2f5aebd4ba4e95d81338daf98d7c2bc7b54ad8994d1c@1";
        cryptoTransferContract = "a32a8bc21ceaeeaa671573126a246c15ec4dc3a5c825e3cffc9441636019acb1@1";
        associateContract = "a6e95e2f563bdac69bfa265b1c215bf2125e1c50048f68f9c0b52982e320d675@1";
        dbIndex = 15;
    }
}
