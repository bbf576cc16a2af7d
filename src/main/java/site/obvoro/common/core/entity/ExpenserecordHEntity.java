/*
 * Holds the table names for expense record heads and bodies, plus the enums whose ordinals the
 * columns store.
 */
package site.obvoro.common.core.entity;

/**
 * 平台费用单单头（表 s_expenserecord_h，单身为 s_expenserecord_b）
 */
public class ExpenserecordHEntity {
    public static final String TABLE = "s_expenserecord_h";
    public static final String BODY = "s_expenserecord_b";

    /** 消费项目，以序号保存于 expense_project_ */
    public enum ExpenseProjectEnum {
        /**
         * Ordinals 0 to 3 match the codes in TypeSet.getExpenseProject, so the two lists must
         * change together.
         */
        平台使用费,
        客制报表费,
        短信费,
        其它
    }

    /** 生成方式，以序号保存于 record_type_ */
    public enum RecordTypeEnum {
        手动录入,
        自动生成
    }
}
