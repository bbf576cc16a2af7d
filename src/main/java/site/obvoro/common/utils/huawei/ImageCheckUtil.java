/*
 * Decodes a base64 image string to bytes, sends them to the image check service, and throws
 * WorkingException unless the service answers exactly pass.
 */
package site.obvoro.common.utils.huawei;

import cn.cerc.db.core.IHandle;

import outside.imagecheck.ImageCheckServer;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.other.ImageBase64;

/**
 * 图片内容审核：上传的图片先经审核服务（outside.imagecheck.ImageCheckServer）
 */
public class ImageCheckUtil {

    /** base64 的图片未通过审核时抛出 WorkingException */
    public static void checkImageStr(IHandle handle, String imageStr) throws WorkingException {
        // Writing "pass".equals(...) with the literal first also treats a null reply as a failure.
        if (!"pass".equals(ImageCheckServer.check(new ImageBase64().getImageBytes(imageStr))))
            throw new WorkingException("图片未通过审核，请更换图片");
    }
}
