/*
 * Unchecked marker exception with no message, cause or extra state.
 */
package ru.dalbeza.project1.exception;

public class UnauthorizedException extends RuntimeException {
}
