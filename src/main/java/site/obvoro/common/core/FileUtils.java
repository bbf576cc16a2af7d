/*
 * Small helpers that work only on the text of a file name, never on file content.
 */
package site.obvoro.common.core;

/**
 * 文件名的处理
 */
public class FileUtils {
    private static final String[] IMAGES = { ".jpg", ".jpeg", ".png", ".gif", ".bmp", ".webp" };

    /** 以扩展名判断是否为图片 */
    public static boolean isImage(String fileName) {
        // Lowercasing first lets "A.PNG" count as an image.
        String name = fileName.toLowerCase();
        for (String item : IMAGES)
            if (name.endsWith(item))
                return true;
        return false;
    }

    /** 以 newName 为主名，保留原扩展名 */
    public static String rename(String fileName, String newName) {
        int point = fileName.lastIndexOf('.');
        // The last dot marks the extension: ("report.v2.pdf", "x") gives "x.pdf", and a name with
        // no dot gives just newName.
        return point < 0 ? newName : newName + fileName.substring(point);
    }
}
