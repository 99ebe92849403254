/*
 * Checked exception that carries an APError next to its message, so callers can read the error
 * kind through the Lombok getter instead of parsing text.
 */
package com.beldalin.exception;

import com.beldalin.constants.APError;

import lombok.Getter;

@Getter
public class APException extends Exception {
    private final APError apError;

    /**
     * Uses the caller's message; the other two constructors take the message from apError's detail
     * message.
     */
    public APException(APError apError, String message) {
        super(message);
        this.apError = apError;
    }

    public APException(APError apError) {
        super(apError.getDetailMessage());
        this.apError = apError;
    }

    public APException(APError apError, Throwable cause) {
        super(apError.getDetailMessage(), cause);
        this.apError = apError;
    }
}
