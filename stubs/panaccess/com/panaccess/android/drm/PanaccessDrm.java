// Stand-in for the Panaccess DRM library: no DRM service, so every stream lookup fails with a DrmException.
package com.panaccess.android.drm;

public class PanaccessDrm {
    private static final PanaccessDrm inst = new PanaccessDrm();

    public static PanaccessDrm getInst() {
        return inst;
    }

    public String getResponsibleServer() throws DrmException {
        throw new DrmException("No Panaccess DRM service");
    }

    public String getTopLevelStreamM3u8Url(String streamRequestUrl) throws DrmException {
        throw new DrmException("No Panaccess DRM service");
    }
}
