/*
 * Shows the logged-in user a report of the items they have drawn, looked up by the employee code
 * bound to their account. The page first builds a search form, with an item-name field and the
 * employee's read-only name, which keeps its values in a per-user memory buffer. Only when the
 * request carries "submit" and the account has an employee code does it call the finance
 * searchReport service with the form's row. The result is drawn as stacked chunk blocks on phones
 * or as a data grid on other clients. In the grid, an extra remark line appears only under records
 * that have a remark.
 */
package site.obvoro.admin.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.other.UserNotFindException;
import site.obvoro.common.finance.FinanceServices;
import site.obvoro.common.hr.entity.PhrEntity;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrChunkStyleCommon;
import site.obvoro.common.ui.style.SsrFormStyleExtends;

@LastModified(name = "李明", date = "2023-10-16")
@Webform(module = "my", name = "我的领用物品清单", group = MenuGroupEnum.管理报表)
@Permission("base.account.update")
@Component
@Scope("prototype")
public class FrmChargeMyBUReport extends CustomForm {

    @Override
    public IPage execute() throws Exception {
        // Toolbar, messages, form and results all hang off this page, which is what every return
        // path hands back.
        UICustomPage jspPage = new UICustomPage(this);

        //文件及帮助按钮
        UIToolbar right = jspPage.getToolBar();
        UISheetHelp section = new UISheetHelp(right);
        section.addLine("查询物品领用明细");

        // The buffer is keyed by user code plus this form's name, so saved search values stay
        // separate per user. If the user is missing from UserList, UserNotFindException leaves
        // execute and the try still closes the buffer.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{this.getUserCode(), "FrmChargeMyBUReport"})) {
            //需要登录自己的账号权限设置-用户资料中填写员工工号
            String hCode = UserList.build().get(getUserCode()).orElseThrow(
                    () -> new UserNotFindException(getUserCode())).getPersonCode_();

            // Reads the employee's name for hCode from a batch cache of PhrEntity records, to show
            // in the read-only name field.
            BatchCache<PhrEntity> phr = EntityQuery.findBatch(this, PhrEntity.class);
            String codeName = phr.getOrDefault(PhrEntity::getName_, hCode);

            //查询条件
            VuiForm search = new VuiForm(jspPage.getContent());
            search.action("FrmChargeMyBUReport");
            search.buffer(buff);
            search.strict(false);
            // Phones and desktops use different templates, e.g.
            // "FrmChargeMyBUReport_execute_search" versus "FrmChargeMyBUReport_execute_search_pc".
            if (isPhone()) {
                search.templateId(this.getClass().getSimpleName()
                        + "_execute_search");
            } else {
                search.templateId(this.getClass().getSimpleName()
                        + "_execute_search_pc");
            }

            // HCode_ has no visible field, but it stays in the form's row, so the service call
            // below receives the employee code with the search values.
            DataRow row = new DataRow();
            row.setValue("MyName", codeName);
            row.setValue("HCode_", hCode);
            search.dataRow(row);

            SsrFormStyleDefault style = search.defaultStyle();
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(style.getString("物品查询", "WareName_").autofocus(true)));
            search.addBlock(style.getString("员工姓名", "MyName").readonly(true));

            // The blocks must be added before readAll so their fields are filled from the request
            // and buffer.
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");
            //是否重新查询
            String submit = getRequest().getParameter("submit");
            // A first visit without "submit" only shows the empty form and runs no query.
            if (Utils.isEmpty(submit)) return jspPage;

            // Without a bound employee code, the page asks the user to add one and skips the
            // service.
            if (Utils.isEmpty(hCode)) {
                jspPage.setMessage("你还没有绑定员工工号,请在账号权限设置-用户资料中添加!");
                return jspPage;
            }

            // Runs the service in-process, passing the row that now holds WareName_, MyName and
            // HCode_.
            ServiceSign svr = FinanceServices.SvrChargeInfo.searchReport.callLocal(this, search.dataRow());
            // On failure, the service's own message is shown and nothing is listed.
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
            } else {
                DataSet dataOut = svr.dataOut();
                // Phones get a card-like chunk per record; other clients get the grid in the else
                // branch.
                if (getClient().isPhone()) {
                    VuiChunk chunk = new VuiChunk(jspPage.getContent());
                    chunk.dataSet(dataOut);
                    chunk.strict(false);
                    SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                    SsrChunkStyleCommon commonStyle = new SsrChunkStyleCommon();

                    //姓名
                    VuiBlock310101 nameBlock = new VuiBlock310101(chunk);
                    nameBlock.slot0(chunkStyle.getIt());
                    nameBlock.slot1(chunkStyle.getString2("", "Name_"));

                    //职位、部门
                    VuiBlock2101 block2 = new VuiBlock2101(chunk);
                    block2.slot0(chunkStyle.getRowString2("职位", "Position_"));
                    block2.slot1(chunkStyle.getRowString2("部门", "DeptName_"));
                    //手机、入职日期
                    VuiBlock2101 block3 = new VuiBlock2101(chunk);
                    block3.slot0(chunkStyle.getRowString2("手机", "Mobile_"));
                    block3.slot1(chunkStyle.getRowString2("入职日期", "EntryDate_"));

                    //在职状态、名称
                    VuiBlock2101 block4 = new VuiBlock2101(chunk);
                    // The numeric WorkStatus_ picks a label by position, e.g. 1 shows the second
                    // label in the list.
                    block4.slot0(chunkStyle.getRowNumber("在职状态", "WorkStatus_").toList(new String[]{"未入职", "在职中", "已离职"}));
                    block4.slot1(chunkStyle.getRowString2("名称", "WareName_"));

                    //规格、数量
                    VuiBlock2101 block5 = new VuiBlock2101(chunk);
                    block5.slot0(chunkStyle.getRowString2("规格", "WareSpec_"));
                    // The supplier reads Stock_ from dataOut's current record, so a stock of 3
                    // displays as "3.0" through String.valueOf(double).
                    block5.slot1(commonStyle.getCustomRowString("数量", "Stock_", () -> {
                        return String.valueOf(dataOut.getDouble("Stock_"));
                    }));

                    //单位、需要归还
                    VuiBlock2101 block6 = new VuiBlock2101(chunk);
                    block6.slot0(chunkStyle.getRowString2("单位", "Unit_"));
                    block6.slot1(chunkStyle.getRowNumber("需要归还", "IsSerialNumber_").toList(new String[]{"√", ""}));

                    //领用时间
                    VuiBlock1101 block7 = new VuiBlock1101(chunk);
                    block7.slot0(chunkStyle.getRowString2("领用时间", "OutDate_"));
                } else {
                    // The trailing numbers on the field constructors set column widths.
                    DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                    new ItField(grid);
                    // HCode_ is a column of the grid but is not displayed.
                    new StringField(grid, "员工工号", "HCode_").setHidden(true);
                    StringField col1 = new StringField(grid, "姓名", "Name_", 2);
                    col1.setShortName("");

                    new StringField(grid, "职位", "Position_", 4);
                    new StringField(grid, "部门", "DeptName_", 4);
                    new StringField(grid, "手机", "Mobile_", 4);

                    new DateField(grid, "入职日期", "EntryDate_", 3);

                    RadioField col7 = new RadioField(grid, "在职状态", "WorkStatus_", 2);
                    col7.add(new String[]{"未入职", "在职中", "已离职"});

                    StringField col8 = new StringField(grid, "名称", "WareName_", 4);
                    col8.setShortName("");

                    new StringField(grid, "规格", "WareSpec_", 2);

                    new DoubleField(grid, "数量", "Stock_", 2);
                    new StringField(grid, "单位", "Unit_", 2);

                    BooleanField col12 = new BooleanField(grid, "需要归还", "IsSerialNumber_", 2);
                    col12.setAlign("center");
                    col12.setBooleanText("√", "");

                    new StringField(grid, "领用时间", "OutDate_", 3);

                    AbstractGridLine line1 = grid.getLine(1);
                    new StringField(line1, "", "blank");

                    new StringField(line1, "备注", "Remark_", 12);
                    // The remark cell spans all master columns except the first. With the fourteen
                    // fields added above, that is 14 - 1 = 13, so the blank cell sits under the
                    // row-number column.
                    line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);

                    // Runs before each line is written. An empty Remark_ hides the line, while a
                    // value such as "strap worn" keeps it visible.
                    grid.setBeforeOutput((outLine) -> {
                        // 备注为空时不显示第二行
                        DataSet dataSet = outLine.dataSet();
                        String remark = dataSet.getString("Remark_");
                        outLine.setVisible(!"".equals(remark));
                    });
                }
            }
        }
        // Reached after results or a service message; the early returns above hand back the same
        // page without results.
        return jspPage;
    }

    /**
     * Passes funcId straight to the base class's default dispatch.
     */
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
