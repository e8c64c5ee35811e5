/*
 * Stand-in for the Lex interaction kit's MaxSpeechTimeOutException (not served here).
 */
package com.amazonaws.mobileconnectors.lex.interactionkit.exceptions;

public class MaxSpeechTimeOutException extends Exception {
    public MaxSpeechTimeOutException(String message) {
        super(message);
    }
}
