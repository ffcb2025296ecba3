package ru.dalbeza.project1.util;

import java.util.List;

/**
 * Small string helpers shared by the API layer, the models and the screens.
 */
public class StringUtil {

    /**
     * True for null and for "", a string of blanks is not empty.
     */
    public static boolean isNullOrEmpty(String value) {
        return value == null || value.length() == 0;
    }

    /**
     * Joins the items with the separator between them: ",", ["1", "2", "3"] gives "1,2,3" and an
     * empty list gives "".
     */
    public static String join(String separator, List<String> items) {
        StringBuilder builder = new StringBuilder();
        boolean first = true;
        for (String item : items) {
            if (!first) {
                builder.append(separator);
            }
            first = false;
            builder.append(item);
        }
        return builder.toString();
    }
}
