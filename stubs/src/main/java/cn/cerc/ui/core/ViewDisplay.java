// Replacement of the cn.cerc web framework's enum of the same name: how a block of a search form or
// a column of a grid is shown; its ordinal is what display(int) takes.
package cn.cerc.ui.core;

public enum ViewDisplay {
    强制显示, 选择显示, 默认隐藏;
}
