/*
 * Monitors queued export tasks and sets or clears a Redis pause flag for them. execute shows the
 * flag's current value and a grid of tasks from SvrExportMonitor.search, and the page reloads
 * every 15 seconds. shutdown writes stop under the flag key, startup deletes the key, and both
 * redirect back to the list.
 */
package site.obvoro.admin.manage.forms;

import cn.cerc.db.redis.JedisFactory;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.queue.AsyncService;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import redis.clients.jedis.Jedis;

import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.CenterToken;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetUrl;

@Webform(module = "admin", name = "导出Excel管理", group = MenuGroupEnum.管理报表)
@Permission("service.book.manage")
@Component
@Scope("prototype")
public class FrmExportMonitor extends CustomForm {
    // 运行标志
    public static final String key = MemoryBuffer.buildObjectKey(FrmExportMonitor.class);
    // 暂停标志
    public static final String stop = "stop";

    @Override
    public IPage execute() throws ServiceExecuteException {
        var page = new UICustomPage(this);
        page.setRefresh(15);

        // 工具栏
        var toolbar = page.getToolBar(this);
        var help = new UISheetHelp(toolbar);
        help.addLine("监控系统中的导出任务进度(每15秒自动刷新)");

        // Read inside try-with-resources so the Jedis connection is closed after the single get;
        // when startup has deleted the key, get returns null.
        try (Jedis redis = JedisFactory.getJedis()) {
            var flag = redis.get(key);
            help.addLine("服务器运行标记： %s", flag);
        }

        var urls = new UISheetUrl(toolbar);
        urls.addUrl().setName("停止导出任务").setSite("FrmExportMonitor.shutdown");
        urls.addUrl().setName("启动导出任务").setSite("FrmExportMonitor.startup");

        // getDataOutElseThrow throws when the search fails, so unlike the notice path no page is
        // returned in that case.
        var dataOut = AdminServices.SvrExportMonitor.search.callRemote(new CenterToken(this))
                .getDataOutElseThrow();
        var grid = page.createGrid(page.getContent(), dataOut);
        new ItField(grid);
        new StringField(grid, "编号", "UID_", 4).setAlign("center");
        new StringField(grid, "帐套", "CorpNo_", 4).setAlign("center");
        new StringField(grid, "用户", "UserCode_", 6).setAlign("center");
        new StringField(grid, "标题", "Subject_", 12);
        // Process_ is stored as an int and shown as the title AsyncService gives for that code.
        new StringField(grid, "执行状态", "Process_", 4).setAlign("center").createText((row, html) -> {
            int process = row.getInt("Process_");
            html.print(AsyncService.getProcessTitle(process));
        });
        new StringField(grid, "创建时间", "AppDate_", 6).setAlign("center");

        // The notice is read from the buffer named FrmAccountManage and blanked after display, so
        // it appears once.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmAccountManage")) {
            String msg = page.getValue(buff, "msg");
            if (!"".equals(msg)) {
                page.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return page;
    }

    /**
     * 停止任务
     */
    public IPage shutdown() {
        // Sets the key to stop and overwrites any value already there.
        try (Jedis redis = JedisFactory.getJedis()) {
            redis.set(key, stop);
        }
        return new RedirectPage(this, "FrmExportMonitor");
    }

    /**
     * 启动任务
     */
    public IPage startup() {
        // Removes the key rather than storing another value, so the flag is simply absent
        // afterwards.
        try (Jedis redis = JedisFactory.getJedis()) {
            redis.del(key);
        }
        return new RedirectPage(this, "FrmExportMonitor");
    }

    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
