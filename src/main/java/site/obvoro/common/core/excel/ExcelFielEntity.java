/*
 * Carries a generated export file as queue message data. The object name, expiry and notice text
 * are fixed at construction and only read afterwards. validate passes only when the object name is
 * non-null and non-empty, and the expiry and text are not checked.
 */
package site.obvoro.common.core.excel;

import cn.cerc.mis.queue.CustomMessageData;

/**
 * 导出队列生成的 Excel 文件：存于文件存储的文件名 object、下载期限 expiration（毫秒时间戳）与通知用户的内容 htmltext；
 * 为导出消息的内容，也是删除文件队列（QueueDeleteExcel）的消息
 */
public class ExcelFielEntity extends CustomMessageData {
    private String object;
    private long expiration;
    private String htmltext;

    public ExcelFielEntity(String object, long expiration, String htmltext) {
        this.object = object;
        this.expiration = expiration;
        this.htmltext = htmltext;
    }

    public String getObject() {
        return object;
    }

    public long getExpiration() {
        return expiration;
    }

    public String getHtmltext() {
        return htmltext;
    }

    @Override
    public boolean validate() {
        return object != null && !object.isEmpty();
    }
}
