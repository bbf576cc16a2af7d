/*
 * Builds a guest-accessible page that recommends browsers. It has a top box with two prompt lines
 * and an icon, then a bottom box holding one linked entry per browser, each built by addBrowser.
 * The four-argument addBrowser passes a null platform note to the five-argument one, which then
 * adds no extra line. A footer is added only when the session is not logged on.
 */
package site.obvoro.admin.forms;

import cn.cerc.db.core.Utils;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.security.Permission;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.vcl.UIDiv;
import cn.cerc.ui.vcl.UISpan;
import cn.cerc.ui.vcl.UIUrl;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.ImageConfig;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.other.UIFoot;
import site.obvoro.common.ui.page.UIPageWelcome;

/**
 * Prototype scope makes Spring create a new form instance on each lookup, so instances are not
 * shared between requests.
 */
@Component
@Scope("prototype")
@Permission("guest")
public class FrmBrowserRecommend extends CustomForm {

    @Override
    public IPage execute() {
        UIPageWelcome jspPage = new UIPageWelcome(this);
        jspPage.addCssFile("css/FrmBrowserRecommend.css");
        jspPage.addSummerScriptFile("js/jquery.js");
        jspPage.addScriptFile("js/FrmBrowserRecommend.js");

        UIDiv contentBox = new UIDiv(jspPage.getContent());
        contentBox.setCssClass("contentBox");

        // html顶部内容
        UIDiv topBox = new UIDiv(contentBox);
        topBox.setCssClass("topBox");

        // ie提示文字放置位置
        UIDiv ieText = new UIDiv(topBox);
        new UISpan(ieText).setText("为了让您获得更好的使用体验");
        new UISpan(ieText).setText("我们推荐您使用下列浏览器的最新版本");

        // 顶部图标
        new UIDiv(topBox).setText(String.format("<img src='%s' />", ImageConfig.Frifox()));

        // html底部内容
        UIDiv bottomBox = new UIDiv(contentBox);
        bottomBox.setCssClass("bottomBox");

        // 火狐浏览器
        addBrowser(bottomBox, ImageConfig.Frifox(), "Mozilla Firefox浏览器", "https://www.mozilla.org/zh-CN/firefox/new/");
        // 谷歌浏览器
        addBrowser(bottomBox, ImageConfig.Chrome(), "Google Chrome浏览器", "https://www.google.cn/chrome/");
        // Edge浏览器
        addBrowser(bottomBox, ImageConfig.Edge(), "Microsoft Edge浏览器", "https://www.microsoft.com/zh-cn/edge/");
        // 苹果Safari浏览器
        addBrowser(bottomBox, ImageConfig.Safire(), "Safair浏览器", "For macOS", "https://www.apple.com.cn/safari/");

        if (!this.getSession().logon()) {
            // The footer is attached to the page content after contentBox, so it renders below the
            // browser list.
            new UIFoot(this, jspPage.getContent());
        }
        return jspPage;
    }

    public void addBrowser(UIComponent component, String imgSrc, String text, String site) {
        addBrowser(component, imgSrc, text, null, site);
    }

    public void addBrowser(UIComponent component, String imgSrc, String text, String use, String site) {
        UIDiv imageBox = new UIDiv(component);
        imageBox.setCssClass("imageBox");

        // 浏览器图标
        new UIUrl(imageBox).setSite(site).setTarget("_blank").setText(String.format("<img src='%s' />", imgSrc));
        // 浏览器下载链接
        new UIDiv(imageBox).setText(String.format("<a href='%s' target='_blank'>%s</a>", site, text));

        // Utils.isEmpty skips both a null note and an empty string, so no empty link div is
        // created.
        if (!Utils.isEmpty(use)) {
            // 适用平台说明链接
            new UIDiv(imageBox).setText(String.format("<a href='%s' target='_blank'>%s</a>", site, use));
        }
    }

    @Override
    public String getName() {
        return "浏览器推荐";
    }

    @Override
    public String _call(String funcId) throws Exception {
        // Every function id is forwarded unchanged to the parent's default dispatch.
        return super.callDefault(funcId);
    }
}
