/*
 * Extends WebView with a switch between a desktop and the default mobile user agent, together with
 * the viewport settings that suit each. It also has a static helper that hands a URL to the system
 * DownloadManager. The helper needs no web view instance.
 */
package net.zenlarel.socialdownloader.views;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.util.AttributeSet;
import android.webkit.WebSettings;
import android.webkit.WebView;

import net.zenlarel.socialdownloader.ToolKt;
import net.zenlarel.socialdownloader.Tools;

public class AdvancedWebView extends WebView {

    public AdvancedWebView(Context context) {
        super(context);
    }

    public AdvancedWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AdvancedWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setDesktopMode(boolean enabled) {
        WebSettings settings = getSettings();
        // When disabled, the platform's default user agent for this context is restored rather
        // than a stored previous value.
        settings.setUserAgentString(enabled ? ToolKt.UserAgents.INSTANCE.getDesktop() : WebSettings.getDefaultUserAgent(getContext()));
        // Wide viewport and overview mode are switched with the user agent so that desktop pages
        // lay out at full width and open zoomed out to fit.
        settings.setUseWideViewPort(enabled);
        settings.setLoadWithOverviewMode(enabled);
    }

    public static void handleDownload(Context context, String url, String fileName) {
        // Without a context there is no DownloadManager to reach, so the download is dropped
        // silently.
        if (context == null) return;
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        // The file lands in the public Downloads directory, under a subfolder named after the
        // download folder's last name component, e.g. Downloads/<folder>/clip.mp4.
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, Tools.getDownloadFolder().getName() + "/" + fileName);
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        // The system service performs the transfer after enqueue and shows a notification while it
        // runs and after it completes.
        downloadManager.enqueue(request);
    }
}
