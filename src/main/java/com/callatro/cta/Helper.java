/*
 * Keeps the session and line choice as plain fields on the single Application instance. A value
 * set by one screen is therefore visible to every later screen for as long as the process lives.
 */
package com.callatro.cta;

import android.app.Application;

/**
 * The application object (android:name in the manifest) that every screen casts
 * getApplicationContext() to. It holds who is signed in and which line is chosen, and the address
 * of the REST service.
 */
public class Helper extends Application {
    /**
     * Until they are set, userName and lineName are null, userId and lineId are 0, and admin is
     * false.
     */
    private String userName;
    private int userId;
    private int lineId;
    private String lineName;
    private boolean admin;

    /**
     * The service_url setting, ending in "/"; screens append the call's name.
     */
    public String getServiceURL() {
        // Read from the resources on every call rather than cached.
        return getString(R.string.service_url);
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public int getLineId() {
        return lineId;
    }

    public void setLineId(int lineId) {
        this.lineId = lineId;
    }

    public String getLineName() {
        return lineName;
    }

    public void setLineName(String lineName) {
        this.lineName = lineName;
    }

    public boolean isAdmin() {
        return admin;
    }

    public void setAdmin(boolean admin) {
        this.admin = admin;
    }
}
