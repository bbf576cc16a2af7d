/*
 * Turns a JSON-serialized DataSet posted in the request body into an Excel download. The body is
 * read as UTF-8 text and parsed into a DataSet. DataSetExportToExcel writes it straight into the
 * response stream, with an optional file name from the filename parameter. Sets over 50000 rows
 * are replaced by a single warning row, and no page object is returned because the response is
 * written here.
 */
package site.obvoro.admin.forms;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.excel.output.DataSetExportToExcel;
import cn.cerc.mis.security.Permission;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletResponse;

import jxl.write.WriteException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.ui.CustomForm;

@Permission("guest")
@Component
@Scope("prototype")
public class FrmExportExcel extends CustomForm {
    private static final Logger log = LoggerFactory.getLogger(FrmExportExcel.class);

    @Override
    public IPage execute() throws Exception {
        HttpServletResponse response = getResponse();
        var filename = getRequest().getParameter("filename");
        if (filename != null) {
            // Removing control characters, CR and LF among them, keeps the name from splitting the
            // Content-Disposition header into extra lines.
            filename = filename.replaceAll("\\p{Cntrl}", "");
        }
        // 获取请求输入流
        InputStream in = getRequest().getInputStream();
        // 读取数据
        BufferedReader bin = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        String line;
        StringBuilder builder = new StringBuilder();
        // Lines are joined without separators; in JSON, raw line breaks can only sit between
        // tokens, so the parse is unaffected.
        while ((line = bin.readLine()) != null) {
            builder.append(line);
        }
        var value = builder.toString();

        log.debug("{}", value);
        // An empty body gets a plain-text error reply instead of a file.
        if (Utils.isEmpty(value)) {
            response.getWriter().write("dataSet can not be empty");
            return null;
        }

        response.setContentType("application/octet-stream");
        if (!Utils.isEmpty(filename)) {
            response.addHeader("Content-Disposition", "attachment;filename=" + filename);
        } else {
            response.addHeader("Content-Disposition", "attachment");
        }
        response.setCharacterEncoding(StandardCharsets.UTF_8.name());
        try {
            var ds = new DataSet().setJson(value);
            // A set of 50001 rows or more is cleared and replaced by one row holding only a Warn_
            // column, so the download still happens but carries the warning instead of the data.
            if (ds.size() > 50000) {
                ds.clear();
                ds.append().setValue("Warn_", "由于数据量太大会引起系统卡顿，我们建议您将导出笔数限制在50000笔以内，我们正在优化导出数据的程序，以便给您带来更好的使用体验。");
            }
            DataSetExportToExcel.output(ds, response.getOutputStream());
        } catch (IOException | WriteException e) {
            log.error(e.getMessage(), e);
            // Before anything is committed, headers are discarded and a 500 is sent. Once bytes
            // have gone out the status can no longer change, so the exception is rethrown.
            if (!response.isCommitted()) {
                response.reset();
                response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                return null;
            }
            throw e;
        }
        return null;
    }

    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
