/*
 * Builds the customer-service contact page in two layouts: execute renders the desktop page from
 * backtick-delimited contact strings, and execute_phone renders the mobile page as a stack of
 * icon/title/detail blocks. Both read their data from the product configuration. Both hand every
 * mobile block to setColumnBlock, which decides between plain text and a link. _call routes
 * requests to the default dispatcher.
 */
package site.obvoro.admin.forms;

import cn.cerc.db.core.Utils;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.vcl.UIDiv;
import cn.cerc.ui.vcl.UIImage;
import cn.cerc.ui.vcl.UILabel;
import cn.cerc.ui.vcl.UISpan;
import cn.cerc.ui.vcl.UIUrl;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.MyConfig;
import site.obvoro.common.core.ObvoroOss;
import site.obvoro.common.core.ImageConfig;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.other.UIFoot;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UIToolbar;

@LastModified(name = "王明", date = "2024-01-17")
@Webform(module = "my", name = "客服中心", group = MenuGroupEnum.其它工具)
@Component
@Scope("prototype")
@Permission("guest")
public class TFrmContact extends CustomForm {

    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.addCssFile("css/FrmContact-pc.css");
        // Guests get a single-space user name and a script that hides the .user_right element.
        if (!getSession().logon()) {
            getSession().setProperty("user_name", " ");
            jspPage.addScriptCode(html -> html.println("$('.user_right').hide();"));
        }
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("客服中心");
        getSession().logon();
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp help = new UISheetHelp(toolbar);
        help.addLine("软件使用过程中有任何问题，可以通过以下快捷途经与我们联系，我们会尽快为您解决！");

        UIDiv div = new UIDiv(jspPage.getContent());
        UIDiv bgDiv = new UIDiv(jspPage.getContent()).setCssClass("bgDiv");
        new UIImage(bgDiv).setSrc(ImageConfig.middle_background());
        new UILabel(div).setText("软件使用过程中有任何问题，可以通过以下快捷途经与我们联系，我们会尽快为您解决！")
                .setCssClass("contactTitle");
        UIDiv content = new UIDiv(bgDiv);
        // Each contact string is cut at every "images/"; the text before the first cut is dropped.
        // Each later piece must hold at least three backtick fields, or indexing text[2] throws.
        // For example, "x images/a.png`Tel`123" yields one span with image images/a.png, then
        // "Tel", then "123".
        for (var contactInfo : MyConfig.product().contacts(!isPhone())) {
            var sections = contactInfo.split("images/");
            for (int i = 1; i < sections.length; i++) {
                UISpan span = new UISpan(content);
                var text = sections[i].split("`");
                new UIImage(span).setSrc(ObvoroOss.getCommonFile("images/" + text[0])).setCssStyle("width: 1.5rem");
                new UISpan(span).setText(text[1]);
                new UISpan(span).setText(text[2]);
            }
        }

        // The footer is added only for visitors who are not logged on.
        if (!getSession().logon()) {
            new UIFoot(this, jspPage.getContent());
        }
        return jspPage;
    }

    public IPage execute_phone() {
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.addCssFile("css/FrmContact-phone.css");
        jspPage.addScriptCode(html -> html.println("setAppliedTitleStatus(true);"));
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(MyConfig.product().corp_info().get("company"));
        // Each contact string holds one entry per line, as image`title`details with an optional
        // fourth url field. Lines with fewer than three fields are skipped silently.
        for (var contactInfo : MyConfig.product().contacts(isPhone())) {
            for (var info : contactInfo.split("\n")) {
                var fields = info.split("`");
                if (fields.length >= 3) {
                    String image = fields[0];
                    String title = fields[1];
                    String details = fields[2];
                    String url = fields.length > 3 ? fields[3] : "";

                    // A missing fourth field becomes "", which takes the plain-text overload. A
                    // "#" url is turned into a dial link by setColumnBlock.
                    if (Utils.isEmpty(url)) {
                        setColumnBlock(jspPage, ObvoroOss.getCommonFile(image), title, details);
                    } else {
                        setColumnBlock(jspPage, ObvoroOss.getCommonFile(image), title, details, url);
                    }
                }
            }
        }

        // qq
        {
            // qq_list is comma-separated, and each number gets its own span. The whole block is
            // omitted when the value is empty.
            String qqInfo = MyConfig.product().corp_info().get("qq_list");
            if (!Utils.isEmpty(qqInfo)) {
                UIDiv frame = new UIDiv(jspPage.getContent());
                frame.setCssClass("phoneContact callQQ");
                UIDiv imgBox = new UIDiv(frame);
                new UIImage(imgBox).setSrc(ImageConfig.QQ1());
                new UISpan(imgBox).setText("客服QQ:");

                UIDiv div1 = new UIDiv(frame);
                var qqList = qqInfo.split(",");
                for (int i = 0; i < qqList.length; i++) {
                    new UISpan(div1).setText(qqList[i]);
                }
            }

        }
        // 电话
        String report = MyConfig.product().corp_info().get("report");
        // The complaint line is always rendered as a dial link built from the report number,
        // regardless of configuration.
        setColumnBlock(jspPage, ImageConfig.Phone1(), "投诉电话:", report,
                String.format("javascript:window.ApiCloud.callPhoneNumber('%s')", report));
        return jspPage;
    }

    private void setColumnBlock(UICustomPage jspPage, String image, String title, String details) {
        // A null url makes the block show details as plain text instead of a link.
        setColumnBlock(jspPage, image, title, details, null);
    }

    private void setColumnBlock(UICustomPage jspPage, String image, String title, String details, String url) {
        UIDiv frame = new UIDiv(jspPage.getContent());
        frame.setCssClass("phoneContact");
        UIDiv imgBox = new UIDiv(frame);
        new UIImage(imgBox).setSrc(image);
        UIDiv div1 = new UIDiv(frame);
        new UISpan(div1).setText(title);
        if (!Utils.isEmpty(url)) {
            // "#" acts as a marker for "dial the details value". For example, details 400123
            // becomes javascript:window.ApiCloud.callPhoneNumber('400123').
            if ("#".equals(url)) {
                url = String.format("javascript:window.ApiCloud.callPhoneNumber('%s')", details);
            }
            new UIUrl(div1).setText(details).setHref(url);
        } else {
            new UISpan(div1).setText(details);
        }
    }

    @Override
    public String _call(String funcId) throws Exception {
        // Every function id is passed to the inherited default dispatch unchanged.
        return super.callDefault(funcId);
    }
}
