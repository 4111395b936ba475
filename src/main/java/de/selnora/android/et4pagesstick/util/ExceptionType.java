/*
 * Coarse failure category stored in CustomException: network or other.
 */
package de.selnora.android.et4pagesstick.util;

public enum ExceptionType {
    NETWORK,
    OTHER
}
