package com.beldalin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.beldalin.constants.APEnvironment;
import com.beldalin.constants.APError;
import com.beldalin.exception.APException;
import com.beldalin.model.ACOtk;
import com.beldalin.model.APCurrencySymbol;
import com.beldalin.model.APDepositUrlRequest;
import com.beldalin.model.APNetworkSymbol;
import com.beldalin.sdk.IAPSdk;
import com.beldalin.stubs.StubServer;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

/**
 * The error paths the jobs rest on, through clients built by APSdkFactory against the stand-in.
 */
class APSdkErrorPathsTest {
    private static final StubServer STUB = StandIn.STUB;

    /**
     * Fails on any other exception type or on a normal return, so each check pins both the
     * exception class and the error code.
     */
    private static void assertError(APError expected, Executable call) {
        assertEquals(expected, assertThrows(APException.class, call).getApError());
    }

    @Test
    void payoutBeyondBalanceIsSavingsExceededOnBothPaths() throws Exception {
        IAPSdk sdk = StandIn.newClient(APSdkFactory.createOtk());
        StandIn.deposit(sdk.getDepositAddress(APNetworkSymbol.SEP, "poor").getAddress(), "1", null);
        String knownAddress = StandIn.newClient(APSdkFactory.createOtk()).getDepositAddress(APNetworkSymbol.SEP, "rich").getAddress();

        assertError(APError.SavingsExceeded, () -> sdk.payout("rich", knownAddress, 5, APNetworkSymbol.SEP));
        assertError(APError.SavingsExceeded, () -> sdk.payout("outside", "0x" + "56".repeat(20), 5, APNetworkSymbol.SEP));
    }

    @Test
    void payoutRefusesInvalidParameters() throws Exception {
        IAPSdk sdk = StandIn.newClient(APSdkFactory.createOtk());
        String ethAddress = "0x" + "78".repeat(20);
        // The refused calls are a zero amount, ETH (a mainnet network, which the Development
        // client does not accept) and an Ethereum-form address on a Tron network. Each fails as
        // InvalidParameter before anything is sent.
        assertError(APError.InvalidParameter, () -> sdk.payout("p", ethAddress, 0, APNetworkSymbol.SEP));
        assertError(APError.InvalidParameter, () -> sdk.payout("p", ethAddress, 1, APNetworkSymbol.ETH));
        assertError(APError.InvalidParameter, () -> sdk.payout("p", ethAddress, 1, APNetworkSymbol.TRX_SHASTA));
    }

    @Test
    void unknownIdentityIsL2AddressNotFound() throws Exception {
        ACOtk stranger = APSdkFactory.createOtkFromKeyPair(APSdkFactory.createOtk().getPrivateKey(), "AS" + "ab".repeat(32));
        IAPSdk sdk = StandIn.newClient(stranger);
        assertError(APError.L2AddressNotFound, () -> sdk.getDepositAddress(APNetworkSymbol.SEP, "nobody"));
    }

    @Test
    void productionRefusesKeyWithoutIdentityAndKeyBackup() throws Exception {
        // A fresh key has no identity yet, so Production refuses it outright instead of onboarding
        // it as Development does.
        assertError(APError.UnHealthyKey, () -> APSdkFactory.createSDK(APEnvironment.Production, APSdkFactory.createOtk()));

        ACOtk otk = APSdkFactory.createOtk();
        StandIn.newClient(otk);
        STUB.setBp(otk.getIdentity(), true, false);
        IAPSdk production = APSdkFactory.createSDK(APEnvironment.Production, APSdkFactory.createOtkFromKeyPair(otk.getPrivateKey(), otk.getIdentity()));
        // Once the identity is marked, building a Production client from the key pair passes the
        // BP check, but keyBackup is still refused there.
        assertError(APError.AccessDenied, production::keyBackup);
    }

    @Test
    void verifySignatureWithoutApiSecretIsAccessDenied() throws Exception {
        IAPSdk sdk = StandIn.newClient(APSdkFactory.createOtk());
        // The client was built without an API secret, so verification is refused whatever the
        // payload and signature are.
        assertError(APError.AccessDenied, () -> sdk.verifySignature("{}", "0".repeat(64)));
    }

    @Test
    void depositUrlRequestsAreValidated() throws Exception {
        IAPSdk sdk = StandIn.newClient(APSdkFactory.createOtk());
        // Each call here is refused before any order is stored: an empty identifier, USD offered
        // as a receive currency, and a requested amount that is null or zero.
        assertError(APError.InvalidParameter, () -> sdk.getDepositUrl(""));
        assertError(APError.InvalidParameter, () -> sdk.getDepositUrl(APDepositUrlRequest.builder().identifier("v")
                .receiveCurrencies(List.of(APCurrencySymbol.USDT, APCurrencySymbol.USD)).build()));
        assertError(APError.InvalidParameter, () -> sdk.getDepositUrlWithRequestedValue("v", "r", APCurrencySymbol.USD, null));
        assertError(APError.InvalidParameter, () -> sdk.getDepositUrlWithRequestedValue("v", "r", APCurrencySymbol.USD, 0.0));
    }
}
