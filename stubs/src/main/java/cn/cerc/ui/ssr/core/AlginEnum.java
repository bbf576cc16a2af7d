// Replacement of the cn.cerc web framework's enum of the same name: the alignment of a grid cell.
package cn.cerc.ui.ssr.core;

public enum AlginEnum {
    left, center, right;
}
