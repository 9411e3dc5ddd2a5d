package com.ralretia.android;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.os.Build;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ralretia.dowfoundation.SystemUtils;
import com.google.android.vending.expansion.zipfile.ZipResourceFile;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

//===============================================================================================
//	WebViewController
//===============================================================================================
public class WebViewController extends NativeViewController {
    //-------------------------------------------------------------------------------------------
    //	private members
    //-------------------------------------------------------------------------------------------
    public class FileType {
        /**
         * MIME type and text encoding passed to WebResourceResponse; the encoding stays null for
         * the binary image types.
         */
        public String   mimeType = null;
        public String   encoding = null;

        public FileType(String iMimeType, String iEncoding) {
            mimeType = iMimeType;
            encoding = iEncoding;
        }
    }

    /**
     * Asset sub-path prefixes, such as "credits", whose requests are answered from the OBB zip
     * instead of the APK assets.
     */
    private List<String>			fObbFilePrefixUrl = new ArrayList<String>();
    /**
     * Lowercase file extension to response type; an extension that is not listed makes the request
     * fall through to the default WebView loading.
     */
    private   Map<String, FileType> fFileTypeMap      = new HashMap<String, FileType>();
    /**
     * Touched only through the synchronized accessors, because callers of loadUrl and loadHTML and
     * the WebViewClient callbacks both write it.
     */
    private String                  fCachedUrl;            // Last URL requested or reported by the WebView

    //-------------------------------------------------------------------------------------------
    //	JNI callbacks
    //-------------------------------------------------------------------------------------------

    protected native void onPageStarted(long owner);
    /**
     * Each callback gets the owner handle so the native side can route the event to its object;
     * Client calls them with fOwner.
     */
    protected native void onPageFinished(long owner);
    protected native void onReceivedError(long owner, int errorCode, String description, String failingUrl);
    protected native void shouldOverrideUrlLoading(long owner, String url);

    //-------------------------------------------------------------------------------------------
    //	constructor, destructor & init
    //-------------------------------------------------------------------------------------------

    private static final String kURIPrefix             = "/android_asset/";
    private static final String kLocalUrlPrefix        = "file://assets/";
    private static final String kLocalAndroidUrlPrefix = "file:///android_asset/";

    //-------------------------------------------------------------------------------------------

    protected WebViewController(long iOwner) {
        super(iOwner);

        initFileType();
        // Only these two asset folders are redirected to the OBB by default; addObbFile can
        // register more before the pages are requested.
        addObbFile("compendium");
        addObbFile("credits");
    }

    //-------------------------------------------------------------------------------------------

    private boolean isObbFilePrefix(final String iUrl) {
        for (String prefix:fObbFilePrefixUrl) {
            final String androidPrefix = kLocalAndroidUrlPrefix + prefix;
            if (iUrl.startsWith(androidPrefix)) {
                return true;
            }
        }
        return false;
    }

    //-------------------------------------------------------------------------------------------

    private void initFileType() {
        // Keys are lowercase and the lookup is case-sensitive, so "page.HTML" finds no type.
        fFileTypeMap.put("css", new FileType("text/css", "utf-8"));
        fFileTypeMap.put("html", new FileType("text/html", "utf-8"));
        fFileTypeMap.put("jpg", new FileType("image/jpeg", null));
        fFileTypeMap.put("png", new FileType("image/png",  null));
        fFileTypeMap.put("js", new FileType("application/javascript", "utf-8"));

    }

    //-------------------------------------------------------------------------------------------

    private FileType getFileType(String iUrl) {
        String extension = "";
        int i = iUrl.lastIndexOf('.');

        // A dot at index 0 or no dot at all leaves the extension "", which is not in the map;
        // "credits/page.html" gives "html". The dot is searched over the whole string, so
        // "dir.v2/file" gives "v2/file", which is also not found.
        if (i > 0) {
            extension = iUrl.substring(i+1);
        }

        return fFileTypeMap.get(extension);
    }

    //-------------------------------------------------------------------------------------------
    //	NDK helpers
    //-------------------------------------------------------------------------------------------

    public static NativeViewController newInstance(long iOwner) {
        return new WebViewController(iOwner);
    }

    //-------------------------------------------------------------------------------------------

    public WebView webView() { return (WebView)fView; }

    //-------------------------------------------------------------------------------------------

    private synchronized String getCachedUrl() { return fCachedUrl; }
    private synchronized void setCachedUrl(String iUrl) { fCachedUrl = iUrl; }
    //-------------------------------------------------------------------------------------------
    //	view creation & customization
    //-------------------------------------------------------------------------------------------

    public  View _createView(Context iContext) {
        return new WebView(iContext);
    }

    //-------------------------------------------------------------------------------------------

    /* (non-Javadoc)
     * @see com.ralretia.android.NativeViewController#setupView()
     */
    @Override
    protected void setupView() {
        super.setupView();

        WebView w = webView();

        // Without this client, links would not reach native code and OBB requests would not be
        // intercepted.
        w.setWebViewClient(new Client());
        w.getSettings().setJavaScriptEnabled(true);
    }

    public void addObbFile(String iPrefix) {
        // Prefixes are not de-duplicated; a repeated prefix only costs an extra comparison.
        fObbFilePrefixUrl.add(iPrefix);
    }
    //-------------------------------------------------------------------------------------------
    //	view control
    //-------------------------------------------------------------------------------------------

    public void loadHTML(String iHTMLCode) {
        // Inline HTML has no URL, so getUrl returns null until onPageStarted reports one.
        setCachedUrl(null);

        // The local Runnable keeps its own reference to the argument so it can run later.
        class Block implements Runnable {
            public void run() {
                WebView w = webView();
                w.loadData(fHTMLCode, "text/html; charset=UTF-8", null);
            }

            private String fHTMLCode;
            Block(String iHTMLCode) {
                fHTMLCode = iHTMLCode;
            }
        }

        asyncExecute(new Block(iHTMLCode));
    }

    //-------------------------------------------------------------------------------------------

    private String convertUrl(String iUrl) {
        if (iUrl.startsWith(kLocalUrlPrefix)) {
            String suffix = iUrl.substring(kLocalUrlPrefix.length());
            return kLocalAndroidUrlPrefix + suffix;
        }
        return iUrl;
    }

    //-------------------------------------------------------------------------------------------

    public void loadUrl(String iUrl) {
        setCachedUrl(iUrl);

        class Block implements Runnable {
            public void run() {
                WebView w = webView();

                // Conversion happens only at load time, so the cache keeps what the caller passed.
                w.loadUrl(convertUrl(fUrl));
            }

            private String fUrl;
            Block(String iUrl) {
                fUrl = iUrl;
            }
        }

        asyncExecute(new Block(iUrl));
    }

    //-------------------------------------------------------------------------------------------

    public String getUrl() {
        // The URL is tracked in a field rather than read back from the WebView
        return getCachedUrl();
    }

    //-------------------------------------------------------------------------------------------
    //	Web client
    //-------------------------------------------------------------------------------------------

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public void evaluateJavascript(String iJSScript) {
        class Block implements Runnable {
            public void run() {
                WebView w = webView();
                // The script's result is only logged under the "WebView" tag; nothing is passed
                // back to native code.
                w.evaluateJavascript(
                        fScript,
                        new ValueCallback<String>() {
                            @Override
                            public void onReceiveValue(String value) {
                                android.util.Log.i("WebView", value);
                            }
                        }
                );
            }

            private String  fScript;
            Block(String iScript) {
                fScript     = iScript;
            }
        }

        asyncExecute(new Block(iJSScript));
    }

    //-------------------------------------------------------------------------------------------


    public class Client extends WebViewClient {
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // The cache is updated before the native callback, so a getUrl call made during that
            // callback already sees the new page.
            setCachedUrl(url);
            WebViewController.this.onPageStarted(fOwner);
        }

        public void onPageFinished(WebView view, String url) {
            setCachedUrl(url);
            WebViewController.this.onPageFinished(fOwner);
        }

        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true cancels the WebView's own navigation; the page changes only if
            // loadUrl is later called with the URL.
            WebViewController.this.shouldOverrideUrlLoading(fOwner, url);
            return true;
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            if (isObbFilePrefix(url)) {
                try {
                    URI uri = new URI(url);
                    String assetFileName = uri.getPath().substring(kURIPrefix.length());
                    // load file from the obb package
                    AssetFileDescriptor assetFile = getObbFileDescriptor(assetFileName);
                    // The type is taken from the asset path, not the full URL.
                    FileType f = getFileType(assetFileName);
                    if (assetFile != null && f!=null) {
                        // The descriptor's stream is handed to the WebView, which reads the
                        // response from it.
                        return new WebResourceResponse(f.mimeType, f.encoding, assetFile.createInputStream());
                    }
                    if (assetFile != null) {
                        // An entry with no known type is closed here, and the request falls
                        // through to the default loading below.
                        assetFile.close();
                    }
                } catch (Exception e) {
                    android.util.Log.e("WebViewController", "Unable to load URL: " + url);
                }
            }

            // The default implementation returns null, so the WebView loads the URL itself, for
            // example from the APK assets.
            return super.shouldInterceptRequest(view, url);
        }

        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            WebViewController.this.onReceivedError(fOwner, errorCode, description, failingUrl);
        }

        /**
         * Opens the expansion zip again on every request and looks the file up under "assets/"; it
         * returns null when there is no OBB path or when an exception is thrown.
         */
        private AssetFileDescriptor getObbFileDescriptor(String filename) {
            AssetFileDescriptor assetFile = null;
            try {
                String obbFilePath = SystemUtils.obbFilePath();
                if (obbFilePath != null) {
                    final String assetPathObb = "assets/" + filename;
                    ZipResourceFile obbExpansionFile = new ZipResourceFile(obbFilePath);
                    assetFile = obbExpansionFile.getAssetFileDescriptor(assetPathObb);
                }
            } catch (Exception e) {
                android.util.Log.e("WebViewController", "getDescriptor error");
            }
            return assetFile;
        }
    }
}
//===============================================================================================
