// Replacement of the cn.cerc web framework's class of the same name: an HTML page of a form with
// its style sheets, scripts, content and message; the files it names are linked, not written.
// Every page carries the framework's submitForm(formId, opera, action): it posts the form of that
// id (to action when given) with the request parameter opera set to the value given.
package cn.cerc.ui.mvc;

import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.mis.core.IForm;
import cn.cerc.mis.core.IPage;
import cn.cerc.ui.core.UIComponent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public class AbstractPage extends UIComponent implements IPage {
    /** 以 opera（未给时为 submit）提交 id 为 formId 的表单，给了 action 时提交到 action */
    private static final String SUBMIT_FORM = "function submitForm(formId, opera, action) {"
            + " var form = document.getElementById(formId); if (action) form.action = action;"
            + " var input = form.querySelector('input[name=\"opera\"]');"
            + " if (!input) { input = document.createElement('input'); input.type = 'hidden'; input.name = 'opera'; form.appendChild(input); }"
            + " input.value = opera === undefined ? 'submit' : opera;"
            + " HTMLFormElement.prototype.submit.call(form); }";
    private final IForm form;
    private final List<String> cssFiles = new ArrayList<>();
    private final List<String> scriptFiles = new ArrayList<>();
    private final List<Consumer<HtmlWriter>> scriptCodes = new ArrayList<>();
    private final UIComponent content;
    private String message;
    private int refresh;

    public AbstractPage(IForm form) {
        super(null);
        this.form = form;
        this.content = createContent();
    }

    @Override
    public IForm getForm() {
        return form;
    }

    /** 建立内容区（main），子类可换成自己的内容区 */
    protected UIComponent createContent() {
        return new UIComponent(this).setRootLabel("main");
    }

    public UIComponent getContent() {
        return content;
    }

    public void addCssFile(String file) {
        cssFiles.add(file);
    }

    public void addScriptFile(String file) {
        scriptFiles.add(file);
    }

    public void addScriptCode(Consumer<HtmlWriter> code) {
        scriptCodes.add(code);
    }

    /** 页面脚本中的函数 */
    public void addScriptFunction(Consumer<HtmlWriter> code) {
        scriptCodes.add(code);
    }

    /** 每隔 seconds 秒自动刷新本页 */
    public void setRefresh(int seconds) {
        this.refresh = seconds;
    }

    public String getMessage() {
        return message;
    }

    public AbstractPage setMessage(String message) {
        this.message = message;
        return this;
    }

    /** 以错误消息显示 message */
    public AbstractPage showError(String message) {
        return setMessage(message);
    }

    /** 页面文档：其内容区即本页的 getContent() */
    public AbstractPage getDocument() {
        return this;
    }

    /** 页面主体：消息，然后依次为各子件（content 为其一） */
    protected void outputBody(HtmlWriter html) {
        if (message != null && !message.isEmpty())
            html.println("<div class=\"message\">%s</div>", message);
        for (UIComponent child : this)
            child.output(html);
    }

    /** 组件所在的页面，不在页面中时为 null */
    public static AbstractPage pageOf(UIComponent component) {
        UIComponent item = component;
        while (item != null && !(item instanceof AbstractPage))
            item = item.getOwner();
        return (AbstractPage) item;
    }

    @Override
    public void output(HtmlWriter html) {
        html.println("<!DOCTYPE html>");
        html.println("<html>");
        html.println("<head>");
        html.println("<meta charset=\"utf-8\">");
        html.println("<title>%s</title>", escape(form.getName()));
        if (refresh > 0)
            html.println("<meta http-equiv=\"refresh\" content=\"%d\">", refresh);
        html.println("<script>%s</script>", SUBMIT_FORM);
        for (String file : cssFiles)
            html.println("<link href=\"%s\" rel=\"stylesheet\">", file);
        for (String file : scriptFiles)
            html.println("<script src=\"%s\"></script>", file);
        html.println("</head>");
        html.println("<body>");
        outputBody(html);
        if (!scriptCodes.isEmpty()) {
            html.println("<script>");
            for (Consumer<HtmlWriter> code : scriptCodes)
                code.accept(html);
            html.println("</script>");
        }
        html.println("</body>");
        html.println("</html>");
    }

    @Override
    public String execute() throws IOException {
        form.getResponse().setContentType("text/html;charset=utf-8");
        form.getResponse().getWriter().print(toString());
        return null;
    }
}
