// Replacement of the cn.cerc web framework's class of the same name: an entity with no fields,
// for the unused head or body of a CustomEntityService.
package cn.cerc.mis.ado;

public class EmptyEntity extends CustomEntity {
}
