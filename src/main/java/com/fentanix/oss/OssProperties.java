/*
 * Holds the settings under the oss prefix, which Spring binds through the setters; the test
 * supplies them as oss.location and oss.root-url, relaxed binding mapping root-url onto rootUrl.
 */
package com.fentanix.oss;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * 存储设置：location 为本地存储根目录，rootUrl 为返回的文件 URI 中替换 location 的公共前缀。
 */
@ConfigurationProperties(prefix = "oss")
public class OssProperties {

    private String location;

    private String rootUrl;

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getRootUrl() {
        return rootUrl;
    }

    public void setRootUrl(String rootUrl) {
        this.rootUrl = rootUrl;
    }
}
