/*
 * Implemented by node enums to give a main URI and a minigate URI.
 */
package com.beldalin.constants;

public interface ACBaseNode<T extends Enum<T> & ACBaseNode<T>> {
    String getUri();
    String getMiniGateUri();
}
