/*
 * Requests the signed-in user's profile with a GET to login.aspx (action getmyinfo) and copies it
 * into the static Account fields. The response arrives as a JSONObject; onPostExecute runs the
 * base handling, then copies login, name, email, phone and photo only for keys that
 * JsonUtil.hasValue accepts.
 */
package ru.dalbeza.project1.controller.api.call;

import android.content.Context;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import ru.dalbeza.project1.controller.api.ApiCall;
import ru.dalbeza.project1.util.Account;
import ru.dalbeza.project1.util.JsonUtil;

public class GetMyInfo extends ApiCall{
    public GetMyInfo(Bundle data)
    {
        super(data);
        setResponseType(JSONObject.class);
    }

    public static GetMyInfo create() {
        return new GetMyInfo(makeGet("login.aspx", "getmyinfo", null));
    }

    @Override
    public void onPostExecute(Context context, Object result) {
        super.onPostExecute(context, result);

        try  {
            JSONObject jObject = (JSONObject) result;
            if (jObject == null)
                return;

            // All five fields are cleared first, so a key absent from this response leaves null
            // rather than a value from an earlier account.
            Account.setLogin(null);
            Account.setDisplayName(null);
            Account.setEmail(null);
            Account.setPhone(null);
            Account.setPhoto(null);

            // A JSONException from any getString stops the remaining copies, but fields already
            // set keep their new values.
            if (JsonUtil.hasValue(jObject, "login"))
                Account.setLogin(jObject.getString("login"));
            if (JsonUtil.hasValue(jObject, "userName"))
                Account.setDisplayName(jObject.getString("userName"));
            if (JsonUtil.hasValue(jObject, "contactEmail"))
                Account.setEmail(jObject.getString("contactEmail"));
            if (JsonUtil.hasValue(jObject, "contactPhone"))
                Account.setPhone(jObject.getString("contactPhone"));
            if (JsonUtil.hasValue(jObject, "userPhoto"))
                Account.setPhoto(jObject.getString("userPhoto"));

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
