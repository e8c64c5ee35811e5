/*
 * Stand-in for the Lex interaction kit's NoSpeechTimeOutException (not served here).
 */
package com.amazonaws.mobileconnectors.lex.interactionkit.exceptions;

public class NoSpeechTimeOutException extends Exception {
    public NoSpeechTimeOutException(String message) {
        super(message);
    }
}
