/*
 * Picks an icon path from a file name's extension: image names are returned as they are, other
 * files get a png named after the extension.
 */
package site.obvoro.common.core.other;

import java.util.List;

/**
 * 按文件的扩展名给出其图标：图片即以其本身为图标
 */
public class FileIcon {
    private static final List<String> IMAGES = List.of("jpg", "jpeg", "png", "gif", "bmp");

    private static String extension(String file) {
        int point = file.lastIndexOf('.');
        // Takes the text after the last dot, lowercased; with no dot it is empty, e.g. a.JPG gives
        // jpg.
        return point < 0 ? "" : file.substring(point + 1).toLowerCase();
    }

    public static boolean isImage(String file) {
        return IMAGES.contains(extension(file));
    }

    public static String getIcon(String file) {
        if (isImage(file))
            return file;
        String ext = extension(file);
        // README gives images/fileIcon/file.png.
        return String.format("images/fileIcon/%s.png", ext.isEmpty() ? "file" : ext);
    }
}
