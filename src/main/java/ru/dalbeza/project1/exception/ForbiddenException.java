/*
 * API exception whose user message is the forbidden string resource, with no cause.
 */
package ru.dalbeza.project1.exception;

import ru.dalbeza.project1.R;

public class ForbiddenException extends ApiException {
    public ForbiddenException() {
        super(R.string.forbidden);
    }
}
