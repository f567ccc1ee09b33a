package dev.galvimex.slate.chat.client.player;

import dev.galvimex.slate.chat.client.ChatDev;
import dev.galvimex.slate.core.media.MediaLink;

// The page the player puts up: a document that either forwards to a video embed, frames an
// embed scaled to the page, or plays a file in a video element.
record PlayerPage(String html, int width, int height) {
    // Width a framed embed is laid out at.
    private static final int STRIP_WIDTH = 480;

    // Height of a framed track or episode embed.
    private static final int STRIP_HEIGHT = 152;

    // Height of any other framed embed.
    private static final int LIST_HEIGHT = 352;

    // Forwards straight to the embed URL.
    private static final String ONWARD = """
        <!doctype html>
        <html><head><meta charset="utf-8"><title>Slate</title>
        <style>html,body{margin:0;height:100%;background:#000}</style></head>
        <body><script>location.replace("$URL");</script></body></html>
        """;

    // Frames the embed at W x H and scales it to fill the page.
    private static final String FRAME = """
        <!doctype html>
        <html><head><meta charset="utf-8"><title>Slate</title>
        <style>html,body{margin:0;width:100%;height:100%;overflow:hidden;background:transparent}iframe{display:block;border:0;transform-origin:0 0}</style></head>
        <body><iframe src="$SRC" allow="autoplay; encrypted-media; fullscreen; picture-in-picture" allowfullscreen></iframe>
        <script>
        var W=$WIDTH,H=$HEIGHT,f=document.querySelector('iframe');
        function fit(){var z=Math.min(innerWidth/W,innerHeight/H);f.style.width=innerWidth/z+'px';f.style.height=innerHeight/z+'px';f.style.transform='scale('+z+')';}
        addEventListener('resize',fit);fit();
        </script></body></html>
        """;

    // Plays a plain file in a video element.
    private static final String FILE = """
        <!doctype html>
        <html><head><meta charset="utf-8"><title>Slate</title>
        <style>html,body{margin:0;width:100%;height:100%;overflow:hidden;background:#000}video{display:block;width:100%;height:100%}</style></head>
        <body><video src="$SRC" controls autoplay$MUTED></video>
        <script>document.querySelector('video').focus();</script></body></html>
        """;

    static PlayerPage of(MediaLink link) {
        if (link.video()) {
            return new PlayerPage(
                ONWARD.replace("$URL", link.embedUrl()
                    + (ChatDev.playerMuted() ? "&mute=1" : "")), 0, 0
            );
        }
        // Track and episode embeds use the short strip height; everything else uses the list
        // height.
        boolean row = link.type().equals("track") || link.type().equals("episode");
        int height = row ? STRIP_HEIGHT : LIST_HEIGHT;
        // In FRAME the iframe is sized innerWidth/z by innerHeight/z, then scaled by z, so it
        // fills the page. For example, a 960x304 page gives z = 2 and a 480x152 iframe.
        String html = FRAME.replace("$SRC", attribute(link.embedUrl()))
            .replace("$WIDTH", Integer.toString(STRIP_WIDTH))
            .replace("$HEIGHT", Integer.toString(height));
        return new PlayerPage(html, STRIP_WIDTH, height);
    }

    static PlayerPage ofFile(String url) {
        // $MUTED is replaced before $SRC, so a URL that contains "$MUTED" is left untouched.
        String html = FILE.replace("$MUTED", ChatDev.playerMuted() ? " muted" : "")
            .replace("$SRC", attribute(url));
        return new PlayerPage(html, 0, 0);
    }

    // The URL lands inside an attribute, so it is escaped as one.
    private static String attribute(String value) {
        // & is escaped first so the ampersands of the other entities are not escaped again.
        return value.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;")
            .replace(">", "&gt;");
    }
}
