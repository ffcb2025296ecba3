/*
 * Sends a support question from a worker thread; the five contact and question values are
 * collected at construction and the outcome comes back in an AsyncResult.
 */
package ru.dalbeza.project1.controller.loader;

import android.content.Context;

import ru.dalbeza.project1.controller.api.ApiManager;
import ru.dalbeza.project1.exception.ApiException;
import ru.dalbeza.project1.models.AsyncResult;

/**
 * Sends a question to the support service; data is true once it was sent.
 */
public class SupportLoader extends BaseLoader<AsyncResult<Boolean>> {

    /**
     * These five values go unchanged, in constructor order, to sendLetterToSupport; nothing here
     * checks them for null or empty text.
     */
    private String mName;
    private String mPhone;
    private String mEmail;
    private String mTrackerNumber;
    private String mQuestion;

    public SupportLoader(Context context, String name, String phone, String email, String trackerNumber, String question) {
        super(context);
        mName = name;
        mPhone = phone;
        mEmail = email;
        mTrackerNumber = trackerNumber;
        mQuestion = question;
    }

    @Override
    public AsyncResult<Boolean> loadInBackground() {
        AsyncResult<Boolean> result = new AsyncResult<>();

        try {
            // Because BaseLoader keeps the delivered result, a restarted screen gets the same
            // outcome instead of the question being sent again.
            result.setData(ApiManager.sendLetterToSupport(mName, mPhone, mEmail, mTrackerNumber, mQuestion));
        } catch (ApiException ex) {
            result.setException(ex);
        }

        return result;
    }
}
