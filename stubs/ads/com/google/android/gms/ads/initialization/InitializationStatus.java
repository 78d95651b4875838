/* Stand-in for the Google Mobile Ads SDK (not served here): only what MainActivity calls. */
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
