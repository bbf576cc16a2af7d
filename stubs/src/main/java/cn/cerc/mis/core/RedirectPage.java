// Replacement of the cn.cerc web framework's class of the same name: a redirect to another form
// (a bare form id stays beside the current one, under /forms/) or address.
package cn.cerc.mis.core;

import java.io.IOException;

public class RedirectPage implements IPage {
    private final IForm form;
    private final String url;

    public RedirectPage(IForm form, String url) {
        this.form = form;
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    @Override
    public IForm getForm() {
        return form;
    }

    @Override
    public String execute() throws IOException {
        form.getResponse().sendRedirect(url);
        return null;
    }
}
