/*
 * Manages a user's quick-reply texts through remote SvrQuickReply calls. execute lists the texts
 * with delete links, append shows a form and saves a new text, and delete removes one entry by
 * uid. append and delete report their outcome by writing msg into the per-user buffer keyed
 * "FrmQuickReplyManage" and redirecting to execute, which shows that text once and then clears it.
 * Phones get a card layout and other clients a grid, and both link to delete with the record's
 * uid_.
 */
package site.obvoro.admin.message.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiChunk;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.CenterToken;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.message.MessageServicesConfig;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.UINoData;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormVertical;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrChunkStyleCommon;

/**
 * 系统消息：快速回复
 */
@Webform(module = "my", name = "快速回复管理", group = MenuGroupEnum.基本设置)
@Permission("users")
@Scope("prototype")
@Component
@LastModified(name = "张三", date = "2023-09-05")
public class FrmQuickReplyManage extends CustomForm {

    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("快速回复设置");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("快速回复列表");

        UIFooter footer = jspPage.getFooter();
        footer.addButton("增加", "FrmQuickReplyManage.append");
        // The outer try turns any exception, including one raised while opening or closing the
        // buffer, into a page message instead of failing the request.
        try {
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                    "FrmQuickReplyManage")) {
                ServiceSign svr = MessageServicesConfig.SvrQuickReply.list.callRemote(new CenterToken(this),
                        new DataRow());

                if (svr.isFail()) {
                    jspPage.setMessage(svr.dataOut().message());
                    return jspPage;
                }
                DataSet dataOut = svr.dataOut();

                // An eof right after the call means the service returned no records, which selects
                // the no-data branch.
                if (!dataOut.eof()) {
                    if (this.getClient().isPhone()) {
                        // 自定义
                        var chunk = new VuiChunk(jspPage.getContent());
                        chunk.dataSet(dataOut);

                        var style = chunk.defaultStyle();
                        var commonStyle = new SsrChunkStyleCommon();

                        var block1 = new VuiBlock310101(chunk);
                        block1.slot0(style.getIt());
                        block1.slot1(style.getString2("", "user_code_"));
                        // The delete link is built from the uid_ of the dataOut row that is
                        // current when the lambda runs, and is passed as the uid parameter that
                        // delete reads.
                        block1.slot2(commonStyle.getCustomString("", "user_code_", () -> {
                            UrlRecord url = new UrlRecord();
                            url.setSite("FrmQuickReplyManage.delete")
                                    .putParam("uid", dataOut.getString("uid_"));
                            return String.format("<a href='%s'>删除</a>", url.getUrl());

                        }));

                        var block2 = new VuiBlock1101(chunk);
                        block2.slot0(style.getRowString2("快速回复内容", "reply_content_"));
                    } else {
                        DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                        new ItField(grid);
                        new StringField(grid, "快速回复内容", "reply_content_", 6);
                        AbstractField opera = new OperaField(grid).setShortName("");
                        // Desktop rows build the same delete link by hand, placing each record's
                        // uid_ into the query string as uid.
                        opera.createText((record, html) -> html.println("<a href='FrmQuickReplyManage.delete?uid=%s'>删除</a>",
                                record.getString("uid_")));
                    }
                } else {
                    new UINoData(jspPage.getContent());
                    // The "please search again" hint appears only when the request carries a
                    // submit parameter; a plain visit just shows the no-data panel.
                    if (this.getRequest().getParameter("submit") != null) {
                        jspPage.setMessage("没有找到符合条件的数据，请重新查询！");
                    }
                }
                // Shows the result left by append or delete, then blanks it so a reload does not
                // repeat it.
                String msg = jspPage.getValue(buff, "msg");
                if (!"".equals(msg)) {
                    jspPage.setMessage(msg);
                    buff.setValue("msg", "");
                }
            }
        } catch (Exception e) {
            jspPage.setMessage(e.getMessage());
        }
        return jspPage;
    }

    public IPage append() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmQuickReplyManage", "快速回复");
        header.setPageTitle("快速回复设置");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("添加快速回复");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmQuickReplyManage")) {
            UIFormVertical search = new UIFormVertical(jspPage.getContent());
            search.setAction("FrmQuickReplyManage.append");
            search.setId("append");
            new StringField(search, "快速回复信息", "Content_");
            // readAll loads any submitted values into the form's current row, so the row sent on
            // save carries Content_.
            search.readAll();

            UIFooter footer = jspPage.getFooter();
            footer.addButton("保存", String.format("javascript:submitForm('%s', 'append')", search.getId()));

            String submit = this.getRequest().getParameter("opera");
            // Only the save button's submitForm call sends opera=append; any other visit just
            // renders the empty form.
            if (!"append".equals(submit)) {
                return jspPage;
            }
            ServiceSign svr = MessageServicesConfig.SvrQuickReply.setReplyContent.callRemote(new CenterToken(this),
                    search.current());
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            // The success text is stored for execute to show after the redirect, since the
            // redirect itself carries no message.
            buff.setValue("msg", "新增快速回复成功！");
            return new RedirectPage(this, "FrmQuickReplyManage");
        }
    }

    public IPage delete() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmQuickReplyManage")) {
            ServiceSign svr = MessageServicesConfig.SvrQuickReply.delReplyContent.callRemote(new CenterToken(this),
                    DataRow.of("UID_", this.getRequest().getParameter("uid")));
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
                return new RedirectPage(this, "FrmQuickReplyManage");
            }
            buff.setValue("msg", "删除成功！");
            return new RedirectPage(this, "FrmQuickReplyManage");
        }
    }

    @Override
    public String _call(String funcId) throws Exception {
        // Dispatch is left to the default mechanism, which routes funcId to execute, append or
        // delete.
        return super.callDefault(funcId);
    }
}
