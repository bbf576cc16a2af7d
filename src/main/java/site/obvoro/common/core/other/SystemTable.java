package site.obvoro.common.core.other;

import cn.cerc.mis.core.ISystemTable;

/**
 * 系统表的表名：程序中的实现为其子类 site.obvoro.start.SystemTable
 */
public abstract class SystemTable implements ISystemTable {
}
