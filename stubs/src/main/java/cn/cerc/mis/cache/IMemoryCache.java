// Replacement of the cn.cerc web framework's interface of the same name: a bean that keeps data in
// memory; Spring hands it its bean name, and resetCache clears what it keeps.
package cn.cerc.mis.cache;

import cn.cerc.db.core.IHandle;

import org.springframework.beans.factory.BeanNameAware;

public interface IMemoryCache extends BeanNameAware {

    String getBeanName();

    void resetCache(IHandle handle, CacheResetMode resetType, String param);
}
