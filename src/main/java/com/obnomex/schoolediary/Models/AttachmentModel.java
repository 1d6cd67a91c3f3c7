/*
 * Describes one attachment: a display name, a file extension, a remote URL and an encoded-content
 * string, all empty by default. Being Serializable lets AttachmentPhotoViewer receive a list of
 * these through an intent extra and pass each one to a page fragment.
 */
package com.obnomex.schoolediary.Models;

import java.io.Serializable;

public class AttachmentModel implements Serializable {

    private String name = "";
    private String extension = "";
    private String fileUrl = "";
    private String encodedString = "";

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getExtension() {
        return extension;
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }

    public String getEncodedString() {
        return encodedString;
    }

    public void setEncodedString(String encodedString) {
        this.encodedString = encodedString;
    }
}
