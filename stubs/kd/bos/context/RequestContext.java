// Stand-in for the host platform's API, written from this project's calls.
package kd.bos.context;

import kd.bos.lang.Lang;

/** The current request: its language. */
public class RequestContext {
    /**
     * One instance serves the whole process, so a language set here applies to every thread; the
     * platform keeps the context per thread.
     */
    private static final RequestContext CURRENT = new RequestContext();
    private Lang lang = Lang.zh_CN;

    public static RequestContext get() {
        return CURRENT;
    }

    public Lang getLang() {
        return lang;
    }

    public void setLang(Lang lang) {
        this.lang = lang;
    }
}
