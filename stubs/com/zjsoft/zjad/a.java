// A plain stand-in for the outside ad service (com.zjsoft), not the real one.
package com.zjsoft.zjad;

/**
 * Self-promotion format names as the ad config strings use them: all "s".
 */
public class a {
    public static final String a = "s";
    public static final String b = "s";
}
