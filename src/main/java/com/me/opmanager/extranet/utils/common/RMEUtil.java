package com.me.opmanager.extranet.utils.common;

import java.util.ArrayList;
import java.util.List;

public class RMEUtil {

    /** Items of a comma-separated list, trimmed, without empty ones; null or "" gives an empty array. */
    public static String[] getArray(String list) {
        List<String> items = new ArrayList<String>();
        if (list != null) {
            for (String item : list.split(",")) {
                if (!item.trim().equals("")) {
                    items.add(item.trim());
                }
            }
        }
        return items.toArray(new String[0]);
    }
}
