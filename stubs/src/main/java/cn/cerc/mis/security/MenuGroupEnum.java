// Replacement of the cn.cerc web framework's enum of the same name.
package cn.cerc.mis.security;

/** 菜单分组 */
public enum MenuGroupEnum {
    日常操作,
    管理报表,
    基本设置,
    其它工具,
    管理模组,
    定制菜单
}
