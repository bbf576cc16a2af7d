/*
 * Renders a monitor page for the asynchronous task queue that reloads every 15 seconds, and offers
 * two actions that switch the queue's run flag in Redis. execute shows the current value stored
 * under AutoAsyncService.key. It then builds a search form backed by a per-user memory buffer,
 * sends the form row to the remote SvrQuartzMonitor.search service, and lists the returned tasks
 * as cards on phones or as a grid elsewhere. shutdown writes "stop" under that key and startup
 * deletes it; both redirect back to execute, so the refreshed page shows the new flag.
 */
package site.obvoro.admin.manage.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.redis.JedisFactory;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.message.MessageProcess;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.queue.AsyncService;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock2201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.VuiForm;

import java.util.LinkedHashMap;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import redis.clients.jedis.Jedis;

import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.CenterToken;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.task.AutoAsyncService;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrChunkStyleCommon;

@Webform(module = "admin", name = "异步服务管理", group = MenuGroupEnum.管理报表)
@Permission("service.book.manage")
@Component
@Scope("prototype")
@LastModified(name = "王五", date = "2024-04-18")
public class FrmQuartzMonitor extends CustomForm {

    @Override
    public IPage execute() throws ServiceExecuteException {
        UICustomPage jspPage = new UICustomPage(this);
        // The value is in seconds and matches the help text below; each refresh re-runs execute,
        // so the flag is re-read and the tasks are re-queried every time.
        jspPage.setRefresh(15);
        UIToolbar toolbar = jspPage.getToolBar(this);

        var section1 = new UISheetHelp(toolbar);
        section1.addLine("- 监控系统中的异步服务进度(每15秒自动刷新)");
        section1.addLine("- 默认查询待执行和执行中的任务状态");
        section1.addLine("- 时间查询范围默认为最近3天的日期");

        String flag;
        // The connection is opened in try-with-resources so it is released right after the single
        // read; a missing key reads as null in Jedis, which is the state startup leaves behind.
        try (Jedis redis = JedisFactory.getJedis()) {
            flag = redis.get(AutoAsyncService.key);
        }
        section1.addLine("服务器运行标记： %s", flag);

        var section2 = new UISheetUrl(toolbar);
        section2.addUrl().setName("停止异步服务").setSite("FrmQuartzMonitor.shutdown");
        section2.addUrl().setName("启动异步服务").setSite("FrmQuartzMonitor.startup");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmAccountManage")) {

            var search = new VuiForm(jspPage.getContent());
            search.buffer(buff);
            search.action(this.getClass().getSimpleName());
            var searchCurrent = new DataRow();
            search.dataRow(searchCurrent);
            search.strict(false);

            var style = search.defaultStyle();
            search.addBlock(style.getSearchTextButton().field("SearchText_").autofocus(true));
            // Extra filters start hidden on phones; on other clients they become selectable, and a
            // separate _pc template id is used so the two layouts are kept under different ids.
            var display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }

            search.addBlock(style.getString("帐套代码", "CorpNo_")).display(display);

            // Keys are the enum ordinals as strings, with an empty key first for the default
            // status filter; for example the first MessageProcess constant is offered under key
            // "0". The LinkedHashMap keeps this insertion order in the dropdown.
            LinkedHashMap<String, String> processMap = new LinkedHashMap<>();
            processMap.put("", "默认");
            for (var item : MessageProcess.values()) {
                processMap.put(String.valueOf(item.ordinal()), item.name());
            }
            search.addBlock(style.getString("任务状态", "Process_").toMap(processMap)).display(display);

            // loadConfig runs before readAll so the form layout is in place before request values
            // fill search.dataRow(), which is then sent whole as the filter row.
            search.loadConfig(this);
            search.readAll(this.getRequest(), "submit", "search");

            DataSet dataOut = AdminServices.SvrQuartzMonitor.search //
                    .callRemote(new CenterToken(this), search.dataRow()) //
                    .getDataOutElseThrow();

            if (getClient().isPhone()) {
                var chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);

                var chunkStyle = chunk.defaultStyle();

                var chunkCommonStyle = new SsrChunkStyleCommon();
                var block1 = new VuiBlock2101(chunk);
                block1.slot0(chunkStyle.getIt());
                block1.slot1(chunkStyle.getRowString2("编号", "UID_"));
                var block2 = new VuiBlock2101(chunk);
                block2.slot0(chunkStyle.getRowString2("帐套", "CorpNo_"));
                block2.slot1(chunkStyle.getRowString2("用户", "UserCode_"));
                var block3 = new VuiBlock1101(chunk);
                block3.slot0(chunkStyle.getRowString2("标题", "Subject_"));

                var block4 = new VuiBlock2201(chunk);
                // The status slot shows the title from AsyncService.getProcessTitle instead of the
                // raw Process_ number.
                block4.slot0(chunkCommonStyle.getCustomString("执行状态", "Process_", () -> {
                    String html;
                    int process = dataOut.getInt("Process_");
                    html = AsyncService.getProcessTitle(process);
                    return html;
                }));
                block4.slot1(chunkStyle.getString2("创建时间", "AppDate_"));

            } else {
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                new ItField(grid);
                new StringField(grid, "编号", "UID_", 4).setAlign("center");
                new StringField(grid, "帐套", "CorpNo_", 4).setAlign("center");
                new StringField(grid, "用户", "UserCode_", 6).setAlign("center");
                new StringField(grid, "标题", "Subject_", 12);
                // Each row's numeric Process_ is rendered through AsyncService.getProcessTitle, so
                // the grid shows the status title rather than the stored number.
                new StringField(grid, "执行状态", "Process_", 4).setAlign("center").createText((row, html) -> {
                    int process = row.getInt("Process_");
                    html.print(AsyncService.getProcessTitle(process));
                });
                new StringField(grid, "创建时间", "AppDate_", 6).setAlign("center");
            }

            // A message left in the buffer is shown once and then cleared, so it does not reappear
            // on the next 15-second refresh.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }

        return jspPage;
    }

    /**
     * Writing "stop" under the shared key is the only signal this action sends; the redirect lands
     * on execute, which then displays stop as the run flag.
     */
    public IPage shutdown() {
        try (Jedis redis = JedisFactory.getJedis()) {
            redis.set(AutoAsyncService.key, "stop");
        }
        return new RedirectPage(this, FrmQuartzMonitor.class.getSimpleName());
    }

    /**
     * Deleting the key rather than writing another value restores the state in which execute reads
     * null for the flag.
     */
    public IPage startup() {
        try (Jedis redis = JedisFactory.getJedis()) {
            redis.del(AutoAsyncService.key);
        }
        return new RedirectPage(this, FrmQuartzMonitor.class.getSimpleName());
    }

    /**
     * Dispatch goes through callDefault; the toolbar links FrmQuartzMonitor.shutdown and
     * FrmQuartzMonitor.startup name the public methods above.
     */
    @Override
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }

}
