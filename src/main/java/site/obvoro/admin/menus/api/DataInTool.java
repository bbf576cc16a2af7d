/*
 * Reads the servlet request body as UTF-8 text and turns it into a DataSet. It returns null when
 * the body is empty or reading fails. A body wrapped in square brackets has its outermost pair
 * stripped before the text is handed to DataSet.setJson.
 */
package site.obvoro.admin.menus.api;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataInTool {
    private static final Logger log = LoggerFactory.getLogger(DataInTool.class);

    public DataSet getDataIn(HttpServletRequest request) {
        try {
            StringBuilder builder = new StringBuilder();
            InputStream inStream = request.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(inStream, StandardCharsets.UTF_8));
            String line;
            while ((line = reader.readLine()) != null) {
                // readLine strips line terminators, so the lines are joined with no separators.
                builder.append(line);
            }
            String json = builder.toString();
            log.debug("dataIn: {}", json);

            if (Utils.isEmpty(json)) {
                reader.close();
                return null;
            }

            // 多单据转换dataSet 方法
            if (json.length() > 1 && json.startsWith("[")) {
                // Only the outermost brackets are removed: [{"a":1}] becomes {"a":1}, and []
                // becomes an empty string.
                if (json.endsWith("]\r\n")) {
                    // 批量补单：[] 字符后带有换行符
                    json = json.substring(1, json.length() - 3);
                } else if (json.endsWith("]")) {
                    // 批量补单：[] 字符后无内容
                    json = json.substring(1, json.length() - 1);
                }
            }

            // An emptied array is passed on as null JSON, so a body of [] still produces a DataSet
            // rather than a null return.
            if ("".equals(json)) {
                json = null;
            }

            reader.close();

            DataSet dataIn = new DataSet();
            dataIn.setJson(json);
            return dataIn;
        } catch (IOException e) {
            // Read failures are logged and reported as null, so callers treat them the same as an
            // empty body.
            log.error(e.getMessage(), e);
            return null;
        }
    }
}
