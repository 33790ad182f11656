package com.fentario.OBSDK;

/**
 * A failure of the SDK, handed to a RecommendationsListener.
 */
public class OutbrainException extends Exception {

    public OutbrainException(String message) {
        super(message);
    }

    /**
     * Used to wrap the settings failure of register(), which is kept as the cause.
     */
    public OutbrainException(Throwable cause) {
        super(cause);
    }
}
