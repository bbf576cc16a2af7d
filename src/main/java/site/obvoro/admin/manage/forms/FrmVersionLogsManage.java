/*
 * Admin pages that list, add, edit and delete system version log entries, each backed by a remote
 * call to one of AdminServices.SvrSoftwareUpdateManage's search, append, modify and delete
 * services. execute builds a search form and a result grid. append and modify render an entry
 * form, and send it to the service only when the request carries a non-empty "opera" parameter; on
 * success they redirect back to the list. The outcome message moves between pages through the
 * per-user MemoryBuffer named "FrmVersionLogsManage": append, modify and delete store "msg" there,
 * and execute shows it once and then clears it.
 */
package site.obvoro.admin.manage.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.fields.TextAreaField;
import cn.cerc.ui.grid.DataGrid;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.CenterToken;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UIFormVertical;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UIToolbar;

/**
 * 系统软件更新管理
 *
 */
@Component
@Scope("prototype")
public class FrmVersionLogsManage extends CustomForm {

    /**
     * Shared language-code-to-label map used by the search filter, the grid's language column and
     * both entry forms. LinkedHashMap keeps insertion order, so every option list shows the
     * entries in the order they are put below.
     */
    public static Map<String, String> langeuageMap = new LinkedHashMap<>();

    static {
        // The empty code is the first option, so it is offered in the search filter and also in
        // the append and modify forms.
        langeuageMap.put("", "全部");
        langeuageMap.put("cn", "简体中文");
        langeuageMap.put("en", "英语");
        langeuageMap.put("tw", "繁体中文(台湾)");
        langeuageMap.put("sg", "繁体中文(香港)");
    }

    @Override
    public IPage execute() throws Exception {
        this.setName("系统版本日志管理");

        //页头布局
        UICustomPage jspPage = new UICustomPage(this);

        //自定义链接
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmClientManage", "客户端管理");

        //设置标题与帮助
        header.setPageTitle("系统版本日志管理");

        //添加图标按钮
        UIFooter footer = jspPage.getFooter();
        footer.addButton("增加", "FrmVersionLogsManage.append");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("系统版本日志管理");

        // This buffer's name matches the one that append, modify and delete write their "msg" to.
        // Because of that, the message read near the end of this method comes from those actions.
        // The try-with-resources block closes the buffer on every return path, including the early
        // return on a failed search.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmVersionLogsManage")) {
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("FrmVersionLogsManage");

            StringField fdSearchText = new StringField(search, "查询条件", "SearchText_");
            fdSearchText.setAutofocus(true);
            OptionField fdDisable = new OptionField(search, "语言", "Language_");
            fdDisable.copyValues(langeuageMap);
            // The language filter is given the session's language id before readAll runs on the
            // search form.
            search.current().setValue(fdDisable.getField(), getSession().getLanguageId());
            new ButtonField(search.getButtons(), "查询", "submit", "search");
            search.readAll();


            // The whole search row, holding SearchText_ and Language_, is sent to the service. If
            // the call fails, only the service's message is shown and no grid is built.
            ServiceSign svr = AdminServices.SvrSoftwareUpdateManage.search.callRemote(new CenterToken(this), search.current());
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }

            DataGrid grid = jspPage.createGrid(jspPage.getContent(), svr.dataOut());
            ItField it = new ItField(grid);
            AbstractField col1 = new StringField(grid, "标题", "Title_", 6);

            AbstractField col2 = new StringField(grid, "描述", "Description_", 12);
            StringField col3 = new StringField(grid, "语言", "Language_", 4);
            col3.setAlign("center");
            // Turns a stored language code into its label through the map. For example, "en"
            // prints the English label, while any other code, such as "jp" or an empty string, is
            // printed exactly as stored.
            col3.createText(((bs, df) -> {
                String language = bs.getString("Language_");
                switch (language) {
                    case "cn":
                        df.print(langeuageMap.get("cn"));
                        break;
                    case "en":
                        df.print(langeuageMap.get("en"));
                        break;
                    case "sg":
                        df.print(langeuageMap.get("sg"));
                        break;
                    case "tw":
                        df.print(langeuageMap.get("tw"));
                        break;
                    default:
                        df.print(language);
                        break;
                }
            }));
            AbstractField col4 = new DateField(grid, "软件更新时间 ", "ReleaseDate_", 4);
            AbstractField col5 = new StringField(grid, "创建时间 ", "AppDate_", 4);
            //按钮操作
            OperaField opera1 = new OperaField(grid);
            opera1.setShortName("");
            opera1.setValue("删除");
            // Each delete link sends the row's UID_ as "uid" to delete() and carries a
            // confirmation hint shown before the link is followed.
            opera1.createUrl((bs, df) -> {
                df.setSite("FrmVersionLogsManage.delete");
                df.putParam("uid", bs.getString("UID_"));
                df.setHintMsg("请注意：您正在执行删除操作，是否继续？");
            });

            OperaField opera2 = new OperaField(grid);
            opera2.setShortName("");
            opera2.setValue("修改");
            // The modify link passes the row's UID_ as "uid", which modify() reads through
            // jspPage.getValue.
            opera2.createUrl((bs, df) -> {
                df.setSite("FrmVersionLogsManage.modify");
                df.putParam("uid", bs.getString("UID_"));
            });

            // On phones the grid is laid out line by line: index, title and the modify button
            // first, then each remaining column on its own table line. The delete button is not
            // placed in this layout. Other clients get no explicit line layout here.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col1, opera2);
                grid.addLine().addItem(col2).setTable(true);
                grid.addLine().addItem(col3).setTable(true);
                grid.addLine().addItem(col4).setTable(true);
                grid.addLine().addItem(col5).setTable(true);

            }

            // Clearing "msg" after showing it makes a later visit to the list display the message
            // only once.
            String msg = buff.getString("msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    //添加
    public IPage append() {
        this.setName("系统版本日志管理");

        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmClientManage", "客户端管理");
        header.addLeftMenu("FrmVersionLogsManage", "系统版本日志管理");
        header.setPageTitle("增加");
        UIFooter footer = jspPage.getFooter();

        // Phone clients get only a notice telling them to use the PC version; no form is built for
        // them.
        if (getClient().isPhone()) {
            jspPage.setMessage("请前往PC版处理");
            return jspPage;
        }
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("新增系统版本日志");
        // This page uses its own buffer name, separate from the list page's. Its "msg" is read
        // further down.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmVersionLogsManage.append")) {
            UIFormVertical form = new UIFormVertical(jspPage.getContent());
            form.setId("modify");

            new StringField(form, "标题", "Title_");
            OptionField languageOption = new OptionField(form, "语言", "Language_");
            languageOption.copyValues(langeuageMap);
            new DateField(form, "更新日期", "ReleaseDate_");
            new TextAreaField(form, "描述", "Description_").setPlaceholder("请输入描述").setRows(15);
            form.readAll();
            // The save button submits the form with id "modify" and the operation name 'append'.
            footer.addButton("保存", String.format("javascript:submitForm('%s','append')", form.getId()));
            // A missing or empty "opera" parameter means the form is only displayed. A non-empty
            // value sends the fields read by readAll to the append service.
            String opear = getRequest().getParameter("opera");
            if (opear != null && !"".equals(opear)) {
                ServiceSign svr = AdminServices.SvrSoftwareUpdateManage.append.callRemote(new CenterToken(this), form.current());
                if (svr.isFail()) {
                    jspPage.setMessage(svr.dataOut().message());
                    return jspPage;
                }
                // The success message is written to the list page's buffer so that execute can
                // show it after the redirect. The buffer is closed as the return leaves the try
                // block.
                try (MemoryBuffer msgBuff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmVersionLogsManage")) {
                    msgBuff.setValue("msg", "新增成功！");
                    return new RedirectPage(this, "FrmVersionLogsManage");
                }
            }
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    //修改
    public IPage modify() {
        this.setName("系统版本日志管理");

        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmClientManage", "客户端管理");
        header.addLeftMenu("FrmVersionLogsManage", "系统版本日志管理");
        header.setPageTitle("修改");
        UIFooter footer = jspPage.getFooter();

        // As in append, phone clients get only a notice and no form.
        if (getClient().isPhone()) {
            jspPage.setMessage("请前往PC版处理");
            return jspPage;
        }
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("修改系统版本日志");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmVersionLogsManage.modify")) {
            // An empty uid stops the page before any service call, so there is no record to load
            // or save.
            String uid = jspPage.getValue(buff, "uid");
            if ("".equals(uid)) {
                jspPage.setMessage("uid为空，无法修改");
                return jspPage;
            }
            // Loads the entry by UID_ alone. Its current row becomes the form's record before the
            // fields are created, so they show the stored values, and readAll then applies any
            // submitted values.
            ServiceSign svrSearch = AdminServices.SvrSoftwareUpdateManage.search.callRemote(new CenterToken(this), DataRow.of("UID_", uid));
            if (svrSearch.isFail()) {
                jspPage.setMessage(svrSearch.dataOut().message());
                return jspPage;
            }
            DataRow head = svrSearch.dataOut().current();
            UIFormVertical form = new UIFormVertical(jspPage.getContent());
            form.setId("modify");
            form.setRecord(head);

            new StringField(form, "标题", "Title_");
            OptionField languageOption = new OptionField(form, "语言", "Language_");
            languageOption.copyValues(langeuageMap);
            new DateField(form, "更新日期", "ReleaseDate_");
            new TextAreaField(form, "描述", "Description_").setPlaceholder("请输入描述").setRows(15);
            form.readAll();
            footer.addButton("保存", String.format("javascript:submitForm('%s','modify')", form.getId()));

            String opear = getRequest().getParameter("opera");
            if (opear != null && !"".equals(opear)) {
                // Sends form.current(), the loaded record with the values read by readAll applied.
                // On failure the form page stays open with the service's message.
                ServiceSign svrModify = AdminServices.SvrSoftwareUpdateManage.modify.callRemote(new CenterToken(this), form.current());
                if (svrModify.isFail()) {
                    jspPage.setMessage(svrModify.dataOut().message());
                    return jspPage;
                }
                // As in append, the success message goes to the list page's buffer, and the user
                // is redirected there.
                try (MemoryBuffer msgBuff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmVersionLogsManage")) {
                    msgBuff.setValue("msg", "修改成功！");
                    return new RedirectPage(this, "FrmVersionLogsManage");
                }
            }

            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    //删除
    public IPage delete() {
        // delete renders no page of its own. It always redirects to the list, and stores either
        // the success text or the service's failure message in the list page's buffer for execute
        // to show.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmVersionLogsManage")) {
            String uid = this.getRequest().getParameter("uid");
            String msg = "删除成功！";
            //调用删除服务
            ServiceSign svr = AdminServices.SvrSoftwareUpdateManage.delete.callRemote(new CenterToken(this), DataRow.of("UID_", uid));
            if (svr.isFail()) {
                msg = svr.dataOut().message();
            }
            buff.setValue("msg", msg);
            return new RedirectPage(this, "FrmVersionLogsManage");
        }
    }

    /**
     * Passes the function id straight to the base class's callDefault and returns its result.
     */
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
