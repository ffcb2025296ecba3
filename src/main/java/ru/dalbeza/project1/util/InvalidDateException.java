package ru.dalbeza.project1.util;

/**
 * Thrown by DateParser for a text that is not an ISO-8601 date.
 */
public class InvalidDateException extends Exception {

    public InvalidDateException(String message) {
        super(message);
    }
}
