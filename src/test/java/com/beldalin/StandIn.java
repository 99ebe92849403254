package com.beldalin;

import com.beldalin.constants.APEnvironment;
import com.beldalin.model.ACOtk;
import com.beldalin.sdk.IAPSdk;
import com.beldalin.stubs.StubServer;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

/**
 * Starts the stand-in once per test run on a free port and points the SDK at it with the two host
 * properties, as a caller would.
 */
final class StandIn {
    /**
     * Static init runs once per JVM, so all test classes share one server and its state.
     */
    static final StubServer STUB = start();

    private static StubServer start() {
        try {
            // Port 0 lets the OS choose a free port.
            StubServer stub = new StubServer(0);
            System.setProperty("beldalin.api.url", stub.apiUrl());
            System.setProperty("beldalin.node.url", stub.nodeUrl());
            return stub;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A Development client for a fresh key, which createSDK onboards.
     */
    static IAPSdk newClient(ACOtk otk) throws Exception {
        return APSdkFactory.createSDK(APEnvironment.Development, otk);
    }

    /**
     * Plays an incoming L1 payment to a deposit address; token null is the native coin.
     */
    static void deposit(String address, String amount, String token) throws Exception {
        // Built by hand: address and amount are not escaped, so they must hold no quotes.
        String body = "{\"address\":\"" + address + "\",\"amount\":\"" + amount + "\"" + (token == null ? "" : ",\"token\":\"" + token + "\"") + "}";
        HttpResponse<String> response = HttpClient.newHttpClient().send(
                HttpRequest.newBuilder(URI.create(STUB.apiUrl() + "/v0/stub/deposit")).POST(HttpRequest.BodyPublishers.ofString(body)).build(),
                HttpResponse.BodyHandlers.ofString());
        if (response.statusCode() != 200) {
            throw new IllegalStateException(response.body());
        }
    }
}
