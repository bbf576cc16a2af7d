package site.obvoro.common.core;

import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.IForm;
import cn.cerc.mis.security.Webform;

import java.util.Map;
import java.util.TreeMap;

import org.springframework.context.ApplicationContext;

import site.obvoro.common.admin.menus.MenuMetadata;

/**
 * 程序提供的菜单：带 @Webform 的各表单，以表单代码（类名）为键
 */
public class FormXmlMenu {

    public static Map<String, MenuMetadata> getItems() {
        ApplicationContext context = Application.init();
        Map<String, MenuMetadata> items = new TreeMap<>();
        for (String name : context.getBeanNamesForType(IForm.class)) {
            Class<?> clazz = context.getType(name);
            if (clazz.getAnnotation(Webform.class) != null)
                items.put(clazz.getSimpleName(), new MenuMetadata(clazz.getSimpleName()));
        }
        return items;
    }
}
