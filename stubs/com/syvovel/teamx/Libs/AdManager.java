/*
 * Stand-in for the ad service, which is not rebuilt here: it lets both screens make and call their
 * AdManager as they do, and shows no ad.
 */
package com.syvovel.teamx.Libs;

import android.app.Activity;

public class AdManager {
    private Activity activity;

    public AdManager(Activity activity) {
        this.activity = activity;
    }

    public void loadAds() {
        // The ad service is not rebuilt: no ad is loaded or shown.
    }
}
