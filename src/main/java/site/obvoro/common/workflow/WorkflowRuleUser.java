/*
 * Approval rule whose candidates are the enabled users of the current account set. The checkbox
 * text is decoded back to the user code, and the approver's name is looked up in the cached user
 * list by that code.
 */
package site.obvoro.common.workflow;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.IHandle;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.StringField;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.ParamQuery;
import site.obvoro.common.ui.parts.UIFormVertical;

/**
 * 签核规则：指定本帐套的用户签核
 */
@Component("WorkflowRuleUser")
public class WorkflowRuleUser implements WorkflowRuleImpl {

    @Override
    public String getBeanName() {
        // Matches the @Component name, so WorkflowUtils.getRule can find this bean by the name
        // stored in Clazz_.
        return "WorkflowRuleUser";
    }

    @Override
    public String title() {
        return "指定用户";
    }

    @Override
    public List<WorkflowSelectItemRecord> getList(IHandle handle) {
        // Users are returned in Code_ order, and the remark of each item is always empty.
        return new ParamQuery("select Code_,Name_ from s_userinfo where CorpNo_=? and Enabled_=1 order by Code_",
                handle.getCorpNo()).open().records().stream()
                .map(row -> new WorkflowSelectItemRecord(row.getString("Code_"), row.getString("Name_"), ""))
                .collect(Collectors.toList());
    }

    @Override
    public String decodeText(String text) {
        // Cuts at the first hyphen; for example, "A01-Sales" gives "A01". Text with no hyphen is
        // returned whole.
        int point = text.indexOf('-');
        return point < 0 ? text : text.substring(0, point);
    }

    @Override
    public String getName(IHandle handle, DataRow row) {
        return UserList.getName(row.getString("Code_"));
    }

    @Override
    public boolean allowModify() {
        return true;
    }

    @Override
    public void outputModifyUI(UIFormVertical form) {
        // The user code is read-only, so this form changes only the superior, the group, the scale
        // and the remark of the approver.
        new StringField(form, "签核用户", "Code_").setReadonly(true);
        new StringField(form, "所属上级", "ParentAccount_");
        new DoubleField(form, "签核组", "It_");
        new DoubleField(form, "比例", "Scale_");
        new StringField(form, "备注", "Remark_");
    }
}
