/*
 * Checked I/O exception for API failures that carries a string resource id for the user message,
 * where -1 means none, and an optional response code that stays null unless the three-argument
 * constructor sets it.
 */
package ru.dalbeza.project1.exception;

import java.io.IOException;

import ru.dalbeza.project1.R;

public class ApiException extends IOException {

    private int messageResourceId;
    private Integer responseCode;

    public ApiException(Throwable throwable, int messageResourceId, Integer responseCode) {
        // The message is copied from the cause, or is null when no cause is given.
        super(throwable != null ? throwable.getMessage() : null, throwable);
        this.messageResourceId = messageResourceId;
        this.responseCode = responseCode;
    }

    public ApiException(Throwable throwable, int messageResourceId) {
        super(throwable != null ? throwable.getMessage() : null, throwable);
        this.messageResourceId = messageResourceId;
    }

    public ApiException(int messageResourceId) {
        // The text is fixed; the user-facing message comes from the resource id.
        super("Internal server error");
        this.messageResourceId = messageResourceId;
    }

    public ApiException(String message) {
        super(message);
        messageResourceId = R.string.unknown_error;
    }

    //region Getters
    public int getMessageResourceId() {
        return messageResourceId;
    }

    public Integer getResponseCode() {
        return responseCode;
    }

    public boolean hasMessageResourceId() {
        return messageResourceId != -1;
    }
    //endregion
}
