/*
 * Error catalogue in which each constant pairs a short upper-case code with a readable explanation
 * for the user.
 */
package com.beldalin.constants;

public enum APError {
    TestNetOtkOnboardingFailed("OTK_ONBOARDING_FAILED", "Failed to setup test-otk. Please try again."),
    IncorrectPrivateKeyFormat("INVALID_PRIVATE_KEY_FORMAT", "Private Key is not in the correct format."),
    UnknownError("UNKNOWN_ERROR", "An unknown error occurred. Please try again later."),
    KeyCreationFailure("WALLET_CREATION_FAILURE", "Failed to generate a new wallet. Please try again."),
    UnHealthyKey("UNHEALTHY_WALLET", "The wallet was not created safely. Please re-create it."),
    AccessDenied("ACCESS_DENIED", "Unauthorized access to Akashic Pay secrets."),
    L2AddressNotFound("L2ADDRESS_NOT_FOUND", "L2 Address not found."),
    /**
     * The code does not follow the constant name here: IsNotBp gives NOT_SIGNED_UP, just as
     * KeyCreationFailure gives WALLET_CREATION_FAILURE.
     */
    IsNotBp("NOT_SIGNED_UP", "Please sign up on BeldaLin.com first."),
    SavingsExceeded("FUNDS_EXCEEDED", "Transaction amount exceeds available funds."),
    InvalidParameter("INVALID_PARAMETER", "Invalid parameter provided. Check your input.");
    /**
     * Despite its name, message holds the upper-case code, e.g. ACCESS_DENIED for AccessDenied,
     * while detailMessage holds the sentence.
     */
    private final String message;
    private final String detailMessage;

    APError(final String message, final String detailMessage) {
        this.message = message;
        this.detailMessage = detailMessage;
    }

    public String getMessage() {
        return this.message;
    }

    public String getDetailMessage() {
        return this.detailMessage;
    }
}
