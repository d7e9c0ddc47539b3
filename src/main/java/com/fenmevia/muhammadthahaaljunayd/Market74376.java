/*
 * Opens the store page named by the Market74376_sublink string, picking the link form for the
 * build's store and passing a direct link plus a web fallback to IntentHelper.openWithFallback.
 */
package com.fenmevia.muhammadthahaaljunayd;

import android.content.Context;
import android.widget.Toast;

public class Market74376 {
    public void runIntent(Context context) {
        String sublink = context.getApplicationContext().getResources().getString(R.string.Market74376_sublink);

        // Amazon builds need a package name taken from the sublink; without one, a toast is shown
        // and nothing opens.
        if (IntentHelper.isAmazonBuild()) {
            String packageName = IntentHelper.extractPackageName(sublink);
            if (packageName.length() > 0) {
                IntentHelper.openWithFallback(context, "amzn://apps/" + packageName, "http://www.amazon.com/gp/mas/dl/" + packageName);
            } else {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        } else if (IntentHelper.isAlternativeStore()) {
            String storeLink = IntentHelper.getStoreLink(context, sublink);
            if (storeLink != null && !storeLink.equals("")) {
                IntentHelper.openWithFallback(context, storeLink, storeLink);
            }
        } else {
            String webAddress;

            if (sublink.startsWith("details?") || sublink.startsWith("developer?")) {
				webAddress = "http://play.google.com/store/apps/" + sublink;
			} else if (sublink.startsWith("dev?")) {
				webAddress = "https://play.google.com/store/apps/" + sublink;
			} else {
				webAddress = "http://play.google.com/store/" + sublink;
			}

			IntentHelper.openWithFallback(context, "market://" + sublink, webAddress);
        }
    }
}
