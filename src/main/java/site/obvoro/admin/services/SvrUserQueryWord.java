/*
 * Appends each search word of the current user, with a timestamp, to s_user_query_word.
 */
package site.obvoro.admin.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.IService;

import org.springframework.stereotype.Component;

import site.obvoro.common.core.ParamQuery;

/**
 * 用户的查询词（表 s_user_query_word）
 */
@Component
public class SvrUserQueryWord implements IService {

    /** 记下当前用户搜索的文字 query_word_ */
    @DataValidate(value = "query_word_", name = "查询词")
    public boolean append(IHandle handle, DataRow headIn) {
        // A plain insert, so every call adds a row and repeated words are not merged.
        new ParamQuery("insert into s_user_query_word (CorpNo_,UserCode_,QueryWord_,AppDate_) values (?,?,?,?)",
                handle.getCorpNo(), handle.getUserCode(), headIn.getString("query_word_"), new Datetime()).execute();
        return true;
    }
}
