/*
 * Reads and writes the supplier records used when two books are linked. cusAppendSup returns the
 * calling book's supplier for another book, and creates one from that book's company record when
 * none exists. updateVineCorp points an existing supplier at a different book. Both work only on
 * rows of the calling book.
 */
package site.obvoro.common.scm.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.IService;

import org.springframework.stereotype.Component;

import site.obvoro.common.admin.bo.CorpNotFindException;
import site.obvoro.common.admin.entity.OurInfoEntity;
import site.obvoro.common.cache.OurInfoList;
import site.obvoro.common.core.ParamQuery;
import site.obvoro.common.core.WorkingException;

/**
 * 互联所用的供应商资料读写
 */
@Component
public class ApiSupInfo implements IService {

    /**
     * 本帐套中与帐套 SupCorpNo_ 互联的供应商，无则以该帐套的资料新建（代码为 S 加 5 位流水号）；代码返回于表头 SupCode_
     */
    @DataValidate(value = "SupCorpNo_", name = "供应商帐套")
    public DataSet cusAppendSup(IHandle handle, DataRow headIn) throws CorpNotFindException {
        String supCorpNo = headIn.getString("SupCorpNo_");
        DataSet dataOut = new DataSet();
        // A match on VineCorp_ means the link already exists, so its code is returned and nothing
        // is inserted.
        DataSet sup = new ParamQuery("select Code_ from SupInfo where CorpNo_=? and VineCorp_=?", handle.getCorpNo(),
                supCorpNo).open();
        if (!sup.eof()) {
            dataOut.head().setValue("SupCode_", sup.getString("Code_"));
            return dataOut.setOk();
        }
        OurInfoEntity book = OurInfoList.get(supCorpNo).orElseThrow(() -> new CorpNotFindException(supCorpNo));
        // Numbering starts from the row count: with 7 suppliers the first try is S00008, then
        // S00009 if that code is taken, and so on until a free code is found.
        int num = new ParamQuery("select count(*) as Num_ from SupInfo where CorpNo_=?", handle.getCorpNo()).open()
                .getInt("Num_");
        String code;
        do {
            code = String.format("S%05d", ++num);
        } while (!new ParamQuery("select Code_ from SupInfo where CorpNo_=? and Code_=?", handle.getCorpNo(), code)
                .open().eof());
        // Names, contact and address are copied from the other book's record, and VineCorp_ is set
        // so that the next call finds this row.
        new ParamQuery("insert into SupInfo (CorpNo_,Code_,ShortName_,Name_,Contact_,Address_,VineCorp_,AppDate_)"
                + " values (?,?,?,?,?,?,?,?)", handle.getCorpNo(), code, book.getShortName_(), book.getName_(),
                book.getContact_(), book.getAddress_(), supCorpNo, new Datetime()).execute();
        dataOut.head().setValue("SupCode_", code);
        return dataOut.setOk();
    }

    /** 本帐套供应商 SupCode_ 的互联帐套改为 SupCorpNo_ */
    @DataValidate(value = "SupCode_", name = "供应商代码")
    public DataSet updateVineCorp(IHandle handle, DataRow headIn) throws WorkingException {
        String supCode = headIn.getString("SupCode_");
        // execute returns the number of updated rows; zero means this book has no such supplier.
        if (new ParamQuery("update SupInfo set VineCorp_=? where CorpNo_=? and Code_=?", headIn.getString("SupCorpNo_"),
                handle.getCorpNo(), supCode).execute() == 0)
            throw new WorkingException(String.format("供应商 %s 不存在", supCode));
        return new DataSet().setOk();
    }
}
