// A plain stand-in for the outside ad service (com.zjsoft), not the real one.
package com.zjsoft.vk;

/**
 * VK format names as the ad config strings use them: all "vk".
 */
public class a {
    public static final String a = "vk";
    public static final String b = "vk";
    public static final String c = "vk";
}
