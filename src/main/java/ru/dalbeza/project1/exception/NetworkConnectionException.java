/*
 * The message resource is -1, so hasMessageResourceId is false; the response code is kept as an
 * int and returned boxed, never null.
 */
package ru.dalbeza.project1.exception;

public class NetworkConnectionException extends ApiException {

    private int responseCode;

    public NetworkConnectionException(Throwable throwable, int responseCode) {
        super(throwable, -1, responseCode);
        this.responseCode = responseCode;
    }

    @Override
    public Integer getResponseCode() {
        return responseCode;
    }
}
