/*
 * Base for environment-specific contract sets: subclasses fill the protected fields in their
 * constructors, and callers read a contract string by type, the namespace and a database index.
 */
package com.beldalin.constants;

public abstract class ACBaseContract {
    protected String namespace;
    protected String onboardContract;
    protected String createContract;
    protected String diffConsensusContract;
    protected String cryptoTransferContract;
    protected String associateContract;
    protected Integer dbIndex;

    public enum ContractType {Create, DiffConsensus, Onboard, CryptoTransfer, Associate}

    public String getContract(final ContractType contractType) {
        switch (contractType) {
            case Create:
                return createContract;
            case DiffConsensus:
                return diffConsensusContract;
            case Onboard:
                return onboardContract;
            case CryptoTransfer:
                return cryptoTransferContract;
            case Associate:
                return associateContract;
        }
        // Every constant has a case, so a non-null type never gets here; a null type throws
        // NullPointerException at the switch.
        return null;
    }

    public String getNamespace(){
        return namespace;
    }
    public Integer getDBIndex() {return dbIndex; }
}
