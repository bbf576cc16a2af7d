/*
 * Writes a DataSet to an in-memory .xls, uploads it to MongoOSS under a path built from date, corp
 * and a random id, and returns the file's name, expiry and a notice with its download link. save
 * does the work, and buildUrl only joins the store's host and the object name.
 */
package site.obvoro.common.core.excel;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mongo.MongoOSS;
import cn.cerc.mis.excel.output.DataSetExportToExcel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.UUID;

import jxl.write.WriteException;

import site.obvoro.common.core.ObvoroOss;

/**
 * 导出的 Excel 文件：写成 .xls 存入文件存储（MongoOSS），以文件存储的网址下载
 */
public class ExportExcelFile {
    /** 文件可下载的时长：一天 */
    private static final long EXPIRATION = 24 * 3600 * 1000L;

    /** 文件 object 的下载网址；本机的文件存储不限期，expire 仅为所约定的期限 */
    public static String buildUrl(String object, Date expire) {
        return ObvoroOss.host() + "/" + object;
    }

    /** 将 dataSet 写成名为 title 的 .xls 存入文件存储，文件名如 2022-03-04/911001/&lt;guid&gt;/2022-03-04_911001_title.xls */
    public static ExcelFielEntity save(IHandle handle, String title, DataSet dataSet) throws IOException, WriteException {
        // Takes the first ten characters of the current time's text, the year-month-day part,
        // which names both the top folder and the file.
        String date = new Datetime().toString().substring(0, 10);
        String corpNo = handle.getCorpNo();
        String fileName = String.join("_", date, corpNo, title) + ".xls";
        // The random hex folder keeps two exports with the same date, corp and title from
        // overwriting each other.
        String object = String.join("/", date, corpNo, UUID.randomUUID().toString().replace("-", ""), fileName);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataSetExportToExcel.output(dataSet, out);
        MongoOSS.upload(object, new ByteArrayInputStream(out.toByteArray()), null);
        // Expiry is the current time plus 86,400,000 ms.
        long expiration = System.currentTimeMillis() + EXPIRATION;
        String html = String.format("导出文件 %s 已生成（%d 笔），<a href=\"%s\">下载</a>", fileName, dataSet.size(),
                buildUrl(object, new Date(expiration)));
        return new ExcelFielEntity(object, expiration, html);
    }
}
