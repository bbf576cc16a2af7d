/*
 * String field that shows a user's name and links to UserInfo with the account code.
 */
package site.obvoro.common.ui;

import cn.cerc.db.core.DataRow;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.StringField;

/**
 * 用户栏位：记录中 codeField 为用户帐号，表格中显示 nameField 的名称（无名称时显示帐号），并链接到其用户资料
 */
public class UserField extends StringField {
    private final String nameField;

    public UserField(UIComponent owner, String name, String codeField, String nameField) {
        super(owner, name, codeField, 4);
        this.nameField = nameField;
        createUrl((record, url) -> {
            // A row with an empty code gets no link target.
            if (!record.getString(codeField).isEmpty())
                url.setSite("UserInfo").putParam("code", record.getString(codeField));
        });
    }

    public String getNameField() {
        return nameField;
    }

    @Override
    protected String display(DataRow record) {
        String text = record.getString(nameField);
        // Falls back to the code field when the name is empty; for example, code u01 with an empty
        // name shows u01.
        return text.isEmpty() ? record.getString(getField()) : text;
    }
}
