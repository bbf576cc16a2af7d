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
 * 客服人员：帐套的所属客服
 */
@Component
public class SvrCustomerService implements IService {
    public static final String TABLE = "s_cusservice";

    /** 客服列表：Code_、Name_、Email_（QQ）、Tel_、MachineCode_；可选条件 SearchText（代码、名称、QQ、电话） */
    public DataSet search(IHandle handle, DataRow headIn) {
        ParamQuery query = new ParamQuery(String.format("select Code_,Name_,Email_,Tel_,MachineCode_ from %s", TABLE));
        if (headIn.hasValue("SearchText")) {
            String text = "%" + headIn.getString("SearchText").trim() + "%";
            query.add("where Code_ like ? or Name_ like ? or Email_ like ? or Tel_ like ?", text, text, text, text);
        }
        return query.add("order by Code_").open().setOk();
    }

    /** 客服 Code_ 的资料，在表头 */
    @DataValidate(value = "Code_", name = "客服代码")
    public DataSet download(IHandle handle, DataRow headIn) throws WorkingException {
        DataSet dataOut = new ParamQuery(String.format("select Code_,Name_,Email_,Tel_,MachineCode_ from %s where Code_=?",
                TABLE), headIn.getString("Code_")).open();
        if (dataOut.eof())
            throw new WorkingException(String.format("客服 %s 不存在", headIn.getString("Code_")));
        dataOut.head().copyValues(dataOut.current());
        return dataOut.setOk();
    }

    /** 新增或修改客服 Code_ 的名称、QQ、电话与机器码 */
    @DataValidate(value = "Code_", name = "客服代码")
    @DataValidate(value = "Name_", name = "客服名称")
    @DataValidate(value = "MachineCode_", name = "机器码")
    public DataSet modify(IHandle handle, DataRow headIn) {
        new ParamQuery(String.format("insert into %s (Code_,Name_,Email_,Tel_,MachineCode_,AppUser_,AppDate_)"
                + " values (?,?,?,?,?,?,?) on duplicate key update Name_=values(Name_),Email_=values(Email_),"
                + "Tel_=values(Tel_),MachineCode_=values(MachineCode_)", TABLE), headIn.getString("Code_").trim(),
                headIn.getString("Name_").trim(), headIn.getString("Email_").trim(), headIn.getString("Tel_").trim(),
                headIn.getString("MachineCode_").trim(), handle.getUserCode(), new Datetime()).execute();
        return new DataSet().setOk();
    }

    /** 删除代码为 Code_、机器码为 MachineCode_ 的客服 */
    @DataValidate(value = "Code_", name = "客服代码")
    @DataValidate(value = "MachineCode_", name = "机器码")
    public DataSet delete(IHandle handle, DataRow headIn) throws WorkingException {
        int count = new ParamQuery(String.format("delete from %s where Code_=? and MachineCode_=?", TABLE),
                headIn.getString("Code_"), headIn.getString("MachineCode_")).execute();
        if (count == 0)
            throw new WorkingException(String.format("客服 %s 不存在或机器码不符", headIn.getString("Code_")));
        return new DataSet().setOk();
    }
}
