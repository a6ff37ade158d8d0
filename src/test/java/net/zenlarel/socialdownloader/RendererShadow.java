// Renderer stand-in: under Robolectric a WebView renders nothing and runs no script. This shadow
// fetches an http page itself and plays the page's part toward the app's clients and JSBridge;
// it keeps the pages' history for back and reloads the page shown.
package net.zenlarel.socialdownloader;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class RendererShadow extends ShadowWebView {
    /**
     * Finds each src or poster value in single or double quotes: for example, src="clip.mp4" gives
     * clip.mp4. These are the resources the page reports to the app's client.
     */
    private static final Pattern RESOURCE = Pattern.compile("(?:src|poster)=[\"']([^\"']+)[\"']");

    @RealObject
    private WebView view;
    /**
     * Client callbacks are posted through this handler so that they run on the main looper, while
     * render itself runs on a worker thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Holds the last rendered page. It is written by the render thread and read when a script asks
     * for the HTML.
     */
    private volatile String html = "";
    private int progress;
    /**
     * URLs of the opened http pages, oldest first; the last one is the page shown.
     */
    private final List<String> pages = new ArrayList<>();

    @Implementation
    @Override
    protected void loadUrl(String url, Map<String, String> headers) {
        if (url.startsWith("javascript:")) {
            // A script runs in the page: the page's URL and history stay as they are.
            if (!url.contains("JSBridge.processHTML")) return;
            Object bridge = getJavascriptInterface("JSBridge");
            String page = html;
            new Thread(() -> {
                try {
                    // The bridge's class isn't known here, so processHTML is found and called by
                    // reflection. The HTML is captured before the thread starts, so a render that
                    // finishes later doesn't change what this call receives.
                    bridge.getClass().getMethod("processHTML", String.class).invoke(bridge, page);
                } catch (ReflectiveOperationException e) {
                    throw new RuntimeException(e);
                }
            }).start();
            return;
        }
        super.loadUrl(url, headers);
        if (url.startsWith("http")) {
            // A URL equal to the current page isn't pushed again, so loading the same page twice
            // leaves a single history entry.
            if (pages.isEmpty() || !url.equals(pages.get(pages.size() - 1))) pages.add(url);
            open(url, headers);
        }
    }

    @Implementation
    @Override
    protected boolean canGoBack() {
        return pages.size() > 1;
    }

    @Implementation
    @Override
    protected void goBack() {
        if (!canGoBack()) return;
        // Drops the current page and reopens the one below it: for example, history [a, b] becomes
        // [a], and a is fetched again.
        pages.remove(pages.size() - 1);
        String url = pages.get(pages.size() - 1);
        super.loadUrl(url, null);
        open(url, null);
    }

    @Implementation
    @Override
    protected void reload() {
        super.reload();
        // Only an http URL is fetched again; any other URL goes through the base shadow alone.
        if (getUrl() != null && getUrl().startsWith("http")) open(getUrl(), null);
    }

    @Implementation
    @Override
    protected void clearHistory() {
        super.clearHistory();
        // Empties the back history, so canGoBack stays false until two distinct pages have loaded.
        pages.clear();
    }

    private void open(String url, Map<String, String> headers) {
        // Copies the caller's headers (none when null) and adds the view's user agent, so the page
        // fetch and each resource request carry it.
        Map<String, String> requestHeaders = new HashMap<>(headers == null ? Map.of() : headers);
        requestHeaders.put("User-Agent", view.getSettings().getUserAgentString());
        new Thread(() -> render(url, requestHeaders)).start();
    }

    @Implementation
    protected int getProgress() {
        return progress;
    }

    private void render(String url, Map<String, String> headers) {
        progress = 10;
        // A web view client must be set, since it is called without a null check; the chrome
        // client may be absent. Progress is 10 from here until the finishing post sets it to 100.
        main.post(() -> {
            getWebViewClient().onPageStarted(view, url, null);
            if (getWebChromeClient() != null) getWebChromeClient().onProgressChanged(view, 10);
        });
        String page;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            headers.forEach(connection::setRequestProperty);
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                in.transferTo(out);
                // The whole body is decoded as UTF-8, whatever charset the server names.
                page = out.toString("UTF-8");
            }
        } catch (Exception e) {
            // A page that can't be fetched shows an empty document, as a browser's error page would.
            page = "<html><head></head><body></body></html>";
        }
        html = page;
        Matcher m = RESOURCE.matcher(page);
        while (m.find()) {
            String link = resolve(url, m.group(1));
            // Each resource goes to the client on this worker thread and the response is ignored,
            // so the call only tells the app that the resource exists.
            getWebViewClient().shouldInterceptRequest(view, request(link, headers));
        }
        // onPageFinished is posted after every resource has been reported, so the app sees all of
        // them first.
        main.post(() -> {
            progress = 100;
            if (getWebChromeClient() != null) getWebChromeClient().onProgressChanged(view, 100);
            getWebViewClient().onPageFinished(view, url);
        });
    }

    private static String resolve(String base, String link) {
        try {
            // Resolves against the page: for example, late.mp4 on a page at /dir/page.html becomes
            // /dir/late.mp4 on the same host. A link that fails to parse is kept as written.
            return new URL(new URL(base), link).toString();
        } catch (Exception e) {
            return link;
        }
    }

    private static WebResourceRequest request(String link, Map<String, String> headers) {
        // A GET that is not for the main frame, with no redirect or gesture, carrying the page's
        // request headers including the user agent.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(link); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return headers; }
        };
    }
}
