/*
 * Mutable bean describing a stored file. Every field stays null until its setter is called, and no
 * setter validates anything. The file and absolutePath fields are set independently, so nothing
 * here keeps them consistent.
 */
package com.fentanix.oss.vo;

import java.io.File;

/**
 * 本地存储的文件信息
 */
public class FileInfo {

    private File file;

    private String type;

    private String absolutePath;

    private String originalName;

    private String uri;

    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getAbsolutePath() {
        return absolutePath;
    }

    public void setAbsolutePath(String absolutePath) {
        this.absolutePath = absolutePath;
    }

    public String getOriginalName() {
        return originalName;
    }

    public void setOriginalName(String originalName) {
        this.originalName = originalName;
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }
}
