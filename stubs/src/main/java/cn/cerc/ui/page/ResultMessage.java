// Replacement of the cn.cerc web framework's class of the same name: the result of an action sent
// to the page's script as JSON {"result":..,"message":".."}.
package cn.cerc.ui.page;

import cn.cerc.db.core.JsonCoder;

public class ResultMessage {
    private boolean result;
    private String message;
    private String data;
    private String url;

    public boolean getResult() {
        return result;
    }

    public ResultMessage setResult(boolean result) {
        this.result = result;
        return this;
    }

    public String getMessage() {
        return message;
    }

    public ResultMessage setMessage(String message) {
        this.message = message;
        return this;
    }

    /** 交给页面脚本的数据，如 reload */
    public ResultMessage setData(String data) {
        this.data = data;
        return this;
    }

    /** 页面脚本随后打开的网址 */
    public ResultMessage setUrl(String url) {
        this.url = url;
        return this;
    }

    @Override
    public String toString() {
        return JsonCoder.toJson(this);
    }
}
