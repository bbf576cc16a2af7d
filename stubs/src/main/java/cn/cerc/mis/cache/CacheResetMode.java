// Replacement of the cn.cerc web framework's enum of the same name: how a memory cache is reset.
package cn.cerc.mis.cache;

public enum CacheResetMode {
    /** 清空全部 */
    Reset,
    /** 更新指定的项目 */
    Update
}
