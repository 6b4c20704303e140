// Stand-in for the host platform's API, written from this project's calls.
package kd.bos.dataentity.resource;

/** User texts; the stand-in has one language pack, the texts themselves. */
public class ResManager {
    public static String loadKDString(String text, String key, String project, Object... args) {
        return text;
    }
}
