// Replacement of the cn.cerc web framework's class of the same name: files kept in MongoDB GridFS
// (bucket "fs" of the settings' database), found by their name, e.g. "A001/<guid>.jpg".
package cn.cerc.db.mongo;

import cn.cerc.db.core.ServerConfig;

import com.mongodb.client.gridfs.GridFSBucket;
import com.mongodb.client.gridfs.GridFSBuckets;
import com.mongodb.client.gridfs.model.GridFSFile;
import com.mongodb.client.gridfs.model.GridFSUploadOptions;
import com.mongodb.client.model.Filters;

import org.bson.Document;

import java.io.InputStream;
import java.util.Optional;

public class MongoOSS {

    public static GridFSBucket bucket() {
        return GridFSBuckets.create(MongoConfig.getDatabase());
    }

    public static Optional<GridFSFile> findByName(String fileName) {
        return Optional.ofNullable(bucket().find(Filters.eq("filename", fileName)).first());
    }

    /** 以 fileName 存入文件；metadata 可为 null */
    public static void upload(String fileName, InputStream input, Document metadata) {
        bucket().uploadFromStream(fileName, input, new GridFSUploadOptions().metadata(metadata));
    }

    /** 删除文件：fileUrl 为文件名，或文件的网址（设定 oss.host 之后接 /文件名） */
    public static void delete(String fileUrl) {
        if (fileUrl == null || fileUrl.isEmpty())
            return;
        String host = ServerConfig.getInstance().getProperty("oss.host", "") + "/";
        String fileName = fileUrl.startsWith(host) ? fileUrl.substring(host.length()) : fileUrl;
        GridFSBucket bucket = bucket();
        for (GridFSFile file : bucket.find(Filters.eq("filename", fileName)))
            bucket.delete(file.getObjectId());
    }
}
