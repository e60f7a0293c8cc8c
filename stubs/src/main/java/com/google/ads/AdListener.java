/* Stand-in for the old AdMob SDK (com.google.ads), which no registry serves: it serves no ad.
 * Only the members the app calls. Not the real library. */
package com.google.ads;

public interface AdListener {
    void onReceiveAd(Ad ad);

    void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode error);

    void onPresentScreen(Ad ad);

    void onDismissScreen(Ad ad);

    void onLeaveApplication(Ad ad);
}
