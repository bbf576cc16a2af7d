// Replacement of the cn.cerc web framework's enum of the same name: the use state of a record,
// stored as its ordinal.
package cn.cerc.mis.ado;

public enum UsedEnum {
    未使用,
    使用中,
    已停用
}
