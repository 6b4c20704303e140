// Stand-in for the host platform's API, written from this project's calls.
package kd.bos.util;

public class StringUtils {
    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
