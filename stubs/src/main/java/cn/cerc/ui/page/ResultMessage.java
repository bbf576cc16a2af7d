// Replacement of the cn.cerc web framework's class of the same name: the result of an action sent
// to the page's script as JSON {"result":..,"message":".."}.
package cn.cerc.ui.page;

import cn.cerc.db.core.JsonCoder;

public class ResultMessage {
    private boolean result;
    private String message;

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

    @Override
    public String toString() {
        return JsonCoder.toJson(this);
    }
}
