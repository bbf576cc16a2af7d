// Replacement of the cn.cerc web framework's class of the same name: the body of a queue message,
// written to the queue as JSON.
package cn.cerc.mis.queue;

public class CustomMessageData {

    /** 消息是否可以写入与执行 */
    public boolean validate() {
        return true;
    }
}
