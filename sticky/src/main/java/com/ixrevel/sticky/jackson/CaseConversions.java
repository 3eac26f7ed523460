package com.ixrevel.sticky.jackson;

/**
 * Converts enum constant names (UPPER_SNAKE) to and from the camel case used in JSON, for example
 * LOCK_UNLOCK and lockUnlock. Each is the inverse of the other for constant names made of letters
 * and single underscores.
 */
public final class CaseConversions {

    private CaseConversions() {
    }

    public static String camelToSnake(final String camel) {
        if (camel == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(camel.length() + 4);
        for (int i = 0; i < camel.length(); i++) {
            char c = camel.charAt(i);
            if (i > 0 && Character.isUpperCase(c)) {
                sb.append('_');
            }
            sb.append(Character.toUpperCase(c));
        }
        return sb.toString();
    }

    public static String snakeToCamel(final String snake) {
        if (snake == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(snake.length());
        boolean upper = false;
        for (int i = 0; i < snake.length(); i++) {
            char c = snake.charAt(i);
            if (c == '_') {
                upper = sb.length() > 0;
            } else {
                sb.append(upper ? Character.toUpperCase(c) : Character.toLowerCase(c));
                upper = false;
            }
        }
        return sb.toString();
    }
}
