// Replacement of the cn.cerc web framework's class of the same name: a service whose dataIn head
// and body are read into entities (text checked against its @Column lengths, then validateHeadIn /
// validateBodyIn) before process runs.
package cn.cerc.mis.core;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ServiceException;
import cn.cerc.mis.ado.CustomEntity;
import cn.cerc.mis.ado.EntityHelper;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.Column;

/**
 * execute reads the entity classes from the first two type arguments of the direct superclass, so
 * a subclass has to extend this class directly with concrete types. The head is length-checked,
 * converted and validated first, then each body row in turn, before process runs.
 */
public abstract class CustomEntityService<HI extends CustomEntity, BI extends CustomEntity, HO extends CustomEntity, BO extends CustomEntity>
        implements IService {

    @SuppressWarnings("unchecked")
    public DataSet execute(IHandle handle, DataSet dataIn) throws ServiceException {
        var types = ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments();
        EntityHelper<HI> head = new EntityHelper<>((Class<HI>) types[0]);
        EntityHelper<BI> body = new EntityHelper<>((Class<BI>) types[1]);
        HI headIn = read(head, dataIn.head());
        validateHeadIn(headIn);
        List<BI> bodyIn = new ArrayList<>();
        for (DataRow row : dataIn) {
            BI item = read(body, row);
            validateBodyIn(item);
            bodyIn.add(item);
        }
        return process(handle, headIn, bodyIn);
    }

    private static <T> T read(EntityHelper<T> helper, DataRow row) throws DataValidateException {
        for (Field field : helper.fields()) {
            Column column = field.getAnnotation(Column.class);
            String value = row.getString(field.getName());
            if (column != null && field.getType() == String.class && value.length() > column.length())
                throw new DataValidateException(String.format("%s 长度不能超过 %d", column.name(), column.length()));
        }
        return helper.fromRow(row);
    }

    protected abstract DataSet process(IHandle handle, HI headIn, List<BI> bodyIn) throws ServiceException;

    protected void validateHeadIn(HI head) throws DataValidateException {
    }

    protected void validateBodyIn(BI body) throws DataValidateException {
    }
}
