/*
 * Lets guest-level visitors browse announcements: execute lists up to ten published
 * system-platform announcements that match a search keyword, and modify shows one announcement in
 * full. execute sends filters built from its search form to the remote announcement search
 * service. It renders the returned rows as card blocks on phones and as a grid on other clients,
 * and every title links to the modify entry with the row's Code_, opening in a new window. modify
 * downloads that record by code and renders its Markdown Value_ as HTML under the title and
 * publish date. Both entries keep form values in a MemoryBuffer keyed by session id and show a
 * pending msg once before clearing it.
 */
package site.obvoro.admin.options;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DateTimeField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.vcl.UIDiv;
import cn.cerc.ui.vcl.UISpan;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.CenterToken;
import site.obvoro.common.admin.bo.AnnouncementState;
import site.obvoro.common.admin.bo.SystemBulletinAgent;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.docs.MarkdownDoc;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UIToolbar;

@Description("公告展示页，所有帐套均可访问并查看公告详情")
@Webform(module = "it", name = "公告详情", group = MenuGroupEnum.日常操作)
@Permission("guest")
@Component
@Scope("prototype")
@LastModified(name = "王明", date = "2023-12-19")
public class TFrmAnnouncementShow extends CustomForm {

    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("公告列表");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("公告列表");

        // Keyed by session id plus the entry name, so the last search text is kept per browser
        // session and apart from the modify entry's buffer; try-with-resources closes it on every
        // exit, including the early return after a failed search.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getRequest().getSession().getId(), "TFrmAnnouncementShow")) {
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("TFrmAnnouncementShow");

            var orderNo = new StringField(search, "查询条件", "SearchText_");
            orderNo.setPlaceholder("请输入搜索关键字");
            orderNo.setAutofocus(true);

            var button = new ButtonField(search.getButtons(), "搜索", "submit", "search");

            // Reads the submitted values after the field is declared and before SearchText_ is
            // copied into the service request below.
            search.readAll();

            // 查询最大10条记录
            DataRow headIn = new DataRow();
            // CorpNo_ is the fixed 000000 value, the same one modify sends when downloading a
            // single announcement.
            headIn.setValue("CorpNo_", "000000");
            headIn.setValue("State_", AnnouncementState.已发布.getKey());
            headIn.setValue("PublishDate_", new Datetime());
            headIn.setValue("MaxRecord_", 10);
            // Platform_ is sent as the enum ordinal, so reordering the Platform constants would
            // change the number the service receives.
            headIn.setValue("Platform_", SystemBulletinAgent.Platform.系统平台.ordinal());
            headIn.setValue("SearchText_", jspPage.getValue(buff, "SearchText_"));
            ServiceSign svrAdmin = AdminServices.SvrAnnouncementManage.search.callRemote(new CenterToken(this), headIn);
            // On a failed call only the service message is shown and no list is built.
            if (svrAdmin.isFail())
                return jspPage.setMessage(svrAdmin.dataOut().message());

            DataSet systemNotice = svrAdmin.dataOut();

            // Phones get stacked card blocks, and other clients get a grid with the same fields.
            if (getClient().isPhone()) {
                var chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(systemNotice);
                chunk.strict(false);

                SsrBlockStyleDefault style = chunk.defaultStyle();

                VuiBlock2101 block1 = new VuiBlock2101(chunk);
                block1.slot0(style.getIt());

                // The link lambda reads Code_ from the current row of systemNotice, so it relies
                // on being called while the chunk is positioned on each record.
                block1.slot1(style.getRowString2("标题", "Title_")
                        .url("_blank", () -> {
                            UrlRecord url = new UrlRecord();
                            url.setSite("TFrmAnnouncementShow.modify").putParam("code", systemNotice.getString("Code_"));
                            return url.getUrl();
                        }));

                // The second row pairs publish time with publisher, and the third block holds only
                // the last update time.
                VuiBlock2101 block2 = new VuiBlock2101(chunk);
                block2.slot0(style.getRowString2("发布时间", "PublishDate_"));
                block2.slot1(style.getRowString2("发布人", "CreateUser_"));

                VuiBlock1101 block3 = new VuiBlock1101(chunk);
                block3.slot0(style.getRowString2("最后更新时间", "UpdateDate_"));
            } else {
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), systemNotice);
                var it = new ItField(grid);

                var col1 = new OperaField(grid, "预览", 12);
                col1.setName("标题");
                // The callback both builds each row's link and sets the cell text to that row's
                // Title_, so the column shows each record's title rather than one fixed text.
                col1.createUrl((record, url) -> {
                    url.setSite("TFrmAnnouncementShow.modify").putParam("code", record.getString("Code_"))
                            .setTarget("_blank");
                    col1.setValue(record.getString("Title_"));
                });

                var col2 = new DateField(grid, "发布时间", "PublishDate_");
                var col3 = new DateTimeField(grid, "最后更新时间", "UpdateDate_", 4);
                var col4 = new StringField(grid, "发布人", "CreateUser_", 4);
            }

            // One-time message: shown if present, then cleared in the buffer so a reload does not
            // repeat it.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Shows one announcement picked by code, which the list links pass as the code parameter and
     * which is read through this entry's own buffer.
     */
    public IPage modify() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.addCssFile("css/TFrmAnnouncementShow.css");
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmAnnouncementShow", "公告列表");
        header.setPageTitle("公告详情");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("公告详情");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getRequest().getSession().getId(), "TFrmAnnouncementShow.modify")) {
            String code = jspPage.getValue(buff, "code");
            ServiceSign svr = AdminServices.SvrAnnouncementManage.download
                    .callRemote(new CenterToken(this), DataRow.of("CorpNo_", "000000", "Code_", code));
            if (svr.isFail())
                return jspPage.setMessage(svr.dataOut().message());
            // The downloaded record is the head row of the service output.
            DataRow record = svr.dataOut().head();

            MarkdownDoc markdownDoc = new MarkdownDoc();
            UIDiv contentDiv = new UIDiv(jspPage.getContent()).setCssClass("announcement");
            UIDiv title = new UIDiv(contentDiv).setCssClass("title");
            new UISpan(title).setText(record.getString("Title_"));
            new UISpan(title).setText(record.getFastDate("PublishDate_").toString());
            UIDiv info = new UIDiv(contentDiv).setCssClass("info");
            UIDiv infoBox = new UIDiv(info);

            String content = record.getString("Value_");
            // Value_ holds Markdown, and MarkdownDoc converts it to HTML before it becomes the
            // info box text.
            infoBox.setText(markdownDoc.mdToHtml(content));

            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }

        return jspPage;
    }

    @Override
    public String _call(String func) throws Exception {
        // Passes the requested entry name, for example modify from TFrmAnnouncementShow.modify, to
        // callDefault.
        return super.callDefault(func);
    }
}
