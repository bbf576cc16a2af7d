/*
 * Serves the admin pages for document-type settings and for the sign-off workflow attached to each
 * type. These pages list and filter types, reset them, edit one type, and manage its approvers,
 * copy recipients and schemes. Each page method builds a UICustomPage and calls a local service
 * from AdminServices; the list pages then render a phone chunk or a desktop grid depending on the
 * client. State crosses requests through MemoryBuffer entries keyed by the user code and a page
 * name, so a tb, TB_ or Scheme_ chosen on one page is read again by later pages. Action methods
 * such as reSetTB, append and upOrDown store their outcome under msg in the target page's buffer
 * and redirect; the target shows it once and clears it.
 */
package site.obvoro.admin.options;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.JsonPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.core.SsrBlock;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIDiv;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIText;
import cn.cerc.ui.vcl.UIUrl;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.entity.WorkflowConfigEntity;
import site.obvoro.common.core.entity.WorkflowConfigEntity.UserTypeEnum;
import site.obvoro.common.oa.workflow.WorkflowConfig;
import site.obvoro.common.oa.workflow.WorkflowImpl;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.other.UIInputText;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormVertical;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrChunkStyleCommon;
import site.obvoro.common.ui.style.SsrFormStyleExtends;
import site.obvoro.common.workflow.WorkflowRuleImpl;
import site.obvoro.common.workflow.WorkflowSelectItemRecord;
import site.obvoro.common.workflow.WorkflowUtils;

/**
 * Registered as a web form behind the base.account.manage permission. Prototype scope makes the
 * Spring context create a new instance on each lookup rather than handing out one shared
 * singleton.
 */
@Webform(module = "it", name = "单据参数设置", group = MenuGroupEnum.基本设置)
@Permission("base.account.manage")
@Component
@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
@LastModified(name = "王明", date = "2024-04-03")
public class TFrmTBOptions extends CustomForm {

    /**
     * Builds the filtered list of document types. The filter values are read from the request into
     * searchCurrent, backed by the user buffer, and the whole row goes to the Search service. A
     * failed call ends the page with only the service message, before any list is built.
     */
    @Override
    public IPage execute() {
        UICustomPage page = new UICustomPage(this);
        UIHeader header = page.getHeader();
        header.setPageTitle("单据参数设置");
        UIToolbar toolbar = page.getToolBar(this);
        // 操作规则
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("当您出现单别不存在时，可以点击重置单别进行修复");
        // 按钮
        UISheetUrl section2 = new UISheetUrl(toolbar);
        UrlRecord url1 = section2.addUrl();
        url1.setName("重置单别");
        // The toolbar link routes to reSetTB, which writes its result into the same buffer this
        // method reads msg from at the end.
        url1.setSite("TFrmTBOptions.reSetTB");
        // The key {user code, TFrmTBOptions} is shared with reSetTB; it holds the saved filter
        // values and the one-shot msg entry.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{this.getUserCode(), "TFrmTBOptions"})) {
            // 条件栏
            VuiForm search = new VuiForm(page.getContent());
            search.buffer(buff);
            search.action(this.getClass().getSimpleName());
            DataRow searchCurrent = new DataRow();
            search.dataRow(searchCurrent);
            search.strict(false);
            SsrFormStyleDefault searchStyle = search.defaultStyle();
            // 模糊查询
            search.addBlock(searchStyle.getSearchTextButton().field("SearchText_"));
            // 条件栏隐藏
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            // 电脑端选择显示
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }
            search.addBlock(searchStyle.getString("单据名称", "Name_")).display(display);
            // Each state filter map puts the empty key first, labelled as all states, so the
            // default choice sends an empty value; true and false pick one state. LinkedHashMap
            // keeps this insertion order in the dropdown.
            LinkedHashMap<String, String> autoPrintMap = new LinkedHashMap<>();
            autoPrintMap.put("", "所有状态");
            autoPrintMap.put("true", "是");
            autoPrintMap.put("false", "否");
            search.addBlock(searchStyle.getString("自动打印", "AutoPrint_").toMap(autoPrintMap)).display(display);
            LinkedHashMap<String, String> autoFinalMap = new LinkedHashMap<>();
            autoFinalMap.put("", "所有状态");
            autoFinalMap.put("true", "是");
            autoFinalMap.put("false", "否");
            search.addBlock(searchStyle.getString("自动生效", "AutoFinal_").toMap(autoFinalMap)).display(display);
            LinkedHashMap<String, String> allowDraftPrintMap = new LinkedHashMap<>();
            allowDraftPrintMap.put("", "所有状态");
            allowDraftPrintMap.put("true", "是");
            allowDraftPrintMap.put("false", "否");
            search.addBlock(searchStyle.getString("草稿打印", "AllowDraftPrint_").toMap(allowDraftPrintMap)).display(display);
            // Same pattern as the other state filters, but the labels describe whether an
            // accounting voucher is generated automatically.
            LinkedHashMap<String, String> autoAcMap = new LinkedHashMap<>();
            autoAcMap.put("", "所有状态");
            autoAcMap.put("true", "自动生成");
            autoAcMap.put("false", "不自动生成");
            search.addBlock(searchStyle.getString("会计凭证", "AutoAc_").toMap(autoAcMap)).display(display);
            // 读取加载
            search.loadConfig(this);
            search.readAll(this.getRequest(), "submit", "search");
            // 调用服务
            ServiceSign svr = AdminServices.TAppTBOptions.Search.callLocal(this, search.dataRow());
            if (svr.isFail()) {
                page.setMessage(svr.dataOut().message());
                return page;
            }
            DataSet dataOut = svr.dataOut();
            // Both layouts show the same columns of dataOut: TB_, Name_, the state flags,
            // WorkFlowEnabled_ and DeptName_, each with a link to modify.
            if (this.getClient().isPhone()) {
                // 手机端显示
                VuiChunk chunk = new VuiChunk(page.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);
                SsrBlockStyleDefault style = chunk.defaultStyle();
                VuiBlock310101 block1 = new VuiBlock310101(chunk);
                block1.slot0(style.getIt());
                block1.slot1(style.getString2("", "TB_"));
                // The supplier reads dataOut's current row when it is called instead of capturing
                // a value up front. It relies on dataOut being positioned on the row being
                // rendered, so each link carries that row's TB_.
                block1.slot2(style.getOpera(() -> {
                    UrlRecord urlRecord = new UrlRecord();
                    urlRecord.setSite("TFrmTBOptions.modify");
                    urlRecord.putParam("tb", dataOut.getString("TB_"));
                    return urlRecord.getUrl();
                }));
                VuiBlock3201 block2 = new VuiBlock3201(chunk);
                block2.slot0(style.getString2("单别名称", "Name_"));
                block2.slot1(style.getBoolean("自动生效", "AutoFinal_"));
                block2.slot2(style.getBoolean("自动打印", "AutoPrint_"));
                VuiBlock3201 block3 = new VuiBlock3201(chunk);
                block3.slot0(style.getBoolean("草稿打印", "AllowDraftPrint_"));
                block3.slot1(style.getBoolean("开启签核", "WorkFlowEnabled_"));
                block3.slot2(style.getString2("默认部门", "DeptName_"));
            } else {
                // 电脑端显示
                DataGrid grid = page.createGrid(page.getContent(), dataOut);
                new ItField(grid);
                StringField col1 = new StringField(grid, "单别", "TB_", 4);
                col1.setShortName("");
                new StringField(grid, "单别名称", "Name_", 6);
                new BooleanField(grid, "自动生效", "AutoFinal_", 4);
                new BooleanField(grid, "自动打印", "AutoPrint_", 4);
                new BooleanField(grid, "草稿打印", "AllowDraftPrint_", 4);
                new BooleanField(grid, "开启签核", "WorkFlowEnabled_", 4);
                new StringField(grid, "默认部门", "DeptName_", 8);
                OperaField opera = new OperaField(grid);
                opera.setShortName("");
                // Each row's edit link passes its TB_ as tb; modify reads it back through its own
                // buffer.
                opera.createUrl((record, url) -> {
                    url.setSite("TFrmTBOptions.modify");
                    url.putParam("tb", record.getString("TB_"));
                });
            }
            // 判断是否有错误信息
            String msg = page.getValue(buff, "msg");
            if (!"".equals(msg)) {
                page.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return page;
    }

    /**
     * 重置单别
     */
    public IPage reSetTB() {
        // Calls addTB with an empty data set and records only the outcome, success text or service
        // message, in the list page's buffer. The redirect to TFrmTBOptions lets execute display
        // that message. The redirect is returned inside the try, so the buffer is closed after msg
        // has been set.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{this.getUserCode(), "TFrmTBOptions"})) {
            ServiceSign svr = AdminServices.TAppTBOptions.addTB.callLocal(this, new DataSet());
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
            } else {
                buff.setValue("msg", "单别重置成功");
            }
            return new RedirectPage(this, "TFrmTBOptions");
        }
    }

    /**
     * 修改单据配置
     */
    public IPage modify() {
        // Shows and saves the settings of one document type. tb is read through the modify buffer,
        // which is what lets the parameterless redirects below come back to the same type.
        UICustomPage page = new UICustomPage(this);
        UIHeader header = page.getHeader();
        header.addLeftMenu("TFrmTBOptions", "单据参数设置");
        header.setPageTitle("修改单据设置");
        UIFooter footer = page.getFooter();
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{this.getUserCode(), "TFrmTBOptions.modify"})) {
            String tb = page.getValue(buff, "tb");
            UIToolbar toolbar = page.getToolBar(this);
            UISheetHelp section = new UISheetHelp(toolbar);
            // TBType.of(tb) supplies the readable title shown in the help line, so tb must be a
            // code it accepts.
            section.addLine(String.format("%s 参数设置", TBType.of(tb).title()));
            // 查询
            ServiceSign svr = AdminServices.TAppTBOptions.Download.callLocal(this, DataRow.of("TB_", tb));
            if (svr.isFail()) {
                page.setMessage(svr.dataOut().message());
                return page;
            }
            DataRow record = svr.dataOut().head();
            // 信息表单
            UIFormVertical search = new UIFormVertical(page.getContent());
            search.setAction("TFrmTBOptions.modify");
            search.setId("modify");
            search.setRecord(record);
            new StringField(search, "单别", "TB_").setReadonly(true);
            new StringField(search, "单别名称", "Name_");
            // For the four types in hiddenList, the department, price-decimals, auto-final,
            // auto-print and draft-print fields are left off. Every type keeps TB_, Name_,
            // WorkFlowEnabled_ and Remark_. Example: tb = BX shows only those four fields.
            List<String> hiddenList = List.of(TBType.BX.name(), TBType.PN.name(), TBType.TQ.name(), TBType.BU.name());
            if (!hiddenList.contains(tb)) {
                new CodeNameField(search, "默认部门", "DeptCode_").setNameField("DeptName_").setReadonly(true).setDialog("showDepartmentDialog");
                new DoubleField(search, "单价保留位数", "OriUPPoint_");
                new BooleanField(search, "自动生效", "AutoFinal_");
                new BooleanField(search, "自动打印", "AutoPrint_");
                new BooleanField(search, "草稿打印", "AllowDraftPrint_");
            }
            new BooleanField(search, "开启签核", "WorkFlowEnabled_");
            // Only types AB and AD get the lot-number source choice, stored as 1, 2 or 3.
            if (tb.equals(TBType.AB.name()) || tb.equals(TBType.AD.name())) {
                new OptionField(search, "批号来源", "LotNoSource_")
                        .put("1", "入库单号").put("2", "订单号")
                        .put("3", "订单管理编号");
            }
            new StringField(search, "备注", "Remark_");
            footer.addButton("保存", String.format("javascript:submitForm('%s','modify')", search.getId()));
            // readAll runs before the opera check, so search.current() already holds the request's
            // values when Modify is called.
            search.readAll();
            // Saving happens only when the request carries a non-empty opera parameter; a plain
            // visit just renders the form.
            String submit = this.getRequest().getParameter("opera");
            if (submit != null && !"".equals(submit)) {
                // On both failure and success the outcome goes into msg and the page redirects to
                // itself, so a refresh after saving does not post again. The message check at the
                // end of this method then shows it.
                svr = AdminServices.TAppTBOptions.Modify.callLocal(this, search.current());
                if (svr.isFail()) {
                    buff.setValue("msg", svr.dataOut().message());
                    return new RedirectPage(this, "TFrmTBOptions.modify");
                }
                // 成功
                buff.setValue("msg", "修改成功");
                return new RedirectPage(this, "TFrmTBOptions.modify");
            }
            // 设置签核列表按钮
            String url = UrlRecord.builder("TFrmTBOptions.setFlowUsers").put("TB_", tb).put("Scheme_", "默认").build().getUrl();
            footer.addButton("设置签核列表", url);
            // 判断是否有错误信息
            String msg = page.getValue(buff, "msg");
            if (!"".equals(msg)) {
                page.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return page;
    }

    /**
     * 保存前端传来的数据
     */
    public Object saveData() {
        // Parses the data request parameter as a JSON data set and hands it unchanged to
        // updateOnlyIt. It answers with a JSON result that holds the service outcome and, on
        // failure, the service message.
        JsonPage json = new JsonPage(this);
        String data = this.getRequest().getParameter("data");
        DataSet ds = new DataSet().setJson(data);
        ServiceSign svr = AdminServices.TAppTBOptions.updateOnlyIt.callLocal(this, ds);
        return json.setResultMessage(svr.isOk(), svr.isOk() ? "保存成功" : svr.dataOut().message());
    }

    /**
     * 增加签核流程
     */
    public IPage appendFlowUser() {
        // Lists candidate objects for one sign-off rule so the user can tick some and add them to
        // a type and scheme. tb_, scheme_, usertype and maxIt arrive from the links built in
        // setFlowUsers. There, usertype 1 registers approvers with a level and 0 registers copy
        // recipients.
        UICustomPage page = new UICustomPage(this);
        UIHeader header = page.getHeader();
        header.addLeftMenu(TFrmTBOptions.class.getSimpleName(), "单据参数设置");
        header.addLeftMenu("TFrmTBOptions.modify", "修改单据设置");
        header.addLeftMenu("TFrmTBOptions.setFlowUsers", "设置签核流程");
        header.setPageTitle("增加签核对象");
        UIFooter footer = page.getFooter();
        // Check-all targets the checkboxes named checkBoxName that the grid prints for each
        // candidate.
        footer.setCheckAllTargetId("checkBoxName");
        footer.addButton("加入", "javascript:append();");
        UIToolbar toolbar = page.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("指定对象条件加入签核流程");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{this.getUserCode(), "TFrmTBOptions.appendFlowUser"})) {
            String tb_ = page.getValue(buff, "tb_");
            String scheme_ = page.getValue(buff, "scheme_");
            String userType = page.getValue(buff, "usertype");
            String flowRule = page.getValue(buff, "rule_");
            page.addScriptCode(html -> {
                html.println("blockCheck();");
            });
            // The generated append() points form2 at TFrmTBOptions.append and copies the level
            // typed into checkRemark into the hidden it field before submitting. An edited level
            // therefore replaces the maxIt default.
            page.addScriptFunction(html -> {
                html.println("function append() {");
                html.println("    showMsg(\"系统正在处理您的请求...\");");
                html.println("    var form2 = document.getElementById(\"form2\");");
                html.println("    form2.action = \"TFrmTBOptions.append\";");
                html.println("    $(\"#it\").val($(\"#checkRemark\").val());");
                html.println("    form2.submit();");
                html.println("}");
            });
            // 搜索条件
            DataRow current = new DataRow().setValue("Enabled_", 1);
            VuiForm form = new VuiForm(page.getContent());
            form.action("TFrmTBOptions.appendFlowUser").buffer(buff).dataRow(current).strict(false);
            SsrFormStyleDefault style = form.defaultStyle();
            LinkedHashMap<String, String> ruleMap = new LinkedHashMap<>();
            // The rule tabs come from the workflow class of tb_. Each rule class is resolved as a
            // Spring bean, keyed by bean name and labelled by title, so a tab value is exactly the
            // name WorkflowUtils.getRule looks up later.
            WorkflowImpl workflow = WorkflowUtils.getFlowClass(this, tb_);
            workflow.getRules().forEach(ruleClass -> {
                WorkflowRuleImpl rule = Application.getContext().getBean(ruleClass);
                ruleMap.put(rule.getBeanName(), rule.title());
            });
            form.addBlock(new SsrFormStyleExtends().getTabs("rule_")).toMap(ruleMap);
            // With no rule chosen yet, the first rule of the workflow is used. This needs
            // getRules() to be non-empty, since get(0) is taken.
            if (Utils.isEmpty(flowRule)) {
                flowRule = Application.getContext().getBean(workflow.getRules().get(0)).getBeanName();
            }
            form.dataRow().setValue("rule_", flowRule);
            form.addBlock(style.getString("搜索条件", "SearchText_").autofocus(true)).fixed(form);
            form.loadConfig(this);
            form.readAll(this.getRequest(), "submit");
            // 获取流程选项列表
            WorkflowRuleImpl rule = WorkflowUtils.getRule(form.dataRow().getString("rule_"));
            DataSet dataOut = new DataSet();
            // 搜字样处理
            String text = form.dataRow().getString("SearchText_");
            // A candidate is kept when the search text is empty or appears anywhere in code, name
            // and remark joined with commas. Example: code A01, name Sales and an empty remark
            // give A01,Sales, so text Sal keeps it and B drops it.
            for (WorkflowSelectItemRecord item : rule.getList(this)) {
                String value = String.join(",",
                        item.getCode(), item.getName(), item.getRemark());
                if (!Utils.isEmpty(text) && !value.contains(text)) {
                    continue;
                }
                dataOut.append();
                dataOut.setValue("Code_", item.getCode());
                dataOut.setValue("Name_", item.getName());
                dataOut.setValue("Remark_", item.getRemark());
            }
            // 表单
            UIForm form2 = new UIForm(page.getContent());
            form2.setId("form2");
            form2.addHidden("tb", tb_);
            form2.addHidden("scheme_", scheme_);
            form2.addHidden("usertype", userType);
            form2.addHidden("flowRule", flowRule);
            String addIt = page.getValue(buff, "maxIt");
            form2.addHidden("it", addIt);
            // 列表
            DataGrid grid = page.createGrid(form2, dataOut);
            // Each checkbox value joins the row's Code_ and a Name_ read from dataOut with a
            // hyphen. append turns every checked value back into a code with the chosen rule's
            // decodeText.
            AbstractField select = new StringField(grid, "选择", "checkbox", 4).setAlign("center").setShortName("");
            select.createText((record, html) -> {
                html.print("<input type=\"checkbox\" id=\"checkBoxName\" name=\"checkBoxName\" value=\"%s\"/>",
                        record.getString("Code_") + "-" + dataOut.getValue("Name_"));
            });
            ItField it = new ItField(grid);
            StringField col1 = new StringField(grid, "对象代码", "Code_", 10);
            StringField col2 = new StringField(grid, "对象名称", "Name_", 30);
            StringField col3 = new StringField(grid, "备注", "Remark_", 20);
            // 批准用户加入签核层级
            if ("1".equals(userType)) {
                new UIText(footer.getOperation()).setText("&nbsp;签核层级：");
                new UIInputText().setValue(addIt).setId("checkRemark").setOwner(footer.getOperation());
            }
            // On phones each candidate takes three grid lines: select box, row number and code
            // first, then name, then remark.
            if (this.getClient().isPhone()) {
                grid.addLine().addItem(select, it, col1);
                grid.addLine().addItem(col2).setTable(true);
                grid.addLine().addItem(col3).setTable(true);
            }
            String msg = page.getValue(buff, "msg");
            if (!"".equals(msg)) {
                page.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return page;
    }

    /**
     * 加入签核对象
     */
    public IPage append() {
        // Adds the ticked objects to the sign-off list. With nothing ticked it leaves a message in
        // the appendFlowUser buffer and returns there. Otherwise it builds a head row with type,
        // scheme, user type, rule class and level, plus one detail row per code, and reports the
        // result through the setFlowUsers buffer.
        String[] checkBox = this.getRequest().getParameterValues("checkBoxName");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{this.getUserCode(), TFrmTBOptions.class.getSimpleName() + ".setFlowUsers"});
             MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm,
                     new String[]{this.getUserCode(), TFrmTBOptions.class.getSimpleName() + ".appendFlowUser"})) {
            if (checkBox == null || checkBox.length == 0) {
                buff1.setValue("msg", "您未勾选任何内容，无法执行此操作！");
                return new RedirectPage(this, TFrmTBOptions.class.getSimpleName() + ".appendFlowUser");
            }
            DataSet dataIn = new DataSet();
            String tb = this.getRequest().getParameter("tb");
            String scheme_ = this.getRequest().getParameter("scheme_");
            String usertype = this.getRequest().getParameter("usertype");
            String it = this.getRequest().getParameter("it");
            String clazz = this.getRequest().getParameter("flowRule");
            // flowRule names the rule bean picked on appendFlowUser. The same rule decodes the
            // checkbox values, so those values must come from that rule's list.
            WorkflowRuleImpl impl = WorkflowUtils.getRule(clazz);
            dataIn.head().setValue("TB_", tb)
                    .setValue("Scheme_", scheme_)
                    .setValue("UserType_", usertype)
                    .setValue("Clazz_", clazz)
                    .setValue("It", it);
            // One detail row per ticked box. Example: three boxes give three rows under the same
            // head.
            for (String item : checkBox) {
                dataIn.append();
                dataIn.setValue("Code_", impl.decodeText(item));
            }
            ServiceSign svr = AdminServices.SvrWorkflow.appendFlowUser.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
            } else {
                buff.setValue("msg", "添加成功！");
            }
        }
        return new RedirectPage(this, "TFrmTBOptions.setFlowUsers");
    }

    /**
     * 修改签核属性
     */
    public IPage modifyFlowUser() {
        // Edits one sign-off entry, found by code together with tb and scheme from this page's
        // buffer. A blank code stops the page with a message before any service call.
        UICustomPage page = new UICustomPage(this);
        UIHeader header = page.getHeader();
        header.addLeftMenu("TFrmTBOptions", "单据参数设置");
        header.addLeftMenu("TFrmTBOptions.modify", "修改单据设置");
        header.addLeftMenu("TFrmTBOptions.setFlowUsers", "设置签核列表");
        header.setPageTitle("修改");
        UIFooter footer = page.getFooter();
        UIToolbar toolbar = page.getToolBar(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{this.getUserCode(), "TFrmTBOptions.modifyFlowUser"})) {
            // save shows the wait message before submitting the form whose id it is given; the
            // save button passes the form's id.
            page.addScriptFunction(html -> {
                html.println("function save(id) {");
                html.println("    showMsg(\"系统正在处理您的请求...\");");
                html.println("    submitForm(id);");
                html.println("}");
            });
            page.addScriptFunction(html -> {
                html.println("function deleteCode(url) {");
                html.println("    showMsg(\"系统正在处理您的请求...\");");
                html.println("    location.href=url;");
                html.println("}");
            });
            String code = page.getValue(buff, "code");
            if ("".equals(code)) {
                page.setMessage("帐号代码为空，请重新进入");
                return page;
            }
            String tb = page.getValue(buff, "tb");
            String scheme = page.getValue(buff, "scheme");
            // 查询
            ServiceSign svr = AdminServices.SvrWorkflow.DownloadFlowUser.callLocal(this,
                    DataRow.of("Code_", code, "TB_", tb, "Scheme_", scheme));
            if (svr.isFail()) {
                page.setMessage(svr.dataOut().message());
                return page;
            }
            // The downloaded head row fills the toolbar info lines and is also the form record.
            DataRow ds = svr.dataOut().head();
            String UID = ds.getString("UID_");
            // 由于增加字段中被定义为newType_，与Type_名称不同
            ds.setValue("newType_", ds.getString("Type_"));
            UISheetHelp section = new UISheetHelp(toolbar);
            section.setCaption("基本资料");
            section.addLine("更新人员：<a href=\"UserInfo?code=%s\">%s</a>",
                    ds.getString("UpdateUser_"), ds.getString("UpdateName"));
            section.addLine("更新时间：" + ds.getString("UpdateDate_"));
            section.addLine("建档人员：<a href=\"UserInfo?code=%s\">%s</a>",
                    ds.getString("AppUser_"), ds.getString("AppName"));
            section.addLine("建档时间：" + ds.getString("AppDate_"));
            // 信息表单
            UIFormVertical form = page.createForm();
            form.setAction("TFrmTBOptions.modifyFlowUser");
            form.setId("modify");
            form.setRecord(ds);
            // The entry's rule class decides which fields the form shows, through its
            // outputModifyUI; readAll then fills them from the request.
            WorkflowRuleImpl impl = WorkflowUtils.getRule(ds.getString("Clazz_"));
            impl.outputModifyUI(form);
            form.readAll();
            // 保存
            footer.addButton("保存", String.format("javascript:save('%s')", form.getId()));
            // Delete calls no service here. It links to setFlowUsers with delete = UID_, and that
            // page removes the entry before listing.
            UrlRecord url = new UrlRecord();
            url.setSite(TFrmTBOptions.class.getSimpleName() + ".setFlowUsers");
            url.putParam("Scheme_", scheme);
            url.putParam("delete", UID);
            url.putParam("TB_", tb);
            footer.addButton("删除", url.getUrl());
            // Any opera parameter, even an empty one, counts as a submit here, unlike modify,
            // which also requires it to be non-empty. The head row starts with Code_ and Clazz_
            // and then takes the form's values.
            if (this.getRequest().getParameter("opera") != null) { // submit
                DataRow head = new DataRow();
                head.setValue("Code_", code);
                head.setValue("Clazz_", ds.getString("Clazz_"));
                head.copyValues(form.current());
                // A failure stays on this page with the message. Success stores msg and redirects
                // to this method, whose code, tb and scheme come back through its buffer.
                svr = AdminServices.SvrWorkflow.modifyFlowUser.callLocal(this, head);
                if (svr.isFail()) {
                    page.setMessage(svr.dataOut().message());
                    return page;
                }
                // 成功
                buff.setValue("msg", "修改成功！");
                return new RedirectPage(this, "TFrmTBOptions.modifyFlowUser");
            }
            // 判断是否有错误信息
            String msg = page.getValue(buff, "msg");
            if (!"".equals(msg)) {
                page.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return page;
    }

    /**
     * 设置签核对象
     */
    public IPage setFlowUsers() {
        // Lists the approvers and copy recipients of one type and scheme. It also hosts deletion,
        // the scheme tabs and the links to add, edit and reorder entries. TB_ and Scheme_ come
        // through this page's buffer, and both must be non-empty before anything else runs.
        UICustomPage page = new UICustomPage(this);
        UIHeader header = page.getHeader();
        header.addLeftMenu("TFrmTBOptions", "单据参数设置");
        header.addLeftMenu("TFrmTBOptions.modify", "修改单据设置");
        // Client script scrolls the checked scheme tab into view and lets the tab bar grow to fit
        // its content.
        page.addScriptCode(h -> h.print(
                """
                        if(document.querySelector("form[role='search']>div>nav>.checked")){
                            document.querySelector("form[role='search']>div>nav>.checked").scrollIntoView(true);
                        }
                        $('form[role="search"]>div').css({'height': 'auto'});
                        $('form[role="search"]>div>nav').css({'margin-right': '0'});
                        """));
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{this.getUserCode(), "TFrmTBOptions.setFlowUsers"})) {
            header.setPageTitle("设置签核流程");
            String TB_ = page.getValue(buff, "TB_");
            if (Utils.isEmpty(TB_)) {
                return page.setMessage("单别为空，请重新进入此页面！");
            }
            String scheme = page.getValue(buff, "Scheme_");
            if (Utils.isEmpty(scheme)) {
                return page.setMessage("方案为空，请重新进入此页面！");
            }
            // 删除处理
            String deleteId = this.getRequest().getParameter("delete");
            if (!Utils.isEmpty(deleteId)) {
                ServiceSign svr = AdminServices.SvrWorkflow.deleteFlowUser.callLocal(this,
                        DataRow.of("UID_", deleteId, "TB_", TB_, "Scheme_", scheme));
                if (svr.isFail(msg -> page.setMessage(msg))) {
                    return page;
                }
            }
            UIToolbar toolbar = page.getToolBar(this);
            UISheetHelp section = new UISheetHelp(toolbar);
            section.addLine(String.format("%s 签核流程设置", TBType.of(TB_).title()));
            // 获取方案列表
            Map<String, String> schemes = WorkflowConfig.getWorkflowSchemes(header, TB_);
            // 查询
            ServiceSign svrSchemeList = AdminServices.SvrWorkflow.downloadScheme.callLocal(this, DataRow.of("tb_", TB_));
            if (svrSchemeList.isFail()) {
                return page.setMessage(svrSchemeList.message());
            }
            // 信息表单
            VuiForm form = new VuiForm(page.getContent());
            form.action("TFrmTBOptions.setFlowUsers");
            form.setId("modify");
            String field = "Scheme_";
            // The tab template keeps the selected scheme in a hidden Scheme_ input, marks the tab
            // whose key equals Scheme_ as checked, and renders the add link only when the append
            // option is non-empty.
            SsrBlock ssrScheme = form.addBlock("formStart", String.format("""
                    <div class="searchTabs">
                        <nav class="tabs">
                        <input type="hidden" name="%s" value="${%s}">
                        ${map.begin}
                        <span ${if map.key==%s}class="checked"${endif} onclick="updateTab(this, '${map.key}')">${map.value}</span>
                        ${map.end}
                        ${if append}
                        <span><a href="${append}">增加</a></span>
                        ${endif}
                        </nav>
                    </div>
                    """, field, field, field));
            // 列出所有方案
            svrSchemeList.dataOut().forEach(item -> {
                // A tab label shows the scheme with its it_ value in brackets, except the default
                // scheme at it_ 0, which shows its bare name. Example: scheme A with it_ 2 is
                // labelled A(2).
                String schemeKey = item.getString("scheme_");
                String schemeVal = String.format("%s(%s)", item.getString("scheme_"), item.getString("it_"));
                if ("默认".equals(schemeKey) && "0".equals(item.getString("it_"))) {
                    schemeVal = item.getString("scheme_");
                }
                ssrScheme.toMap(schemeKey, schemeVal);
            });
            // append is first set empty and then filled only when scheme classes exist, so
            // otherwise the template hides the add link.
            ssrScheme.option("Scheme_", scheme).option("append", "");
            if (schemes.size() > 0) {
                ssrScheme.option("append", "TFrmTBOptions.appendScheme");
            }
            // 其他方案的显示设置入口
            if (!"默认".equals(scheme)) {
                // 设置方案条件按钮
                SsrBlock ssr = form.addBlock("setup", """
                        <div style="padding: 0.25rem 0;">
                            <span>${schcmeRemark}</span>
                            <a style="margin-left: 0.875rem;" href="TFrmTBOptions.modifyScheme?tb=${tb}&scheme=${scheme}">设置</a>
                        </div>
                        """);
                String schcmeRemark = "";
                ServiceSign svr = AdminServices.SvrWorkflow.downloadScheme.callLocal(this, DataRow.of("tb_", TB_, "scheme_", scheme));
                if (svr.isFail()) {
                    return page.setMessage(svr.message());
                }
                if (svr.dataOut().locate("scheme_", scheme)) {
                    var obj = WorkflowUtils.getScheme(svr.dataOut().getString("clazz_"));
                    if (obj.isPresent()) {
                        // 获取说明
                        schcmeRemark = obj.get().getReadme(this, svr.dataOut().getString("config_"));
                    }
                } else {
                    return page.setMessage("签核服务响应错误");
                }
                ssr.toMap("tb", TB_).toMap("scheme", scheme).toMap("schcmeRemark", schcmeRemark);
                form.addColumn("setup");
            }
            form.readAll(this.getRequest(), "submit");
            //使用Scheme_过滤
            if (Utils.isEmpty(scheme)) {
                return page.setMessage("签核方案不允许为空");
            }
            UIFooter footer = page.getFooter();
            // The form's search row is sent with TB_ and Scheme_ set to this page's values
            // afterwards, so the buffer values win over any same-named form fields.
            DataRow dataIn = new DataRow();
            dataIn.copyValues(form.dataRow());
            dataIn.setValue("TB_", TB_);
            dataIn.setValue("Scheme_", scheme);
            ServiceSign svr = AdminServices.SvrWorkflow.searchFlowUsers.callLocal(this, dataIn);
            if (svr.isFail()) {
                return page.setMessage(svr.dataOut().message());
            }
            DataSet dataOut = svr.dataOut();
            // 取得最大的签核层值
            List<Integer> itList = dataOut.records().stream().filter(item ->
                    item.getEnum("UserType_", WorkflowConfigEntity.UserTypeEnum.class) == WorkflowConfigEntity.UserTypeEnum.签核).map(item -> {
                return item.getInt("It_");
            }).toList();
            int maxIt = 1;
            if (!Utils.isEmpty(itList)) {
                maxIt += Collections.max(itList);
            }
            // 增加签核人
            footer.addButton("登记签核", String.format("TFrmTBOptions.appendFlowUser?tb_=%s&scheme_=%s&usertype=1&maxIt=%s",
                    TB_, scheme, maxIt));
            // 增加抄送人
            footer.addButton("登记抄送", String.format("TFrmTBOptions.appendFlowUser?tb_=%s&scheme_=%s&usertype=0",
                    TB_, scheme));
            if (this.getClient().isPhone()) {
                // 内容
                VuiChunk chunk = new VuiChunk(page.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);
                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                SsrChunkStyleCommon chunkCommonStyle = new SsrChunkStyleCommon();
                // 310101
                VuiBlock310101 block1 = new VuiBlock310101(chunk);
                block1.slot0(chunkStyle.getIt());
                block1.slot1(chunkStyle.getRowNumber("类型", "UserType_")
                        .toList(UserTypeEnum.values()));
                // The per-row actions follow the same rules as the desktop operation column below.
                // This supplier reads dataOut's current row, so it relies on the chunk positioning
                // dataOut on each row it renders.
                block1.slot2(chunkCommonStyle.getCustomString("", "opera", () -> {
                    WorkflowRuleImpl rule = WorkflowUtils.getRule(dataOut.getString("Clazz_"));
                    UIDiv div = new UIDiv(null);
                    if (rule.allowModify() && dataOut.getEnum("UserType_", UserTypeEnum.class) == UserTypeEnum.签核) {
                        new UIUrl(div).setText("内容").setSite("TFrmTBOptions.modifyFlowUser").putParam("tb", TB_)
                                .putParam("scheme", scheme).putParam("code", dataOut.getString("Code_"));
                    }
                    if (dataOut.head().getInt("FlowCount") != 1 && dataOut.getEnum("UserType_", UserTypeEnum.class) == UserTypeEnum.签核) {
                        if (dataOut.head().hasValue("minIt") && dataOut.getInt("It_") != dataOut.head().getInt("minIt")) {
                            new UIUrl(div).setText("上移").setSite("TFrmTBOptions.upOrDown")
                                    .putParam("uid", dataOut.getString("UID_"))
                                    .putParam("it", dataOut.getString("It_"))
                                    .putParam("action", "up")
                                    .setCssStyle("margin-left: 1rem;");
                        }
                        if (dataOut.head().hasValue("maxIt") && dataOut.getInt("It_") != dataOut.head().getInt("maxIt")) {
                            new UIUrl(div).setText("下移").setSite("TFrmTBOptions.upOrDown")
                                    .putParam("uid", dataOut.getString("UID_"))
                                    .putParam("it", dataOut.getString("It_"))
                                    .putParam("action", "down")
                                    .setCssStyle("margin-left: 1rem;");
                        }
                    }
                    new UIUrl(div).setText("移除").setSite(TFrmTBOptions.class.getSimpleName() + ".setFlowUsers")
                            .putParam("delete", dataOut.getString("UID_")).setCssStyle("margin-left: 1rem;");
                    return div.toString();
                }));
                // 1101
                new VuiBlock1101(chunk).slot0(chunkCommonStyle.getCustomRowString("层级", "It_", () -> {
                    // Copy-recipient rows show a blank level; only approver rows show It_.
                    return dataOut.getEnum("UserType_", UserTypeEnum.class) == UserTypeEnum.签核 ? dataOut.getString("It_") : "";
                }));
                new VuiBlock1101(chunk).slot0(chunkCommonStyle.getCustomRowString("当前层级对象条件", "Clazz_", () -> {
                    return WorkflowUtils.getRule(dataOut.getString("Clazz_")).title();
                }));
                new VuiBlock1101(chunk).slot0(chunkCommonStyle.getCustomRowString("执行对象", "Name_", () -> {
                    WorkflowRuleImpl rule = WorkflowUtils.getRule(dataOut.getString("Clazz_"));
                    return rule.getName(this, dataOut.current());
                }));
                new VuiBlock1101(chunk).slot0(chunkStyle.getRowString2("备注", "Remark_"));
            } else {
                // 内容
                DataGrid grid = page.createGrid(page.getContent(), dataOut);
                // UID_ stays in the grid but is hidden from view.
                new StringField(grid, "uid", "UID_").setHidden(true);
                new StringField(grid, "层级", "It_", 2).setAlign("center")
                        .createText((r, h) -> h.println(r.getEnum("UserType_", UserTypeEnum.class) == UserTypeEnum.签核 ? r.getString("It_") : ""));
                RadioField col3 = new RadioField(grid, "类型", "UserType_", 2)
                        .add(UserTypeEnum.values());
                col3.setAlign("center");
                StringField col6 = new StringField(grid, "当前层级对象条件", "Clazz_", 6);
                col6.createText((record, html) -> {
                    // Clazz_ holds a rule name, which is turned into display text through its
                    // rule: title for the condition column and getName for the target object.
                    String clazzName = WorkflowUtils.getRule(record.getString("Clazz_")).title();
                    html.print("<span>%s</span>", clazzName);
                });
                StringField col2 = new StringField(grid, "执行对象", "Name_", 8);
                col2.createText((row, html) -> {
                    WorkflowRuleImpl impl = WorkflowUtils.getRule(row.getString("Clazz_"));
                    html.print(impl.getName(this, row));
                });
                new StringField(grid, "备注", "Remark_", 4);
                OperaField opera = new OperaField(grid);
                // The edit link appears only for approvers whose rule allows modification. Move
                // links appear only for approvers, and only when the head's FlowCount is not 1. Up
                // is hidden at the head's minIt and down at its maxIt. Example: minIt 1 and maxIt
                // 3 give level 1 only down, level 3 only up, and level 2 both.
                opera.setAlign("center").createText((record, html) -> {
                    WorkflowRuleImpl rule = WorkflowUtils.getRule(record.getString("Clazz_"));
                    if (rule.allowModify() && record.getEnum("UserType_", UserTypeEnum.class) == UserTypeEnum.签核) {
                        html.print(" <a href='%s'>内容</a> ", UrlRecord.builder("TFrmTBOptions.modifyFlowUser")
                                .put("tb", TB_).put("scheme", scheme)
                                .put("code", record.getString("Code_")).build().getUrl());
                    }
                    if (dataOut.head().getInt("FlowCount") != 1 && record.getEnum("UserType_", UserTypeEnum.class) == UserTypeEnum.签核) {
                        if (dataOut.head().hasValue("minIt") && record.getInt("It_") != dataOut.head().getInt("minIt")) {
                            html.print(" <a href='%s'>上移</a> ", UrlRecord.builder("TFrmTBOptions.upOrDown")
                                    .put("uid", record.getString("UID_")).put("it", record.getString("It_"))
                                    .put("action", "up").build().getUrl());
                        }
                        if (dataOut.head().hasValue("maxIt") && record.getInt("It_") != dataOut.head().getInt("maxIt")) {
                            html.print(" <a href='%s'>下移</a>", UrlRecord.builder("TFrmTBOptions.upOrDown")
                                    .put("uid", record.getString("UID_")).put("it", record.getString("It_"))
                                    .put("action", "down").build().getUrl());
                        }
                    }
                    // The remove link is always shown and carries only delete; setFlowUsers takes
                    // TB_ and Scheme_ from its buffer when handling it.
                    html.print(" <a href='%s'>移除</a> ", UrlRecord.builder(TFrmTBOptions.class.getSimpleName() + ".setFlowUsers")
                            .put("delete", record.getString("UID_")).build().getUrl());
                }).setShortName("").setAlign("left");
            }
            // 判断是否有错误信息
            String msg = page.getValue(buff, "msg");
            // Messages left by append, upOrDown and the scheme delete in modifyScheme are shown
            // here once and then cleared.
            if (!Utils.isEmpty(msg)) {
                page.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return page;
    }

    /**
     * 附加流程方案
     */
    public IPage appendScheme() throws Exception {
        // Creates a new scheme for the type last opened in modify, because tb is read from that
        // page's buffer. The class choices come from WorkflowConfig for that type. A successful
        // save redirects to modifyScheme for the new scheme so its conditions can be set next; a
        // failure stays here with the service message.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, new String[]{this.getUserCode(), "appendScheme"});
             MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm,
                     new String[]{getUserCode(), TFrmTBOptions.class.getSimpleName() + ".modify"})) {
            UICustomPage page = new UICustomPage(this);
            String tb = page.getValue(buff2, "tb");
            UIHeader header = page.getHeader();
            header.setPageTitle("新增签核方案");
            header.addLeftMenu("TFrmTBOptions.setFlowUsers", "设置签核流程");
            UIToolbar toolbar = page.getToolBar(this);
            UISheetHelp section = new UISheetHelp(toolbar);
            section.addLine("增加签核方案");
            UIFormVertical form = page.createForm();
            form.setAction("TFrmTBOptions.appendScheme");
            form.setId("execute");
            form.setCssClass("modify");
            Map<String, String> clazzMap = WorkflowConfig.getWorkflowSchemes(this, tb);//调用方法得到数据
            new StringField(form, "方案名称", "scheme_", 6).setPlaceholder("请输入方案名称");
            new OptionField(form, "条件选项", "clazz_", 6).copyValues(clazzMap);
            page.getFooter().addButton("保存", String.format("javascript:submitForm('%s','submit')", form.getId()));
            // readAll returns the submitted action; only submit saves, and anything else just
            // shows the empty form.
            String opera = form.readAll();
            if ("submit".equals(opera)) {
                ServiceSign svr = AdminServices.SvrWorkflow.appendScheme.callLocal(this, form.current().setValue("tb_", tb));
                if (svr.isFail()) {
                    return page.setMessage(svr.message());
                }
                String scheme = form.current().getString("scheme_");
                String url = UrlRecord.builder("TFrmTBOptions.modifyScheme").put("tb",
                        tb).put("scheme", scheme).build().getUrl();
                return new RedirectPage(this, url);
            } else {
                return page;
            }
        }
    }

    /**
     * 修改签核方案
     */
    public IPage modifyScheme() throws Exception {
        // Edits or deletes one non-default scheme of a type. tb and scheme come through this
        // page's buffer. The scheme row is downloaded and located by name, and its class builds
        // the condition fields from the stored config_.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, new String[]{this.getUserCode(), "modifyScheme"});
             MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm, new String[]{this.getUserCode(),
                     TFrmTBOptions.class.getSimpleName() + ".modify"});
             MemoryBuffer buff3 = new MemoryBuffer(BufferType.getUserForm,
                     new String[]{getUserCode(), TFrmTBOptions.class.getSimpleName() + ".setFlowUsers"})) {
            UICustomPage page = new UICustomPage(this);
            String tb = page.getValue(buff, "tb");
            page.getHeader().addLeftMenu("TFrmTBOptions.setFlowUsers", "设置签核流程");
            page.getHeader().setPageTitle("设置签核方案条件");
            String scheme = page.getValue(buff, "scheme");
            UIToolbar toolbar = page.getToolBar(this);
            UISheetHelp section = new UISheetHelp(toolbar);
            section.addLine("设置签核方案条件");
            UIFormVertical form = page.createForm();
            form.setAction("TFrmTBOptions.modifyScheme");
            form.setId("execute");
            form.setCssClass("modify");
            ServiceSign svr = AdminServices.SvrWorkflow.downloadScheme.callLocal(this, DataRow.of("tb_", tb, "scheme_", scheme));
            if (svr.isFail()) {
                return page.setMessage(svr.message());
            }
            if (svr.dataOut().locate("scheme_", scheme)) {
                form.setRecord(svr.dataOut().current());
            } else {
                return page.setMessage("签核服务响应错误");
            }
            String clazz = svr.dataOut().getString("clazz_");
            String uid = svr.dataOut().getString("UID_");
            var obj = WorkflowUtils.getScheme(clazz);
            // An empty class lookup is treated as the default scheme and refused with a message.
            if (obj.isEmpty()) {
                return page.setMessage("默认签核方案不可修改");
            }
            new StringField(form, "序号", "it_", 6);
            new StringField(form, "方案名称", "scheme_", 6).setReadonly(true);
            obj.get().outputModifyUI(form, svr.dataOut().getString("config_"));
            page.getFooter().addButton("保存", String.format("javascript:submitForm('%s','submit')", form.getId()));
            // The delete button calls this method again with delete plus UID, tb and scheme. Any
            // delete parameter, even an empty one, takes the delete branch below.
            page.getFooter().addButton("删除", String.format("%s?delete=%s&tb=%s&scheme=%s",
                    form.getAction(), uid, tb, scheme));
            if (this.getRequest().getParameter("delete") != null) {
                svr = AdminServices.SvrWorkflow.delectScheme.callLocal(this, DataRow.of("tb_", tb, "scheme_", scheme, "UID_", uid));
                // On failure the callback puts the service message on the page. On success the
                // setFlowUsers buffer gets a message and Scheme_ reset to the default, so the list
                // no longer opens on the deleted scheme.
                if (svr.isFail(msg -> page.setMessage(msg))) {
                    buff.setValue("msg", "方案删除失败");
                    return page;
                } else {
                    buff3.setValue("msg", "方案删除成功");
                    buff3.setValue("Scheme_", "默认");
                    return new RedirectPage(this, TFrmTBOptions.class.getSimpleName() + ".setFlowUsers");
                }
            } else {
                String opera = form.readAll();
                if ("submit".equals(opera)) {
                    String config = "";
                    // getConfig turns the condition fields into the config_ text and may throw;
                    // its message is then shown instead of saving.
                    try {
                        config = obj.get().getConfig(form.current());
                    } catch (Exception e) {
                        return page.setMessage(e.getMessage());
                    }
                    // tb and scheme come from the buffer and clazz_ and UID_ from the downloaded
                    // row; only it_ and config_ come from the submitted form.
                    DataRow dataIn = DataRow.of("tb_", tb, "scheme_", scheme, "config_", config,
                            "clazz_", clazz, "UID_", uid, "it_", form.current().getString("it_"));
                    svr = AdminServices.SvrWorkflow.modifyScheme.callLocal(this, dataIn);
                    if (svr.isFail()) {
                        return page.setMessage(svr.message());
                    } else {
                        return new RedirectPage(this, "TFrmTBOptions.setFlowUsers");
                    }
                } else {
                    return page;
                }
            }
        }
    }

    /**
     * 上移下移
     */
    public IPage upOrDown() {
        // Moves one approver entry up or down by passing the link's action, UID_ and It_ to
        // upOrDownIt. It then redirects to setFlowUsers with the outcome in that page's msg.
        // action is up or down, as set by the links built in setFlowUsers.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{this.getUserCode(), TFrmTBOptions.class.getSimpleName() + ".setFlowUsers"})) {
            String action = this.getRequest().getParameter("action");
            String uid = this.getRequest().getParameter("uid");
            String it = this.getRequest().getParameter("it");
            ServiceSign svr = AdminServices.TAppTBOptions.upOrDownIt.callLocal(this, DataRow.of("action", action, "UID_", uid, "It_", it));
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
            } else {
                buff.setValue("msg", "次序调整成功");
            }
        }
        return new RedirectPage(this, "TFrmTBOptions.setFlowUsers");
    }

    /**
     * Every function code is handed to the base form's default dispatch, with no page-specific
     * handling.
     */
    @Override
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }
}
