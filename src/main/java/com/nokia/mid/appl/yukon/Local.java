package com.nokia.mid.appl.yukon;

import unnamed.StringTable;

/**
 * The texts shown to the user, by number, read from the string table
 * resource; "%U" in a text stands for the first parameter, "%0U", "%1U"...
 * for the parameter of that index.
 */
public final class Local {

    public static final String RESOURCE = "/ui_skin.data";

    private static StringTable table;

    private Local() {
    }

    private static synchronized StringTable table() {
        if (table == null) {
            StringTable.init(RESOURCE);
            table = StringTable.getInstance();
        }
        return table;
    }

    public static String a(int id) {
        String text = table().getString(Integer.toString(id));
        return text != null ? text : "";
    }

    public static String a(int id, String[] params) {
        String text = a(id);
        if (params == null) {
            return text;
        }
        for (int i = 0; i < params.length; i++) {
            text = a(text, "%" + i + "U", params[i]);
        }
        if (params.length > 0) {
            text = a(text, "%U", params[0]);
        }
        return text;
    }

    /** Drops the table read, so that the next text is read anew. */
    public static synchronized void a() {
        table = null;
    }

    /** Replaces every occurrence of token in text with value. */
    public static String a(String text, String token, String value) {
        if (value == null) {
            value = "";
        }
        StringBuffer buf = new StringBuffer();
        int from = 0;
        int at;
        while ((at = text.indexOf(token, from)) != -1) {
            buf.append(text.substring(from, at)).append(value);
            from = at + token.length();
        }
        return buf.append(text.substring(from)).toString();
    }

    public static String getText(int id) {
        return a(id);
    }

    public static String formatText(int id, String[] params) {
        return a(id, params);
    }

    public static String getLocalized(int id, String[] params) {
        return a(id, params);
    }
}
