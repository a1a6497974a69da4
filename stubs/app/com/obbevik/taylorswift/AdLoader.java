/*
 * STAND-IN (stubs/): replaces the ad network's loader for this project.
 * It loads and shows no ad; the screen's ad container is kept empty and hidden.
 */
package com.obbevik.taylorswift;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network: shows no ad.
 */
public class AdLoader {

    private AdLoader() {
    }

    /**
     * Would load a content ad into the container; here the container stays empty and hidden.
     */
    public static void loadContentAd(Activity activity, LinearLayout container) {
        if (container != null) {
            container.removeAllViews();
            container.setVisibility(View.GONE);
        }
    }

    /**
     * Would refresh the loaded ad; there is none, so nothing to do.
     */
    public static void refresh() {
    }
}
