/*
 * Checks whether addresses and network symbols are acceptable. Per-network regexes cover L2,
 * Ethereum-style and Tron-style addresses, and an environment-to-network map decides which
 * networks each environment allows. isValidateAddress chooses the address check from the network
 * symbol, and a null symbol means an L2 address.
 */
package com.beldalin.util;

import com.beldalin.constants.APEnvironment;
import com.beldalin.constants.APError;
import com.beldalin.exception.APException;
import com.beldalin.model.APNetworkSymbol;
import com.google.common.collect.ImmutableMap;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class ValidationUtility {
    /**
     * Development allows only the test networks and Production only the main networks, and no
     * other environments are keys.
     */
    private static final Map<APEnvironment, Set<APNetworkSymbol>> allowNetworkSymbolMap = ImmutableMap.of(
            APEnvironment.Development, new HashSet<>(Arrays.asList(APNetworkSymbol.TRX_SHASTA, APNetworkSymbol.SEP)),
            APEnvironment.Production, new HashSet<>(Arrays.asList(APNetworkSymbol.TRX, APNetworkSymbol.ETH))
    );
    private static final Pattern L2_ADDRESS_REGEX = Pattern.compile("^AS[A-Fa-f\\d]{64}$");
    private static final Pattern ETH_ADDRESS_REGEX = Pattern.compile("^0x[A-Fa-f\\d]{40}$");
    private static final Pattern TRX_ADDRESS_REGEX = Pattern.compile("^T[1-9A-HJ-NP-Za-km-z]{33}$");

    public static boolean isL2Address(String address) {
        // Null and empty input return false before the regex runs.
        if (StringUtils.isEmpty(address)) {
            return false;
        }
        return L2_ADDRESS_REGEX.matcher(address).matches();
    }

    public static boolean isEthAddress(String address) {
        if (StringUtils.isEmpty(address)) {
            return false;
        }
        return ETH_ADDRESS_REGEX.matcher(address).matches();
    }

    public static boolean isTrxAddress(String address) {
        if (StringUtils.isEmpty(address)) {
            return false;
        }
        return TRX_ADDRESS_REGEX.matcher(address).matches();
    }

    public static boolean isValidateNetworkSymbol(APEnvironment environment, APNetworkSymbol networkSymbol) {
        Set<APNetworkSymbol> symbolSet = allowNetworkSymbolMap.get(environment);
        return symbolSet.contains(networkSymbol);
    }

    public static boolean isValidateAddress(APNetworkSymbol networkSymbol, String address) throws APException {
        if (null == networkSymbol) {
            return ValidationUtility.isL2Address(address);
        }

        if (APNetworkSymbol.TRX_SHASTA == networkSymbol || APNetworkSymbol.TRX == networkSymbol) {
            return ValidationUtility.isTrxAddress(address);
        } else if (APNetworkSymbol.ETH == networkSymbol || APNetworkSymbol.SEP == networkSymbol) {
            return ValidationUtility.isEthAddress(address);
        } else {
            // A network outside the four handled here throws instead of returning false.
            throw new APException(APError.InvalidParameter, "The networkSymbol and address do not match");
        }
    }
}
