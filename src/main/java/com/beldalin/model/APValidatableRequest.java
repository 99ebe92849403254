/*
 * Base for request types that check their own fields and report failures through APException.
 */
package com.beldalin.model;

import com.beldalin.exception.APException;

import lombok.ToString;

@ToString
public abstract class APValidatableRequest {
    public abstract void validate() throws APException;
}
