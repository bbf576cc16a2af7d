/*
 * Maintains client app records in s_client_app and the icon files that their LogoUrl_ points to.
 * search either fetches one app by UID_, throwing when none exists, or lists the standard or the
 * custom apps. modify and delete first call the single-row form, both to confirm the app exists
 * and to keep its old LogoUrl_, and they remove the old icon through MongoOSS only after the table
 * change.
 */
package site.obvoro.admin.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mongo.MongoOSS;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.IService;

import org.springframework.stereotype.Component;

import site.obvoro.common.core.ParamQuery;
import site.obvoro.common.core.WorkingException;

/**
 * 客户端应用（表 s_client_app），图标文件存于文件存储
 */
@Component
public class SvrClientManage implements IService {

    /** 应用 UID_ 的一笔；无 UID_ 时为标准（Custom_ 为 false）或客制应用，可选 SearchText_（代码、名称或简介含此文字） */
    public DataSet search(IHandle handle, DataRow headIn) throws WorkingException {
        ParamQuery query = new ParamQuery("select * from s_client_app");
        // When UID_ is present, all other filters are ignored.
        if (headIn.hasValue("UID_")) {
            DataSet dataOut = query.add("where UID_=?", headIn.getInt("UID_")).open();
            if (dataOut.eof())
                throw new WorkingException(String.format("应用 %s 不存在", headIn.getString("UID_")));
            return dataOut.setOk();
        }
        // Custom_ true lists apps with a non-empty CustomCorpNo_; otherwise the list holds apps
        // whose CustomCorpNo_ is empty.
        query.add(headIn.getBoolean("Custom_") ? "where CustomCorpNo_<>''" : "where CustomCorpNo_=''");
        if (headIn.hasValue("SearchText_")) {
            // The text is trimmed and wrapped in % to match code, name or remark containing it.
            String text = "%" + headIn.getString("SearchText_").trim() + "%";
            query.add("and (AppCode_ like ? or Name_ like ? or Remark_ like ?)", text, text, text);
        }
        return query.add("order by AppCode_").open().setOk();
    }

    /** 新增应用 AppCode_（名称 Name_、简介 Remark_、适配版本 SupportOS_、图标 LogoUrl_、客制帐套 CustomCorpNo_） */
    @DataValidate(value = "AppCode_", name = "应用代码")
    @DataValidate(value = "Name_", name = "应用名称")
    public boolean append(IHandle handle, DataRow headIn) throws WorkingException {
        // AppCode_ must not be used by any app, standard or custom, before the insert.
        if (!new ParamQuery("select UID_ from s_client_app where AppCode_=?", headIn.getString("AppCode_")).open().eof())
            throw new WorkingException(String.format("应用代码 %s 已存在", headIn.getString("AppCode_")));
        // AppUser_ is the caller and CreateDate_ the current time; CustomCorpNo_ is stored as
        // sent, and it decides which list search shows the app in.
        new ParamQuery("insert into s_client_app (AppCode_,Name_,Remark_,SupportOS_,LogoUrl_,CustomCorpNo_,AppUser_,CreateDate_)")
                .add("values (?,?,?,?,?,?,?,?)", headIn.getString("AppCode_"), headIn.getString("Name_"),
                        headIn.getString("Remark_"), headIn.getInt("SupportOS_"), headIn.getString("LogoUrl_"),
                        headIn.getString("CustomCorpNo_"), handle.getUserCode(), new Datetime())
                .execute();
        return true;
    }

    /** 修改应用 UID_ 的代码、名称、简介与适配版本，有 LogoUrl_ 时换上新图标（旧图标文件删除） */
    @DataValidate(value = "UID_", name = "应用编号")
    @DataValidate(value = "AppCode_", name = "应用代码")
    @DataValidate(value = "Name_", name = "应用名称")
    public boolean modify(IHandle handle, DataRow headIn) throws WorkingException {
        // Snapshot of the current row taken before any change; it throws before any update when
        // UID_ is unknown.
        DataSet app = search(handle, DataRow.of("UID_", headIn.getString("UID_")));
        new ParamQuery("update s_client_app set AppCode_=?,Name_=?,Remark_=?,SupportOS_=? where UID_=?",
                headIn.getString("AppCode_"), headIn.getString("Name_"), headIn.getString("Remark_"),
                headIn.getInt("SupportOS_"), headIn.getInt("UID_")).execute();
        // Without a new LogoUrl_, the stored icon and its file stay as they are.
        if (headIn.hasValue("LogoUrl_")) {
            new ParamQuery("update s_client_app set LogoUrl_=? where UID_=?", headIn.getString("LogoUrl_"),
                    headIn.getInt("UID_")).execute();
            // The old file is deleted only after the row points to the new URL, and only when an
            // old URL existed.
            if (!app.getString("LogoUrl_").isEmpty())
                MongoOSS.delete(app.getString("LogoUrl_"));
        }
        return true;
    }

    /** 删除应用 UID_ 及其图标文件 */
    @DataValidate(value = "UID_", name = "应用编号")
    public boolean delete(IHandle handle, DataRow headIn) throws WorkingException {
        // headIn goes straight to search, so its UID_ selects the single-row branch, which throws
        // if the app is absent.
        DataSet app = search(handle, headIn);
        new ParamQuery("delete from s_client_app where UID_=?", headIn.getInt("UID_")).execute();
        // The file is removed after the row delete; an app without an icon skips this step.
        if (!app.getString("LogoUrl_").isEmpty())
            MongoOSS.delete(app.getString("LogoUrl_"));
        return true;
    }
}
