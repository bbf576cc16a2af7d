/*
 * Drops the cached currency rates of the caller's account set, keyed by corp number, so the next
 * read reloads them.
 */
package site.obvoro.common.finance;

import cn.cerc.db.core.IHandle;
import cn.cerc.mis.other.MemoryBuffer;

import site.obvoro.common.core.BufferType;

/**
 * 帐套的币别汇率缓存
 */
public class CurrencyRate {

    /** 清除帐套的币别汇率缓存，下次读取时重新载入 */
    public static void del(IHandle handle) {
        MemoryBuffer.delete(BufferType.getCurrencyRate, handle.getCorpNo());
    }
}
