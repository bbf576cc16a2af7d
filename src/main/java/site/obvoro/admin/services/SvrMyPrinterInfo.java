/*
 * Manages the current user's print tokens in s_printer_token. Every query is filtered by the
 * handle's corp and user code. download lists the tokens, or only one when Token_ is given. append
 * creates a token, stores it with permission "打印" and passes it to PrintClient.connect. modify and
 * delete act on one token and share mine, which turns a zero row count into an error.
 */
package site.obvoro.admin.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.IService;

import java.util.UUID;

import org.springframework.stereotype.Component;

import outside.print.PrintClient;

import site.obvoro.common.core.ParamQuery;
import site.obvoro.common.core.WorkingException;

/**
 * 当前用户的远程打印授权 Token：打印服务（本机为 stubs 的替身 outside.print.PrintClient）以 Token 连接本系统，连接后记下其计算机名与本机识别码
 */
@Component
public class SvrMyPrinterInfo implements IService {

    /** 当前用户的各 Token（有 Token_ 时只取该笔） */
    public DataSet download(IHandle handle, DataSet dataIn) {
        // The corp and user filters come from the handle, not from the input, so a caller only
        // sees their own tokens.
        ParamQuery query = new ParamQuery("select UserCode_,Token_,MachineCode_,Computer_,Permissions_,Remark_,AppDate_"
                + " from s_printer_token where CorpNo_=? and UserCode_=?", handle.getCorpNo(), handle.getUserCode());
        // hasValue is false for an empty Token_, so a blank value lists every token.
        if (dataIn.head().hasValue("Token_"))
            query.add("and Token_=?", dataIn.head().getString("Token_"));
        return query.add("order by UID_").open().setOk();
    }

    /** 为当前用户新增一个 Token，返回 Token_ */
    public DataSet append(IHandle handle, DataRow headIn) {
        // A random UUID without its four hyphens gives a 32-character hex token.
        String token = UUID.randomUUID().toString().replace("-", "");
        new ParamQuery("insert into s_printer_token (CorpNo_,UserCode_,Token_,Permissions_,Remark_,AppDate_)"
                + " values (?,?,?,?,?,now())", handle.getCorpNo(), handle.getUserCode(), token, "打印",
                headIn.getString("Remark_")).execute();
        // The row is inserted before connect is called, so the token is already stored when the
        // client receives it.
        PrintClient.connect(handle.getUserCode(), token); // 用户把复制的 Token 交给打印客户端
        DataSet dataOut = new DataSet();
        dataOut.append().setValue("Token_", token);
        return dataOut.setOk();
    }

    @DataValidate(value = "Token_", name = "授权Token")
    public boolean modify(IHandle handle, DataRow headIn) throws WorkingException {
        // A token owned by another user matches no row here, and mine then reports it as missing.
        return mine(new ParamQuery("update s_printer_token set Remark_=? where CorpNo_=? and UserCode_=? and Token_=?",
                headIn.getString("Remark_"), handle.getCorpNo(), handle.getUserCode(), headIn.getString("Token_")));
    }

    @DataValidate(value = "Token_", name = "授权Token")
    public boolean delete(IHandle handle, DataRow headIn) throws WorkingException {
        return mine(new ParamQuery("delete from s_printer_token where CorpNo_=? and UserCode_=? and Token_=?",
                handle.getCorpNo(), handle.getUserCode(), headIn.getString("Token_")));
    }

    /**
     * execute returns the affected row count; zero raises "该Token不存在", and any other count returns
     * true.
     */
    private static boolean mine(ParamQuery query) throws WorkingException {
        if (query.execute() == 0)
            throw new WorkingException("该Token不存在");
        return true;
    }
}
