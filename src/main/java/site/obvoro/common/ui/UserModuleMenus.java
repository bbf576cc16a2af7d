/*
 * Spring bean that builds a module's menu list by scanning every registered IForm bean and reading
 * its Webform annotation. ModuleForm uses it both for the default menu order and for link titles.
 */
package site.obvoro.common.ui;

import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.IForm;
import cn.cerc.mis.security.SecurityPolice;
import cn.cerc.mis.security.Webform;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.springframework.stereotype.Component;

import site.obvoro.common.admin.menus.UIMenuDisplay;

/**
 * 模组的菜单：@Webform 的 module 与模组（其类名）相同、且当前用户有权使用的表单，按分组与代码排序
 */
@Component
public class UserModuleMenus {

    public Set<UIMenuDisplay> getMenuList(IHandle handle, String module) {
        List<Class<?>> forms = new ArrayList<>();
        for (String name : Application.getContext().getBeanNamesForType(IForm.class)) {
            Class<?> clazz = Application.getContext().getType(name);
            Webform webform = clazz.getAnnotation(Webform.class);
            // A form is kept when its module matches case-insensitively, it is neither the module
            // form itself nor any ModuleForm, and SecurityPolice lets the handle use it.
            if (webform != null && webform.module().equalsIgnoreCase(module) && !clazz.getSimpleName().equals(module)
                    && !ModuleForm.class.isAssignableFrom(clazz) && SecurityPolice.check(handle, clazz))
                forms.add(clazz);
        }
        // Sorted by group, then by simple class name within each group.
        forms.sort(Comparator.comparing((Class<?> clazz) -> clazz.getAnnotation(Webform.class).group())
                .thenComparing(Class::getSimpleName));
        Set<UIMenuDisplay> items = new LinkedHashSet<>();
        for (Class<?> clazz : forms) {
            Webform webform = clazz.getAnnotation(Webform.class);
            // Sequence numbers follow the sorted order starting at 1, since the set grows by one
            // with each add.
            items.add(new UIMenuDisplay(clazz.getSimpleName(), items.size() + 1, webform.name(), webform.group()));
        }
        return items;
    }

    /** 表单的 @Webform 名称；表单不在本程序中或无 @Webform 时为其代码 */
    public String getTitle(String formId) {
        // beanName may give null for an unknown id, in which case the id itself is returned.
        String name = Application.beanName(formId);
        Webform webform = name == null ? null : Application.getContext().getType(name).getAnnotation(Webform.class);
        return webform == null ? formId : webform.name();
    }
}
