/*
 * Prototype-scoped form whose execute renders nothing; getEntityTable is a console diagnostic. It
 * walks each CustomEntity bean in the application context and looks for a declared field named
 * "table" in any letter case, which it reads as a static String. If that gives no value, it falls
 * back to the name in the class's @Table annotation. It then prints the class name, the matched
 * field name and the table name, tab-separated, to standard output.
 */
package site.obvoro.admin.common;

import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.CustomEntity;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.IPage;

import java.lang.reflect.Field;
import java.util.Optional;

import javax.persistence.Table;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.ui.CustomForm;

@Component
@Scope("prototype")
public class FrmTools extends CustomForm {

    @Override
    public IPage execute() throws Exception {
        return null;
    }

    public IPage getEntityTable() {
        Application.getContext().getBeansOfType(CustomEntity.class).values().stream().map(Object::getClass)
                .forEach(clazz -> {
            Field[] fields = clazz.getDeclaredFields();
            String name = "";
            String value = "";
            for (Field field : fields) {
                if ("table".equalsIgnoreCase(field.getName())) {
                    name = field.getName();
                    try {
                        // Passing null reads the field as a static member; the result is cast to
                        // String.
                        value = (String) field.get(null);
                    } catch (IllegalAccessException e) {
                        throw new RuntimeException(e);
                    }
                    break;
                }
            }

            // 没有table字段时取注解上的表名
            if (Utils.isEmpty(value)) {
                // Used when no matching field exists or its value is empty; a missing annotation
                // leaves the table name empty, and the field name stays empty when nothing
                // matched.
                value = Optional.ofNullable(clazz.getAnnotation(Table.class)).map(Table::name).orElse("");
            }
            System.out.println(String.format("%s.%s\t%s", clazz.getSimpleName(), name, value));
        });
        return null;
    }

    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
