/*
 * Stores uploads on disk as location/bucket/yyyyMMdd/hexName.ext and maps between disk paths and
 * public URIs by swapping the configured location for rootUrl. saveMultipartFile takes a name from
 * newName and a checked, created folder path from getAbsolutePath, writes the upload and returns a
 * FileInfo; getFile reverses the mapping and recovers the original name with parserName, and
 * remove deletes what getFile resolves. isInsideLocation confines both directions to the storage
 * root.
 */
package com.fentanix.oss.service;

import com.fentanix.oss.OssProperties;
import com.fentanix.oss.vo.FileInfo;
import com.fentanix.util.general.Encodes;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.MessageFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

@Service
public class ObjectService {

    @Resource
    private OssProperties ossProperties;

    /**
     * 根据URL获取本地文件
     *
     * @param uri URL
     */
    public FileInfo getFile(String uri) {
        if (StringUtils.isBlank(uri)) {
            return null;
        }
        // Every occurrence of rootUrl in the URI is replaced by location, turning a URI built by
        // saveMultipartFile back into its disk path.
        String absolutePath = uri.replace(ossProperties.getRootUrl(), ossProperties.getLocation());
        File file = new File(absolutePath);
        // Containment is checked first, so a URI resolving outside the storage root is treated
        // like a missing file.
        if (!isInsideLocation(ossProperties.getLocation(), file) || !file.exists()) {
            return null;
        }
        FileInfo fileInfo = new FileInfo();
        fileInfo.setFile(file);
        // Stored names keep the uploaded extension, so this matches the extension of the original
        // name.
        fileInfo.setType(file.getName().substring(file.getName().lastIndexOf(".") + 1));
        fileInfo.setAbsolutePath(absolutePath);
        fileInfo.setOriginalName(parserName(file.getName()));
        fileInfo.setUri(uri);
        return fileInfo;
    }

    /**
     * 存储MultipartFile对象
     */
    public FileInfo saveMultipartFile(String bucket, MultipartFile uploadFile) throws IOException {
        // Nothing is written for an empty upload; the null tells the caller that nothing was
        // stored.
        if (uploadFile.isEmpty()) {
            return null;
        }
        // 新的文件名
        String name = newName(uploadFile.getOriginalFilename());
        // 文件路径默认按日期生成开辟的文件夹
        String absolutePath = getAbsolutePath(ossProperties.getLocation(), bucket, name);
        File targetFile = new File(absolutePath);
        if (!targetFile.exists()) {
            targetFile.createNewFile();
        }
        uploadFile.transferTo(targetFile);

        FileInfo fileInfo = new FileInfo();
        fileInfo.setFile(targetFile);
        fileInfo.setOriginalName(uploadFile.getOriginalFilename());
        fileInfo.setType(fileInfo.getOriginalName().substring(fileInfo.getOriginalName().lastIndexOf(".") + 1));
        fileInfo.setAbsolutePath(absolutePath);
        // Inverse of the mapping in getFile: the location prefix becomes rootUrl.
        fileInfo.setUri(fileInfo.getAbsolutePath().replace(ossProperties.getLocation(), ossProperties.getRootUrl()));

        return fileInfo;
    }

    /**
     * 编码文件名
     *
     * @param fileName 文件名
     */
    public String newName(String fileName) {
        // A blank name is encoded as an empty one, so the stored name is never empty and never
        // lands on the date folder itself.
        if (StringUtils.isBlank(fileName)) {
            fileName = "";
        }
        // For "a.txt", type is "txt". The result is hex("a.txt~>!" + millis) + ".txt".
        String type = fileName.substring(fileName.lastIndexOf(".") + 1, fileName.length());
        String name = MessageFormat.format("{0}~>!{1}", fileName, String.valueOf(System.currentTimeMillis()));
        try {
            return MessageFormat.format("{0}.{1}", Encodes.encodeHex(name.getBytes("UTF-8")), type);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return fileName;
        }
    }

    /**
     * 解析新文件名
     */
    public String parserName(String name) {
        // The name must contain a dot; otherwise lastIndexOf gives -1 and substring throws
        // StringIndexOutOfBoundsException.
        String hexName = name.substring(0, name.lastIndexOf("."));
        byte[] bytes = Encodes.decodeHex(hexName);
        String decoded = null;
        try {
            decoded = new String(bytes, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        if (decoded != null) {
            String[] parts = decoded.split("~>!");
            // Exactly two parts means name~>!millis; an original name containing the separator
            // gives more parts, and the stored name is returned unchanged.
            if (parts != null && parts.length == 2) {
                return parts[0];
            }
        }
        return name;
    }

    /**
     * 获取文件路径
     *
     * @param location 文件路径
     * @param bucket   存储空间，根目录
     * @param fileName 文件名
     * @throws IOException
     */
    public String getAbsolutePath(String location, String bucket, String fileName) throws IOException {
        // 当前时间
        DateTimeFormatter dateformatter = DateTimeFormatter.ofPattern("yyyyMMdd");
        // For location /data, bucket img and name n.txt this gives /data/img/<yyyyMMdd>/n.txt.
        String absolutePath = MessageFormat.format("{0}/{1}/{2}/{3}", location, bucket, LocalDate.now().format(dateformatter), fileName);
        File file = new File(absolutePath);
        // A bucket such as ../x resolves above the root and is rejected before any directory is
        // created.
        if (!isInsideLocation(location, file)) {
            throw new IOException("Path is outside the storage location: " + absolutePath);
        }
        // Creates the bucket and date folders as needed.
        Files.createParentDirs(file);
        return absolutePath;
    }

    /**
     * 判断文件是否位于存储根目录之内
     */
    private boolean isInsideLocation(String location, File file) {
        try {
            // Canonical paths resolve .. segments and symbolic links, so the comparison is made on
            // real locations.
            String base = new File(location + "/").getCanonicalPath();
            String target = file.getCanonicalPath();
            // The trailing separator stops a root of /data from accepting /data2/x.
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.equals(base) || target.startsWith(prefix);
        } catch (IOException e) {
            // A path that cannot be canonicalized is treated as outside.
            return false;
        }
    }

    public void remove(String url) {
        if (StringUtils.isBlank(url)) {
            return;
        }
        // getFile gives null for absent files and paths outside the root, so only files inside the
        // root are deleted.
        FileInfo file = getFile(url);
        if (file == null) {
            return;
        }
        if (file.getFile().exists()) {
            file.getFile().delete();
        }
    }
}
