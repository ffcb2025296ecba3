/*
 * Unchecked wrapper for a cause; the one-argument form needs a non-null cause.
 */
package ru.dalbeza.project1.exception;

public class IncorrectDataException extends RuntimeException {

    public IncorrectDataException(Throwable cause) {
        super(cause.getMessage(), cause);
    }

    public IncorrectDataException(Throwable cause, String message) {
        super(message, cause);
    }
}
