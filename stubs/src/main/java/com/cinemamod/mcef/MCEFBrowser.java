// Stand-in for MCEF's browser: a page of a given size in pixels that takes mouse and key input and is drawn from its
// renderer's texture. Here it loads its page through the app's scheme handlers when it is made and keeps the text;
// with no Chromium there is no layout, input goes nowhere and no texture is made.
package com.cinemamod.mcef;

import org.cef.callback.CefStringVisitor;

public class MCEFBrowser {
    private final MCEFRenderer renderer = new MCEFRenderer();
    private final String source;

    MCEFBrowser(MCEFApp app, String url) {
        this.source = app.getHandle().load(url);
    }

    public MCEFRenderer getRenderer() {
        return renderer;
    }

    /** Hands the loaded page's text to the visitor, as JCEF's browsers do. */
    public void getSource(CefStringVisitor visitor) {
        // Called at once here; JCEF calls the visitor later.
        visitor.visit(source);
    }

    public void useBrowserControls(boolean browserControls) {
    }

    public void setFocus(boolean focused) {
    }

    public void resize(int width, int height) {
    }

    public void sendMouseMove(int x, int y) {
    }

    public void sendMousePress(int x, int y, int button) {
    }

    public void sendMouseRelease(int x, int y, int button) {
    }

    public void sendMouseWheel(int x, int y, double amount, int modifiers) {
    }

    public void sendKeyPress(int keyCode, long scanCode, int modifiers) {
    }

    public void sendKeyRelease(int keyCode, long scanCode, int modifiers) {
    }

    public void sendKeyTyped(char c, int modifiers) {
    }

    public void close() {
    }
}
