// Replacement of the cn.cerc web framework's class of the same name: entities of one table looked up
// by their @EntityKey value, each read once and kept for the following look-ups.
package cn.cerc.mis.ado;

import cn.cerc.db.core.IHandle;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

public class BatchCache<T extends CustomEntity> {
    private final IHandle handle;
    private final Class<T> clazz;
    private final Map<String, Optional<T>> items = new HashMap<>();

    public BatchCache(IHandle handle, Class<T> clazz) {
        this.handle = handle;
        this.clazz = clazz;
    }

    public Optional<T> get(String key) {
        return items.computeIfAbsent(key, value -> Optional.ofNullable(EntityOne.open(handle, clazz, value).get()));
    }

    /** 键为 key 的实体经 getter 取得的值，实体不存在时为 key 本身 */
    public String getOrDefault(Function<T, String> getter, String key) {
        return get(key).map(getter).orElse(key);
    }
}
