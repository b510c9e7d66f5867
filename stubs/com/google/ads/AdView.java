/* Stand-in for the legacy AdMob SDK, which is not built here: no ad ever loads. */
package com.google.ads;

import android.app.Activity;
import android.view.View;

/** An empty view in the banner's place. */
public class AdView extends View implements Ad {
	public AdView(Activity activity, AdSize size, String adUnitId) {
		super(activity);
	}

	public void loadAd(AdRequest request) {
	}

	public void setAdListener(AdListener listener) {
	}

	public void destroy() {
	}
}
