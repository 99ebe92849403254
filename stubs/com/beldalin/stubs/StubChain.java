/*
 * Stand-in, not the real service: a ledger chain node, which can't be reached from here. It checks
 * each transaction's signatures, applies it to the in-memory state shared with StubBackend, and
 * answers in the node's reply form ($umid, $summary, $streams, $responses).
 */
package com.beldalin.stubs;

import com.beldalin.constants.ACBaseContract;
import com.beldalin.constants.ACContract;
import com.beldalin.constants.ACContractDev;
import com.beldalin.model.APNetworkSymbol;
import com.beldalin.model.APTokenSymbol;
import com.beldalin.stubs.StubServer.DepositKey;
import com.beldalin.stubs.StubServer.Identity;
import com.beldalin.stubs.StubServer.Txn;
import com.fasterxml.jackson.databind.JsonNode;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;

class StubChain {
    private final StubServer state;
    private final Map<String, ACBaseContract.ContractType> contracts = new HashMap<>();
    /** The database each contract's state lives in, which a transaction names under "_dbIndex". */
    private final Map<String, Integer> dbIndexes = new HashMap<>();

    /**
     * A transaction the node does not commit; the message goes into $summary.errors.
     */
    private static class Refused extends Exception {
        Refused(String message) {
            super(message);
        }
    }

    StubChain(StubServer state) {
        this.state = state;
        for (ACBaseContract contract : List.of(ACContract.builder().build(), ACContractDev.builder().build())) {
            for (ACBaseContract.ContractType type : ACBaseContract.ContractType.values()) {
                contracts.put(contract.getContract(type), type);
                dbIndexes.put(contract.getContract(type), contract.getDBIndex());
            }
        }
    }

    /**
     * GET is the node probe; POST commits one transaction.
     */
    Object handle(String path, Map<String, String> query, JsonNode request) throws Exception {
        if (request == null) {
            return Map.of("status", "ok");
        }
        String umid = StubServer.randomHex(32);
        List<Object> newStreams = new ArrayList<>();
        List<Object> responses = new ArrayList<>();
        try {
            JsonNode tx = request.path("$tx");
            if ("withdraw".equals(tx.path("$entry").asText())) {
                withdraw(request, tx, umid);
            } else {
                ACBaseContract.ContractType type = contracts.get(tx.path("$contract").asText());
                if (type == null) {
                    throw new Refused("Contract not found: " + tx.path("$contract").asText());
                }
                if (!dbIndexes.get(tx.path("$contract").asText()).equals(tx.path("_dbIndex").asInt(-1))) {
                    throw new Refused("Contract not found in database: " + tx.path("_dbIndex"));
                }
                switch (type) {
                    case Onboard -> newStreams.add(Map.of("id", onboard(request, tx)));
                    case Create -> {
                        DepositKey key = createKey(request, tx);
                        newStreams.add(Map.of("id", key.id));
                        responses.add(Map.of("id", key.id, "address", key.address, "hashes", key.hashes));
                    }
                    case DiffConsensus -> {
                        if ("confirmed".equals(state.consensusStatus)) {
                            bindKey(request, tx, false);
                        }
                        responses.add(state.consensusStatus);
                    }
                    case Associate -> bindKey(request, tx, true);
                    case CryptoTransfer -> transfer(request, tx, umid);
                }
            }
        } catch (Refused refused) {
            return Map.of("$summary", Map.of("total", 1, "vote", 0, "commit", 0, "errors", List.of(refused.getMessage())));
        }
        return Map.of("$umid", umid,
                "$summary", Map.of("total", 1, "vote", 1, "commit", 1),
                "$streams", Map.of("new", newStreams, "updated", List.of()),
                "$responses", responses);
    }

    private String onboard(JsonNode request, JsonNode tx) throws Refused {
        String publicKey = tx.path("$i").path("otk").path("publicKey").asText();
        if (!StubServer.verify(publicKey, tx, request.path("$sigs").path("otk").asText())) {
            throw new Refused("Invalid signature");
        }
        Identity identity = new Identity("AS" + StubServer.randomHex(32), publicKey);
        state.identities.put(identity.id, identity);
        // Every new identity gets one pre-seeded deposit key per network, handed out once.
        for (APNetworkSymbol network : APNetworkSymbol.values()) {
            DepositKey key = newKey(identity.id, network);
            key.preSeeded = true;
        }
        return identity.id;
    }

    private DepositKey createKey(JsonNode request, JsonNode tx) throws Refused {
        JsonNode owner = tx.path("$i").path("owner");
        String ownerId = checkSigned(request, tx, owner);
        for (APNetworkSymbol network : APNetworkSymbol.values()) {
            if (network.getNetworkSymbolForAC().equals(owner.path("symbol").asText())
                    && network.getNetworkForAC().equals(owner.path("network").asText())) {
                return newKey(ownerId, network);
            }
        }
        throw new Refused("Unsupported network");
    }

    private DepositKey newKey(String owner, APNetworkSymbol network) {
        DepositKey key = new DepositKey();
        key.id = "AS" + StubServer.randomHex(32);
        key.address = StubServer.newAddress(network);
        key.coinSymbol = network.getValue();
        key.owner = owner;
        key.hashes = List.of(DigestUtils.sha256Hex(key.id + key.address));
        state.keys.put(key.id, key);
        return key;
    }

    /**
     * Binds the owner's key to metadata.identifier: a created key through differential consensus,
     * which repeats its address and hashes, or a pre-seeded one through association.
     */
    private void bindKey(JsonNode request, JsonNode tx, boolean preSeeded) throws Refused {
        JsonNode owner = tx.path("$i").path("owner");
        String ownerId = checkSigned(request, tx, owner);
        DepositKey key = state.keys.get(tx.path("$o").path("key").path("$stream").asText());
        if (key == null) {
            throw new Refused("Stream(s) not found");
        }
        boolean matches = preSeeded
                ? key.preSeeded && key.identifier == null
                : key.address.equals(owner.path("address").asText()) && key.hashes.equals(StubServer.JSON.convertValue(owner.path("hashes"), List.class));
        if (!key.owner.equals(ownerId) || !matches) {
            throw new Refused("Key does not match its owner");
        }
        key.identifier = tx.path("metadata").path("identifier").asText();
    }

    private void transfer(JsonNode request, JsonNode tx, String umid) throws Exception {
        if (tx.path("$i").has("afx")) {
            checkSigned(request, tx, tx.path("$i").path("afx"));
        }
        Identity to = state.identities.get(tx.path("$o").path("to").path("$stream").asText());
        if (to == null) {
            throw new Refused("Stream(s) not found");
        }
        Txn txn = move(request, tx, to, umid);
        txn.layer = "L2";
        txn.fromAddress = txn.fromIdentity;
        txn.toAddress = tx.path("metadata").path("initiatedToNonL2").asText(to.id);
    }

    /**
     * A withdrawal prepared by the backend and signed by its owner: the amount leaves the chain to
     * an L1 address.
     */
    private void withdraw(JsonNode request, JsonNode tx, String umid) throws Exception {
        Txn txn = move(request, tx, null, umid);
        txn.layer = "L1";
        txn.fromAddress = tx.path("metadata").path("fromAddress").asText();
        txn.toAddress = tx.path("$o").path("to").path("address").asText();
        txn.txHash = StubServer.newL1Hash(StubServer.network(txn.coinSymbol));
    }

    /**
     * Moves the owner input's amount, given in the smallest unit, from the signing owner to the
     * receiver (none for a withdrawal) and records the transaction under AS plus the umid.
     */
    private Txn move(JsonNode request, JsonNode tx, Identity to, String umid) throws Exception {
        JsonNode owner = tx.path("$i").path("owner");
        Identity from = state.identities.get(checkSigned(request, tx, owner));
        APNetworkSymbol network = StubServer.network(owner.path("network").asText());
        APTokenSymbol token = StubServer.token(network, owner.path("token").asText());
        BigDecimal amount;
        try {
            amount = StubServer.fromSmallestUnit(owner.path("amount").asText(), network, token);
        } catch (NumberFormatException e) {
            throw new Refused("Couldn't parse integer: " + owner.path("amount").asText());
        }
        if (amount.signum() <= 0 || state.balance(from, network, token).compareTo(amount) < 0) {
            throw new Refused("balance is not sufficient");
        }
        state.credit(from, network, token, amount.negate());
        Txn txn = state.record(to, network, token, amount, "AS" + umid, tx.path("metadata").path("identifier").asText(null));
        txn.fromIdentity = from.id;
        return txn;
    }

    /**
     * The input's $stream must be a known identity whose signature over $tx is in $sigs.
     */
    private String checkSigned(JsonNode request, JsonNode tx, JsonNode input) throws Refused {
        String streamId = input.path("$stream").asText();
        Identity signer = state.identities.get(streamId);
        if (signer == null) {
            throw new Refused("Stream(s) not found");
        }
        if (!StubServer.verify(signer.publicKey, tx, request.path("$sigs").path(streamId).asText())) {
            throw new Refused("Invalid signature");
        }
        return streamId;
    }
}
