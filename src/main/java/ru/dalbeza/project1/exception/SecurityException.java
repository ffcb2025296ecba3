/*
 * Same shape as the network error: no message resource, and a response code that is always
 * present.
 */
package ru.dalbeza.project1.exception;

public class SecurityException extends ApiException {

    private int responseCode;

    public SecurityException(Throwable throwable, int responseCode) {
        super(throwable, -1, responseCode);
        this.responseCode = responseCode;
    }

    @Override
    public Integer getResponseCode() {
        return responseCode;
    }
}
