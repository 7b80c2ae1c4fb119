// Stand-in for the Outbrain SDK (not the real SDK).
package com.outbrain.OBSDK;

public class OutbrainException extends Exception {
    public OutbrainException(String message) {
        super(message);
    }
}
