// Replacement of the cn.cerc web framework's class of the same name: the base of the entities
// (a table row mapped by @Table/@Column fields).
package cn.cerc.mis.ado;

public abstract class CustomEntity {
}
