/*
 * Decodes a base64 image string from a page into bytes or a stream.
 */
package site.obvoro.common.core.other;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Base64;

/**
 * 网页以 base64 传来的图片（可带 data:image/...;base64, 前缀）
 */
public class ImageBase64 {

    /** 图片的内容 */
    public byte[] getImageBytes(String imageStr) {
        // Drops everything up to the first comma, e.g. data:image/png;base64,AAAA decodes AAAA;
        // with no comma, indexOf gives -1 and the whole string is decoded.
        return Base64.getMimeDecoder().decode(imageStr.substring(imageStr.indexOf(',') + 1));
    }

    public InputStream getImageInputStream(String imageStr) {
        return new ByteArrayInputStream(getImageBytes(imageStr));
    }
}
