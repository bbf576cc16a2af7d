// Replacement of the cn.cerc web framework's class of the same name: a redirect to another form
// (a bare form id stays beside the current one, under /forms/) or address.
package cn.cerc.mis.core;

import java.io.IOException;

public class RedirectPage implements IPage {
    private IForm form;
    private String url;

    /** 无表单时由返回它的表单（callDefault）补上 */
    public RedirectPage() {
    }

    public RedirectPage(IForm form) {
        this.form = form;
    }

    public RedirectPage(IForm form, String url) {
        this.form = form;
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public RedirectPage setUrl(String url) {
        this.url = url;
        return this;
    }

    @Override
    public IForm getForm() {
        return form;
    }

    public void setForm(IForm form) {
        this.form = form;
    }

    @Override
    public String execute() throws IOException {
        form.getResponse().sendRedirect(url);
        return null;
    }
}
