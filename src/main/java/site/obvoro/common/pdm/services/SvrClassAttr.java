/*
 * Service for listing, reading, adding, changing and removing the attributes of a product category
 * in s_class_attr. append checks that the category exists in s_part_class1, rejects a duplicate
 * name within it and generates a code from the category code. modify and delete report a missing
 * attribute when no row is affected. Failures come back as a dataset with state -1 and a message
 * rather than being thrown.
 */
package site.obvoro.common.pdm.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.IService;

import org.springframework.stereotype.Component;

import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.ParamQuery;

/**
 * 商品大类的属性名称（表 s_class_attr）：大类代码 ClassCode_ 下的属性 Code_、Name_、Remark_
 */
@Component
public class SvrClassAttr implements IService {

    /** 大类 ClassCode_ 的各属性，可选查询文字 SearchText_（名称或备注）、属性名称 Property_ */
    @DataValidate(value = "ClassCode_", name = "大类代码")
    public DataSet search(IHandle handle, DataRow headIn) {
        ParamQuery query = new ParamQuery("select * from s_class_attr where ClassCode_=?", headIn.getString("ClassCode_"));
        if (headIn.hasValue("SearchText_")) {
            // The text is trimmed and wrapped in %, so "red " matches any name or remark that
            // contains "red".
            String text = "%" + headIn.getString("SearchText_").trim() + "%";
            query.add("and (Name_ like ? or Remark_ like ?)", text, text);
        }
        if (headIn.hasValue("Property_"))
            query.add("and Name_ like ?", "%" + headIn.getString("Property_").trim() + "%");
        DataSet dataOut = query.add("order by Code_").open();
        // Adds the display names of the creating user and the last updating user, looked up
        // through UserList.
        for (DataRow row : dataOut) {
            row.setValue("AppName_", UserList.getName(row.getString("AppUser_")));
            row.setValue("UpdateName_", UserList.getName(row.getString("UpdateUser_")));
        }
        // Moves the cursor back to the first row after the loop above left it at the end.
        dataOut.first();
        return dataOut.setOk();
    }

    /** 属性 Code_ 的资料（表头） */
    @DataValidate(value = "Code_", name = "属性代码")
    public DataSet download(IHandle handle, DataRow headIn) {
        DataSet rows = new ParamQuery("select * from s_class_attr where Code_=?", headIn.getString("Code_")).open();
        // Only the first matching row is copied into the head of the result.
        if (rows.eof())
            return new DataSet().setState(-1).setMessage(String.format("属性 %s 不存在", headIn.getString("Code_")));
        DataSet dataOut = new DataSet();
        dataOut.head().copyValues(rows.current());
        return dataOut.setOk();
    }

    /** 为大类 ClassCode_ 新增属性 Name_（同一大类内不可重名），备注 Remark_ */
    @DataValidate(value = "ClassCode_", name = "大类代码")
    @DataValidate(value = "Name_", name = "属性名称")
    public DataSet append(IHandle handle, DataRow headIn) {
        String classCode = headIn.getString("ClassCode_");
        // The name is trimmed before both the duplicate check and the insert, so " Color" and
        // "Color" count as the same name.
        String name = headIn.getString("Name_").trim();
        if (new ParamQuery("select Code_ from s_part_class1 where Code_=?", classCode).open().eof())
            return new DataSet().setState(-1).setMessage(String.format("大类代码 %s 不存在", classCode));
        if (!new ParamQuery("select Code_ from s_class_attr where ClassCode_=? and Name_=?", classCode, name).open().eof())
            return new DataSet().setState(-1).setMessage(String.format("属性 %s 已存在", name));
        // Numbering starts from the row count: category A01 with 3 attributes tries A01-004 first
        // and moves on to A01-005 if that code is already taken. Numbers above 999 simply widen
        // past three digits.
        DataSet max = new ParamQuery("select count(*) as Num_ from s_class_attr where ClassCode_=?", classCode).open();
        int num = max.getInt("Num_");
        String code;
        do {
            code = String.format("%s-%03d", classCode, ++num);
        } while (!new ParamQuery("select Code_ from s_class_attr where Code_=?", code).open().eof());
        Datetime now = new Datetime();
        new ParamQuery("insert into s_class_attr (Code_,ClassCode_,Name_,Remark_,UpdateUser_,UpdateDate_,AppUser_,AppDate_)"
                + " values (?,?,?,?,?,?,?,?)", code, classCode, name, headIn.getString("Remark_"), handle.getUserCode(), now,
                handle.getUserCode(), now).execute();
        DataSet dataOut = new DataSet();
        // Returns the generated code to the caller.
        dataOut.head().setValue("Code_", code);
        return dataOut.setOk();
    }

    /** 修改属性 Code_ 的名称 Name_ 与备注 Remark_ */
    @DataValidate(value = "Code_", name = "属性代码")
    @DataValidate(value = "Name_", name = "属性名称")
    public DataSet modify(IHandle handle, DataRow headIn) {
        int count = new ParamQuery("update s_class_attr set Name_=?,Remark_=?,UpdateUser_=?,UpdateDate_=? where Code_=?",
                headIn.getString("Name_").trim(), headIn.getString("Remark_"), handle.getUserCode(), new Datetime(),
                headIn.getString("Code_")).execute();
        // Zero affected rows means there is no attribute with that code.
        if (count == 0)
            return new DataSet().setState(-1).setMessage(String.format("属性 %s 不存在", headIn.getString("Code_")));
        return new DataSet().setOk();
    }

    /** 删除属性 Code_ */
    @DataValidate(value = "Code_", name = "属性代码")
    public DataSet delete(IHandle handle, DataRow headIn) {
        if (new ParamQuery("delete from s_class_attr where Code_=?", headIn.getString("Code_")).execute() == 0)
            return new DataSet().setState(-1).setMessage(String.format("属性 %s 不存在", headIn.getString("Code_")));
        return new DataSet().setOk();
    }
}
