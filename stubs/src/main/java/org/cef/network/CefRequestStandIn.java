// Stand-in for the request JCEF's native side (CefRequest_N, backed by Chromium) hands to a scheme handler: a GET of
// one address, its fields kept as set. It sits in JCEF's package because CefRequest can only be extended there.
package org.cef.network;

import java.util.HashMap;
import java.util.Map;

public final class CefRequestStandIn extends CefRequest {
    private String url;
    private String method = "GET";
    private String referrer = "";
    private ReferrerPolicy referrerPolicy = ReferrerPolicy.REFERRER_POLICY_DEFAULT;
    private CefPostData postData;
    private final Map<String, String> headers = new HashMap<>();
    private int flags;
    private String firstPartyForCookies = "";

    public CefRequestStandIn(String url) {
        this.url = url;
    }

    @Override public void dispose() {}
    /**
     * Always 0, where CEF gives each request its own identifier.
     */
    @Override public long getIdentifier() { return 0; }
    @Override public boolean isReadOnly() { return false; }
    @Override public String getURL() { return url; }
    @Override public void setURL(String url) { this.url = url; }
    @Override public String getMethod() { return method; }
    @Override public void setMethod(String method) { this.method = method; }
    @Override public void setReferrer(String url, ReferrerPolicy policy) { referrer = url; referrerPolicy = policy; }
    @Override public String getReferrerURL() { return referrer; }
    @Override public ReferrerPolicy getReferrerPolicy() { return referrerPolicy; }
    @Override public CefPostData getPostData() { return postData; }
    @Override public void setPostData(CefPostData postData) { this.postData = postData; }
    @Override public String getHeaderByName(String name) { return headers.get(name); }
    @Override public void setHeaderByName(String name, String value, boolean overwrite) {
        if (overwrite) headers.put(name, value); else headers.putIfAbsent(name, value);
    }
    @Override public void getHeaderMap(Map<String, String> into) { into.putAll(headers); }
    @Override public void setHeaderMap(Map<String, String> from) { headers.clear(); headers.putAll(from); }
    @Override public void set(String url, String method, CefPostData postData, Map<String, String> headers) {
        this.url = url;
        this.method = method;
        this.postData = postData;
        setHeaderMap(headers);
    }
    @Override public int getFlags() { return flags; }
    @Override public void setFlags(int flags) { this.flags = flags; }
    @Override public String getFirstPartyForCookies() { return firstPartyForCookies; }
    @Override public void setFirstPartyForCookies(String url) { firstPartyForCookies = url; }
    /**
     * Fixed answers: every request reads as a main-frame, explicit navigation, whereas a request
     * from CEF reports its own resource and transition type.
     */
    @Override public ResourceType getResourceType() { return ResourceType.RT_MAIN_FRAME; }
    @Override public TransitionType getTransitionType() { return TransitionType.TT_EXPLICIT; }
}
