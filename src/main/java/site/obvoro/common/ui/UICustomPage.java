/*
 * Standard page layout built on UIPage. The header, toolbar, footer and bottom area are created
 * lazily by their getters, so a part that is never requested is never output. outputBody writes
 * them in a fixed order: header, toolbar, the inherited body, footer, then the bottom area. The
 * disable flags only take effect at that point, so they can be set before or after the parts are
 * filled. Helper methods create forms, grids and search areas inside the content region that
 * createContent supplies.
 */
package site.obvoro.common.ui;

import cn.cerc.db.core.DataSet;
import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.mis.core.IForm;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.grid.DataGrid;

import java.util.function.Consumer;

import javax.servlet.http.HttpServletRequest;

import site.obvoro.common.ui.page.UIPage;
import site.obvoro.common.ui.parts.UIContent;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UIFormSearch;
import site.obvoro.common.ui.parts.UIFormVertical;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UIToolbar;

/**
 * 本产品的标准页面：页头、工具栏（说明）、内容与页尾
 */
public class UICustomPage extends UIPage {
    private UIHeader header;
    private UIToolbar toolBar;
    private UIFooter footer;
    private boolean asideDisabled;
    private boolean helpDisabled;
    private boolean headerDisabled;
    private UIComponent pageFooter;

    public UICustomPage(IForm form) {
        super(form);
    }

    public UIHeader getHeader() {
        if (header == null)
            header = new UIHeader(null);
        return header;
    }

    public UIToolbar getToolBar(IForm form) {
        // The form argument is not used; this returns the same toolbar as getToolBar().
        return getToolBar();
    }

    /** 主工具栏，同 getToolBar() */
    public UIToolbar getMainToolBar() {
        return getToolBar();
    }

    public UIToolbar getToolBar() {
        if (toolBar == null)
            toolBar = new UIToolbar(null);
        return toolBar;
    }

    /** 不显示工具栏 */
    public void disableAside() {
        asideDisabled = true;
    }

    /** 工具栏不显示页面说明 */
    public void disableHelp() {
        helpDisabled = true;
    }

    /** 不显示页头 */
    public void disableHeader() {
        headerDisabled = true;
    }

    /** 公共脚本，排在页面自身脚本之前 */
    public void addSummerScriptFile(String file) {
        addScriptFile(file);
    }

    /** 公共样式 */
    public void addSummerCssFile(String file) {
        addCssFile(file);
    }

    /** 页面最底部（如手机的主菜单栏） */
    public UIComponent getPageFooter() {
        if (pageFooter == null)
            pageFooter = new UIComponent(null);
        return pageFooter;
    }

    public HttpServletRequest getRequest() {
        return getForm().getRequest();
    }

    public UIFooter getFooter() {
        if (footer == null)
            footer = new UIFooter(null);
        return footer;
    }

    /** 取请求参数 field；有则存入缓存，无则取缓存中上次的值 */
    public String getValue(MemoryBuffer buff, String field) {
        // A request value wins and is saved. For example, a page opened with code=A stores A, and
        // a later request without code returns A from the buffer.
        String value = getForm().getRequest().getParameter(field);
        // Only an absent parameter falls back to the buffer; a submitted empty string is stored
        // and returned as empty.
        if (value == null)
            return buff.getString(field);
        buff.setValue(field, value);
        return value;
    }

    /** 以 text 为提醒消息的本页 */
    public UICustomPage showWarn(String text) {
        setMessage(text);
        return this;
    }

    @Override
    protected UIComponent createContent() {
        // The content is always a UIContent, which is what lets getContent cast it without
        // failing.
        return new UIContent(this);
    }

    @Override
    public UIContent getContent() {
        return (UIContent) super.getContent();
    }

    @Override
    public UICustomPage getDocument() {
        return this;
    }

    /** 是否为手机端的请求 */
    public boolean isPhone() {
        // A missing client counts as not a phone.
        return getForm().getClient() != null && getForm().getClient().isPhone();
    }

    /** 内容区的编辑表单，id 为 form1 */
    public UIFormVertical createForm() {
        // Each call adds another form to the content region.
        UIFormVertical form = new UIFormVertical(getContent());
        form.setId("form1");
        return form;
    }

    /** 在 owner 中建立显示 dataSet 的表格 */
    public DataGrid createGrid(UIComponent owner, DataSet dataSet) {
        return new DataGrid(owner).setDataSet(dataSet);
    }

    /** 交给页面的值，作为请求的属性 */
    public void add(String key, Object value) {
        getForm().getRequest().setAttribute(key, value);
    }

    /** 在内容区写入一段 HTML */
    public void appendContent(Consumer<HtmlWriter> content) {
        // An anonymous child of the content writes whatever the consumer produces when the content
        // renders, not when appendContent is called.
        new UIComponent(getContent()) {
            @Override
            public void output(HtmlWriter html) {
                content.accept(html);
            }
        };
    }

    /** 内容区的查询表单 */
    /** 内容区的条件表单 */
    public UIFormSearch createSearch() {
        return new UIFormSearch(getContent());
    }

    public UIFormHorizontal createSearch(MemoryBuffer buff) {
        // Horizontal variant whose fields read their values from buff and keep them there.
        UIFormHorizontal search = new UIFormHorizontal(getContent());
        search.setBuffer(buff);
        return search;
    }

    /** 查询时显示等待提示的表单 */
    public void setSearchWaitingId(String searchWaitingId) {
        // The id is placed between single quotes in a script line that defines searchWaitingId.
        addScriptCode(html -> html.println("var searchWaitingId = '%s';", searchWaitingId));
    }

    @Override
    protected void outputBody(HtmlWriter html) {
        if (header != null && !headerDisabled)
            header.output(html);
        // With help disabled, UISheetHelp items are removed from the toolbar just before output,
        // and they stay removed from that toolbar object.
        if (toolBar != null && helpDisabled)
            toolBar.getComponents().removeIf(item -> item instanceof UISheetHelp);
        // asideDisabled hides the whole toolbar, including its help lines.
        if (toolBar != null && !asideDisabled)
            toolBar.output(html);
        super.outputBody(html);
        if (footer != null)
            footer.output(html);
        if (pageFooter != null)
            pageFooter.output(html);
    }
}
