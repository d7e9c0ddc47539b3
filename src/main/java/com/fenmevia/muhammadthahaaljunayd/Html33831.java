/*
 * Shows bundled HTML pages from the app's assets in a WebView inside a toolbar activity, and hands
 * links with special schemes to other apps. onCreate configures the WebView and installs
 * ArchiveWebViewClient and ArchiveChromeClient. It then picks the first page: a NAVIGATION_PAGE
 * extra under the asset folder, else the saved WebView state, else the content URL string
 * resource. The web client's page start and finish callbacks share pageLoading and refreshItem
 * with the options menu, so the refresh item shows a spinner while a page loads. Geolocation
 * prompts park their callback in pendingGeoCallback and pendingGeoOrigin until
 * onRequestPermissionsResult answers them under request code 1.
 */
package com.fenmevia.muhammadthahaaljunayd;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

public class Html33831 extends AndromoActivity {

    WebView webView;
    /**
     * -1 marks the colour as not yet resolved; onCreate fills it from ThemeResolver only while it
     * still holds -1, so a value set earlier is kept.
     */
    int windowColor = -1;

    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Html33831_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "HTML Archive";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Uses the static parentChecker shared by every instance of this activity.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    // Calls a WebView lifecycle method by name, ignoring it if unavailable
    private void invokeWebViewMethod(String method) {
        // Reflection lets a missing method be skipped quietly; all three exceptions are swallowed,
        // including one thrown inside the WebView method itself, and the activity carries on.
        if (webView != null) {
            try {
                WebView.class.getMethod(method).invoke(webView);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pausing the WebView and stopping cookie sync here is mirrored by onResume, so the two
        // lifecycle methods must stay paired.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    protected void onResume() {
        super.onResume();
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Relies on onCreate having set webView; this saved bundle is what onCreate restores when
        // no navigation page extra is given.
        webView.saveState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (windowColor == -1) {
            windowColor = ThemeResolver.getWindowColor(this);
        }

        // HTML Archive Title
        setToolbarTitle(R.string.Html33831_activity_title);

        // onPause, onResume and onPageFinished all call CookieSyncManager.getInstance(), so the
        // instance is created here before any of them can run.
        CookieSyncManager.createInstance(this);

        webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new ArchiveChromeClient());

        // Location is only enabled in the WebView when geolocationEnabled is true;
        // ArchiveChromeClient checks the same flag before answering a prompt.
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }

        webView.setWebViewClient(new ArchiveWebViewClient());

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Builds the app's private databases directory from the package name, e.g. package a.b
        // gives /data/data/a.b/databases/.
        String databasePath = "/data/data/" + getPackageName() + "/databases/";
        webView.getSettings().setDatabasePath(databasePath);
        webView.getSettings().setDomStorageEnabled(true);

        // API 21 and later only: allows mixed HTTP and HTTPS content in compatibility mode and
        // lets this WebView accept third-party cookies.
        if (Build.VERSION.SDK_INT >= 21) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        if (Build.VERSION.SDK_INT > 7) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // zoomEnabled (true by default) drives pinch zoom, overview mode and wide viewport
        // together, while the on-screen zoom buttons stay hidden either way.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);

        webView.getSettings().setSupportZoom(zoomEnabled);

        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // A download is handed to any app that can view the URL with the reported MIME type; if no
        // such app exists, the URL is opened in a browser instead.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimeType);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException ex) {
                    IntentHelper.openInBrowser(webView.getContext(), url);
                }
            }
        });

        String navigationPage = "";

        Intent intent = getIntent();
        if (intent != null) {
            navigationPage = intent.getStringExtra("com.fenmevia.muhammadthahaaljunayd.NAVIGATION_PAGE");
        }

        if (navigationPage != null && !navigationPage.equals("")) {
            String url = "file:///android_asset/Html33831" + navigationPage;
            webView.loadUrl(url);
        } else if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        } else {
            webView.loadUrl(getString(R.string.Html33831_webview_content));
        }

        // Places the banner ad in contentAdLayout; onDelayedAdLoad repeats the same call.
        AdLoader.loadBannerAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdSettings.AdPosition.CONTENT);
    }

    MenuItem refreshItem;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);
        // Kept so the web client can swap a spinner into this item; if a page began loading before
        // the menu existed, pageLoading makes the spinner appear now.
        refreshItem = menu.findItem(R.id.refresh);

        if (pageLoading) {
            showLoadingIndicator();
        }

        return super.onCreateOptionsMenu(menu);
    }

    static private AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadBannerAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdSettings.AdPosition.CONTENT);
    }

    private int lastRequestCode = -1;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.refresh:
                {
                    // Guards the reload in case the WebView has not been looked up yet.
                    if (webView != null) {
                        webView.reload();
                    }
                }
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first walks the WebView history; only when no earlier page exists does the key
        // reach the default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * While false, sms and smsto links launch an intent directly. While true, links without a
     * special scheme leave the WebView unless UrlSchemeChecker says they belong inside it.
     */
    private boolean externalHandlingEnabled = false;
    private boolean pageLoading = false;
    private boolean geolocationEnabled = false;
    private boolean zoomEnabled = true;


    /**
     * Replaces the refresh item's action view with a ProgressBar; onPageFinished sets it back to
     * null, which restores the plain item.
     */
    protected final void showLoadingIndicator() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, new ProgressBar(this));
        }
    }

    /**
     * Decides for each URL whether the WebView loads it or another app gets it. lastUrl remembers
     * the last URL dealt with, so a later about:blank can re-dispatch or reload it.
     */
    private final class ArchiveWebViewClient extends WebViewClient {

        String lastUrl = "";

        /**
         * Builds the intent through IntentHelper for the given scheme; it returns true once the
         * activity starts, or shows a toast and returns false on any exception.
         */
        private boolean launchIntent(Uri uri, String scheme) {
            lastUrl = uri.toString();

            try {
                Intent intent = IntentHelper.createIntent(uri, scheme);
                startActivity(intent);
                return true;
            } catch (Exception ex) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }

            return false;
        }

        /**
         * Same pattern with an explicit action; a messageId of 0 means a failure is silent.
         */
        private boolean openExternalIntent(String action, Uri uri, int messageId) {
            lastUrl = uri.toString();

            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            } catch (Exception ex) {
                if (messageId != 0) {
                    Toast.makeText(getApplicationContext(), messageId, Toast.LENGTH_SHORT).show();
                }
            }

            return false;
        }

        /**
         * A true result means the WebView must not load the URL because it was handled or blocked
         * here, and false lets the WebView load it. The order of checks matters: app URIs, tel,
         * sms (only with external handling off), mailto, geo, market, vnd.youtube, external
         * handling, then the asset and blank-page cases.
         */
        private boolean handleUrl(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String urlText = uri.toString();

            if (UrlSchemeChecker.isAppUri(uri)) {
                if (!IntentHelper.openAppUri(Html33831.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlSchemeChecker.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                }

                lastUrl = uri.toString();
                return true;
            } else if ("tel".equals(scheme)) {
                // tel links become a dial URI with fixed options applied, and open the dialer
                // rather than placing a call.
                Uri number = UriParamHelper.applyOptions(UrlSchemeChecker.getDialUri(uri), 0x1538);
                openExternalIntent(Intent.ACTION_DIAL, number, R.string.dialer_not_available);
                return true;
            } else if (!externalHandlingEnabled && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                Uri data = UriParamHelper.applyOptions(uri, 0x1538);
                launchIntent(data, scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                openExternalIntent(Intent.ACTION_VIEW, UriParamHelper.applyOptions(uri, 0x152A), R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                openExternalIntent(Intent.ACTION_VIEW, UriParamHelper.applyOptions(uri, 0x152A), R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                openExternalIntent(Intent.ACTION_VIEW, UriParamHelper.applyOptions(uri, 0x1538), R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                openExternalIntent(Intent.ACTION_VIEW, UriParamHelper.applyOptions(uri, 0x1507), R.string.no_app_found_to_open_url);
                return true;
            } else if (externalHandlingEnabled) {
                String data = null;
                Uri parsedUri = null;

                try {
                    if (UrlSchemeChecker.shouldLoadInWebView(uri)) {
                        lastUrl = urlText;
                        return false;
                    }

                    parsedUri = UriParamHelper.toExternalUri(uri);
                    data = parsedUri.toString();

                    try {
                        IntentHelper.openInBrowser(view.getContext(), data);
                    } catch (ActivityNotFoundException ex) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }

                    lastUrl = data;
                    return true;
                } catch (Exception ex) {
                    if (UrlSchemeChecker.shouldLoadInWebView(uri)) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlSchemeChecker.formatDisplayUrl(UrlSchemeChecker.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
                    } else if (parsedUri != null) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlSchemeChecker.getDisplayUrl(parsedUri)), Toast.LENGTH_SHORT).show();
                        lastUrl = data;
                        return true;
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlSchemeChecker.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                    }
                }

                lastUrl = urlText;
                return true;
            } else if ("file:///android_asset/webkit/".equals(urlText)) {
                return false;
            } else if ("about:blank".equalsIgnoreCase(urlText)) {
                // A blank page after an external link: handle that link again or reload the last URL
                Uri newUri = Uri.parse(lastUrl);
                // If lastUrl has one of the schemes handled above, it goes back through handleUrl,
                // so tel:123 reopens the dialer. Any other lastUrl is loaded again in place of the
                // blank page.
                if (newUri != null) {
                    String newScheme = newUri.getScheme();
                    boolean shouldLoad = "andromo".equals(newScheme) ||
                            "tel".equals(newScheme) || "mailto".equals(newScheme) ||
                            "geo".equals(newScheme) || "market".equals(newScheme) || "vnd.youtube".equals(newScheme) ||
                            "sms".equals(newScheme) || "smsto".equals(newScheme);
                    if (shouldLoad) {
                        handleUrl(view, newUri);
                        return true;
                    }
                }

                view.loadUrl(lastUrl);
                return true;
            } else {
                // Any remaining URL is recorded and loaded by the WebView itself.
                lastUrl = urlText;
                return false;
            }
        }

        @Override
        @TargetApi(24)
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // API 24 and later deliver a request object; both overloads funnel into handleUrl so
            // their rules stay the same.
            Uri requestUri = request.getUrl();
            return handleUrl(view, requestUri);
        }

        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            Uri uri;

            // A null or empty URL is recorded and blocked by returning true, so nothing loads.
            if ((url != null) && !url.equals("")) {
                uri = Uri.parse(url);
            } else {
                lastUrl = url;
                return true;
            }

            return handleUrl(view, uri);
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public final void onLoadResource(WebView view, String url) {
        }

        @Override
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        }

        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Marks the load so a menu built mid-load also shows the spinner.
            pageLoading = true;
            showLoadingIndicator();
        }

        @Override
        public final void onPageFinished(WebView view, String url) {
            pageLoading = false;
            if (refreshItem != null) {
                MenuItemCompat.setActionView(refreshItem, null);
            }
            // Flushes cookies gathered by the finished page to storage.
            CookieSyncManager.getInstance().sync();
        }
    }

    /**
     * Answers WebView requests for more database space and for location access.
     */
    private final class ArchiveChromeClient extends WebChromeClient {
        @Override
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants double the estimated size: an estimate of 5 MB gives a 10 MB quota.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if (geolocationEnabled) {
                // Both fine and coarse location must already be granted to answer at once;
                // otherwise the callback and origin are parked until the permission result
                // arrives.
                if (ContextCompat.checkSelfPermission(Html33831.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
                        ContextCompat.checkSelfPermission(Html33831.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    pendingGeoCallback = callback;
                    pendingGeoOrigin = origin;

                    // With no rationale to show, the permissions are requested directly. Otherwise
                    // a dialog explains first: OK requests them, while Cancel or dismissing the
                    // dialog denies the page.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(Html33831.this, Manifest.permission.ACCESS_FINE_LOCATION)
                            && !ActivityCompat.shouldShowRequestPermissionRationale(Html33831.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        ActivityCompat.requestPermissions(Html33831.this, locationPermissions, 1);
                    } else {
                        String msg = getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener dlgListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Html33831.this, locationPermissions, 1);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                        break;
                                }
                            }
                        };
                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                            }
                        };

                        new AlertDialog.Builder(Html33831.this)
                                .setMessage(msg)
                                .setPositiveButton(android.R.string.ok, dlgListener)
                                .setNegativeButton(android.R.string.cancel, dlgListener)
                                .setOnCancelListener(cancelListener)
                                .create()
                                .show();
                    }
                } else {
                    // The final false means the grant is not kept for later prompts from this
                    // origin.
                    callback.invoke(origin, true, false);
                }
            } else {
                callback.invoke(origin, false, false);
            }
        }
    }

    /**
     * Requested together under request code 1, which onRequestPermissionsResult matches.
     */
    private static String[] locationPermissions = new String[]{
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };

    /**
     * Set by the geolocation prompt, then read and cleared in onRequestPermissionsResult.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 1 with a pending prompt is answered here. An empty result array counts
        // as denied, and a single denial denies, so [GRANTED, DENIED] gives false.
        if (requestCode == 1 && pendingGeoCallback != null && pendingGeoOrigin != null) {
            boolean allGranted = true;

            if (grantResults.length > 0) {
                for (int r : grantResults) {
                    if (r != PackageManager.PERMISSION_GRANTED) {
                        allGranted = false;
                        break;
                    }
                }
            } else {
                allGranted = false;
            }

            pendingGeoCallback.invoke(pendingGeoOrigin, allGranted, false);
            // Cleared so a later permission result cannot answer the same prompt twice.
            pendingGeoCallback = null;
            pendingGeoOrigin = null;
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
