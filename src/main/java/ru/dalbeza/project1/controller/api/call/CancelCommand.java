/*
 * Builds a POST to services/command.aspx that cancels one command by its id, then logs whether the
 * cancel succeeded. create packs the action name and the id as strings. onPostExecute runs the
 * base handling first, then reads the first element of the result list as a Boolean success flag.
 */
package ru.dalbeza.project1.controller.api.call;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;

import ru.dalbeza.project1.controller.api.ApiCall;
import ru.dalbeza.project1.util.Utils;

public class CancelCommand extends ApiCall {

    public CancelCommand(Bundle data) {
        super(data);
        setResponseType(Object.class);
    }

    public static ApiCall create(Integer commandId) {
        // Rejecting null here gives a clear message instead of a NullPointerException from
        // toString below.
        if (commandId == null)
            throw new IllegalArgumentException("commandId cannot be null");

        Bundle data = new Bundle();
        data.putString("a", "cancel");
        data.putString("id", commandId.toString());

        return new CancelCommand(makePost("services/command.aspx", null, data));
    }

    @Override
    public void onPostExecute(Context context, Object result) {
        super.onPostExecute(context, result);
        // A null result ends here with nothing logged; otherwise element 0 must be a Boolean or
        // the cast throws.
        if (result == null) return;

        if ((Boolean) ((ArrayList) result).get(0))
            Log.d(Utils.getMethodName(), "cancel command success");
        else
            Log.d(Utils.getMethodName(), "cancel command failed");
    }
}
