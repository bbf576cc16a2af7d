// Replacement of the cn.cerc web framework's class of the same name: the members this program calls.
package cn.cerc.db.core;

public class Utils {

    /** 按 DecimalFormat 格式 pattern 写出数值 */
    public static String formatFloat(String pattern, double value) {
        return new java.text.DecimalFormat(pattern).format(value);
    }

    /** 文字转为整数，不是整数时为 def */
    public static int strToIntDef(String text, int def) {
        try {
            return text == null ? def : Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    /** 为 null、空字符串或只含空白 */
    public static boolean isBlank(String text) {
        return text == null || text.isBlank();
    }

    public static boolean isNotEmpty(String text) {
        return !isEmpty(text);
    }

    /** 脱敏：保留前 prefix 位与后 suffix 位，其余以 * 代替 */
    public static String confused(String text, int prefix, int suffix) {
        if (isEmpty(text) || text.length() <= prefix + suffix)
            return text;
        return text.substring(0, prefix) + "*".repeat(text.length() - prefix - suffix)
                + text.substring(text.length() - suffix);
    }

    /** 数值的整数部分的文字，如 3.0 为 "3" */
    public static String intToStr(double value) {
        return String.valueOf((long) value);
    }

    /** 按 charset 作 URL 编码 */
    public static String encode(String text, String charset) {
        return java.net.URLEncoder.encode(text == null ? "" : text, java.nio.charset.Charset.forName(charset));
    }

    /** 四舍五入：scale 为负数时保留 -scale 位小数，如 roundTo(1.25, -1) 为 1.3 */
    public static double roundTo(double value, int scale) {
        return java.math.BigDecimal.valueOf(value).setScale(-scale, java.math.RoundingMode.HALF_UP).doubleValue();
    }

    /** 自第 start 个字符（从 1 起）起取 length 个，超出部分不计 */
    public static String copy(String text, int start, int length) {
        if (text == null || start > text.length())
            return "";
        return text.substring(start - 1, Math.min(text.length(), start - 1 + length));
    }

    /** 转为数字，不能转换时为 def */
    public static double strToDoubleDef(String text, double def) {
        try {
            return Double.parseDouble(text.trim());
        } catch (RuntimeException e) {
            return def;
        }
    }

    /** 不是全由数字组成（空值也是） */
    public static boolean isNotNumeric(String text) {
        return text == null || !text.matches("\\d+");
    }

    public static boolean isEmpty(Object[] values) {
        return values == null || values.length == 0;
    }

    /** 全由数字组成且非空 */
    public static boolean isNumeric(String text) {
        return !isNotNumeric(text);
    }

    /** length 位随机数字 */
    public static boolean isEmpty(java.util.Collection<?> values) {
        return values == null || values.isEmpty();
    }

    /** sub 在 text 中首次出现的位置（自 1 起），无则为 0 */
    public static int pos(String sub, String text) {
        return text.indexOf(sub) + 1;
    }

    /** 带大括号与连字符的随机 GUID，如 {XXXXXXXX-XXXX-XXXX-XXXX-XXXXXXXXXXXX} */
    public static String newGuid() {
        return "{" + java.util.UUID.randomUUID().toString().toUpperCase() + "}";
    }

    /** 0 至 max - 1 的随机整数 */
    public static int random(int max) {
        return new java.security.SecureRandom().nextInt(max);
    }

    /** 32 位不带连字符的随机 GUID */
    public static String getGuid() {
        return java.util.UUID.randomUUID().toString().replace("-", "");
    }

    public static String getStrRandom(int length) {
        java.security.SecureRandom random = new java.security.SecureRandom();
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < length; i++)
            text.append(random.nextInt(10));
        return text.toString();
    }

    /** length 位随机数字 */
    public static String getNumRandom(int length) {
        java.security.SecureRandom random = new java.security.SecureRandom();
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < length; i++)
            text.append(random.nextInt(10));
        return text.toString();
    }
}
