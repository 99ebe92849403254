/*
 * Builds one-time key holders and SDK clients. The three key-holder builders differ in which
 * fields they fill: a supplied private key with an identity, a private key derived from a recovery
 * phrase with an identity, or a freshly generated key pair with no identity. Each createSDK
 * overload chooses the development or production builder from the environment, which fixes the
 * base URL and contract set, then calls init on the built client before returning it. An optional
 * target node and API secret are passed through unchanged, with null standing for an absent
 * secret.
 */
package com.beldalin;

import com.beldalin.constants.ACBaseNode;
import com.beldalin.constants.ACContract;
import com.beldalin.constants.ACContractDev;
import com.beldalin.constants.APEnvironment;
import com.beldalin.constants.APUrl;
import com.beldalin.constants.APUrlDev;
import com.beldalin.exception.APException;
import com.beldalin.model.ACOtk;
import com.beldalin.sdk.APSdk;
import com.beldalin.sdk.IAPSdk;
import com.beldalin.util.KeyUtility;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class APSdkFactory {

    private static final Logger logger = LoggerFactory.getLogger(APSdkFactory.class);

    /**
     * The public key stays unset here, unlike createOtk, so the holder carries only the private
     * key and the given identity.
     */
    public static ACOtk createOtkFromKeyPair(String privateKey, String l2Address) {
        return ACOtk.builder()
                .privateKey(privateKey)
                .identity(l2Address)
                .build();
    }

    public static ACOtk createOtkFromRecoveryPhrase(String recoveryPhrase, String l2Address) {
        // The phrase is reduced to a private key first; as in createOtkFromKeyPair, the public key
        // is left unset.
        String privateKey = KeyUtility.recoveryPhraseToPrivateKey(recoveryPhrase);

        return ACOtk.builder()
                .privateKey(privateKey)
                .identity(l2Address)
                .build();
    }

    /**
     * Derives the public key from the generated private key so both halves are held while the
     * identity stays unset; ACAPI.onboardOtkTransaction sends exactly this public key and returns
     * the id of a newly created stream.
     */
    public static ACOtk createOtk() throws Exception {
        String privateKey = KeyUtility.generatePrivateKey();
        String publicKey = KeyUtility.privateKeyToPublicKey(privateKey);
        return ACOtk.builder()
                .privateKey(privateKey)
                .publicKey(publicKey)
                .build();
    }

    /**
     * Without a secret, both builders receive null for it. An environment outside the two handled
     * cases is logged and yields null without init being called, so callers have to check the
     * result.
     */
    public static IAPSdk createSDK(APEnvironment environment, ACOtk otk) throws APException {
        IAPSdk apSdkClient;
        switch (environment) {
            case Development -> apSdkClient = createDevelopmentSDK(environment, otk, null);
            case Production -> apSdkClient = createProductionSDK(environment, otk, null);
            default -> {
                logger.error("Invalid environment: {}", environment);
                return null;
            }
        }
        // init runs only after a successful build, so the returned client is already initialised,
        // and an APException from init reaches the caller.
        apSdkClient.init();
        return apSdkClient;
    }

    public static IAPSdk createSDK(APEnvironment environment, ACOtk otk, String apiSecret) throws APException {
        IAPSdk apSdkClient;
        switch (environment) {
            case Development -> apSdkClient = createDevelopmentSDK(environment, otk, apiSecret);
            case Production -> apSdkClient = createProductionSDK(environment, otk, apiSecret);
            default -> {
                logger.error("Invalid environment: {}", environment);
                return null;
            }
        }
        apSdkClient.init();
        return apSdkClient;
    }

    /**
     * Same as the two-argument form, but requests are pinned to the given node through
     * acTargetNode; the node-less overloads leave that builder field unset.
     */
    public static IAPSdk createSDK(APEnvironment environment, ACBaseNode<?> baseNode, ACOtk otk) throws APException {
        IAPSdk apSdkClient;
        switch (environment) {
            case Development -> apSdkClient = createDevelopmentSDK(environment, baseNode, otk, null);
            case Production -> apSdkClient = createProductionSDK(environment, baseNode, otk, null);
            default -> {
                logger.error("Invalid environment: {}", environment);
                return null;
            }
        }
        apSdkClient.init();
        return apSdkClient;
    }

    public static IAPSdk createSDK(APEnvironment environment, ACBaseNode<?> baseNode, ACOtk otk, String apiSecret) throws APException {
        IAPSdk apSdkClient;
        switch (environment) {
            case Development -> apSdkClient = createDevelopmentSDK(environment, baseNode, otk, apiSecret);
            case Production -> apSdkClient = createProductionSDK(environment, baseNode, otk, apiSecret);
            default -> {
                logger.error("Invalid environment: {}", environment);
                return null;
            }
        }
        apSdkClient.init();
        return apSdkClient;
    }

    /**
     * Development wiring: the development base URL and a default-built development contract set,
     * plus the chosen target node.
     */
    private static IAPSdk createDevelopmentSDK(APEnvironment environment, ACBaseNode<?> acBaseNode, ACOtk otk, String apiSecret) {
        return APSdk.builder()
                .environment(environment)
                .apBaseUrl(APUrlDev.Env)
                .acTargetNode(acBaseNode)
                .contract(ACContractDev.builder().build())
                .otk(otk)
                .apiSecret(apiSecret)
                .build();
    }

    private static IAPSdk createDevelopmentSDK(APEnvironment environment, ACOtk otk, String apiSecret) {
        return APSdk.builder()
                .environment(environment)
                .apBaseUrl(APUrlDev.Env)
                .contract(ACContractDev.builder().build())
                .otk(otk)
                .apiSecret(apiSecret)
                .build();
    }

    /**
     * Production counterpart of the node-less development builder: production base URL and
     * production contract set, with no target node.
     */
    private static IAPSdk createProductionSDK(APEnvironment environment, ACOtk otk, String apiSecret) {
        return APSdk.builder()
                .environment(environment)
                .apBaseUrl(APUrl.Env)
                .contract(ACContract.builder().build())
                .otk(otk)
                .apiSecret(apiSecret)
                .build();
    }

    private static IAPSdk createProductionSDK(APEnvironment environment, ACBaseNode<?> acBaseNode, ACOtk otk, String apiSecret) {
        return APSdk.builder()
                .environment(environment)
                .apBaseUrl(APUrl.Env)
                .acTargetNode(acBaseNode)
                .contract(ACContract.builder().build())
                .otk(otk)
                .apiSecret(apiSecret)
                .build();
    }
}
