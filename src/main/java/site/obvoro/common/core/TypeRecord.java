/*
 * Holds one dropdown choice: the integer type and display name are fixed at construction, while
 * the selected flag starts false and callers may change it afterwards.
 */
package site.obvoro.common.core;

/**
 * 下拉选项的一项：类型值、名称与是否选中
 */
public class TypeRecord {
    private final int type;
    private final String name;
    private boolean selected;

    public TypeRecord(int type, String name) {
        this.type = type;
        this.name = name;
    }

    public int getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public boolean getSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
