// Replacement of the cn.cerc web framework's class of the same name: the image processing command that an
// OSS file address takes after "?x-oss-process=image", e.g. "/resize,w_600,h_400/quality,q_80".
package cn.cerc.ui.other;

public class AliyunOssProcess {
    private int width;
    private int height;
    private int quality;

    public AliyunOssProcess setWidth(int width) {
        this.width = width;
        return this;
    }

    public AliyunOssProcess setHeight(int height) {
        this.height = height;
        return this;
    }

    public AliyunOssProcess setQuality(int quality) {
        this.quality = quality;
        return this;
    }

    public String getCommand() {
        StringBuilder command = new StringBuilder();
        if (width > 0 || height > 0)
            command.append(String.format("/resize,w_%d,h_%d", width, height));
        if (quality > 0)
            command.append(String.format("/quality,q_%d", quality));
        return command.toString();
    }
}
