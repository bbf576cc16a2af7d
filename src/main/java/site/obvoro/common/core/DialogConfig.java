/*
 * Names of the page script functions that open a picker beside an input field. Each method returns
 * a string equal to its own name, so renaming a method without renaming its script function, or
 * the other way round, breaks the link between the page and the script.
 */
package site.obvoro.common.core;

/**
 * 输入框旁选择窗的页面脚本函数名
 */
public class DialogConfig {

    /** 选择年月 */
    public static String showYMDialog() {
        return "showYMDialog";
    }

    /** 选择帐套 */
    public static String showsaOurInfoDialog() {
        return "showsaOurInfoDialog";
    }

    /** 选择客户 */
    public static String showCusDialog() {
        return "showCusDialog";
    }

    /** 选择日期 */
    public static String showDateDialog() {
        return "showDateDialog";
    }

    /** 选择部门 */
    public static String showDepartmentDialog() {
        return "showDepartmentDialog";
    }

    /** 选择用户 */
    public static String showUserDialog() {
        return "showUserDialog";
    }

    /** 选择业务人员 */
    public static String showsalesmanDialog() {
        return "showsalesmanDialog";
    }

    /** 选择工作人员 */
    public static String showDeveloperDialog() {
        return "showDeveloperDialog";
    }

    /** 选择供应商 */
    public static String showSupDialog() {
        return "showSupDialog";
    }

    /** 选择仓别 */
    public static String showPartStockDialog() {
        return "showPartStockDialog";
    }
}
