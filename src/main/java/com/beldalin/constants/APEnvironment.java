/*
 * Two-valued environment selector: Production or Development.
 */
package com.beldalin.constants;

public enum APEnvironment {
    Production,
    Development;
}
