package ru.dalbeza.project1.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The app's log file in its files directory, which the settings screen shows, shares and deletes.
 */
public class Logger {
    private static final String LOG_FILE_NAME = "log.txt";

    public static File getFile() {
        return new File(FileUtils.getAppDir(), LOG_FILE_NAME);
    }

    /**
     * Null when there is no log file or it is empty or unreadable.
     */
    public static String getLogAsString() {
        File file = getFile();
        if (!file.exists() || file.length() == 0) {
            return null;
        }
        InputStream is = null;
        try {
            is = new FileInputStream(file);
            String log = Utils.convertStreamToString(is);
            return log.length() == 0 ? null : log;
        } catch (IOException e) {
            return null;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
