package site.obvoro.admin.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.IService;

import org.springframework.stereotype.Component;

import site.obvoro.common.core.ParamQuery;
import site.obvoro.common.core.WorkingException;

/**
 * 二维码（表 s_qrcode）
 */
@Component
public class SvrQRCode implements IService {

    /** 登记二维码 Code_（及 CorpNo_、Name_、Class_、Data_、ExpirationTime_、IsLong_、Remark_；已有的改为这些值），返回其一笔 */
    @DataValidate(value = "Code_", name = "二维码")
    @DataValidate(value = "CorpNo_", name = "帐套代码")
    public DataSet create(IHandle handle, DataRow headIn) {
        String code = headIn.getString("Code_");
        new ParamQuery("insert into s_qrcode (Code_,CorpNo_,Name_,Class_,Data_,Url_,ExpirationTime_,IsLong_,Remark_,AppDate_)")
                .add("values (?,?,?,?,?,?,?,?,?,?)", code, headIn.getString("CorpNo_"), headIn.getString("Name_"),
                        headIn.getString("Class_"), headIn.getString("Data_"), headIn.getString("Url_"),
                        headIn.hasValue("ExpirationTime_") ? headIn.getDatetime("ExpirationTime_") : null,
                        headIn.getBoolean("IsLong_"), headIn.getString("Remark_"), new Datetime())
                .add("on duplicate key update CorpNo_=values(CorpNo_),Name_=values(Name_),Class_=values(Class_),")
                .add("Data_=values(Data_),ExpirationTime_=values(ExpirationTime_),IsLong_=values(IsLong_),Remark_=values(Remark_)")
                .execute();
        return find(code).setOk();
    }

    /** 二维码 code_ 的一笔（code_、expiration_time_、data_、url_），不存在时无记录 */
    @DataValidate(value = "code_", name = "二维码")
    public DataSet download(IHandle handle, DataRow headIn) {
        return find(headIn.getString("code_")).setOk();
    }

    /** 扫描二维码 code_：不论是否过期，表头 url_ 为其转向地址 */
    @DataValidate(value = "code_", name = "二维码")
    public DataSet scanCodeNoJudgment(IHandle handle, DataRow headIn) throws WorkingException {
        DataSet dataOut = find(headIn.getString("code_"));
        if (dataOut.eof())
            throw new WorkingException(String.format("二维码 %s 不存在", headIn.getString("code_")));
        dataOut.head().setValue("url_", dataOut.getString("url_"));
        return dataOut.setOk();
    }

    private static DataSet find(String code) {
        return new ParamQuery("select Code_ as code_,CorpNo_ as corp_no_,Name_ as name_,Data_ as data_,Url_ as url_,")
                .add("ExpirationTime_ as expiration_time_,IsLong_ as is_long_ from s_qrcode where Code_=?", code).open();
    }
}
