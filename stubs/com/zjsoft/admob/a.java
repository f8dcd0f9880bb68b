// A plain stand-in for the outside ad service (com.zjsoft), not the real one.
package com.zjsoft.admob;

/**
 * AdMob format names as the ad config strings use them.
 */
public class a {
    /** List native (same "a-n" name as the card's native). */
    public static final String b = "a-n";
    /** Native card. */
    public static final String c = "a-n";
    /** Interstitial. */
    public static final String d = "a-i";
}
