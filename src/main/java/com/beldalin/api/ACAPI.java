/*
 * Builds, signs and submits ledger transactions over HTTP. Each builder assembles a mutable body
 * map holding the namespace, the contract address for its ContractType, inputs, outputs, metadata
 * and _dbIndex. It stamps an expiry, signs the body with the one-time key's private key, wraps it
 * as $tx next to $sigs, posts it to the node's URI and passes the typed reply to checkForACError.
 * Prepared transactions built elsewhere can instead be signed and posted, or posted as they are.
 * Key creation has to come before the differential consensus step, because the second transaction
 * consumes the address, hashes and id returned by the first.
 */
package com.beldalin.api;

import com.beldalin.api.model.ACAssociateDepositAddressResponse;
import com.beldalin.api.model.ACBaseResponse;
import com.beldalin.api.model.ACCreateKeyResponse;
import com.beldalin.api.model.ACDiffConsensusResponse;
import com.beldalin.api.model.ACOnboardResponse;
import com.beldalin.api.model.ACTransferResponse;
import com.beldalin.constants.ACBaseContract;
import com.beldalin.constants.ACBaseNode;
import com.beldalin.constants.APError;
import com.beldalin.exception.APException;
import com.beldalin.model.ACOtk;
import com.beldalin.model.APNetworkSymbol;
import com.beldalin.model.APTokenSymbol;
import com.beldalin.util.HttpClientManager;
import com.beldalin.util.KeyUtility;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.collect.ImmutableMap;

import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.utils.URIBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ACAPI {
    private static final Logger logger = LoggerFactory.getLogger(ACAPI.class);
    /**
     * Stamps a default expiry one minute from now as an ISO-8601 UTC instant, for example
     * "2024-01-01T00:01:00Z" style text ending in Z. An existing "$expire" entry is kept, so
     * callers can set their own. Every builder below calls this before signing, because the expiry
     * must be inside the signed body.
     */
    private static void addExpireToTxBody(Map<String, Object> txBodyMap) {
        if (txBodyMap.get("$expire") == null) {
            txBodyMap.put("$expire", DateTimeFormatter.ISO_INSTANT
                    .format(Instant.now().plusSeconds(60)));
        }
    }
    /**
     * Turns a node reply into an exception unless at least one commit happened. A null reply or
     * summary is an unknown error. With commit below 1, only the first error's text is examined,
     * lowercased on both sides so matching ignores case: for example, errors ["Balance is not
     * sufficient"] gives SavingsExceeded. Unmatched text becomes UnknownError carrying the whole
     * error list, and a failed commit with no errors still throws UnknownError.
     */
    private static void checkForACError(ACBaseResponse acResponse) throws APException {
        if (acResponse == null || acResponse.summary == null) {
            throw new APException(APError.UnknownError);
        }
        if (acResponse.summary.commit < 1) {
            if (null != acResponse.summary.errors && 0 != ((ArrayList) acResponse.summary.errors).size()) {
                var errorMessage = ((ArrayList) acResponse.summary.errors).get(0).toString().toLowerCase();
                if (errorMessage.contains("balance is not sufficient".toLowerCase()) ||
                        errorMessage.contains("Couldn't parse integer".toLowerCase()) ||
                        errorMessage.contains("Part-Balance to low".toLowerCase())) {
                    throw new APException(APError.SavingsExceeded);
                }
                if (errorMessage.contains("Stream(s) not found".toLowerCase())) {
                    throw new APException(APError.L2AddressNotFound);
                }
                throw new APException(APError.UnknownError, acResponse.summary.errors.toString());
            }
            throw new APException(APError.UnknownError);
        }
    }

    /**
     * Adds this key's signature to a transaction prepared elsewhere and posts it. The signature
     * covers only the $tx object, which is why a missing or non-object $tx is rejected before
     * signing. The signature is stored in $sigs under the key's identity, and $sigs is created if
     * absent, so the caller's JSON node is changed in place; an existing entry under the same
     * identity is replaced.
     */
    public static String submitL1TransactionByPreparedL1Tx(ACBaseNode<?> baseNode,
                                                           HttpClientManager client,
                                                           JsonNode preparedTxn,
                                                           ACOtk otk)
            throws Exception {
        if (!preparedTxn.has("$tx") || !preparedTxn.get("$tx").isObject()) {
            throw new APException(APError.UnknownError, "Invalid prepared transaction");
        }
        var otkSig = KeyUtility.sign(otk.getPrivateKey(), preparedTxn.get("$tx"));
        var safeSigs = preparedTxn.has("$sigs") ? preparedTxn.get("$sigs") : ((ObjectNode) preparedTxn).putObject("$sigs");
        ((ObjectNode) safeSigs).put(otk.getIdentity(), otkSig);
        String baseUrl = baseNode.getUri();
        // The request body is the whole prepared node, now including the added signature.
        var acResponse = client.sendPostRequest(new URIBuilder(baseUrl).build(), preparedTxn, ACTransferResponse.class);
        checkForACError(acResponse);
        return acResponse.getUmid();
    }

    /**
     * Posts the prepared transaction exactly as given and adds no signature, so whatever $sigs it
     * already holds is what the node receives.
     */
    public static String submitL2TransactionByPreparedL2Tx(ACBaseNode<?> baseNode,
                                                           HttpClientManager client,
                                                           JsonNode preparedTxn)
            throws Exception {
        String baseUrl = baseNode.getUri();
        var acResponse = client.sendPostRequest(new URIBuilder(baseUrl).build(), preparedTxn, ACTransferResponse.class);
        checkForACError(acResponse);
        return acResponse.getUmid();
    }

    /**
     * Produces a signed transfer without sending it. The owner input names the sender's stream,
     * the network, the token symbol resolved for that network, and the amount as text; the
     * recipient is the single output. ImmutableMap rejects nulls, so a null amount, recipient,
     * initiatedToNonL2, identifier or DB index fails with NullPointerException before signing.
     */
    public static Map<String, Object> createL2SignedTx(ACBaseContract acContract,
                                                       ACOtk otk,
                                                       APNetworkSymbol tokenNetwork,
                                                       APTokenSymbol tokenSymbol,
                                                       String tokenAmount,
                                                       String toAddress,
                                                       String initiatedToNonL2,
                                                       String identifier,
                                                       String multiSignerIdentity) throws Exception {

        String acNamespace = acContract.getNamespace();
        String acContractAddress = acContract.getContract(ACBaseContract.ContractType.CryptoTransfer);
        Integer acDBIndex = acContract.getDBIndex();
        // A HashMap rather than an immutable map, because addExpireToTxBody has to insert $expire
        // later.
        Map<String, Object> txBody = new HashMap<>();

        Map<String, Object> inputMap = new HashMap<>();
        inputMap.put("owner", ImmutableMap.of("$stream", otk.getIdentity(),
                "network", tokenNetwork.getValue(),
                "token", tokenSymbol.getSymbol(tokenNetwork),
                "amount", tokenAmount));
        // The co-signer appears as an extra input flagged $sigOnly; a null or empty identity
        // leaves it out entirely.
        if (!StringUtils.isEmpty(multiSignerIdentity)) {
            inputMap.put("afx", ImmutableMap.of("$stream", multiSignerIdentity, "$sigOnly", true));
        }
        txBody.putAll(ImmutableMap.of(
                "$namespace", acNamespace,
                "$contract", acContractAddress,
                "$entry", "transfer",
                "$i", inputMap,
                "$o", ImmutableMap.of("to", ImmutableMap.of("$stream", toAddress))
        ));
        txBody.putAll(ImmutableMap.of(
                "metadata", ImmutableMap.of("initiatedToNonL2", initiatedToNonL2, "identifier", identifier)
        ));
        txBody.putAll(ImmutableMap.of("_dbIndex", acDBIndex));
        // Every field must be in place by this point: the signature below is computed over the
        // body as it stands, so anything added later would not be covered.
        addExpireToTxBody(txBody);

        String otkSig = KeyUtility.sign(otk.getPrivateKey(), txBody);
        // $selfsign is false and the signature is keyed by the sender's identity, unlike
        // onboarding, which self-signs under the fixed name otk.
        return ImmutableMap.of(
                "$tx", txBody,
                "$selfsign", false,
                "$sigs", ImmutableMap.of(otk.getIdentity(), otkSig)
        );
    }

    /**
     * Passes null as the co-signer, so no afx input is added; the reply's umid is returned once
     * checkForACError accepts it.
     */
    public static String submitL2Transaction(ACBaseNode<?> baseNode,
                                             ACBaseContract acContract,
                                             HttpClientManager client,
                                             ACOtk otk,
                                             APNetworkSymbol tokenNetwork,
                                             APTokenSymbol tokenSymbol,
                                             String tokenAmount,
                                             String toAddress,
                                             String initiatedToNonL2,
                                             String identifier)
            throws Exception {

        var transferObject = createL2SignedTx(
                acContract,
                otk,
                tokenNetwork,
                tokenSymbol,
                tokenAmount,
                toAddress,
                initiatedToNonL2,
                identifier,
                null
        );

        var acResponse = client.sendPostRequest(new URIBuilder(baseNode.getUri()).build(), transferObject, ACTransferResponse.class);
        checkForACError(acResponse);
        return acResponse.getUmid();
    }

    /**
     * Registers a key that has no identity yet. The inputs carry only its public key and type, the
     * transaction is marked self-signed, and the signature sits under the literal name otk rather
     * than under an identity. The new identity is read back as the id of the first newly created
     * stream in the reply, and a reply with missing or empty streams ends in UnknownError.
     */
    public static String onboardOtkTransaction(ACBaseNode<?> baseNode,
                                               ACBaseContract acContract,
                                               HttpClientManager client,
                                               ACOtk otk) throws Exception {
        String baseUrl = baseNode.getUri();
        String acNamespace = acContract.getNamespace();
        String acContractAddress = acContract.getContract(ACBaseContract.ContractType.Onboard);
        Integer acDBIndex = acContract.getDBIndex();
        // 构建生成 L2 地址的交易
        Map<String, Object> onboardTxObject = new HashMap<>(ImmutableMap.of(
                "$namespace", acNamespace,
                "$contract", acContractAddress,
                "$i", ImmutableMap.of("otk", ImmutableMap.of("publicKey", otk.getPublicKey(), "type", otk.getType())),
                "_dbIndex", acDBIndex
        ));
        // The immutable map is copied into a HashMap above only so that this call can insert
        // $expire.
        addExpireToTxBody(onboardTxObject);
        String otkSig = KeyUtility.sign(otk.getPrivateKey(), onboardTxObject);

        Map<String, Object> onboardObject = ImmutableMap.of(
                "$tx", onboardTxObject,
                "$selfsign", true,
                "$sigs", ImmutableMap.of("otk", otkSig)
        );
        // 发送 onboard POST 请求
        var acResponse = client.sendPostRequest(new URIBuilder(baseUrl).build(), onboardObject, ACOnboardResponse.class);
        checkForACError(acResponse);
        // 从 acResponse 中提取并返回 l2Address
        Optional<String> optionalId = Optional.of(acResponse)
                .map(ACBaseResponse::getStreams)
                .map(ACBaseResponse.Streams::getNewStreams)
                .filter(newStreams -> !newStreams.isEmpty())
                .map(newStreams -> newStreams.get(0))
                .map(ACBaseResponse.Stream::getId);

        return optionalId.orElseThrow(() -> new APException(APError.UnknownError));
    }

    /**
     * Runs two transactions in order: key creation, then differential consensus fed with the
     * created key's address, hashes and id. If the second fails, its exception propagates after
     * the first has already been accepted, and no address is returned.
     */
    public static String keyCreateAndDiffTransaction(ACBaseNode<?> baseNode,
                                                     ACBaseContract acContract,
                                                     HttpClientManager client,
                                                     ACOtk otk,
                                                     APNetworkSymbol networkSymbol,
                                                     String identifier) throws Exception {
        var keyCreateResponse = keyCreateTransaction(baseNode, acContract, client, otk, networkSymbol);
        differentialConsensusTransaction(baseNode, acContract, client, otk, networkSymbol, keyCreateResponse, identifier);
        return keyCreateResponse.getAddress();
    }


    /**
     * Links the key stream named by depositAddressId to the sender's identity and records the
     * identifier as metadata. Unlike the other builders, the envelope has no $selfsign entry.
     * Returns the umid of the accepted reply.
     */
    public static String associateDepositAddressToIdentity(ACBaseNode<?> baseNode,
                                                           ACBaseContract acContract,
                                                           HttpClientManager client,
                                                           ACOtk otk,
                                                           String depositAddressId,
                                                           String identifier) throws Exception {
        String baseUrl = baseNode.getUri();
        String acNamespace = acContract.getNamespace();
        String acContractAddress = acContract.getContract(ACBaseContract.ContractType.Associate);
        Integer acDBIndex = acContract.getDBIndex();

        Map<String, Object> associateTxObject = new HashMap<>(ImmutableMap.<String, Object>builder()
                .put("$namespace", acNamespace)
                .put("$contract", acContractAddress)
                .put("$i", ImmutableMap.of("owner", ImmutableMap.of("$stream", otk.getIdentity())))
                .put("$o", ImmutableMap.of("key", ImmutableMap.of("$stream", depositAddressId)))
                .put("_dbIndex", acDBIndex)
                .put("metadata", ImmutableMap.of("identifier", identifier))
                .build());
        addExpireToTxBody(associateTxObject);
        String otkSig = KeyUtility.sign(otk.getPrivateKey(), associateTxObject);

        Map<String, Object> associateObject = ImmutableMap.of(
                "$tx", associateTxObject,
                "$sigs", ImmutableMap.of(otk.getIdentity(), otkSig)
        );

        var acResponse = client.sendPostRequest(new URIBuilder(baseUrl).build(), associateObject, ACAssociateDepositAddressResponse.class);
        checkForACError(acResponse);

        return acResponse.getUmid();
    }

    /**
     * Asks the node to create a key for the given network on the sender's behalf, with business
     * set to true. requireNonNull makes a network that lacks an AC symbol or network value fail
     * before anything is sent. Only the first entry of the reply's responses is returned; a
     * missing or empty list gives UnknownError.
     */
    private static ACCreateKeyResponse.Response keyCreateTransaction(ACBaseNode<?> baseNode,
                                                                     ACBaseContract acContract,
                                                                     HttpClientManager client,
                                                                     ACOtk otk,
                                                                     APNetworkSymbol networkSymbol) throws Exception {
        String baseUrl = baseNode.getUri();
        String acNamespace = acContract.getNamespace();
        String acContractAddress = acContract.getContract(ACBaseContract.ContractType.Create);
        Integer acDBIndex = acContract.getDBIndex();

        Map<String, Object> keyCreateTxObject = new HashMap<>(ImmutableMap.of(
                "$namespace", acNamespace,
                "$contract", acContractAddress,
                "$i", ImmutableMap.of("owner", ImmutableMap.of("$stream", otk.getIdentity(),
                        "symbol", Objects.requireNonNull(networkSymbol.getNetworkSymbolForAC()),
                        "network", Objects.requireNonNull(networkSymbol.getNetworkForAC()),
                        "business", true)),
                "_dbIndex", acDBIndex
        ));

        addExpireToTxBody(keyCreateTxObject);
        String otkSig = KeyUtility.sign(otk.getPrivateKey(), keyCreateTxObject);

        Map<String, Object> keyCreateObject = ImmutableMap.of(
                "$tx", keyCreateTxObject,
                "$selfsign", false,
                "$sigs", ImmutableMap.of(otk.getIdentity(), otkSig)
        );
        var acResponse = client.sendPostRequest(new URIBuilder(baseUrl).build(), keyCreateObject, ACCreateKeyResponse.class);
        checkForACError(acResponse);

        return Optional.of(acResponse)
                .map(ACCreateKeyResponse::getResponses)
                .filter(responses -> !responses.isEmpty())
                .map(responses -> responses.get(0))
                .orElseThrow(() -> new APException(APError.UnknownError));
    }


    /**
     * Confirms a freshly created key. The owner input repeats the address and hashes from
     * keyCreateTransaction, and the output targets that key's stream id, so the response passed in
     * must come from that call.
     */
    private static void differentialConsensusTransaction(ACBaseNode<?> baseNode,
                                                         ACBaseContract acContract,
                                                         HttpClientManager client,
                                                         ACOtk otk,
                                                         APNetworkSymbol networkSymbol,
                                                         ACCreateKeyResponse.Response keyCreateResponse,
                                                         String identifier) throws Exception {
        String baseUrl = baseNode.getUri();
        String acNamespace = acContract.getNamespace();
        String acContractAddress = acContract.getContract(ACBaseContract.ContractType.DiffConsensus);
        Integer acDBIndex = acContract.getDBIndex();

        Map<String, Object> differentialConsensusTxObject = new HashMap<>(
                ImmutableMap.of(
                        "$namespace", acNamespace,
                        "$contract", acContractAddress,
                        "$i", ImmutableMap.of(
                                "owner", ImmutableMap.of(
                                        "$stream", otk.getIdentity(),
                                        "address", keyCreateResponse.getAddress(),
                                        "hashes", keyCreateResponse.getHashes()
                                )
                        ),
                        "$o", ImmutableMap.of(
                                "key", ImmutableMap.of(
                                        "$stream", keyCreateResponse.getId()
                                )
                        ),
                        "metadata", ImmutableMap.of(
                                "identifier", identifier
                        )
                ));

        // Added to the mutable copy, still ahead of the expiry stamp and signature, so the DB
        // index is covered by the signature like every other field.
        differentialConsensusTxObject.put("_dbIndex", acDBIndex);
        addExpireToTxBody(differentialConsensusTxObject);
        String otkSig = KeyUtility.sign(otk.getPrivateKey(), differentialConsensusTxObject);

        Map<String, Object> differentialConsensusObject = ImmutableMap.of(
                "$tx", differentialConsensusTxObject,
                "$selfsign", false,
                "$sigs", ImmutableMap.of(otk.getIdentity(), otkSig)
        );
        var acResponse = client.sendPostRequest(new URIBuilder(baseUrl).build(), differentialConsensusObject, ACDiffConsensusResponse.class);
        checkForACError(acResponse);
        // Throws when the reply has no responses at all or its first status is not confirmed.
        Optional.ofNullable(acResponse.getResponses())
                .filter(responses -> !responses.isEmpty())
                .map(responses -> responses.get(0))
                .filter(status -> "confirmed".equalsIgnoreCase(status))
                .orElseThrow(() -> new APException(APError.UnknownError));
    }
}
