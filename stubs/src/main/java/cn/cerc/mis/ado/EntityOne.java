// Replacement of the cn.cerc web framework's class of the same name: at most one entity of a
// table, found by a where or by its @EntityKey values.
package cn.cerc.mis.ado;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlWhere;

import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Supplier;

public class EntityOne<T extends CustomEntity> extends EntityQuery<T> {

    private EntityOne(IHandle handle, Class<T> clazz, Consumer<SqlWhere> consumer) {
        super(handle, clazz, consumer);
    }

    public static <T extends CustomEntity> EntityOne<T> open(IHandle handle, Class<T> clazz, Consumer<SqlWhere> consumer) {
        return new EntityOne<>(handle, clazz, consumer);
    }

    public static <T extends CustomEntity> EntityOne<T> open(IHandle handle, Class<T> clazz, String... values) {
        return new EntityOne<>(handle, clazz, keyWhere(handle, clazz, values));
    }

    /** 找到的实体，无则为 null */
    public T get() {
        return items.isEmpty() ? null : items.get(0);
    }

    public <X extends Throwable> T orElseThrow(Supplier<X> supplier) throws X {
        return Optional.ofNullable(get()).orElseThrow(supplier);
    }

    public <X extends Throwable> EntityOne<T> isPresentThrow(Supplier<X> supplier) throws X {
        if (isPresent())
            throw supplier.get();
        return this;
    }

    public <X extends Throwable> EntityOne<T> isEmptyThrow(Supplier<X> supplier) throws X {
        if (isEmpty())
            throw supplier.get();
        return this;
    }

    /** 有则返回之，无则新增 */
    public T orElseInsert(Consumer<T> action) {
        return isPresent() ? get() : insertItem(action);
    }

    /** 修改找到的实体并写回，无则不做 */
    public EntityOne<T> update(Consumer<T> action) {
        if (isPresent())
            updateItem(get(), action);
        return this;
    }

    public EntityOne<T> delete() {
        if (isPresent())
            deleteItem(get());
        return this;
    }
}
