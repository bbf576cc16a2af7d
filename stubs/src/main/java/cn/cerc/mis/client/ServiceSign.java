// Replacement of the cn.cerc web framework's class of the same name: the sign of a service
// ("Bean.method"); a call runs that service bean in this process with the caller's session and
// keeps its status, message and data.
package cn.cerc.mis.client;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.Application;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ServiceSign {
    private final String id;
    private DataSet dataIn;
    private DataSet dataOut;

    public ServiceSign(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }

    public ServiceSign callLocal(IHandle handle, DataRow headIn) {
        return call(handle, headIn);
    }

    public ServiceSign callRemote(IHandle token, DataRow headIn) {
        return call(token, headIn);
    }

    private ServiceSign call(IHandle handle, DataRow headIn) {
        ServiceSign result = new ServiceSign(id);
        result.dataIn = new DataSet();
        if (headIn != null)
            result.dataIn.head().items().putAll(headIn.items());
        result.dataOut = run(handle, result.dataIn);
        return result;
    }

    private DataSet run(IHandle handle, DataSet dataIn) {
        int point = id.indexOf('.');
        String beanId = point > 0 ? id.substring(0, point) : id;
        String funcId = point > 0 ? id.substring(point + 1) : "execute";
        if (Application.getContext() == null || !Application.getContext().containsBean(beanId))
            return fail(String.format("服务 %s 不存在", id));
        Object bean = Application.getContext().getBean(beanId);
        try {
            Method method = bean.getClass().getMethod(funcId, IHandle.class, DataRow.class);
            DataSet out = (DataSet) method.invoke(bean, handle, dataIn.head());
            if (out.state() == 0)
                out.setState(1);
            return out;
        } catch (NoSuchMethodException e) {
            return fail(String.format("服务 %s 不存在", id));
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            return fail(cause.getMessage() != null ? cause.getMessage() : cause.toString());
        } catch (IllegalAccessException e) {
            return fail(e.getMessage());
        }
    }

    private static DataSet fail(String message) {
        return new DataSet().setState(-1).setMessage(message);
    }

    public DataSet dataIn() {
        return dataIn;
    }

    public DataSet dataOut() {
        return dataOut;
    }

    public boolean isOk() {
        return dataOut != null && dataOut.state() > 0;
    }

    public boolean isFail() {
        return !isOk();
    }

    public String message() {
        return dataOut == null ? null : dataOut.message();
    }
}
