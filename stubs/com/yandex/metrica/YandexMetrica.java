// Stand-in for Yandex Metrica YandexMetrica: analytics calls are accepted and dropped (no analytics host here).
package com.yandex.metrica;

import android.app.Application;
import android.content.Context;

public final class YandexMetrica {
    private YandexMetrica() {
    }

    /** Nothing is reported anywhere; only the arguments are checked. */
    public static void activate(Context context, YandexMetricaConfig config) {
        if (context == null || config == null) {
            throw new IllegalArgumentException("context and config are required");
        }
    }

    /** No activity events are collected. */
    public static void enableActivityAutoTracking(Application application) {
        if (application == null) {
            throw new IllegalArgumentException("application is required");
        }
    }
}
