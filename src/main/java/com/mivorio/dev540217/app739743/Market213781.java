/*
 * Opens the store page named by the Market213781_sublink resource, choosing Amazon,
 * alternate-store or Google Play link forms through MarketLauncher.
 */
package com.mivorio.dev540217.app739743;

import android.content.Context;
import android.widget.Toast;

public class Market213781 {
	public void runIntent(Context context) {
		String path_Market213781 = context.getApplicationContext().getResources().getString(R.string.Market213781_sublink);
		
		if (MarketLauncher.isAmazonStore()) {
			String id = MarketLauncher.toAmazonPath(path_Market213781);
			if (id.length() > 0) {
				MarketLauncher.openLink(context, "amzn://apps/" + id, "http://www.amazon.com/gp/mas/dl/" + id);
			} else {
				Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
			}
		} else if (MarketLauncher.isAlternateStore()) {
			String link = MarketLauncher.getStoreLink(context, path_Market213781);
			if(link != null && !link.equals("")){
				MarketLauncher.openLink(context, link, link);
			}
		} else {
			// The market-scheme link is the path unchanged; the web link uses the http apps prefix
			// for "details?" and "developer?", the https apps prefix for "dev?", and the plain
			// http store prefix for anything else.
			MarketLauncher.openLink(context, "market://" + path_Market213781, !(path_Market213781.startsWith("details?") || path_Market213781.startsWith("developer?")) ? path_Market213781.startsWith("dev?") ? "https://play.google.com/store/apps/" + path_Market213781 : "http://play.google.com/store/" + path_Market213781 : "http://play.google.com/store/apps/" + path_Market213781);
		}
	}
}
