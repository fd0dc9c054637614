package com.lorriza.deagucnc;

import android.app.Application;

/**
 * The application object. FCMMessagingService sets these flags when a push brings new content
 * while the app is running, so that the screens reload their lists when they next show.
 */
public class AndromedaApplication extends Application {
    /**
     * Plain fields that are never saved, so a new process starts with all four false.
     */
    public boolean bRefresh = false;
    public boolean bRefreshBulletin = false;
    public boolean bRefreshBulletinToAll = false;
    public boolean bRefreshQna = false;
}
