package com.hm.randomslideshow;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

/**
 * Wraps the app's default SharedPreferences and defines the keys stored in it.
 */
public class SlideshowSettings {
    // Key for whether or not to use large (fullscreen) mode.
    public static final String USE_LARGE_MODE = "USE_LARGE_MODE";
    // Key for whether or not to use tap to advance functionality for image files.
    public static final String IMAGE_TAP_PREF = "image_tap_pref";
    // Key for whether tap is bidirectional or not.
    public static final String IMAGE_BIDIRECTIONAL_PREF = "image_bidirectional_pref";
    // Key for whether or not to use tap to advance functionality for video files.
    public static final String VIDEO_TAP_PREF = "video_tap_pref";
    // Key for whether tap is bidirectional or not.
    public static final String VIDEO_BIDIRECTIONAL_PREF = "video_bidirectional_pref";

    // Key for whether or not to use image gesture events
    public static final String IMAGE_GESTURE_PREF = "image_gesture_pref";
    // Key for whether or not to use video gesture events
    public static final String VIDEO_GESTURE_PREF = "video_gesture_pref";
    // Key for whether or not to allow left direction gesture/tap.
    public static final String ALLOW_DIRECTION_LEFT_PREF = "allow_direction_left_pref";

    // Key for the SMB server host (hostname or IP address).
    public static final String SMB_HOST = "smb_host";
    // Key for the SMB username (unused if anonymous).
    public static final String SMB_USERNAME = "smb_username";
    // Key for the SMB password (unused if anonymous).
    public static final String SMB_PASSWORD = "smb_password";
    // Key for the SMB port (445 by default).
    public static final String SMB_PORT = "smb_port";
    // Key for whether the SMB server is accessed with anonymous login.
    public static final String SMB_ANONYMOUS = "smb_anonymous";

    static final int DEFAULT_SMB_PORT = 445;

    private static SlideshowSettings singleton = null;
    private final SharedPreferences preferences;

    private SlideshowSettings(Context c) {
        // Only the Context from the first getSingleton call is used; contexts passed in later
        // calls are ignored.
        preferences = PreferenceManager.getDefaultSharedPreferences(c);
    }

    /**
     * Returns a singleton of this class
     * @param c - The context, used to initialize the preferences.
     */
    public static SlideshowSettings getSingleton(Context c) {
        if (singleton == null)
            singleton =  new SlideshowSettings(c);
        return singleton;
    }

    /**
     * Gets an access to the underlying SharedPreferences instance.
     */
    public SharedPreferences getPreferences() {
        return preferences;
    }

    /**
     * Gets whether or not use fullscreen large mode.
     * @param image - Whether to get value for image.
     * @param video - Whether to get value for video.
     * @param smb - Whether to get value for smb.
     * @return The value retrieved from preferences.
     */
    public boolean getUseLargeMode(boolean image, boolean video, boolean smb) {
        // The key is USE_LARGE_MODE plus a suffix, with image taking precedence over video and
        // video over smb. For example, (false, true, true) reads "USE_LARGE_MODE_VID". Image and
        // video default to true, while smb and the bare key default to false.
        String key = USE_LARGE_MODE;
        boolean isDefaultTrue = true;
        if (image) {
            key += "_IMG";
        } else if (video) {
            key += "_VID";
        } else {
            if (smb) {
                key += "_SMB";
            }
            isDefaultTrue = false;
        }
        return preferences.getBoolean(key, isDefaultTrue);
    }

    /**
     * Sets whether or not to use fullscreen large mode.
     * @param value - The value to set.
     * @param image - Whether to set value for image.
     * @param video - Whether to set value for video.
     * @param smb - Whether to set value for smb.
     */
    public void setUseLargeMode(boolean image, boolean video, boolean smb, boolean value) {
        SharedPreferences.Editor editor = preferences.edit();
        // Uses the same suffix precedence as getUseLargeMode, so a write lands on the key that the
        // matching read uses.
        String key = USE_LARGE_MODE;
        if (image) {
            key += "_IMG";
        } else if (video) {
            key += "_VID";
        } else if (smb) {
            key += "_SMB";
        }
        editor.putBoolean(key, value);
        editor.apply();
    }

    /**
     * Gets whether to use tap to advance functionality for images.
     */
    public boolean useImageTap() {
        return preferences.getBoolean(IMAGE_TAP_PREF, false);
    }

    /**
     * Gets whether image tap is bidirectional or not.
     */
    public boolean bidirectionalImageTap() {
        return preferences.getBoolean(IMAGE_BIDIRECTIONAL_PREF, false);
    }

    /**
     * Gets whether to use tap to advance functionality on video files.
     */
    public boolean useVideoTap() {
        return preferences.getBoolean(VIDEO_TAP_PREF, false);
    }

    /**
     * Gets whether video tap is bidirectional or not.
     */
    public boolean bidirectionalVideoTap() {
        return preferences.getBoolean(VIDEO_BIDIRECTIONAL_PREF, false);
    }

    /**
     * Gets whether to use image gesture event or not.
     */
    public boolean useImageGesture() {
        // Gestures default to on, while tap, bidirectional tap and left direction default to off.
        return preferences.getBoolean(IMAGE_GESTURE_PREF, true);
    }


    /**
     * Gets whether to use video gesture event or not.
     */
    public boolean useVideoGesture() {
        return preferences.getBoolean(VIDEO_GESTURE_PREF, true);
    }


    /**
     * Gets whether to allow direction advancement leftwards or not.
     */
    public boolean allowDirectionLeft() {
        return preferences.getBoolean(ALLOW_DIRECTION_LEFT_PREF, false);
    }

    /**
     * Gets the smb host (hostname/IP).
     * @return The smb host (hostname/IP).
     */
    public String getSmbHost() {
        // An empty string means no host has been stored.
        return preferences.getString(SMB_HOST, "");
    }

    /**
     * Gets the username to use. Ignored if anonymous.
     * @return The username string.
     */
    public String getSmbUsername() {
        return preferences.getString(SMB_USERNAME, "");
    }

    /**
     * Gets the password to use. Ignored if anonymous.
     * @return The password string.
     */
    public String getSmbPassword() {
        return preferences.getString(SMB_PASSWORD, "");
    }

    /**
     * Gets the SMB port on which the server listens.
     * @return The port number used by the SMB server.
     */
    public int getSmbPort() {
        // The port is stored as a string, matching setSmbConfig. "abc", "0" and "-5" all fall back
        // to 445, and "8445" gives 8445. Values above 65535 are returned unchanged.
        String portStr = preferences.getString(SMB_PORT, String.valueOf(DEFAULT_SMB_PORT));
        int portVal;
        try {
            portVal = Integer.parseInt(portStr);
        } catch (NumberFormatException e) {
            return DEFAULT_SMB_PORT;
        }
        if (portVal <= 0) {
            return DEFAULT_SMB_PORT;
        }
        return portVal;
    }

    /**
     * Gets whether the SMB server is accessed with anonymous login.
     * @return Whether anonymous login is used.
     */
    public boolean isSmbAnonymous() {
        return preferences.getBoolean(SMB_ANONYMOUS, false);
    }

    /**
     * Sets the SMB server information.
     * @param host - The server's host (hostname/IP).
     * @param port - The server's port.
     * @param anonymous - Whether to use anonymous login.
     * @param username - The username. Ignored if anonymous.
     * @param password - The password. Ignored if anonymous.
     */
    public void setSmbConfig(String host, String username, String password, int port, boolean anonymous) {
        // All fields go through one editor, so they are applied together. apply updates memory at
        // once and writes to disk asynchronously.
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(SMB_HOST, host);
        editor.putString(SMB_PORT, String.valueOf(port));
        editor.putBoolean(SMB_ANONYMOUS, anonymous);
        // Anonymous login overwrites any stored credentials with empty strings, so switching back
        // to a login requires entering them again.
        if (anonymous) {
            editor.putString(SMB_USERNAME, "");
            editor.putString(SMB_PASSWORD, "");
        } else {
            editor.putString(SMB_USERNAME, username);
            editor.putString(SMB_PASSWORD, password);
        }
        editor.apply();
    }
}
