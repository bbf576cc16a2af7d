package site.obvoro.admin.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.IService;

import org.springframework.stereotype.Component;

import site.obvoro.common.core.ParamQuery;
import site.obvoro.common.core.WorkingException;

/**
 * 用户消息（表 s_usermessages）
 */
@Component
public class TAppMessage implements IService {

    /** 当前用户的消息 UID_：Subject_、Content_、Process_（MessageProcess 的序号）、Status_、AppDate_ */
    @DataValidate(value = "UID_", name = "消息编号")
    public DataSet download(IHandle handle, DataRow headIn) throws WorkingException {
        DataSet dataOut = new ParamQuery("select UID_,Subject_,Content_,Process_,Status_,AppDate_ from s_usermessages"
                + " where UID_=? and CorpNo_=? and UserCode_=?", headIn.getInt("UID_"), handle.getCorpNo(),
                handle.getUserCode()).open();
        if (dataOut.eof())
            throw new WorkingException(String.format("消息 %s 不存在", headIn.getString("UID_")));
        return dataOut.setOk();
    }
}
