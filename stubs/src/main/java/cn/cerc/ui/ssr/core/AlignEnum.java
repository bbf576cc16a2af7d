// Replacement of the cn.cerc web framework's enum of the same name: alignment names of the older fields.
package cn.cerc.ui.ssr.core;

public enum AlignEnum {
    Left, Center, Right;
}
