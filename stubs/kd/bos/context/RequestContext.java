// Stand-in for the host platform's API, written from this project's calls.
package kd.bos.context;

import kd.bos.lang.Lang;

/** The current user, org and language of the request. */
public class RequestContext {
    private static final RequestContext CURRENT = new RequestContext();
    private Lang lang = Lang.zh_CN;
    private long currUserId;
    private long orgId;

    public static RequestContext get() {
        return CURRENT;
    }

    public Lang getLang() {
        return lang;
    }

    public void setLang(Lang lang) {
        this.lang = lang;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }
}
