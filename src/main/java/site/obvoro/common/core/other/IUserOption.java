/*
 * Declares a per-user option bean; renaming an implementation changes its key, the simple class
 * name.
 */
package site.obvoro.common.core.other;

/**
 * 用户选项：每个选项一个 bean，以其类名为代码存于用户选项表
 */
public interface IUserOption {

    /** 选项名称 */
    String getTitle();

    /** 选项代码，即类名 */
    default String getKey() {
        return getClass().getSimpleName();
    }

    /** 未设置时的默认值，无则为空字符串 */
    default String getDefault() {
        return "";
    }
}
