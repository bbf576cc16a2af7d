// Replacement of the cn.cerc web framework's class of the same name: the entities of a table
// found by a where.
package cn.cerc.mis.ado;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlWhere;

import java.util.ArrayList;
import java.util.function.Consumer;
import java.util.stream.Stream;

public class EntityMany<T extends CustomEntity> extends EntityQuery<T> implements Iterable<T> {

    private EntityMany(IHandle handle, Class<T> clazz, Consumer<SqlWhere> consumer) {
        super(handle, clazz, consumer);
    }

    public static <T extends CustomEntity> EntityMany<T> open(IHandle handle, Class<T> clazz, Consumer<SqlWhere> consumer) {
        return new EntityMany<>(handle, clazz, consumer);
    }

    /** 按 @EntityKey 字段的顺序以 values 查找（corpNo 的实体以当前帐套补上帐套代码），无 values 时取全部 */
    public static <T extends CustomEntity> EntityMany<T> open(IHandle handle, Class<T> clazz, String... values) {
        return new EntityMany<>(handle, clazz, keyWhere(handle, clazz, values));
    }

    @Override
    public java.util.Iterator<T> iterator() {
        return items.iterator();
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
