// Replacement of the cn.cerc web framework's enum of the same name: the state of a menu, stored as its ordinal in Status_.
package cn.cerc.security.menu;

public enum MenuStatusEnum {
    开发中,
    使用中,
    已停用
}
