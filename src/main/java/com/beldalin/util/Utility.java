/*
 * Static helpers that read the packaged SDK version, add the AS prefix to L2 identifiers, map
 * network and token pairs to decimal counts, and scale whole-unit amounts by those counts. They
 * also pick network lists and a multi-signer identity per environment, and produce key-sorted JSON
 * and hex HMAC-SHA256 digests. convertToDecimals depends on getDecimalCount, and both
 * environment-based methods treat any value other than Development as production. No state is
 * shared between methods.
 */
package com.beldalin.util;

import com.beldalin.constants.APEnvironment;
import com.beldalin.constants.APError;
import com.beldalin.exception.APException;
import com.beldalin.model.APNetworkSymbol;
import com.beldalin.model.APTokenSymbol;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class Utility {

    public static String getVersion() {
        // The version comes from the pom.properties that Maven packages into the jar, so it is
        // found only when running from a built artifact.
        try (InputStream inputStream = Utility.class.getResourceAsStream("/META-INF/maven/com.beldalin/BeldaLinSDK/pom.properties")) {
            if (inputStream != null) {
                Properties prop = new Properties();
                prop.load(inputStream);
                // This returns null if the file exists but has no version key.
                return prop.getProperty("version");
            }
        } catch (Exception ignored) {
        }
        // This is reached when the resource is absent or any read error was swallowed.
        return "unknown";
    }
    
    /**
     * Group 1 captures the optional AS prefix, so a match also tells whether the prefix is already
     * there.
     */
    private static final Pattern L2RegexWithOptionalPrefix = Pattern.compile(
            "^(AS)?[A-Fa-f\\d]{64}$");

    public static String prefixWithAS(String umid) {
        Matcher appRegexMatcher = L2RegexWithOptionalPrefix.matcher(umid);
        if (!appRegexMatcher.matches()) {
            throw new IllegalArgumentException(umid + " does not match regex with or without prefix");
        }
        // For example, 64 hex digits become "AS" plus those digits, while a value already starting
        // with AS is returned unchanged.
        return appRegexMatcher.group(1) == null ? "AS" + umid : umid;
    }

    /**
     * A null or unknown network falls to the final branch, and the message then names only the
     * token.
     */
    public static int getDecimalCount(APNetworkSymbol networkSymbol, APTokenSymbol tokenSymbol) throws Exception {
        if (networkSymbol == APNetworkSymbol.ETH || networkSymbol == APNetworkSymbol.SEP) {
            if (tokenSymbol == APTokenSymbol.NATIVE) {
                return 18;
            } else if(tokenSymbol == APTokenSymbol.USDT) {
                return 6;
            } else {
                throw new APException(APError.InvalidParameter, "UnsupportedCoin: " + tokenSymbol);
            }
        } else if (networkSymbol == APNetworkSymbol.TRX || networkSymbol == APNetworkSymbol.TRX_SHASTA) {
            if (tokenSymbol == APTokenSymbol.NATIVE) {
                return 6;
            } else if(tokenSymbol == APTokenSymbol.USDT) {
                return 6;
            } else {
                throw new APException(APError.InvalidParameter, "UnsupportedCoin: " + tokenSymbol);
            }
        } else {
            throw new APException(APError.InvalidParameter, "UnsupportedCoin: " + tokenSymbol);
        }
    }

    /**
     * Converts an amount in whole token units to the token's smallest unit,
     * using the decimal count of the network and token.
     *
     * @param amount  The amount in whole token units.
     * @param networkSymbol
     * @param tokenSymbol
     * @return A String representation of the amount in the smallest unit, truncated to an integer.
     * @throws Exception if the network or coin is not supported.
     */
    public static String convertToDecimals(double amount, APNetworkSymbol networkSymbol, APTokenSymbol tokenSymbol) throws Exception {
        // For example, 1.5 USDT on ETH gives 6 decimals, so 1.5 × 1000000.0 = 1500000.0, and
        // truncation returns "1500000"; any digits beyond the decimal count are dropped, not
        // rounded.
        int decimalCount = getDecimalCount(networkSymbol, tokenSymbol);
        // Convert the value to a BigDecimal
        BigDecimal amountInBigDecimal = BigDecimal.valueOf(amount);
        // Scale up to the smallest unit
        BigDecimal smallestUnitAmount = amountInBigDecimal.multiply(BigDecimal.valueOf(Math.pow(10, decimalCount)));
        // Truncate to an integer using RoundingMode.DOWN
        return smallestUnitAmount.setScale(0, RoundingMode.DOWN).toPlainString();
    }

    public static List<APNetworkSymbol> getSupportedNetworks(APEnvironment environment) {
        List<APNetworkSymbol> networkSymbols = new LinkedList<>();
        // Null and Production both get the mainnet pair, and each call returns a new mutable list.
        if(environment == APEnvironment.Development) {
            networkSymbols.add(APNetworkSymbol.SEP);
            networkSymbols.add(APNetworkSymbol.TRX_SHASTA);
        } else {
            networkSymbols.add(APNetworkSymbol.ETH);
            networkSymbols.add(APNetworkSymbol.TRX);
        }
        return networkSymbols;
    }

    public static String getMultiSignerIdentity(APEnvironment environment) {
        // Both identities have the AS-plus-64-hex form accepted by prefixWithAS.
        return APEnvironment.Development == environment ? "ASeffcb8790aff2439522ef4bd834cca5233dc1670e5fa1c93fa19305323937a17"
        :
                "ASad1414566948845b404e8b6ac91639cc3643129d0ef8b7828ede7a0ac1044d6e";
    }

    public static String calculateHmac(String apiSecret, String sortedBody) throws Exception {
        Mac sha256_HMAC = Mac.getInstance("HmacSHA256");
        SecretKeySpec secretKey = new SecretKeySpec(apiSecret.getBytes(StandardCharsets.UTF_8), "HmacSHA256");
        sha256_HMAC.init(secretKey);

        byte[] hmacBytes = sha256_HMAC.doFinal(sortedBody.getBytes(StandardCharsets.UTF_8));

        // 将字节数组转换为十六进制字符串
        StringBuilder hexString = new StringBuilder();
        for (byte b : hmacBytes) {
            // Masking with 0xff stops sign extension, so byte -1 yields "ff" instead of
            // "ffffffff".
            String hex = Integer.toHexString(0xff & b);
            // Single-digit values are zero-padded, so 0x0a becomes "0a" and the 32-byte digest
            // always gives 64 lowercase hex characters.
            if (hex.length() == 1) {
                hexString.append('0');
            }
            hexString.append(hex);
        }

        return hexString.toString();
    }

    public static String stableStringify(String jsonInput) throws Exception {
        ObjectMapper mapper = new ObjectMapper();
        // With this setting, keys of every map are sorted during output, including nested ones, so
        // equal objects serialize identically whatever their input key order.
        mapper.configure(SerializationFeature.ORDER_MAP_ENTRIES_BY_KEYS, true);

        // 假设输入JSON是一个对象，先将其转换为Map，再排序并转换回字符串
        Map<?, ?> parsed = mapper.readValue(jsonInput, Map.class);
        // Output is compact JSON with no whitespace, and input that is not a JSON object makes
        // readValue throw.
        return mapper.writeValueAsString(parsed);
    }
}
