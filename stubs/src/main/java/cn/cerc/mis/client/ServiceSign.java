// Replacement of the cn.cerc web framework's class of the same name: the sign of a service
// ("Bean.method"); a call runs that service bean in this process with the caller's session and
// keeps its status, message and data (at its first record). Each call is counted per day and service (s_service_count),
// and one that takes the limit of the setting service.timeout or longer is kept in s_timeout_service.
package cn.cerc.mis.client;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ISession;
import cn.cerc.db.core.ServerConfig;
import cn.cerc.db.core.ServiceException;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.CustomEntityService;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IStatus;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServiceSign {
    private static final Logger log = LoggerFactory.getLogger(ServiceSign.class);
    private final String id;
    private DataSet dataIn;
    private DataSet dataOut;

    public ServiceSign(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }

    public ServiceSign callLocal(IHandle handle) {
        return call(handle, null);
    }

    public ServiceSign callLocal(IHandle handle, DataRow headIn) {
        return call(handle, headIn);
    }

    public ServiceSign callRemote(IHandle token) {
        return call(token, null);
    }

    public ServiceSign callRemote(IHandle token, DataRow headIn) {
        return call(token, headIn);
    }

    public ServiceSign callLocal(IHandle handle, DataSet dataIn) {
        return callRemote(handle, dataIn);
    }

    /** 以整个数据集（表头与各笔记录）为输入调用 */
    public ServiceSign callRemote(IHandle token, DataSet dataIn) {
        ServiceSign result = new ServiceSign(id);
        result.dataIn = dataIn;
        result.dataOut = run(token, dataIn);
        return result;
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
        long start = System.currentTimeMillis();
        DataSet dataOut = invoke(handle, dataIn);
        dataOut.first(); // 调用者从首笔记录读起
        int point = id.indexOf('.');
        try {
            MysqlQuery.execute("insert into s_service_count (date_,service_,function_,sum_) values (curdate(),?,?,1)"
                    + " on duplicate key update sum_=sum_+1", Arrays.asList(point > 0 ? id.substring(0, point) : id,
                    point > 0 ? id.substring(point + 1) : "execute"));
        } catch (RuntimeException e) {
            log.warn("service count of {}: {}", id, e.getMessage());
        }
        recordTimeout(0, id, handle == null ? null : handle.getSession(), () -> dataIn == null ? null : dataIn.json(),
                System.currentTimeMillis() - start);
        return dataOut;
    }

    /**
     * 执行时长 timer（毫秒）达到设置 service.timeout（默认 1000）时记入超时服务：type 为入口类型的序号（0 服务、1 页面），
     * name 为服务或页面代码，dataIn 给出其输入
     */
    public static void recordTimeout(int type, String name, ISession session, Supplier<String> dataIn, long timer) {
        if (timer < Long.parseLong(ServerConfig.getInstance().getProperty("service.timeout", "1000")))
            return;
        try {
            InetAddress host = InetAddress.getLocalHost();
            MysqlQuery.execute("insert into s_timeout_service (Type_,Name_,Timer_,IP_,Hostname_,CorpNo_,UserCode_,DataIn_,CreateTime_)"
                    + " values (?,?,?,?,?,?,?,?,now())", Arrays.asList(type, name, timer, host.getHostAddress(), host.getHostName(),
                    session == null ? null : session.getCorpNo(), session == null ? null : session.getUserCode(), dataIn.get()));
        } catch (IOException | RuntimeException e) {
            log.warn("timeout of {}: {}", name, e.getMessage());
        }
    }

    private DataSet invoke(IHandle handle, DataSet dataIn) {
        int point = id.indexOf('.');
        String beanId = point > 0 ? id.substring(0, point) : id;
        String funcId = point > 0 ? id.substring(point + 1) : "execute";
        String name = Application.beanName(beanId);
        if (name == null)
            return fail(String.format("服务 %s 不存在", id));
        Object bean = Application.getContext().getBean(name);
        try {
            Object result;
            DataSet dataOut = new DataSet();
            if (bean instanceof CustomEntityService && point < 0) {
                result = ((CustomEntityService<?, ?, ?, ?>) bean).execute(handle, dataIn);
            } else {
                // CustomService 的方法读写 dataIn()/dataOut()；它也可有 IService 形式的方法
                if (bean instanceof CustomService)
                    ((CustomService) bean).init(handle, dataIn, dataOut);
                Method method = findMethod(bean, funcId, DataSet.class, DataSet.class, IHandle.class, DataRow.class,
                        IHandle.class, DataSet.class);
                if (method.getParameterCount() == 0) {
                    result = method.invoke(bean);
                } else if (method.getParameterTypes()[0] == DataSet.class) {
                    result = method.invoke(bean, dataIn, dataOut);
                } else {
                    validate(method, dataIn.head());
                    result = method.invoke(bean, handle, method.getParameterTypes()[1] == DataRow.class ? dataIn.head() : dataIn);
                }
            }
            if (result instanceof DataSet)
                dataOut = (DataSet) result;
            boolean ok = result instanceof IStatus ? ((IStatus) result).getResult()
                    : result instanceof Boolean ? (Boolean) result : dataOut.state() >= 0;
            return dataOut.setState(ok ? Math.max(dataOut.state(), 1) : -1);
        } catch (NoSuchMethodException e) {
            return fail(String.format("服务 %s 不存在", id));
        } catch (InvocationTargetException e) {
            return error(e.getCause());
        } catch (Exception e) {
            return error(e);
        }
    }

    /** 按名称找公开方法：参数为 params 中相邻两个类型之一的，无则 CustomService 的无参数方法 */
    private static Method findMethod(Object bean, String name, Class<?>... params) throws NoSuchMethodException {
        Method none = null;
        for (Method method : bean.getClass().getMethods()) {
            if (!method.getName().equals(name))
                continue;
            Class<?>[] types = method.getParameterTypes();
            if (types.length == 0 && bean instanceof CustomService)
                none = method;
            for (int i = 0; i + 1 < params.length; i += 2) {
                if (types.length == 2 && types[0] == params[i] && types[1] == params[i + 1])
                    return method;
            }
        }
        if (none == null)
            throw new NoSuchMethodException(name);
        return none;
    }

    /** 方法上的 @DataValidate：表头字段为空时拒绝 */
    private static void validate(Method method, DataRow headIn) throws DataValidateException {
        for (DataValidate item : method.getAnnotationsByType(DataValidate.class)) {
            if (!headIn.hasValue(item.value()))
                throw new DataValidateException(String.format(item.message(), item.name().isEmpty() ? item.value() : item.name()));
        }
    }

    private static DataSet error(Throwable e) {
        if (!(e instanceof ServiceException))
            log.error(e.getMessage(), e);
        return fail(e.getMessage() != null ? e.getMessage() : e.toString());
    }

    private static DataSet fail(String message) {
        return new DataSet().setState(-1).setMessage(message);
    }

    /** 打印 clazz 各公开服务方法的签名常量的 Java 源码 */
    public static void buildSourceCode(Class<?> clazz) {
        System.out.println(String.format("    public static class %s {", clazz.getSimpleName()));
        Method[] methods = clazz.getDeclaredMethods();
        java.util.Arrays.sort(methods, java.util.Comparator.comparing(Method::getName));
        for (Method method : methods) {
            if (Modifier.isPublic(method.getModifiers()) && !Modifier.isStatic(method.getModifiers()))
                System.out.println(String.format("        public static final ServiceSign %s = new ServiceSign(\"%s.%s\");",
                        method.getName(), clazz.getSimpleName(), method.getName()));
        }
        System.out.println("    }");
    }

    public DataSet dataIn() {
        return dataIn;
    }

    /** 本次调用的输入存入 Redis（一天），返回其键：导出时以同一服务与此键重新调用（见 getExportDataIn） */
    public String getExportKey() {
        String key = java.util.UUID.randomUUID().toString().replace("-", "");
        try (redis.clients.jedis.Jedis jedis = cn.cerc.db.redis.JedisFactory.getJedis()) {
            jedis.setex("exportKey." + id + "." + key, 86400, dataIn.json());
        }
        return key;
    }

    /** 服务 service 以 exportKey 存下的输入，已过期或不存在时为 null */
    public static DataSet getExportDataIn(String service, String exportKey) {
        try (redis.clients.jedis.Jedis jedis = cn.cerc.db.redis.JedisFactory.getJedis()) {
            String json = jedis.get("exportKey." + service + "." + exportKey);
            return json == null ? null : new DataSet().setJson(json);
        }
    }

    public DataSet dataOut() {
        return dataOut;
    }

    /** 成功时的 dataOut，失败时以其消息抛出 */
    public DataSet getDataOutElseThrow() throws ServiceExecuteException {
        if (isFail())
            throw new ServiceExecuteException(message());
        return dataOut;
    }

    /** 成功时的 dataOut 表头，失败时以其消息抛出 */
    public DataRow getHeadOutElseThrow() throws ServiceExecuteException {
        return getDataOutElseThrow().head();
    }

    /** 失败时以其消息抛出 */
    public ServiceSign isOkElseThrow() throws ServiceExecuteException {
        getDataOutElseThrow();
        return this;
    }

    public boolean isOk() {
        return dataOut != null && dataOut.state() > 0;
    }

    public boolean isFail() {
        return !isOk();
    }

    /** 失败时先把消息交给 action，再返回 true */
    public boolean isFail(java.util.function.Consumer<String> action) {
        if (isFail())
            action.accept(message());
        return isFail();
    }

    public String message() {
        return dataOut == null ? null : dataOut.message();
    }
}
