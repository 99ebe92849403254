/*
 * Mutable key holder built through Lombok's builder, whose validate call requires a private key
 * and an identity.
 */
package com.beldalin.model;

import com.beldalin.constants.APError;
import com.beldalin.exception.APException;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@EqualsAndHashCode
@Builder
public class ACOtk {

    private String privateKey;
    private String publicKey;
    private String identity;

    @Builder.Default
    private String type = "secp256k1";

    public void validate() throws APException {
        // publicKey is not checked, and empty strings pass.
        if (null == privateKey || null == identity) {
            throw new APException(APError.UnHealthyKey);
        }
    }
}
