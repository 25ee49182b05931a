// Stand-in for the Panaccess DRM library's DrmException: a failed DRM call.
package com.panaccess.android.drm;

public class DrmException extends Exception {

    public DrmException(String message) {
        super(message);
    }
}
