package com.beldalin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.beldalin.api.model.APBalanceResponse;
import com.beldalin.api.model.APBpDepositKeyResponse;
import com.beldalin.constants.APEnvironment;
import com.beldalin.constants.APError;
import com.beldalin.converter.ObjectConverter;
import com.beldalin.exception.APException;
import com.beldalin.model.APKeysByIdentifierResult;
import com.beldalin.model.APNetworkSymbol;
import com.beldalin.model.APTokenSymbol;
import com.beldalin.util.Utility;
import com.beldalin.util.ValidationUtility;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * The conversion and validation rules the jobs rest on.
 */
class UtilityRulesTest {

    @Test
    void convertToDecimalsUsesTheNetworksAndTokensDecimals() throws Exception {
        // SEP's native coin is scaled by 18 decimals, so 1.5 becomes 1500000000000000000.
        assertEquals("1500000000000000000", Utility.convertToDecimals(1.5, APNetworkSymbol.SEP, APTokenSymbol.NATIVE));
        // USDT is scaled by 6 decimals even on ETH, so the token's decimals win over the
        // network's.
        assertEquals("1500000", Utility.convertToDecimals(1.5, APNetworkSymbol.ETH, APTokenSymbol.USDT));
        // TRX's native coin uses 6 decimals.
        assertEquals("1500000", Utility.convertToDecimals(1.5, APNetworkSymbol.TRX, APTokenSymbol.NATIVE));
        // 0.0000015 is 1.5 smallest units of USDT, and the result is 1, so the fraction is not
        // rounded up.
        assertEquals("1", Utility.convertToDecimals(0.0000015, APNetworkSymbol.TRX_SHASTA, APTokenSymbol.USDT));
        // A missing network is reported as InvalidParameter instead of failing inside the lookup.
        assertEquals(APError.InvalidParameter, assertThrows(APException.class,
                () -> Utility.convertToDecimals(1, null, APTokenSymbol.NATIVE)).getApError());
    }

    @Test
    void prefixWithASAddsThePrefixOnce() {
        String umid = "0123456789abcdef".repeat(4);
        assertEquals("AS" + umid, Utility.prefixWithAS(umid));
        // A value that already starts with AS is left as it is, not prefixed twice.
        assertEquals("AS" + umid, Utility.prefixWithAS("AS" + umid));
        // The prefix check is case-sensitive: "as" in lowercase followed by 64 hex digits is
        // refused with an exception.
        assertThrows(IllegalArgumentException.class, () -> Utility.prefixWithAS("as" + umid));
    }

    @Test
    void addressesAndNetworksAreCheckedPerNetworkAndEnvironment() throws Exception {
        // Both Tron strings are 34 characters starting with T, and they differ only in using 0,
        // which Base58 leaves out, in place of 1.
        assertTrue(ValidationUtility.isValidateAddress(APNetworkSymbol.TRX, "T" + "a1".repeat(16) + "Z"));
        assertFalse(ValidationUtility.isValidateAddress(APNetworkSymbol.TRX_SHASTA, "T" + "a0".repeat(16) + "Z"));
        assertTrue(ValidationUtility.isValidateAddress(APNetworkSymbol.SEP, "0x" + "aF".repeat(20)));
        // Nineteen pairs give 38 hex digits, two short of an Ethereum address.
        assertFalse(ValidationUtility.isValidateAddress(APNetworkSymbol.ETH, "0x" + "aF".repeat(19)));
        // With no network, the check is for the L2 form: AS followed by 64 hex digits.
        assertTrue(ValidationUtility.isValidateAddress(null, "AS" + "0f".repeat(32)));
        // The same 66 characters without the AS prefix are refused.
        assertFalse(ValidationUtility.isValidateAddress(null, "0f".repeat(33)));
        assertTrue(ValidationUtility.isValidateNetworkSymbol(APEnvironment.Production, APNetworkSymbol.ETH));
        // ETH is a network for Production only, so Development refuses it.
        assertFalse(ValidationUtility.isValidateNetworkSymbol(APEnvironment.Development, APNetworkSymbol.ETH));
    }

    @Test
    void objectConverterSkipsUnknownCoinsInBalancesAndKeepsThemInKeys() {
        Gson gson = new Gson();
        APBalanceResponse balances = gson.fromJson("{\"totalBalances\":[{\"coinSymbol\":\"TRX-SHASTA\",\"balance\":\"1\"},"
                + "{\"coinSymbol\":\"DOGE\",\"balance\":\"2\"},{\"coinSymbol\":\"sep\",\"tokenSymbol\":\"USDT\",\"balance\":\"3\"}]}", APBalanceResponse.class);
        List<List<Object>> converted = ObjectConverter.convertToAPBalanceResult(balances).getBalances().stream()
                .map(balance -> List.<Object>of(balance.getNetworkSymbol(), balance.getTokenSymbol(), balance.getBalance()))
                .collect(Collectors.toList());
        // DOGE matches no network and is dropped from the balances. TRX-SHASTA becomes TRX_SHASTA
        // with the native token because no token is given. Lowercase "sep" still matches SEP, so
        // the coin lookup ignores case.
        assertEquals(List.of(List.of(APNetworkSymbol.TRX_SHASTA, APTokenSymbol.NATIVE, "1"),
                List.of(APNetworkSymbol.SEP, APTokenSymbol.USDT, "3")), converted);

        List<APBpDepositKeyResponse> keys = gson.fromJson("[{\"coinSymbol\":\"DOGE\",\"address\":\"D1\"},{\"coinSymbol\":\"Trx\",\"address\":\"T1\"}]",
                new TypeToken<List<APBpDepositKeyResponse>>() { }.getType());
        List<APKeysByIdentifierResult.APKeyResult> results = ObjectConverter.convertToAPKeysByIdentifierResult(keys).getKeys();
        // For keys the unknown coin is kept and its network is left null, unlike in balances.
        // "Trx" still maps to TRX.
        assertNull(results.get(0).getNetworkSymbol());
        assertEquals(APNetworkSymbol.TRX, results.get(1).getNetworkSymbol());
    }
}
