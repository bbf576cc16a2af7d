/*
 * Plain holder for one message as displayed, filled through setters. Only level, subject, content
 * and application time can be read back from it.
 */
package site.obvoro.common.admin.entity;

import cn.cerc.db.core.Datetime;

/**
 * 显示用的一则用户消息：编号、接收人、等级与执行状态（MessageLevel、MessageProcess 的序号）、标题、内容、阅读状态、结案与时间
 */
public class MessageRecord {
    /**
     * Primitive ints and the boolean default to 0 and false until set, so an unset level reads as
     * ordinal 0.
     */
    private int uid;
    private String userCode;
    private String userName;
    /**
     * Holds a MessageLevel ordinal as a raw int; nothing here checks its range.
     */
    private int level;
    /**
     * Raw MessageProcess ordinal, with the same unchecked range as level.
     */
    private int process;
    private String subject;
    private String content;
    /**
     * Read-state code kept as an int.
     */
    private int status;
    private boolean fnl;
    /**
     * Null until setAppDate is called.
     */
    private Datetime appDate;

    public void setUid(int uid) {
        this.uid = uid;
    }

    public void setUserCode(String userCode) {
        this.userCode = userCode;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void setProcess(int process) {
        this.process = process;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setFnl(boolean fnl) {
        this.fnl = fnl;
    }

    public Datetime getAppDate() {
        return appDate;
    }

    public void setAppDate(Datetime appDate) {
        this.appDate = appDate;
    }
}
