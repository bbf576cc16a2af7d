/*
 * Service over s_user_accredit, which records for each user and tag the object category codes they
 * are granted, with 0000 standing for all objects. Download lists the grants with their category
 * names. Append replaces a user's grants for one tag.
 */
package site.obvoro.common.pdm.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.IService;

import org.springframework.stereotype.Component;

import site.obvoro.common.core.ParamQuery;

/**
 * 用户的往来对象授权：ObjCode_ 为对象分类代码，0000 为所有对象
 */
@Component
public class TAppUserAccredit implements IService {

    /** 用户 UserCode_ 在类别 Tag 下授权的对象 ObjCode_、ObjName_ */
    @DataValidate(value = "UserCode_", name = "用户帐号")
    public DataSet Download(IHandle handle, DataRow headIn) {
        // 0000 gets a fixed label in the SQL; any other code with no matching category gets an
        // empty name.
        return new ParamQuery("select a.ObjCode_,if(a.ObjCode_='0000','所有对象',ifnull(t.Name_,'')) as ObjName_ from s_user_accredit a"
                + " left join s_objtype t on t.Code_=a.ObjCode_ where a.CorpNo_=? and a.UserCode_=? and a.Tag_=? order by a.ObjCode_",
                handle.getCorpNo(), headIn.getString("UserCode_"), headIn.getString("Tag")).open().setOk();
    }

    /** 以各笔 ObjCode_ 取代用户（表头 UserCode_）在类别（表头 Tag）下的授权 */
    public DataSet Append(IHandle handle, DataSet dataIn) {
        String userCode = dataIn.head().getString("UserCode_");
        String tag = dataIn.head().getString("Tag");
        if (userCode.isEmpty())
            return new DataSet().setState(-1).setMessage("用户帐号不允许为空");
        // Delete-then-insert, so the input rows become the complete grant list for this user and
        // tag; an input with no rows removes all of them.
        new ParamQuery("delete from s_user_accredit where CorpNo_=? and UserCode_=? and Tag_=?", handle.getCorpNo(), userCode, tag).execute();
        for (DataRow row : dataIn)
            new ParamQuery("insert into s_user_accredit (CorpNo_,UserCode_,Tag_,ObjCode_) values (?,?,?,?)", handle.getCorpNo(), userCode,
                    tag, row.getString("ObjCode_")).execute();
        return new DataSet().setOk();
    }
}
