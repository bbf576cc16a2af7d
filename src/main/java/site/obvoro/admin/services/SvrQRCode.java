/*
 * Registers and looks up QR code records in s_qrcode. create maps lowercase alias fields onto the
 * column names, upserts the row by Code_ and returns it as re-read by find. search lists the
 * handle's corp's codes with optional filters. download and scanCodeNoJudgment read one code
 * through find; the latter fails when the code is absent and copies url_ into the head. find looks
 * a code up across all corps.
 */
package site.obvoro.admin.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.IService;

import java.util.UUID;

import org.springframework.stereotype.Component;

import site.obvoro.common.core.ParamQuery;
import site.obvoro.common.core.WorkingException;

/**
 * 二维码（表 s_qrcode）
 */
@Component
public class SvrQRCode implements IService {

    /** 登记二维码 Code_（无则新编一个；及 CorpNo_、Name_、Class_、Data_、ExpirationTime_、IsLong_、Remark_，各栏也可用小写名如
     * corp_no_、is_long_；已有的改为这些值），返回其一笔 */
    public DataSet create(IHandle handle, DataRow headIn) throws WorkingException {
        // An alias is copied only when the column name is absent (has, not hasValue). For example,
        // {corp_no_: "A01"} gives CorpNo_ = "A01", but an explicit empty CorpNo_ blocks the alias
        // and fails the check below.
        for (String[] names : new String[][] { { "CorpNo_", "corp_no_" }, { "Name_", "name_" }, { "Class_", "class_" },
                { "Data_", "data_" }, { "ExpirationTime_", "expiration_time_" }, { "IsLong_", "is_long_" },
                { "Remark_", "remark_" } })
            if (!headIn.has(names[0]) && headIn.has(names[1]))
                headIn.setValue(names[0], headIn.getValue(names[1]));
        // The corp comes from the input, not from the handle.
        if (!headIn.hasValue("CorpNo_"))
            throw new WorkingException("帐套代码不允许为空");
        // A given Code_ is kept; otherwise the code is the first 20 characters of a hyphen-free
        // UUID.
        String code = headIn.hasValue("Code_") ? headIn.getString("Code_") : UUID.randomUUID().toString().replace("-", "").substring(0, 20);
        // When the insert hits an existing key, only the columns listed in the update clause
        // change, so Url_ and AppDate_ keep their first values. An empty ExpirationTime_ is stored
        // as null.
        new ParamQuery("insert into s_qrcode (Code_,CorpNo_,Name_,Class_,Data_,Url_,ExpirationTime_,IsLong_,Remark_,AppDate_)")
                .add("values (?,?,?,?,?,?,?,?,?,?)", code, headIn.getString("CorpNo_"), headIn.getString("Name_"),
                        headIn.getString("Class_"), headIn.getString("Data_"), headIn.getString("Url_"),
                        headIn.hasValue("ExpirationTime_") ? headIn.getDatetime("ExpirationTime_") : null,
                        headIn.getBoolean("IsLong_"), headIn.getString("Remark_"), new Datetime())
                .add("on duplicate key update CorpNo_=values(CorpNo_),Name_=values(Name_),Class_=values(Class_),")
                .add("Data_=values(Data_),ExpirationTime_=values(ExpirationTime_),IsLong_=values(IsLong_),Remark_=values(Remark_)")
                .execute();
        // Re-reading through find returns the stored row, including columns that an earlier insert
        // kept.
        return find(code).setOk();
    }

    /** 本帐套类别为 class_、数据含 like_data_ 的二维码；is_long_ 为真时只列长期有效的 */
    public DataSet search(IHandle handle, DataRow headIn) {
        // Unlike create, the list is limited to the handle's corp, and columns are aliased to
        // lowercase names.
        ParamQuery query = new ParamQuery("select Code_ as code_,Name_ as name_,Data_ as data_,Class_ as class_ from s_qrcode "
                + "where CorpNo_=?", handle.getCorpNo());
        if (headIn.hasValue("class_"))
            query.add("and Class_=?", headIn.getString("class_"));
        if (headIn.hasValue("like_data_"))
            query.add("and Data_ like ?", "%" + headIn.getString("like_data_") + "%");
        // getBoolean is false when is_long_ is absent, so long-term codes are then not singled
        // out.
        if (headIn.getBoolean("is_long_"))
            query.add("and IsLong_=1");
        return query.add("order by UID_").open().setOk();
    }

    /** 二维码 code_ 的一笔（code_、expiration_time_、data_、url_），不存在时无记录 */
    @DataValidate(value = "code_", name = "二维码")
    public DataSet download(IHandle handle, DataRow headIn) {
        // An unknown code yields an empty set, not an error.
        return find(headIn.getString("code_")).setOk();
    }

    /** 扫描二维码 code_：不论是否过期，表头 url_ 为其转向地址 */
    @DataValidate(value = "code_", name = "二维码")
    public DataSet scanCodeNoJudgment(IHandle handle, DataRow headIn) throws WorkingException {
        // find does not filter by corp, so any corp's code can be scanned.
        DataSet dataOut = find(headIn.getString("code_"));
        if (dataOut.eof())
            throw new WorkingException(String.format("二维码 %s 不存在", headIn.getString("code_")));
        // The first record's url_ is copied to the head without comparing expiration_time_ to the
        // current time.
        dataOut.head().setValue("url_", dataOut.getString("url_"));
        return dataOut.setOk();
    }

    /**
     * This single-row lookup by Code_ is shared by create, download and scanning; it returns
     * lowercase aliases.
     */
    private static DataSet find(String code) {
        return new ParamQuery("select Code_ as code_,CorpNo_ as corp_no_,Name_ as name_,Data_ as data_,Url_ as url_,")
                .add("ExpirationTime_ as expiration_time_,IsLong_ as is_long_ from s_qrcode where Code_=?", code).open();
    }
}
