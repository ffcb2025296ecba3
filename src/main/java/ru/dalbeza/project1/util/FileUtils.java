package ru.dalbeza.project1.util;

import ru.dalbeza.project1.App;

/**
 * Where the app keeps its own files (cookies, SIM cards, log).
 */
public class FileUtils {

    /**
     * The app's private files directory, without a trailing separator, so callers append
     * "/name".
     */
    public static String getAppDir() {
        return App.getInstance().getApplicationContext().getFilesDir().getAbsolutePath();
    }
}
