/*
 * Parses the request in the constructor: multipart form fields go into values and non-empty file
 * parts into files. setFieldName fills values from plain request parameters, which covers
 * non-multipart requests. upload then stores the kept files and records their public addresses per
 * field, so setFolderName and setFileType must be called before upload, and getFileList only after
 * it.
 */
package site.obvoro.common.core;

import cn.cerc.db.mongo.MongoOSS;
import cn.cerc.mis.core.IForm;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

/**
 * 读取 multipart 表单：setFieldName 所列的普通字段由 getValue 取值，upload 把文件存入文件存储
 * （folderName 之下），getFileList 取某一文件字段已存文件的地址（文件存储的网址 oss.host/文件名）
 */
public class FileUpload {
    private final HttpServletRequest request;
    /**
     * Form field values decoded as UTF-8, keyed by field name.
     */
    private final Map<String, String> values = new HashMap<>();
    /**
     * File parts awaiting upload; zero-size parts, such as an empty file input, are dropped in the
     * constructor.
     */
    private final List<FileItem> files = new ArrayList<>();
    /**
     * Public addresses of the stored files per file field, filled only by upload.
     */
    private final Map<String, List<FileInfo>> fileList = new HashMap<>();
    /**
     * With the default empty folder, stored addresses begin with a slash.
     */
    private String folderName = "";
    private String[] fileTypes = {};

    public FileUpload(IForm form) throws FileUploadException, IOException {
        this.request = form.getRequest();
        if (ServletFileUpload.isMultipartContent(request)) {
            ServletFileUpload upload = new ServletFileUpload(new DiskFileItemFactory());
            upload.setHeaderEncoding("UTF-8");
            for (FileItem item : upload.parseRequest(request)) {
                if (item.isFormField())
                    values.put(item.getFieldName(), item.getString("UTF-8"));
                else if (item.getSize() > 0)
                    files.add(item);
            }
        }
    }

    /** 要读取的普通字段：非 multipart 请求时由请求参数取值 */
    public void setFieldName(String... fields) {
        for (String field : fields)
            if (!values.containsKey(field) && request.getParameter(field) != null)
                values.put(field, request.getParameter(field));
    }

    public String getValue(String field) {
        return values.get(field);
    }

    public void setFolderName(String folderName) {
        this.folderName = folderName;
    }

    /** 允许的扩展名，如 ".jpg"，未设时不限 */
    public void setFileType(String... fileTypes) {
        this.fileTypes = fileTypes;
    }

    /** 存入各个允许类型的文件 */
    public void upload() throws IOException {
        for (FileItem item : files) {
            // Strips any client-side directory, so "C:\docs\a.JPG" becomes "a.JPG".
            String name = item.getName().replaceAll(".*[/\\\\]", "");
            boolean allowed = fileTypes.length == 0;
            for (String type : fileTypes)
                allowed |= name.toLowerCase().endsWith(type);
            if (!allowed)
                continue;
            // Example: folder "docs" and file "a.jpg" give "docs/<millis>-a.jpg", where the
            // millisecond prefix keeps repeated names apart.
            String address = String.format("%s/%s-%s", folderName, System.currentTimeMillis(), name);
            try (InputStream input = item.getInputStream()) {
                MongoOSS.upload(address, input, null);
            }
            fileList.computeIfAbsent(item.getFieldName(), key -> new ArrayList<>())
                    .add(new FileInfo(String.format("%s/%s", ObvoroOss.host(), address)));
        }
    }

    public List<FileInfo> getFileList(String field) {
        // Returns null when no file of that field was stored.
        return fileList.get(field);
    }

    public static class FileInfo {
        private final String address;

        public FileInfo(String address) {
            this.address = address;
        }

        public String getAddress() {
            return address;
        }
    }
}
