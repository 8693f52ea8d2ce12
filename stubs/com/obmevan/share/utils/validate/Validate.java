// Stand-in for the host program.
package com.obmevan.share.utils.validate;

public final class Validate {

    public static boolean isValid(Object[] values) {
        return values != null && values.length > 0 && !java.util.Arrays.asList(values).contains(null);
    }
}
