/*
 * Sends purchase data as a POST to billing.aspx with action android; a null purchase or signature
 * omits that key rather than sending an empty value.
 */
package ru.dalbeza.project1.controller.api.call;

import android.os.Bundle;

import ru.dalbeza.project1.controller.api.ApiCall;

public class PostBillingSubscription extends ApiCall {
    public PostBillingSubscription(Bundle data)
    {
        super(data);
    }

    public static PostBillingSubscription create(String purchase, String signature) {
        Bundle data = new Bundle();
        if (purchase != null)
            data.putString("purchase", purchase);
        if (signature != null)
            data.putString("signature", signature);

        return new PostBillingSubscription(makePost("billing.aspx", "android", data));
    }
}
