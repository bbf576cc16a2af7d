// Replacement of the cn.cerc web framework's class of the same name: the result of a call that a
// page answers as JSON, {"result":..., "message":...}.
package cn.cerc.ui.page;

public class ResultMessage {
    private boolean result;
    private String message;

    public void setResult(boolean result) {
        this.result = result;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
