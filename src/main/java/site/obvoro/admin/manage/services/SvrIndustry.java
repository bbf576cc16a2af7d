package site.obvoro.admin.manage.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.ado.UsedEnum;
import cn.cerc.mis.core.IService;

import org.springframework.stereotype.Component;

import site.obvoro.admin.menus.entity.IndustryInfoEntity;
import site.obvoro.common.core.ParamQuery;

/**
 * 系统行业
 */
@Component
public class SvrIndustry implements IService {

    /** 使用中的行业：Code_、Name_，按代码排列 */
    public DataSet list(IHandle handle, DataRow headIn) {
        return new ParamQuery(String.format("select Code_,Name_ from %s where Used_=? order by Code_",
                IndustryInfoEntity.TABLE), UsedEnum.使用中.ordinal()).open().setOk();
    }
}
