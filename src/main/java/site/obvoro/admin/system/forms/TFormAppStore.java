/*
 * Shows the app store introduction page. execute returns a dialog page with the title and adds an
 * advertisement only when the client is not a phone. execute_phone builds a static page of three
 * titled text sections, the first two each followed by an image, with all text fixed in code.
 */
package site.obvoro.admin.system.forms;

import cn.cerc.mis.core.IPage;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.phone.Block304;
import cn.cerc.ui.vcl.UIImage;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.ImageConfig;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.other.BlockHeader;
import site.obvoro.common.ui.page.JspPageDialog;
import site.obvoro.common.ui.parts.UIHeader;

@Webform(module = "my", name = "应用商店简介", group = MenuGroupEnum.基本设置)
@Permission("guest")
@Component
@Scope("prototype")
public class TFormAppStore extends CustomForm {
    @Override
    public IPage execute() {
        JspPageDialog jspPage = new JspPageDialog(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("应用商店");

        // Phone clients that reach this method get no advertisement.
        if (!getClient().isPhone()) {
            jspPage.installAdvertisement();
        }
        return jspPage;
    }

    @Override
    public IPage execute_phone() {
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.addCssFile("system/TFormAppStore-phone.css");
        // The script hides the page's role=header element and calls setAppliedTitleStatus(false),
        // so the visible title comes from the BlockHeader added to the content instead.
        jspPage.addScriptCode(html -> {
            html.print("$('header[role=header]').hide();");
            html.print("setAppliedTitleStatus(false);");
        });

        UIHeader header = jspPage.getHeader();
        header.setPageTitle("应用商店");
        BlockHeader blockHeader = new BlockHeader(jspPage.getContent());
        blockHeader.setHeader("应用商店");

        // Sections and images are appended to the same content in order, so each image appears
        // below the section before it.
        Block304 block1 = new Block304(jspPage.getContent());
        block1.setTitle("商店简介");
        block1.setDescribe("地藤应用商店，是由示例开发商为所有地藤客户创建的服务，目前由示例开发商开发和管理。<br/><br/>地藤应用商店的宗旨是：软件即服务，服务随需搭建！");
        UIImage image1 = new UIImage(jspPage.getContent());
        image1.setSrc(ImageConfig.AppImg1());

        Block304 block2 = new Block304(jspPage.getContent());
        block2.setTitle("功能介绍");
        // One buffer is reused for the second and third descriptions.
        StringBuffer context = new StringBuffer();
        context.append("按行业预配置。行业版会根据行业的管理特点，预配置特定功能组、权限组、菜单组、");
        context.append("表单格式。特定客户结合自身发展阶段和背景，通过应用商店按需组合，形成企业个性化业务平台。");
        context.append("地藤行业版内，根据自身在产业链中位置，业务侧重点，通过应用商店按需组合，形成平台运");
        context.append("营商、品牌商、代理商、工厂、零售店、操作个人的不同入口。");
        block2.setDescribe(context.toString());
        UIImage image2 = new UIImage(jspPage.getContent());
        image2.setSrc(ImageConfig.AppImg2());

        Block304 block3 = new Block304(jspPage.getContent());
        block3.setTitle("特点");
        // Emptying the buffer keeps the second section's text out of the third.
        context.delete(0, context.length());
        // Items are separated by <br> tags inside the text, like the <br/> breaks in the first
        // section.
        context.append("1、功能推荐：初级应用客户，可参考其他客户的选用热度、开发商推荐等快速组合相应功能模块；<br>");
        context.append("2、随需组合：高级应用客户，可根据应用商店中模块的具体功能描述、场景说明等选用，还可咨询客服提供选用意见；<br>");
        context.append("3、收费模式：按月收费，按每个功能标价收费；");
        block3.setDescribe(context.toString());
        return jspPage;
    }

    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
