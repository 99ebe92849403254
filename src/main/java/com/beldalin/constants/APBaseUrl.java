/*
 * Implemented by environment URL enums to give the API and site base URLs.
 */
package com.beldalin.constants;

public interface APBaseUrl<T extends Enum<T> & APBaseUrl<T>> {
    String getApiBaseUrl();
    String getBaseUrl();
}
