// Replacement of the cn.cerc web framework's class of the same name: a JSON answer of
// {"result":..,"message":..,"data":{data set}}.
package cn.cerc.mis.client;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.JsonCoder;
import cn.cerc.mis.core.IForm;
import cn.cerc.mis.core.IPage;

import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

public class ResponseData implements IPage {
    private HttpServletResponse response;
    private boolean result;
    private String message;
    private DataSet dataOut;

    public void setResponse(HttpServletResponse response) {
        this.response = response;
    }

    public ResponseData setResultMessage(boolean result, String message, Object... args) {
        this.result = result;
        this.message = args.length > 0 ? String.format(message, args) : message;
        return this;
    }

    public void setDataOut(DataSet dataOut) {
        this.dataOut = dataOut;
    }

    /** 回复的数据集（JSON），无数据集时为 null */
    public String getData() {
        return dataOut == null ? null : dataOut.json();
    }

    @Override
    public IForm getForm() {
        return null;
    }

    @Override
    public String execute() throws IOException {
        Map<String, Object> items = new LinkedHashMap<>();
        items.put("result", result);
        items.put("message", message);
        if (dataOut != null)
            items.put("data", JsonParser.parseString(dataOut.json()));
        response.setContentType("application/json;charset=utf-8");
        response.getWriter().print(JsonCoder.toJson(items));
        return null;
    }
}
