/*
 * Unchecked exception that ATR throws when an Answer To Reset cannot be parsed.
 */
package com.cyvanor.smartcard;

public class ParseATRException extends RuntimeException {
    public ParseATRException(String str, Throwable causeException) {
        super(str, causeException);
    }

    public ParseATRException(String str) {
        super(str);
    }
}
