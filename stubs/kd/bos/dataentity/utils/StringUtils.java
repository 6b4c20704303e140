// Stand-in for the host platform's API, written from this project's calls.
package kd.bos.dataentity.utils;

public class StringUtils {
    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isBlank(Object o) {
        return o == null || o.toString().trim().isEmpty();
    }

    public static boolean isNotBlank(Object o) {
        return !isBlank(o);
    }
}
