/*
 * API exception whose user message is the wrong-password string resource.
 */
package ru.dalbeza.project1.exception;

import ru.dalbeza.project1.R;

public class WrongPasswordException extends ApiException {

    public WrongPasswordException() {
        super(R.string.message_wrong_password);
    }
}
