/*
 * Serializable record of one scheduled notification, written to and read from disk with Java
 * object streams. String fields use NONE and int fields use NOT_ASSIGNED to mean "not set", which
 * applyNotiSettings checks before applying each setting.
 */
package com.unity3d.plugin.notimanager;

import java.io.Serializable;

public class NotiData implements Serializable {
    /**
     * A fixed serialVersionUID keeps saved files readable across builds; changing it makes old
     * files fail with InvalidClassException, which readers handle by deleting them.
     */
    private static final long serialVersionUID = -5370949817310224773L;
    
    public static final String NONE = "NOT_ASSIGNED_STRING";
    public static final int NOT_ASSIGNED = -11111;
    
    /**
     * Saved files are numbered id*1000+n, so this value groups all files of one notification.
     */
    public int id = 0;
    public int rid;
    public int ridLarge = NOT_ASSIGNED;
    /**
     * Time in milliseconds since the epoch; the default means the notification fires at once.
     */
    public long notiTime = System.currentTimeMillis();  // epoch time (def. current)
    public int priority = 0;                        // -2:min , -1:low, 0: default, 1: high

    public boolean keep = false;
    public boolean oneTouch = true;
    public boolean beep = false;
    public boolean vibrate = false;
    public boolean showWhen = true;
    public String flashMessage = NONE;
    public String notiTitle = NONE;
    public String notiMessage = NONE;
    /**
     * Activity opened on tap; null means no tap action is attached.
     */
    public Class targetClass = null;
    
    public boolean onlyAlertOnce = false;
    
    public int lockScreenVisibility = NOT_ASSIGNED;  // VISIBILITY_SECRET, VISIBILITY_PRIVATE, VISIBILITY_PUBLIC 
    
    public String channelID = NONE;
    public String channelName = NONE;
    public String channelDescription = NONE;
    
    public boolean badge = true;
    
}
