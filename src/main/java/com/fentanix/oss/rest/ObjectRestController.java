/*
 * Accepts multipart uploads under /oss, stores each through ObjectService into a bucket directory
 * and reports the stored file's details, and deletes stored objects by an encoded URI. Every
 * upload handler delegates to save, which turns the FileInfo from saveMultipartFile into a map
 * wrapped by ResponseResult.success; the DELETE handler decodes its path variable and hands the
 * URI to ObjectService.remove.
 */
package com.fentanix.oss.rest;

import com.fentanix.core.web.ResponseResult;
import com.fentanix.oss.OssProperties;
import com.fentanix.oss.service.ObjectService;
import com.fentanix.oss.vo.FileInfo;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Base64;
import java.util.Map;

import javax.annotation.Resource;

import org.apache.commons.codec.binary.StringUtils;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.commons.CommonsMultipartFile;

/**
 * POST and PUT behave the same. Routes without a bucket store into the "fentanix" bucket.
 */
@RestController
@RequestMapping("/oss")
@EnableConfigurationProperties(OssProperties.class)
public class ObjectRestController {

    private final String DEFAULT_BUCKET = "fentanix";

    @Resource
    private OssProperties ossProperties;

    @Resource
    private ObjectService objectService;


    @PostMapping(value = "/{bucket}", consumes = "multipart/form-data")
    public ResponseResult<Map> postToBucket(@PathVariable("bucket") String bucket, @RequestParam("file") CommonsMultipartFile file) {
        return ResponseResult.success(save(bucket, file));
    }

    @PutMapping(value = "/{bucket}", consumes = "multipart/form-data")
    public ResponseResult<Map> putToBucket(@PathVariable("bucket") String bucket, @RequestParam("file") CommonsMultipartFile file) {
        return ResponseResult.success(save(bucket, file));
    }

    @PostMapping(consumes = "multipart/form-data")
    public ResponseResult<Map> postToDefaultBucket(@RequestParam("file") CommonsMultipartFile file) {
        return ResponseResult.success(save(DEFAULT_BUCKET, file));
    }

    @PutMapping(consumes = "multipart/form-data")
    public ResponseResult<Map> putToDefaultBucket(@RequestParam("file") CommonsMultipartFile file) {
        return ResponseResult.success(save(DEFAULT_BUCKET, file));
    }

    /**
     * Always returns a map and never null. It is empty when the upload is empty. An IOException,
     * such as a bucket that leads outside the storage root, is thrown on, so the request fails.
     */
    Map save(String bucket, CommonsMultipartFile file) {
        Map<String, Comparable> ret = Maps.newHashMap();
        try {
            // Returns null for an empty upload, and throws IOException when the bucket resolves
            // outside the storage location.
            FileInfo localFile = objectService.saveMultipartFile(bucket, file);
            // 空文件不会被存储
            if (localFile == null) {
                return ret;
            }
            ret.put("oldName", localFile.getOriginalName());
            // The hex-encoded name on disk, not the uploaded name.
            ret.put("newName", localFile.getFile().getName());
            // Size in bytes, read from the written file on disk.
            ret.put("fileSize", localFile.getFile().length());
            // The public URI; the DELETE route expects this same value, Base64 URL-encoded.
            ret.put("filePath", localFile.getUri());
            // Text after the last dot of the uploaded name, or the whole name when it has no dot.
            ret.put("fileType", localFile.getType());
        } catch (IOException e) {
            // Wrapping in an unchecked exception lets save be called from handlers that declare no
            // checked exceptions.
            throw new UncheckedIOException(e);
        }
        return ret;
    }

    @DeleteMapping("/{url}")
    public ResponseResult remove(@PathVariable("url") String url){
        // URL-safe Base64 lets a URI containing slashes travel as one path segment; malformed
        // input makes the decoder throw IllegalArgumentException.
        url = StringUtils.newStringUtf8(Base64.getUrlDecoder().decode(url));
        // Blank, unresolvable or out-of-root URIs are ignored, so success is returned either way.
        objectService.remove(url);
        return ResponseResult.success();
    }
}
