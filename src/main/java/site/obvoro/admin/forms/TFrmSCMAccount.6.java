package site.obvoro.admin.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.SecurityPolice;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.vcl.UILabel;
import cn.cerc.ui.vcl.ext.UIGroupBox;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import org.springframework.web.util.HtmlUtils;
import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.CenterToken;
import site.obvoro.common.admin.options.user.AllowBCMaxDiscount;
import site.obvoro.common.admin.options.user.AllowCouponInput;
import site.obvoro.common.admin.options.user.AllowMaxDiscount;
import site.obvoro.common.admin.options.user.AllowMaxDiscountPrice;
import site.obvoro.common.admin.options.user.AllowViewProfit;
import site.obvoro.common.admin.options.user.ShowBottomUP;
import site.obvoro.common.admin.options.user.ShowInUP;
import site.obvoro.common.admin.options.user.ShowOutUP;
import site.obvoro.common.admin.options.user.ShowWholesaleUP;
import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.entity.ObjectTypeEntity;
import site.obvoro.common.pdm.PdmServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UIToolbar;

@Webform(module = "it", name = "用户帐号管理", group = MenuGroupEnum.日常操作)
@Permission("base.account.manage")
@Component
@Scope("prototype")
@LastModified(main = "张三", name = "张三", date = "2024-03-12")
public class TFrmSCMAccount extends CustomForm {

    /**
     * Handles the max discount and max price adjustment options. It shows the form, and on submit
     * writes one numeric value into the user's option list and saves the whole list.
     */
    private IPage processMaxDiscount(UICustomPage jspPage, String code, String userCode) {
        // 设置网页 参数
        setProcessInfo(jspPage, code, userCode);
        // get传值
        String submit = getRequest().getParameter("opera");
        // Without a non-empty opera parameter the form is only shown and nothing is saved.
        if (submit != null && !"".equals(submit)) {
            double value;
            // 判断是 设置最大 直接折扣 还是销售成本调价
            if (Application.getBean(AllowMaxDiscount.class).getKey().equals(code)
                    || Application.getBean(AllowBCMaxDiscount.class).getKey().equals(code)) {
                // A missing or unparsable number falls back to 1 for the two max discount codes
                // and to -1 for any other code. -1 is also what processCommon writes when coupon
                // input is turned off.
                value = Utils.strToDoubleDef(getRequest().getParameter("maxDiscount"), 1);
            } else {
                value = Utils.strToDoubleDef(getRequest().getParameter("maxDiscountPrice"), -1);
            }
            // 获取后台对应的折扣或调价 设置信息
            ServiceSign svr1 = AdminServices.SvrUserOption.DownloadOptions.callRemote(new CenterToken(this),
                    DataRow.of("UserCode_", userCode));
            if (svr1.isFail()) {
                // 失败 返回失败信息，并在前台显示
                jspPage.setMessage(svr1.dataOut().message());
                return jspPage;
            }
            DataSet ds1 = svr1.dataOut();
            // The whole downloaded option list is copied with the user in the head.
            // SaveUserOptions therefore receives every option, and only the target row changes.
            DataSet dataIn2 = new DataSet();
            dataIn2.head().setValue("UserCode", userCode);
            while (ds1.fetch()) {
                dataIn2.append();
                dataIn2.copyRecord(ds1.current());
            }
            // 判断后台有没有设置选项 有则执行下一步 没有则新增对应的设置选项对象
            if (!dataIn2.locate("Code_", code)) {
                dataIn2.append();
                dataIn2.setValue("Code_", code);
            }
            //将对应的设置写入到对应数据库对象中
            dataIn2.setValue("Value_", value);
            //将已修改内容写入对应表（保存）
            ServiceSign svr2 = AdminServices.SvrUserOption.SaveUserOptions.callRemote(new CenterToken(this), dataIn2);
            if (svr2.isFail()) {
                // 失败 返回失败信息，并在前台显示
                jspPage.setMessage(svr2.dataOut().message());
                // When the save fails, the submitted value is passed back to the page so the entry
                // is not lost.
                jspPage.add("Value", value);
                return jspPage;
            }
            return getRedirectPage();
        }
        return jspPage;
    }

    /**
     * Saves a show-cost option as sent. When the cost display is set to "0", dependent options are
     * also turned off.
     */
    private IPage processShowInUPOutUP(UICustomPage jspPage, String code, String userCode) {
        setProcessInfo(jspPage, code, userCode);
        // get传值
        String submit = getRequest().getParameter("opera");
        if (submit != null && !"".equals(submit)) {
            // 获取前台设置的是否显示进货成本/销售成本信息
            String value = getRequest().getParameter("showInUpOutUp");
            // 获取后台对应的设置信息
            ServiceSign svr1 = AdminServices.SvrUserOption.DownloadOptions.callRemote(new CenterToken(this),
                    DataRow.of("UserCode_", userCode));
            if (svr1.isFail()) {
                // 失败 返回失败信息，并在前台显示
                jspPage.setMessage(svr1.dataOut().message());
                return jspPage;
            }
            DataSet ds1 = svr1.dataOut();
            DataSet ds2 = new DataSet();
            ds2.head().setValue("UserCode", userCode);
            while (ds1.fetch()) {
                ds2.append();
                ds2.copyRecord(ds1.current());
            }
            // 判断后台有没有设置选项 有则执行下一步 没有则新增对应的设置选项对象
            if (!ds2.locate("Code_", code)) {
                ds2.append();
                ds2.setValue("Code_", code);
            }
            //将对应的设置写入到对应数据库对象中
            ds2.setValue("Value_", value);
            // 若为进货成本且设置为0 则自动把能浏览货品毛利的权限设置为off
            if (Application.getBean(ShowInUP.class).getKey().equals(code) && "0".equals(value)) {
                if (ds2.locate("Code_", Application.getBean(AllowViewProfit.class).getKey())) {
                    ds2.setValue("Value_", "off");
                }
            }
            // 若为销售成本且设置为0 则自动把显示批发价、底价的设置都设置为0
            if (Application.getBean(ShowOutUP.class).getKey().equals(code) && "0".equals(value)) {
                //  设置显示批发价
                if (ds2.locate("Code_", Application.getBean(ShowWholesaleUP.class).getKey())) {
                    ds2.setValue("Value_", "0");
                }
                //  设置显示底价
                if (ds2.locate("Code_", Application.getBean(ShowBottomUP.class).getKey())) {
                    ds2.setValue("Value_", "0");
                }
            }
            ServiceSign svr2 = AdminServices.SvrUserOption.SaveUserOptions.callRemote(new CenterToken(this), ds2);
            if (svr2.isFail()) {
                // 失败 返回失败信息，并在前台显示
                jspPage.setMessage(svr2.dataOut().message());
                return jspPage;
            }
            return getRedirectPage();
        }
        return jspPage;
    }

    // 设置跳转页
    private RedirectPage getRedirectPage() {
        // The success message is left in the buffer of the target page, which reads it when
        // displayed. The buffer is closed before the redirect page leaves this method.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmSCMAccount.modifyKeyInformation")) {
            buff.setValue("msg", "设置该参数成功！");
            return new RedirectPage(this, "TFrmSCMAccount.modifyKeyInformation");
        }
    }

    /**
     * Saves an on/off option. Turning coupon input off also resets the max discount price option.
     */
    private IPage processCommon(UICustomPage jspPage, String code, String userCode) {
        // 设置网页 参数
        setProcessInfo(jspPage, code, userCode);
        // get传值
        String submit = getRequest().getParameter("opera");
        if (submit != null && !"".equals(submit)) {
            // 获取前台设置的是否显示值
            String value = getRequest().getParameter("common");
            // 获取后台对应的设置信息
            ServiceSign svr1 = AdminServices.SvrUserOption.DownloadOptions.callRemote(new CenterToken(this),
                    DataRow.of("UserCode_", userCode));
            if (svr1.isFail()) {
                // 失败 返回失败信息，并在前台显示
                jspPage.setMessage(svr1.dataOut().message());
                return jspPage;
            }
            DataSet ds1 = svr1.dataOut();
            DataSet ds2 = new DataSet();
            ds2.head().setValue("UserCode", userCode);
            while (ds1.fetch()) {
                ds2.append();
                ds2.copyRecord(ds1.current());
            }
            // Only an existing row is normalised, and anything but "on" becomes "off". A new row
            // stores the request value as sent.
            if (ds2.locate("Code_", code)) {
                // 设置的值
                if ("on".equals(value)) {
                    // 为开启时 写入传过来的on
                    ds2.setValue("Value_", value);
                } else {
                    // 为关闭时 写入off
                    ds2.setValue("Value_", "off");
                }
            } else {
                // 没有数据 直接append
                ds2.append();
                ds2.setValue("Code_", code);
                ds2.setValue("Value_", value);
            }
            // 判断 允许输入优惠核销码关闭时 自动改动优惠核销最大折扣调价
            if (Application.getBean(AllowCouponInput.class).getKey().equals(code) && "off".equals(value)) {
                // 判断是否有该设置值 有则下一步 没有直接提交服务
                if (ds2.locate("Code_", Application.getBean(AllowMaxDiscountPrice.class).getKey())) {
                    // 若优惠核销码为off 则最大调价为-1
                    ds2.setValue("Value_", -1);
                }
            }
            // 统一调用服务 写入数据表中
            ServiceSign svr2 = AdminServices.SvrUserOption.SaveUserOptions.callRemote(new CenterToken(this), ds2);
            if (svr2.isFail()) {
                // 失败 返回失败信息，并在前台显示
                jspPage.setMessage(svr2.dataOut().message());
                return jspPage;
            }
            return getRedirectPage();
        }
        return jspPage;
    }

    /**
     * Lists the child object types under PCode with links to authorize each one or open its
     * sub-levels. Below them it lists the objects already authorized for the user held in the
     * allSet buffer.
     */
    public IPage setContactObject() {
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.addCssFile("css/TFrmSCMAccount_setContactObject.css");
        UIHeader header = jspPage.getHeader();
        UIToolbar toolbar = jspPage.getToolBar(this);
        header.addLeftMenu("TFrmSCMAccount", "帐号权限管理");
        header.setPageTitle("往来对象资源分配");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmSCMAccount.allSet")) {
            String userCode = jspPage.getValue(buff, "userCode");
            String PCode = jspPage.getValue(buff, "PCode");

            header.addLeftMenu("TFrmSCMAccount.allSet?userCode=" + userCode, "帐号权限设置");

            UISheetHelp section = new UISheetHelp(toolbar);
            section.addLine("设置对象：%s(%s)", UserList.getName(userCode), userCode);
            section.addLine("注：若设置为允许所有对象，系统将自动清除对子分类的授权");

            // 对象分类的header信息
            UIGroupBox box0 = new UIGroupBox(jspPage.getContent());
            UILabel text = new UILabel(box0);

            // PCode is taken from the request only when there is no pageno parameter, so paging
            // through the grid keeps the level read from the buffer.
            if (getRequest().getParameter("pageno") == null) {
                PCode = getRequest().getParameter("PCode");
            }

            if (PCode != null && !"".equals(PCode)) {
                if ("0000".equals(PCode)) {
                    text.setText(" ");
                } else {
                    StringBuilder title = new StringBuilder();
                    // 加速查询缓存
                    BatchCache<ObjectTypeEntity> objects = EntityQuery.findBatch(this,
                            ObjectTypeEntity.class);
                    // 循环拆分字符串（长度为4的整数倍）
                    for (int i = 0; i < PCode.length(); i += 4) {
                        // Each pass takes a longer prefix, so PCode "10010002" yields "1001" and
                        // then "10010002", one breadcrumb link per level. PCode is expected to be
                        // a multiple of four long; a shorter tail would make the last substring
                        // run past the end.
                        String code = PCode.substring(0, i + 4);
                        // 缓存查询
                        String objectName = objects.getOrDefault(ObjectTypeEntity::getName_, code);
                        title.append(String.format("【<a href=\"TFrmSCMAccount.setContactObject?PCode=%s\">%s</a>】",
                                HtmlUtils.htmlEscape(code), HtmlUtils.htmlEscape(String.valueOf(objectName))));
                        // The dash goes only between links, never after the last one.
                        if (i + 4 < PCode.length()) {
                            title.append("—");
                        }
                    }
                    text.setText(String.format("上级对象：【%s】—%s",
                            "<a href=\"TFrmSCMAccount.setContactObject?PCode=\">一级对象</a>",
                            title));
                }
            } else {
                text.setText(String.format("上级对象：【%s】",
                        "<a href=\"TFrmSCMAccount.setContactObject?PCode=0000\">一级对象</a>"));
            }

            // 判断是否有权限进行此操作
            if (!SecurityPolice.check(this, "base.account.manage", "update")) {
                buff.setValue("msg", "您没有此权限，请与管理员联系！");
                return new RedirectPage(this, "TFrmSCMAccount.allSet");
            }
            // 获取已授权对象信息
            DataRow headIn1 = DataRow.of("UserCode_", userCode, "Tag", "");
            ServiceSign svr1 = PdmServices.TAppUserAccredit.Download.callLocal(this, headIn1);
            if (svr1.isFail()) {
                jspPage.setMessage(svr1.dataOut().message());
                return jspPage;
            }

            // 获取已授权对象信息数据
            DataSet ds1 = svr1.dataOut();
            // 对象分类数据
            DataRow headIn2 = new DataRow();
            // A parent code lists its child types, and no code lists the top level (Level_ 0).
            if (PCode != null && !"".equals(PCode)) {
                headIn2.setValue("PCode_", PCode);
            } else {
                headIn2.setValue("Level_", 0);
            }
            // 获取对象分类列表
            ServiceSign svr2 = PdmServices.TAppObjType.GetTypeList.callLocal(this, headIn2);
            if (svr2.isFail()) {
                jspPage.setMessage(svr2.dataOut().message());
                return jspPage;
            }
            DataSet ds2 = svr2.dataOut();
            boolean hasData = false;
            // Level "0000" has no child types, so one row standing for all objects is added to
            // make it authorizable. Any other empty level leaves hasData false.
            if (ds2.size() == 0) {
                if ("0000".equals(PCode)) {
                    ds2.append();
                    ds2.setValue("Name_", "所有对象");
                    ds2.setValue("Code_", "0000");
                    ds2.setValue("Remark_", "");
                    hasData = true;
                }
            } else {
                hasData = true;
            }

            // 可授权对象
            UIGroupBox box1 = new UIGroupBox(jspPage.getContent());
            box1.setCssClass("AuthObject");
            UILabel lb1 = new UILabel(box1);
            lb1.setText("可授权对象：");
            // 可授权对象
            DataGrid grid = jspPage.createGrid(box1, ds2);
            // The grid is still created when empty; this label only explains why it has no rows.
            if (!hasData) {
                new UILabel(jspPage.getContent()).setText("此对象下面未找到其对应的子对象！");
            }

            ItField it1 = new ItField(grid);
            StringField col1 = new StringField(grid, "对象代码", "Code_", 4);
            StringField col2 = new StringField(grid, "对象名称", "Name_", 4);
            StringField col3 = new StringField(grid, "备注信息", "Remark_", 4);

            OperaField opera = new OperaField(grid);
            opera.setShortName("");
            opera.setValue("授权");
            opera.createUrl((rs2, url) -> {
                url.setSite("TFrmSCMAccount.authorize");
                url.putParam("code", rs2.getString("Code_"));
            });

            // PCode is reassigned above, so the lambda needs this unchanging copy.
            String PCode1 = PCode;
            OperaField opera1 = new OperaField(grid);
            opera1.setShortName("");
            opera1.setValue("子级授权");
            opera1.createUrl((rs2, url) -> {
                url.setSite("TFrmSCMAccount.setContactObject");
                // From the "0000" view, the sub-level link goes back to the top level with an
                // empty PCode instead of nesting further.
                if (!"0000".equals(PCode1)) {
                    url.putParam("PCode", rs2.getString("Code_"));
                } else {
                    url.putParam("PCode", "");
                }
            });

            // On phones the columns are regrouped into three lines per record.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it1, col2, opera, opera1);
                grid.addLine().addItem(col1).setTable(true);
                grid.addLine().addItem(col3);
            }

            // 已授权对象列表
            UIGroupBox box2 = new UIGroupBox(jspPage.getContent());
            box2.setCssClass("AlreadyObject");
            UILabel lb2 = new UILabel(box2);
            lb2.setText("已授权对象列表：");

            DataGrid grid1 = jspPage.createGrid(box2, ds1);

            ItField it2 = new ItField(grid1);
            StringField col4 = new StringField(grid1, "对象类别", "objCode_name", 4);
            col4.createText((rs2, html) -> {
                // The category label comes from a four-character slice of ObjCode_. A slice
                // outside the listed codes is printed as it is.
                String code = Utils.copy(rs2.getString("ObjCode_"), 1, 4);
                switch (code) {
                    case "0000":
                        html.print("所有");
                        break;
                    case "1001":
                        html.print("客户");
                        break;
                    case "1002":
                        html.print("供应商");
                        break;
                    case "1003":
                        html.print("商品");
                        break;
                    case "1004":
                        html.print("帐号");
                        break;
                    case "1005":
                        html.print("部门");
                        break;
                    default:
                        html.print(code);
                }
            });
            StringField col5 = new StringField(grid1, "授权对象编码", "ObjCode_", 4);
            StringField col6 = new StringField(grid1, "授权对象名称", "ObjName_", 4);

            OperaField opera2 = new OperaField(grid1);
            opera2.setShortName("");
            opera2.setValue("删除");
            opera2.createUrl((rs2, url) -> {
                url.setSite("TFrmSCMAccount.deleteAuthorize");
                url.putParam("code", rs2.getString("ObjCode_"));
            });

            if (ds1.size() == 0) {
                new UILabel(jspPage.getContent()).setText("您现在还未授权任何对象！");
            }

            if (getClient().isPhone()) {
                grid1.addLine().addItem(it2, col4, opera2);
                grid1.addLine().addItem(col5, col6).setTable(true);
            }

            // 提示信息
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }
}
