/*
 * Defines negative integer error codes used by the app, each mapped to a localized message string
 * resource. getResourceString turns a code into an R.string id, and getString resolves that id
 * through a Context. getString returns null when a code has no message.
 */
package com.hm.randomslideshow;

import android.content.Context;

public class Errors {

    /**
     * CANCELED has no case in getResourceString, so getString returns null for it, just as it does
     * for any code not listed here.
     */
    public static final int CANCELED = -1000;
    public static final int GENERIC = -1;
    public static final int ACCESS_DENIED = -2;
    public static final int DIR_EMPTY = -3;
    public static final int NO_MEDIA = -4;
    public static final int NETWORK = -5;
    public static final int AUTHENTICATION_FAILED = -6;
    public static final int SHARE_NOT_FOUND = -7;
    public static final int NO_SHARES = -8;
    public static final int DIRECTORY_NOT_FOUND = -9;
    public static final int SMB_PIPE = -10;
    public static final int HOST_UNREACHABLE = -11;
    public static final int FILE_NOT_FOUND = -12;
    public static final int UNSUPPORTED_MEDIA_FORMAT = -13;


    public static String getString(Context ctx, int error) {
        int rid = getResourceString(error);
        // A return of -1 from getResourceString means no message, and it is checked before
        // ctx.getString, which cannot resolve it.
        if (rid == -1) return null;
        return ctx.getString(rid);
    }

    /**
     * Returns an R.string id for a known code, or -1 otherwise. That -1 is a resource-side marker
     * and is separate from GENERIC, which the switch maps to error_generic.
     */
    public static int getResourceString(int error) {
        switch (error) {
            case GENERIC:
                return R.string.error_generic;
            case ACCESS_DENIED:
                return R.string.error_access_denied;
            case DIR_EMPTY:
                return R.string.error_dir_empty;
            case NO_MEDIA:
                return R.string.error_dir_nomedia;
            case NETWORK:
                return R.string.error_network;
            case AUTHENTICATION_FAILED:
                return R.string.error_auth;
            case DIRECTORY_NOT_FOUND:
                return R.string.error_dir_not_exist;
            case SHARE_NOT_FOUND:
                return R.string.error_share_not_exist;
            case NO_SHARES:
                return R.string.error_no_shares;
            case SMB_PIPE:
                return R.string.error_smb_pipe;

            case HOST_UNREACHABLE:
                return R.string.error_host_unreachable;
            case FILE_NOT_FOUND:
                return R.string.error_file_not_found;
            case UNSUPPORTED_MEDIA_FORMAT:
                return R.string.error_unsupported_media_format;
        }
        // No resource for this error code
        return -1;
    }
}
