/*
 * Static helpers that either build intents or start them; only openWithFallback and openAppUri
 * catch ActivityNotFoundException, so it reaches callers of openInBrowser. The two build flags are
 * compile-time constants read through isAmazonBuild and isAlternativeStore.
 */
package com.fenmevia.muhammadthahaaljunayd;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Builds and starts the intents that leave the app: store links, the browser, app links and the
 * schemes the HTML archive hands out. The build flags say which store this build is for.
 */
public final class IntentHelper {

    static final boolean AMAZON_BUILD = false;
    static final boolean ALTERNATIVE_STORE = false;

    private IntentHelper() {
    }

    public static boolean isAmazonBuild() {
        return AMAZON_BUILD;
    }

    public static boolean isAlternativeStore() {
        return ALTERNATIVE_STORE;
    }

    /** "details?id=a.b&hl=en" gives "a.b"; a sublink without an id gives "". */
    public static String extractPackageName(String sublink) {
        // Takes the text after the first 'id=' up to the next '&', or to the end when there is
        // none.
        int start = sublink.indexOf("id=");
        if (start < 0) return "";
        start += 3;
        int end = sublink.indexOf('&', start);
        return end < 0 ? sublink.substring(start) : sublink.substring(start, end);
    }

    /** The alternative store's link for the sublink's package, or null without a package. */
    public static String getStoreLink(Context context, String sublink) {
        String packageName = extractPackageName(sublink);
        // The context argument is not used; an empty package name gives null.
        return packageName.length() > 0 ? "market://details?id=" + packageName : null;
    }

    /** Views uri; when no app takes it, views fallback instead. */
    public static void openWithFallback(Context context, String uri, String fallback) {
        try {
            context.startActivity(viewIntent(context, uri));
        } catch (ActivityNotFoundException e) {
            // If the fallback has no handler either, that ActivityNotFoundException propagates to
            // the caller.
            context.startActivity(viewIntent(context, fallback));
        }
    }

    public static void openInBrowser(Context context, String url) {
        Intent intent = viewIntent(context, url);
        // BROWSABLE limits the match to activities that declare that category.
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        context.startActivity(intent);
    }

    /** smsto: opens a message to send; other schemes are viewed. */
    public static Intent createIntent(Uri uri, String scheme) {
        // SENDTO with an smsto: URI opens a message composer addressed to the URI's recipient.
        return new Intent("smsto".equals(scheme) ? Intent.ACTION_SENDTO : Intent.ACTION_VIEW, uri);
    }

    /**
     * An app link names one of the app's screens by its host, and the page to open there by its
     * path; false when there is none.
     */
    public static boolean openAppUri(Activity activity, Uri uri) {
        String host = uri.getHost();
        if (host == null || host.length() == 0) return false;
        try {
            // The host is taken as a simple class name in the app's package, so host
            // PlayerActivity resolves to the package name plus '.PlayerActivity'; the path,
            // possibly null, goes in the NAVIGATION_PAGE extra.
            Class<?> screen = Class.forName(activity.getPackageName() + "." + host);
            activity.startActivity(new Intent(activity, screen).putExtra("com.fenmevia.muhammadthahaaljunayd.NAVIGATION_PAGE", uri.getPath()));
            return true;
        } catch (ClassNotFoundException | ActivityNotFoundException e) {
            return false;
        }
    }

    private static Intent viewIntent(Context context, String uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        // Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from a non-Activity
        // context.
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }
}
