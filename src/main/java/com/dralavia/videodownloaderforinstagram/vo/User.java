/*
 * Keeps one in-memory copy of the user's settings, loaded from the private preferences file on
 * first use and reloaded when getInstance is given a different application context. Setters change
 * only this copy, and nothing reaches disk until save writes every stored field back, so a change
 * lasts only if save follows it. isDebugEnable lives only in memory.
 */
package com.dralavia.videodownloaderforinstagram.vo;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The user's settings, kept in the preferences file "user". Changes are stored by save(Context).
 */
public class User {
    /**
     * The single shared copy, replaced only by getInstance.
     */
    private static User instance;
    /**
     * The application context the current copy was loaded from, compared by reference in
     * getInstance.
     */
    private static Context loadedFrom;

    /** Debug switch for the ad test configs; not stored. */
    public boolean isDebugEnable = false;

    private String bigCard = "";
    private String full = "";
    private int currentModule = 0;
    private boolean guideFacebook = true;
    private boolean newUser = true;
    private boolean showRedDot = false;
    private boolean hasShowFacebookVideoDialog = false;
    /**
     * Empty by default, the same as the unset preference.
     */
    private String downloadDir = "";

    private User() {
    }

    /**
     * Loads the stored values once per application (a new application, as in a new process, loads
     * them again).
     */
    public static synchronized User getInstance(Context context) {
        // Comparing application contexts, not the caller itself, keeps one copy for all activities
        // and services of one application.
        Context app = context.getApplicationContext();
        // On the first call, or with another application context, a fresh copy is built, and
        // unsaved changes on the old copy are dropped.
        if (instance == null || loadedFrom != app) {
            instance = new User();
            instance.load(app);
            loadedFrom = app;
        }
        return instance;
    }

    private void load(Context context) {
        // Each default here matches the field's initial value, so a key that was never written
        // reads back as on a fresh install.
        SharedPreferences sp = context.getSharedPreferences("user", Context.MODE_PRIVATE);
        bigCard = sp.getString("bigCard", "");
        full = sp.getString("full", "");
        currentModule = sp.getInt("currentModule", 0);
        guideFacebook = sp.getBoolean("guideFacebook", true);
        newUser = sp.getBoolean("newUser", true);
        showRedDot = sp.getBoolean("showRedDot", false);
        hasShowFacebookVideoDialog = sp.getBoolean("hasShowFacebookVideoDialog", false);
        downloadDir = sp.getString("downloadDir", "");
    }

    /** Writes all stored fields. */
    public void save(Context context) {
        // apply writes to disk in the background; the in-memory preferences hold the new values at
        // once.
        context.getSharedPreferences("user", Context.MODE_PRIVATE).edit()
                .putString("bigCard", bigCard)
                .putString("full", full)
                .putInt("currentModule", currentModule)
                .putBoolean("guideFacebook", guideFacebook)
                .putBoolean("newUser", newUser)
                .putBoolean("showRedDot", showRedDot)
                .putBoolean("hasShowFacebookVideoDialog", hasShowFacebookVideoDialog)
                .putString("downloadDir", downloadDir)
                .apply();
    }

    public String getBigCard() {
        return bigCard;
    }

    public void setBigCard(String bigCard) {
        this.bigCard = bigCard;
    }

    public String getFull() {
        return full;
    }

    public void setFull(String full) {
        this.full = full;
    }

    /** 0 Instagram, 1 Facebook. */
    public int getCurrentModule() {
        return currentModule;
    }

    public void setCurrentModule(int currentModule) {
        this.currentModule = currentModule;
    }

    public boolean isGuideFacebook() {
        return guideFacebook;
    }

    public void setGuideFacebook(boolean guideFacebook) {
        this.guideFacebook = guideFacebook;
    }

    public boolean isNewUser() {
        return newUser;
    }

    public void setNewUser(boolean newUser) {
        this.newUser = newUser;
    }

    public boolean isShowRedDot() {
        return showRedDot;
    }

    public void setShowRedDot(boolean showRedDot) {
        this.showRedDot = showRedDot;
    }

    public boolean isHasShowFacebookVideoDialog() {
        return hasShowFacebookVideoDialog;
    }

    public void setHasShowFacebookVideoDialog(boolean hasShowFacebookVideoDialog) {
        this.hasShowFacebookVideoDialog = hasShowFacebookVideoDialog;
    }

    /** The chosen download folder; empty means the default folder. */
    public String getDownloadDir() {
        return downloadDir;
    }

    public void setDownloadDir(String downloadDir) {
        this.downloadDir = downloadDir;
    }
}
