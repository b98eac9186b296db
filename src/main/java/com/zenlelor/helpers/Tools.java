package com.zenlelor.helpers;

import java.util.Collection;

public class Tools {

    /**
     * Joins the string forms of the items with the separator, e.g. [1, 2] and "," give "1,2".
     */
    public static String joinArray(Collection items, String separator) {
        StringBuilder joined = new StringBuilder();
        for (Object item : items) {
            if (joined.length() > 0) {
                joined.append(separator);
            }
            joined.append(item);
        }
        return joined.toString();
    }
}
