package com.beldalin.util;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;

import org.apache.commons.codec.digest.DigestUtils;
import org.bouncycastle.asn1.sec.SECNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.digests.SHA512Digest;
import org.bouncycastle.crypto.generators.PKCS5S2ParametersGenerator;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPrivateKey;
import org.bouncycastle.jce.ECNamedCurveTable;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.jce.spec.ECParameterSpec;
import org.bouncycastle.jce.spec.ECPrivateKeySpec;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.encoders.Hex;

/**
 * Key helpers for secp256k1 over the BouncyCastle provider; the shared Signature is stateful, so
 * every use of it must stay inside synchronized sign or warmUp, or be otherwise serialized.
 */
public class KeyUtility {
    private static final String EC_CURVE_NAME = "secp256k1";
    private static final String ECDSA_ALGORITHM = "ECDSA";
    private static final String BC_PROVIDER = "BC";
    private static final String SHA256_WITH_ECDSA = "SHA256withECDSA";
    private static final String MNEMONIC_SALT = "mnemonic";
    private static final int SEED_ITERATIONS = 2048;
    private static final int SEED_KEY_LENGTH = 512;
    
    // Static instances for reuse
    private static Signature SHARED_SIGNATURE;
    private static KeyFactory SHARED_KEY_FACTORY;
    private static ECParameterSpec SHARED_EC_SPEC;
    private static ObjectMapper SHARED_OBJECT_MAPPER;
    
    static {
        // Register BouncyCastle provider
        Security.addProvider(new BouncyCastleProvider());
        
        // Provider registration above must run first, because both getInstance calls below look up
        // the "BC" provider by name and would throw NoSuchProviderException without it.
        try {
            // Initialize shared instances
            if(null == SHARED_SIGNATURE) {SHARED_SIGNATURE = Signature.getInstance(SHA256_WITH_ECDSA, BC_PROVIDER);}
            if(null == SHARED_KEY_FACTORY) {SHARED_KEY_FACTORY = KeyFactory.getInstance(ECDSA_ALGORITHM, BC_PROVIDER);}
            if(null == SHARED_EC_SPEC) {SHARED_EC_SPEC = ECNamedCurveTable.getParameterSpec(EC_CURVE_NAME);}
            if(null == SHARED_OBJECT_MAPPER) {SHARED_OBJECT_MAPPER = new ObjectMapper();}
        } catch (NoSuchAlgorithmException | NoSuchProviderException ex) {
            // Any failure here surfaces as ExceptionInInitializerError on first use of the class,
            // and the class stays unusable afterwards.
            throw new RuntimeException("Failed to initialize shared Signature instance", ex);
        }
    }

    
    /**
     * Pre-warm the signing components by recreating the shared instances
     * and signing a dummy payload with the given private key.
     */
    public static synchronized void warmUp(String privateKey) throws NoSuchAlgorithmException, NoSuchProviderException, SignatureException, InvalidKeySpecException, InvalidKeyException {
        //Recreate the shared instances
        SHARED_SIGNATURE = Signature.getInstance(SHA256_WITH_ECDSA, BC_PROVIDER);
        // synchronized like sign, so warmUp cannot swap the Signature while another thread signs.
        SHARED_KEY_FACTORY = KeyFactory.getInstance(ECDSA_ALGORITHM, BC_PROVIDER);
        SHARED_EC_SPEC = ECNamedCurveTable.getParameterSpec(EC_CURVE_NAME);
        SHARED_OBJECT_MAPPER = new ObjectMapper();
        // The given key must parse as hex; a bad key throws here after the shared instances have
        // already been replaced.
        SHARED_SIGNATURE.initSign(hexToPrivateKey(privateKey));
        SHARED_SIGNATURE.update("dummy".getBytes(StandardCharsets.UTF_8));
        SHARED_SIGNATURE.sign();
    }

    /**
     * Returns "0x" plus the scalar hex, whose length can vary: toByteArray drops leading zero
     * bytes and may add a 0x00 sign byte, so the result is not always 64 hex digits.
     */
    public static String generatePrivateKey() 
            throws InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchProviderException {
        // Create a KeyPairGenerator
        KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance(ECDSA_ALGORITHM, BC_PROVIDER);
        
        // Use pre-initialized parameter spec
        keyPairGenerator.initialize(SHARED_EC_SPEC);
        
        // Generate the key pair
        KeyPair keyPair = keyPairGenerator.generateKeyPair();

        // Return the privatekey with 0x prefix
        return "0x" + getPrivateKeyHex(keyPair.getPrivate());
    }

    /**
     * Accepts input with or without "0x"; any other non-hex text throws NumberFormatException, and
     * null throws NullPointerException.
     */
    public static PrivateKey hexToPrivateKey(String hexPrivateKey) throws InvalidKeySpecException {
        // Convert the private key from hex string to BigInteger
        String hex = hexPrivateKey.replace("0x", ""); // Allow both prefix and no prefix
        // Radix 16 parsing yields a non-negative value unless the text starts with "-"; no range
        // check against the curve order is made here.
        BigInteger privateKeyInt = new BigInteger(hex, 16);

        // Use pre-initialized parameter spec
        ECPrivateKeySpec privateKeySpec = new ECPrivateKeySpec(privateKeyInt, SHARED_EC_SPEC);

        // Use pre-initialized KeyFactory
        return SHARED_KEY_FACTORY.generatePrivate(privateKeySpec);
    }

    /**
     * Only works for BouncyCastle EC keys; any other PrivateKey type throws ClassCastException.
     */
    private static String getPrivateKeyHex(PrivateKey privateKey) {
        // Cast the PrivateKey to the BCECPrivateKey (required for extracting the private key value)
        BCECPrivateKey ecPrivateKey = (BCECPrivateKey) privateKey;

        // Extract the private key as a byte array
        byte[] keyBytes = ecPrivateKey.getD().toByteArray();

        // Convert the byte array to a hex string
        return Hex.toHexString(keyBytes);
    }

    /**
     * Derives the compressed public key: 33 bytes, so "0x" plus 66 hex digits, the first byte
     * being 02 or 03 depending on y parity.
     */
    public static String privateKeyToPublicKey(String hexPrivateKey) {
        // replace removes every "0x" occurrence, not just a leading one.
        BigInteger privateKeyInt = new BigInteger(hexPrivateKey.replace("0x", ""), 16);

        // Retrieve the elliptic curve parameters for the secp256k1 curve
        X9ECParameters ecParams = SECNamedCurves.getByName(EC_CURVE_NAME);

        // Define the elliptic curve domain parameters
        ECDomainParameters ecDomain = new ECDomainParameters(ecParams.getCurve(), ecParams.getG(), ecParams.getN(),
                ecParams.getH(), ecParams.getSeed());

        // Create ECPrivateKeyParameters with the private key
        ECPrivateKeyParameters privateKeyParams = new ECPrivateKeyParameters(privateKeyInt, ecDomain);

        // Derive the corresponding public key
        ECPoint q = ecDomain.getG().multiply(privateKeyParams.getD()); // Multiplying base point (G) by private key (d)
        // Point multiplication by G depends only on d; a zero scalar gives the point at infinity,
        // whose encoding is a single zero byte.
        ECPublicKeyParameters publicKeyParams = new ECPublicKeyParameters(q, ecDomain);

        // Get the public key in compressed form
        byte[] publicKeyBytes = publicKeyParams.getQ().getEncoded(true);

        // Return the public key as a hex string with the 0x prefix
        return "0x" + Hex.toHexString(publicKeyBytes);
    }

    /**
     * The private key is the SHA-256 of the UTF-8 phrase, so the same phrase always yields the
     * same key, and whitespace or case differences give a different key.
     */
    public static String recoveryPhraseToPrivateKey(String phrase) {
        // Hash the input string
        byte[] privateKeyBytes = DigestUtils.sha256(phrase.getBytes(StandardCharsets.UTF_8));

        // Retrieve the elliptic curve parameters for the secp256k1 curve
        X9ECParameters ecParams = SECNamedCurves.getByName(EC_CURVE_NAME);

        // Define the elliptic curve domain parameters
        ECDomainParameters ecDomain = new ECDomainParameters(ecParams.getCurve(), ecParams.getG(), ecParams.getN(),
                ecParams.getH(), ecParams.getSeed());

        // Generate the private key parameters from the hash
        BigInteger d = new BigInteger(1, privateKeyBytes);
        // The hash is read as unsigned (signum 1), so the value is in [0, 2^256); it is not
        // reduced modulo the curve order.
        ECPrivateKeyParameters ecPrivateKey = new ECPrivateKeyParameters(d, ecDomain);

        // Return the private key as a hex string
        return "0x" + ecPrivateKey.getD().toString(16);
    }

    /**
     * PBKDF2 with HMAC-SHA512, salt "mnemonic" and 2048 iterations, returning 512 bits; these
     * match the BIP-39 seed parameters when no passphrase is used.
     */
    public static byte[] toSeed(String mnemonic) {
        PKCS5S2ParametersGenerator generator = new PKCS5S2ParametersGenerator(new SHA512Digest());
        generator.init(mnemonic.getBytes(StandardCharsets.UTF_8), MNEMONIC_SALT.getBytes(StandardCharsets.UTF_8), SEED_ITERATIONS);
        // The length is in bits, so this returns a 64-byte array.
        KeyParameter key = (KeyParameter)generator.generateDerivedMacParameters(SEED_KEY_LENGTH);
        return key.getKey();
    }

    /**
     * synchronized because the shared Signature keeps state between initSign, update and sign; the
     * result is the Base64 of the DER-encoded ECDSA signature over the JSON.
     */
    public static synchronized String sign(String privateKeyHex, Object txn) throws InvalidKeySpecException, SignatureException, InvalidKeyException, IOException {
        //Serialize the message to JSON string
        String data = SHARED_OBJECT_MAPPER.writeValueAsString(txn);

        //Convert privateKeyHex to PrivateKey
        PrivateKey privateKey = hexToPrivateKey(privateKeyHex);

        //Initialize the key
        SHARED_SIGNATURE.initSign(privateKey);
        
        //Update the signature with the message bytes
        SHARED_SIGNATURE.update(data.getBytes(StandardCharsets.UTF_8));

        //Sign the message
        byte[] signature = SHARED_SIGNATURE.sign();

        //Convert the signature to a Base64 encoded string
        return Base64.getEncoder().encodeToString(signature);
    }
}
