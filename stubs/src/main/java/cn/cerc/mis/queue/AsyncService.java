// Replacement of the cn.cerc web framework's class of the same name: a service call run later in the
// background. exec() keeps the task as a message to the user (IUserMessage, level Service, process wait);
// the program's runner (site.obvoro.common.task.AutoAsyncService) executes it and writes the result and
// state back into that message.
package cn.cerc.mis.queue;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.IUserMessage;
import cn.cerc.mis.message.MessageLevel;
import cn.cerc.mis.message.MessageProcess;

import java.util.LinkedHashMap;
import java.util.Map;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

public class AsyncService {
    private static final ObjectMapper mapper = new ObjectMapper();
    private final IHandle handle;
    private ServiceSign sign;
    private DataSet dataIn = new DataSet();
    private DataSet dataOut = new DataSet();
    private String subject;
    private String message;
    private MessageProcess process = MessageProcess.wait;
    private String timer;
    private String processTime;

    public AsyncService(IHandle handle) {
        this.handle = handle;
    }

    /** 任务状态（MessageProcess 的序号）的名称 */
    public static String getProcessTitle(int process) {
        MessageProcess[] items = MessageProcess.values();
        return process >= 0 && process < items.length ? items[process].getTitle() : "未知状态";
    }

    public AsyncService setSign(ServiceSign sign) {
        this.sign = sign;
        return this;
    }

    public ServiceSign getSign() {
        return sign;
    }

    public DataSet dataIn() {
        return dataIn;
    }

    public DataSet dataOut() {
        return dataOut;
    }

    public AsyncService setSubject(String subject) {
        this.subject = subject;
        return this;
    }

    public String message() {
        return message;
    }

    public MessageProcess getProcess() {
        return process;
    }

    /** 预约执行时间，立即执行的为 "null" */
    public String getTimer() {
        return String.valueOf(timer);
    }

    /** 执行完成的时间，未执行的为 "null" */
    public String getProcessTime() {
        return String.valueOf(processTime);
    }

    /** 登记任务，待程序在后台执行；成功时 dataOut 表头的 _msgId_ 为其消息编号 */
    public boolean exec() {
        String msgId = userMessage(handle).appendRecord(handle.getCorpNo(), handle.getUserCode(), MessageLevel.Service,
                subject, toString(), MessageProcess.wait, null);
        if (msgId == null || msgId.isEmpty()) {
            message = "异步任务登记失败：" + subject;
            return false;
        }
        dataOut.head().setValue("_msgId_", msgId);
        return true;
    }

    /** 由消息内容还原任务 */
    public AsyncService read(String content) throws JsonProcessingException {
        JsonNode node = mapper.readTree(content);
        sign = new ServiceSign(node.path("sign").asText());
        dataIn = new DataSet().setJson(node.path("dataIn").asText());
        dataOut = new DataSet().setJson(node.path("dataOut").asText());
        process = MessageProcess.values()[node.path("process").asInt()];
        timer = node.path("timer").isNull() ? null : node.path("timer").asText();
        processTime = node.path("processTime").isNull() ? null : node.path("processTime").asText();
        return this;
    }

    /** 执行本任务，结果存入 dataOut，状态为 ok 或 error */
    public boolean run() {
        ServiceSign svr = sign.callRemote(handle, dataIn);
        dataOut = svr.dataOut();
        process = svr.isOk() ? MessageProcess.ok : MessageProcess.error;
        processTime = new Datetime().toString();
        return svr.isOk();
    }

    /** 消息内容：任务的 JSON */
    @Override
    public String toString() {
        Map<String, Object> items = new LinkedHashMap<>();
        items.put("sign", sign.id());
        items.put("dataIn", dataIn.json());
        items.put("dataOut", dataOut.json());
        items.put("process", process.ordinal());
        items.put("timer", timer);
        items.put("processTime", processTime);
        try {
            return mapper.writeValueAsString(items);
        } catch (JsonProcessingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** 以 handle 的会话存取消息的程序组件 */
    public static IUserMessage userMessage(IHandle handle) {
        IUserMessage result = Application.getBean(IUserMessage.class);
        result.setSession(handle.getSession());
        return result;
    }
}
