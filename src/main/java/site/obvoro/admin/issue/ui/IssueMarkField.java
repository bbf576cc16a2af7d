/*
 * Renders an issue field as its emphasized name followed by three clickable mark icons: star, moon
 * and sun. Each icon starts with its plain image and switches to a light image with the class
 * selected when its flag is set. The set* methods return this for chaining and must be called
 * before output to take effect. Clicking an icon calls the page script typ1, type2 or type3 with
 * the 任务 type ordinal and the apply number.
 */
package site.obvoro.admin.issue.ui;

import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.vcl.UIImage;
import cn.cerc.ui.vcl.UILabel;

import site.obvoro.common.admin.entity.IssueApplyFlowEntity;
import site.obvoro.common.core.ImageConfig;

public class IssueMarkField extends AbstractField {
    /**
     * Quoted into every onclick call so the script can tell which ticket was clicked.
     */
    private String applyNo;
    private boolean starCheck = false, moonCheck = false, sunCheck = false;

    public IssueMarkField(UIComponent owner, String name, String field, String issueNo) {
        super(owner, name, field);
        this.applyNo = issueNo;
    }

    @Override
    public void output(HtmlWriter html) {
        // The name is wrapped in em as raw markup inside the label text.
        var name = new UILabel(this).setText(String.format("<em>%s</em>", this.getName()));

        // ⭐
        var star = new UIImage(null).setSrc(ImageConfig.collect());
        if (this.starCheck) {
            star.setSrc(ImageConfig.collect_light());
            star.setCssClass("selected");
        }
        star.setCssStyle("width: 1.35rem; vertical-align: middle; margin: 0.25rem 0.25rem 0 0;cursor: pointer;");
        // Both arguments are written inside double quotes, so the script receives the ordinal and
        // the apply number as strings.
        star.setOnclick(String.format("typ1(this, \"%s\", \"%s\")", IssueApplyFlowEntity.IssueApplyTypeEnum.任务.ordinal(), applyNo));

        // 🌙
        var moon = new UIImage(null).setSrc(ImageConfig.issue_mark1());
        if (this.moonCheck) {
            moon.setSrc(ImageConfig.issue_mark1_light());
            moon.setCssClass("selected");
        }
        moon.setCssStyle("width: 1.35rem; vertical-align: middle; margin: 0.25rem 0.25rem 0 0;cursor: pointer;");
        moon.setOnclick(String.format("type2(this, \"%s\", \"%s\")", IssueApplyFlowEntity.IssueApplyTypeEnum.任务.ordinal(), applyNo));

        // 🌞
        var sun = new UIImage(null).setSrc(ImageConfig.issue_mark2());
        if (this.sunCheck) {
            sun.setSrc(ImageConfig.issue_mark2_light());
            sun.setCssClass("selected");
        }
        sun.setCssStyle("width: 1.35rem; vertical-align: middle; margin: 0.25rem 0.25rem 0 0;cursor: pointer;");
        sun.setOnclick(String.format("type3(this, \"%s\", \"%s\")", IssueApplyFlowEntity.IssueApplyTypeEnum.任务.ordinal(), applyNo));

        // 输出页面组件
        name.output(html);
        // Icons are written after the label, in star, moon, sun order.
        star.output(html);
        moon.output(html);
        sun.output(html);
    }

    public IssueMarkField setStarCheck(boolean starCheck) {
        this.starCheck = starCheck;
        return this;
    }

    public IssueMarkField setMoonCheck(boolean moonCheck) {
        this.moonCheck = moonCheck;
        return this;
    }

    public IssueMarkField setSunCheck(boolean sunCheck) {
        this.sunCheck = sunCheck;
        return this;
    }
}
