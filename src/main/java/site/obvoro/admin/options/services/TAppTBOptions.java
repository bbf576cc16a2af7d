/*
 * Lists, reads and saves the settings of each document type for the current account set by passing
 * them through to SvrWorkflow, and moves approvers between approval groups in wf_flowusers. Search
 * filters the full list from SvrWorkflow in memory, so the SvrWorkflow call itself gets the
 * caller's conditions but all filtering shown here happens after it returns. The approval-group
 * methods share updateIt, which always limits the update to the caller's CorpNo_ and stops the
 * call when no row matched.
 */
package site.obvoro.admin.options.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;

import org.springframework.stereotype.Component;

import site.obvoro.common.core.ParamQuery;

/**
 * 单据参数设置页的服务：单据参数经 SvrWorkflow 读写，另调整签核人员的签核组
 */
@Component
public class TAppTBOptions implements IService {

    private static SvrWorkflow workflow() {
        return Application.getBean(SvrWorkflow.class);
    }

    /** 本帐套的单据参数（未设置的单别先以默认值加入）；可按 SearchText_（单别或名称）、Name_ 与各开关栏位查询 */
    public DataSet Search(IHandle handle, DataRow headIn) throws Exception {
        // The rows come back from SvrWorkflow, and each condition below is then checked per row,
        // so a row is kept only if it passes every condition that was sent.
        DataSet all = workflow().Search(handle, headIn);
        DataSet dataOut = new DataSet();
        for (DataRow row : all) {
            String text = headIn.getString("SearchText_");
            // An empty SearchText_ skips this test; otherwise a row passes when the text is a
            // substring of either TB_ or Name_, e.g. "AB" keeps TB_ "ABC" with any name.
            if (!text.isEmpty() && !row.getString("TB_").contains(text) && !row.getString("Name_").contains(text))
                continue;
            if (headIn.hasValue("Name_") && !row.getString("Name_").contains(headIn.getString("Name_")))
                continue;
            boolean match = true;
            // Each switch is compared only when headIn carries it, so sending AutoPrint_=false
            // keeps only rows with printing off, while leaving it out keeps both.
            for (String field : new String[] { "AutoPrint_", "AutoFinal_", "AllowDraftPrint_", "AutoAc_" })
                if (headIn.hasValue(field) && row.getBoolean(field) != headIn.getBoolean(field))
                    match = false;
            if (match)
                dataOut.append().current().items().putAll(row.items());
        }
        // Moves the cursor back to the first kept row after the appends.
        dataOut.first();
        return dataOut.setOk();
    }

    /** 单别 TB_ 的参数，置于 head */
    public DataSet Download(IHandle handle, DataRow headIn) throws Exception {
        DataSet dataOut = new DataSet();
        // Only the current row of the SvrWorkflow result is copied, and it lands in the head, not
        // in the body.
        dataOut.head().copyValues(workflow().Download(handle, headIn).current());
        return dataOut.setOk();
    }

    public DataSet Modify(IHandle handle, DataRow headIn) throws Exception {
        workflow().Modify(handle, headIn);
        return new DataSet().setOk();
    }

    /** 重置单别：将未设置的单别以默认值加入 */
    public DataSet addTB(IHandle handle, DataSet dataIn) throws Exception {
        // SvrWorkflow.Search is called only for its effect, with an empty condition row; its
        // result is discarded.
        workflow().Search(handle, new DataRow());
        return new DataSet().setOk();
    }

    /** 签核人员 UID_ 的签核组 It_ 上移（action 为 up，减一，最小为 1）或下移（加一） */
    public DataSet upOrDownIt(IHandle handle, DataRow headIn) throws DataValidateException {
        // Any action other than "up" moves down; e.g. It_=3 with "up" gives 2, and It_=3 with
        // anything else gives 4.
        int it = headIn.getInt("It_") + ("up".equals(headIn.getString("action")) ? -1 : 1);
        // It_=1 with "up" gives 0, which stops the call before any update.
        DataValidateException.stopRun("已是第一组，不能再上移", it < 1);
        updateIt(handle, headIn.getInt("UID_"), it);
        return new DataSet().setOk();
    }

    /** 按各笔的 UID_ 更新签核组 It_ */
    public DataSet updateOnlyIt(IHandle handle, DataSet dataIn) throws DataValidateException {
        // Rows are updated one at a time in order, and a missing UID_ stops the loop at that row
        // through updateIt.
        for (DataRow row : dataIn)
            updateIt(handle, row.getInt("UID_"), row.getInt("It_"));
        return new DataSet().setOk();
    }

    private static void updateIt(IHandle handle, int uid, int it) throws DataValidateException {
        // The CorpNo_ condition keeps a UID_ from another account set from being changed; execute
        // returns the number of rows changed, which drives the check below.
        int count = new ParamQuery("update wf_flowusers set It_=? where CorpNo_=? and UID_=?", it, handle.getCorpNo(), uid)
                .execute();
        DataValidateException.stopRun("签核人员不存在：" + uid, count == 0);
    }
}
