/*
 * Holds the immutable outcome of one imported row, built by two factories that format the message.
 */
package site.obvoro.common.core.excel;

/**
 * Excel 导入中一行的处理结果：是否成功、所建立记录的 UID 与提示
 */
public class ImportResult {
    private final boolean result;
    private final int uid;
    private final String message;

    public ImportResult(boolean result, int uid, String message) {
        this.result = result;
        this.uid = uid;
        this.message = message;
    }

    /**
     * message is a String.format pattern filled from args, so a literal percent sign must be
     * written as %%.
     */
    public static ImportResult succeed(int uid, String message, Object... args) {
        return new ImportResult(true, uid, String.format(message, args));
    }

    /**
     * A failed row always carries uid 0.
     */
    public static ImportResult fail(String message, Object... args) {
        return new ImportResult(false, 0, String.format(message, args));
    }

    public boolean isResult() {
        return result;
    }

    public int getUid() {
        return uid;
    }

    public String getMessage() {
        return message;
    }
}
