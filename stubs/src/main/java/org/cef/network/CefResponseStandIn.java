// Stand-in for the response JCEF's native side (CefResponse_N, backed by Chromium) hands to a scheme handler to
// fill in: its fields kept as set. It sits in JCEF's package because CefResponse can only be extended there.
package org.cef.network;

import java.util.HashMap;
import java.util.Map;

import org.cef.handler.CefLoadHandler;

public final class CefResponseStandIn extends CefResponse {
    private CefLoadHandler.ErrorCode error = CefLoadHandler.ErrorCode.ERR_NONE;
    private int status;
    private String statusText = "";
    private String mimeType = "";
    private final Map<String, String> headers = new HashMap<>();

    /**
     * This does nothing here, while JCEF's dispose frees the native response.
     */
    @Override public void dispose() {}
    @Override public boolean isReadOnly() { return false; }
    @Override public CefLoadHandler.ErrorCode getError() { return error; }
    @Override public void setError(CefLoadHandler.ErrorCode error) { this.error = error; }
    @Override public int getStatus() { return status; }
    @Override public void setStatus(int status) { this.status = status; }
    @Override public String getStatusText() { return statusText; }
    @Override public void setStatusText(String statusText) { this.statusText = statusText; }
    @Override public String getMimeType() { return mimeType; }
    @Override public void setMimeType(String mimeType) { this.mimeType = mimeType; }
    @Override public String getHeaderByName(String name) { return headers.get(name); }
    @Override public void setHeaderByName(String name, String value, boolean overwrite) {
        if (overwrite) headers.put(name, value); else headers.putIfAbsent(name, value);
    }
    @Override public void getHeaderMap(Map<String, String> into) { into.putAll(headers); }
    @Override public void setHeaderMap(Map<String, String> from) { headers.clear(); headers.putAll(from); }
}
