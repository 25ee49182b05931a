// Replacement of the absent API client library com.telraren.eitvcloudapi: DownloadInfo.
package com.telraren.eitvcloudapi.model.downloads;

import com.telraren.eitvcloudapi.model.GeneralMediaInfo;
import java.io.Serializable;

public class DownloadInfo implements Serializable {
    public GeneralMediaInfo mediaInfo;
    public String path;
    public int status, downloadedPercentage;
    public long expirationDate;
    public boolean tvod_enabled, donation_enabled;
}
