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

    /** 在转向地址后加上参数 key=value（值按 UTF-8 编码） */
    public RedirectPage put(String key, String value) {
        String site = url == null ? "" : url;
        this.url = site + (site.contains("?") ? "&" : "?") + key + "="
                + java.net.URLEncoder.encode(value == null ? "" : value, java.nio.charset.StandardCharsets.UTF_8);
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
