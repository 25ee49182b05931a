// Replacement of the absent API client library com.telraren.eitvcloudapi: UploadData.
package com.telraren.eitvcloudapi.model;

import java.io.Serializable;

public class UploadData implements Serializable {
    public String fileFancyName, filePath, type, byteArrayFileUri;
    public byte[] fileByteArray;

    /** An empty uri means there is no file content to read. */
    public UploadData(String fileFancyName, String filePath, String type, String byteArrayFileUri) {
        this.fileFancyName = fileFancyName;
        this.filePath = filePath;
        this.type = type;
        this.byteArrayFileUri = byteArrayFileUri == null || byteArrayFileUri.isEmpty() ? null : byteArrayFileUri;
    }

    public String getFileFancyName() { return fileFancyName; }
    public void setFileFancyName(String fileFancyName) { this.fileFancyName = fileFancyName; }
    public void setFilePath(String filePath) { this.filePath = filePath; }
    public void setType(String type) { this.type = type; }
    public String getByteArrayFileUri() { return byteArrayFileUri; }
    public void setByteArrayFileUri(String byteArrayFileUri) { this.byteArrayFileUri = byteArrayFileUri; }
    public void setFileByteArray(byte[] fileByteArray) { this.fileByteArray = fileByteArray; }
}
