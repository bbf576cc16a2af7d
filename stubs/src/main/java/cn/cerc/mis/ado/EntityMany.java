// Replacement of the cn.cerc web framework's class of the same name: the entities of a table
// found by a where.
package cn.cerc.mis.ado;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlWhere;

import java.util.ArrayList;
import java.util.function.Consumer;
import java.util.stream.Stream;

public class EntityMany<T extends CustomEntity> extends EntityQuery<T> {

    private EntityMany(IHandle handle, Class<T> clazz, Consumer<SqlWhere> consumer) {
        super(handle, clazz, consumer);
    }

    public static <T extends CustomEntity> EntityMany<T> open(IHandle handle, Class<T> clazz, Consumer<SqlWhere> consumer) {
        return new EntityMany<>(handle, clazz, consumer);
    }

    public Stream<T> stream() {
        return items.stream();
    }

    public T insert(Consumer<T> action) {
        return insertItem(action);
    }

    public EntityMany<T> updateAll(Consumer<T> action) {
        for (T item : items)
            updateItem(item, action);
        return this;
    }

    public EntityMany<T> deleteAll() {
        for (T item : new ArrayList<>(items))
            deleteItem(item);
        return this;
    }
}
