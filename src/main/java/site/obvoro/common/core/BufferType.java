package site.obvoro.common.core;

/**
 * 缓存类别，与键值一起组成 MemoryBuffer 在 Redis 中的键
 */
public enum BufferType {
    getUserForm,
    /** 新建单据后转往其页面时留下的提示 */
    createTBNo,
    /** 各帐套的单据参数 */
    getTBOptions,
    /** 各帐套单据的单价保留小数位 */
    getTBOriUPPoint,
    /** 各帐套的币别汇率 */
    getCurrencyRate
}
