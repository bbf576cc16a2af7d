// Replacement of the cn.cerc web framework's class of the same name: the kinds of program-wide Redis buffers.
package cn.cerc.mis.core;

public class SystemBuffer {

    /** 全局（不分帐套、用户）的缓存 */
    public enum Global {
        /** 其它系统送来的菜单质检记录，等待工作程序取用的队列 */
        QCMenuReport
    }
}
