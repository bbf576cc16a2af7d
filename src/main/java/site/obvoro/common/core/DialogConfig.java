package site.obvoro.common.core;

/**
 * 输入框旁选择窗的页面脚本函数名
 */
public class DialogConfig {

    /** 选择用户 */
    public static String showUserDialog() {
        return "showUserDialog";
    }

    /** 选择客户 */
    public static String showCusDialog() {
        return "showCusDialog";
    }

    /** 选择日期 */
    public static String showDateDialog() {
        return "showDateDialog";
    }
}
