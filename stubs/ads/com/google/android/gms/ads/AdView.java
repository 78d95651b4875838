/* Stand-in for the Google Mobile Ads SDK (not served here): only what MainActivity calls. */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/** The banner: a plain view, as no ad is fetched. */
public class AdView extends View {
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Empty here; the SDK fetches a banner.
     */
    public void loadAd(AdRequest request) {
    }
}
