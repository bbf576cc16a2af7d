/*
 * Turns Excel exports into queued background work. On the form side, export or exportDirect leads
 * to submit. submit records a waiting message for the user, then queues an ExportTask holding the
 * message id, the title, and either a service sign with its input or the rows themselves as JSON.
 * Later, execute marks the message as working, gets the rows by calling the service remotely or by
 * parsing the stored data, saves the file through ExportExcelFile, and writes the outcome back
 * into the same message. The form, service and dataIn fields are used only on the submitting side.
 */
package site.obvoro.common.core.excel;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.JsonCoder;
import cn.cerc.db.core.Utils;
import cn.cerc.db.redis.JedisFactory;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IForm;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.IUserMessage;
import cn.cerc.mis.core.JsonPage;
import cn.cerc.mis.message.MessageLevel;
import cn.cerc.mis.message.MessageProcess;
import cn.cerc.mis.queue.AbstractObjectQueue;
import cn.cerc.mis.queue.AsyncService;
import cn.cerc.mis.queue.CustomMessageData;

import org.springframework.stereotype.Component;

import redis.clients.jedis.Jedis;

import site.obvoro.admin.manage.forms.FrmExportMonitor;
import site.obvoro.common.core.WorkingException;

/**
 * Excel 导出队列：表单的导出以此登记任务（发给当前用户的 Export 级消息），程序在后台执行：重新调用查询服务（或取所给数据），
 * 写成 .xls 存入文件存储，消息内容改为其文件（ExcelFielEntity）；Redis 键 FrmExportMonitor.key 为 stop 时暂停
 */
@Component
public class ExportExcelQueue extends AbstractObjectQueue<ExportExcelQueue.ExportTask> {
    private IForm form;
    private ServiceSign service;
    /**
     * Head values set through headIn. export copies them onto the saved query's head, while
     * exportDirect uses them as the whole service input.
     */
    private final DataSet dataIn = new DataSet();

    /** 导出任务：消息编号 msgId、文件标题 title，以及要调用的服务 service 与其输入 dataIn，或直接导出的数据 data（JSON） */
    public static class ExportTask extends CustomMessageData {
        private String msgId;
        private String title;
        private String service;
        private String dataIn;
        private String data;

        @Override
        public boolean validate() {
            // A task is valid when it has a message id and either a non-empty service sign or
            // non-null data, the two sources execute reads rows from.
            return !Utils.isEmpty(msgId) && (!Utils.isEmpty(service) || data != null);
        }
    }

    public ExportExcelQueue() {
    }

    public ExportExcelQueue(IForm form) {
        this.form = form;
    }

    /** 导出服务 service 以 getDataIn() 为输入的结果 */
    public ExportExcelQueue(IForm form, ServiceSign service) {
        this.form = form;
        this.service = service;
    }

    /** 调用服务时另加（覆盖）的表头值 */
    public ExportExcelQueue headIn(String field, Object value) {
        dataIn.head().setValue(field, value);
        return this;
    }

    public DataSet getDataIn() {
        return dataIn;
    }

    /** 导出链接（请求参数 service、exportKey）所指的查询结果，templateId 为文件标题 */
    public IPage export(String templateId, String exportId) throws WorkingException {
        String sign = form.getRequest().getParameter("service");
        String exportKey = form.getRequest().getParameter("exportKey");
        // Both parameters come from the export link, and without them there is no saved query to
        // run again.
        if (Utils.isEmpty(sign) || Utils.isEmpty(exportKey))
            throw new WorkingException("导出参数不完整，请先查询再导出");
        DataSet query = ServiceSign.getExportDataIn(sign, exportKey);
        if (query == null)
            throw new WorkingException("查询条件已过期，请重新查询后再导出");
        // Values set with headIn are copied onto the saved query's head before the task is queued.
        query.head().copyValues(dataIn.head());
        return submit(templateId, sign, query, null);
    }

    /** 导出给定的数据 */
    public IPage export(String templateId, DataSet dataSet) throws WorkingException {
        return submit(templateId, null, null, dataSet);
    }

    /** 导出构造时给定的服务以 getDataIn() 为输入的结果 */
    public IPage exportDirect(String templateId, String exportId) throws WorkingException {
        return submit(templateId, service.id(), dataIn, null);
    }

    private IPage submit(String title, String sign, DataSet input, DataSet data) throws WorkingException {
        // The message is created first so that its id can go into the task. If no id comes back,
        // nothing is queued.
        String msgId = AsyncService.userMessage(form).appendRecord(form.getCorpNo(), form.getUserCode(),
                MessageLevel.Export, "导出Excel：" + title, "导出任务排队中", MessageProcess.wait, null);
        if (Utils.isEmpty(msgId))
            throw new WorkingException("导出任务登记失败");
        ExportTask task = new ExportTask();
        task.msgId = msgId;
        task.title = title;
        task.service = sign;
        task.dataIn = input == null ? null : input.json();
        task.data = data == null ? null : data.json();
        append(form, task);
        return new JsonPage(form).put("result", true).put("message", "导出任务已提交，文件生成后系统会发消息给您")
                .put("msgId", msgId);
    }

    @Override
    public Class<ExportTask> getClazz() {
        return ExportTask.class;
    }

    @Override
    public boolean execute(IHandle handle, ExportTask task) {
        IUserMessage store = AsyncService.userMessage(handle);
        store.updateAsyncService(task.msgId, "正在导出", MessageProcess.working);
        DataSet dataSet;
        if (task.service != null) {
            // The service is called again with the stored input under the worker's handle, so the
            // rows reflect the data at export time, not at query time.
            ServiceSign svr = new ServiceSign(task.service).callRemote(handle, new DataSet().setJson(task.dataIn));
            if (svr.isFail()) {
                store.updateAsyncService(task.msgId, svr.message(), MessageProcess.error);
                return false;
            }
            dataSet = svr.dataOut();
        } else {
            dataSet = new DataSet().setJson(task.data);
        }
        try {
            ExcelFielEntity file = ExportExcelFile.save(handle, task.title, dataSet);
            // On success, the message content becomes the JSON of ExcelFielEntity, which holds the
            // object name, expiry and download notice.
            store.updateAsyncService(task.msgId, JsonCoder.toJson(file), MessageProcess.ok);
            return true;
        } catch (Exception e) {
            store.updateAsyncService(task.msgId, "生成文件失败：" + e.getMessage(), MessageProcess.error);
            return false;
        }
    }

    @Override
    protected boolean isStopped() {
        // Reads the Redis key on each check and closes the connection through try-with-resources.
        // Only a value equal to FrmExportMonitor.stop pauses the queue, and a missing key does
        // not.
        try (Jedis redis = JedisFactory.getJedis()) {
            return FrmExportMonitor.stop.equals(redis.get(FrmExportMonitor.key));
        }
    }
}
