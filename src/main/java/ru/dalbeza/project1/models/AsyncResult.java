package ru.dalbeza.project1.models;

import ru.dalbeza.project1.exception.ApiException;

/**
 * Outcome of a background server call: the data it returned, or the ApiException it failed with.
 * Loaders hand it to the screens, which check the exception before reading the data.
 */
public class AsyncResult<T> {

    private T data;
    private ApiException apiException;

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }

    public ApiException getApiException() {
        return apiException;
    }

    public void setException(ApiException apiException) {
        this.apiException = apiException;
    }
}
