package com.beldalin.examples;

import com.beldalin.APSdkFactory;
import com.beldalin.constants.APEnvironment;
import com.beldalin.model.ACOtk;
import com.beldalin.model.APNetworkSymbol;
import com.beldalin.sdk.APSdk;
import com.beldalin.sdk.IAPSdk;
import com.beldalin.util.Utility;

/**
 * Makes a key, builds a Development client (which onboards the key), gets a deposit address for
 * one identifier on each Development network, prints them and the balance, and closes the client.
 * Run it against the stand-in with -Dbeldalin.api.url and -Dbeldalin.node.url, as the README says.
 */
public class DepositAddressExample {
    public static void main(String[] args) throws Exception {
        ACOtk otk = APSdkFactory.createOtk();
        // A Development client onboards a fresh key; Production refuses one that has not been made
        // a BP.
        IAPSdk sdk = APSdkFactory.createSDK(APEnvironment.Development, otk);
        System.out.println("identity: " + otk.getIdentity());
        for (APNetworkSymbol network : Utility.getSupportedNetworks(APEnvironment.Development)) {
            // The same identifier on every network; each network gives its own address.
            System.out.println(network + " deposit address: " + sdk.getDepositAddress(network, "customer-1").getAddress());
        }
        System.out.println("balance: " + sdk.getBalance());
        ((APSdk) sdk).close();
    }
}
