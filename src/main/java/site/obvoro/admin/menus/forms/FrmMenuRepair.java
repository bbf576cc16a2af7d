/*
 * Compares every CustomForm Spring bean's Webform and Permission annotations with the registered
 * menu list and shows the mismatches as a grid. execute reads a diffView flag and the search
 * fields (module code, problem type) through a per-user buffer, loads the menu list into a DataSet
 * keyed by upper-cased code, then walks each bean and appends one row to a view DataSet with a
 * flag for each differing attribute and a ProblemEnum value. The view is then filtered by
 * diffView, module and problem type, sorted and rendered; the side-by-side Data/Java columns
 * appear only when the selected problem is a name change or an unregistered menu.
 */
package site.obvoro.admin.menus.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.cache.MenuList;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;

@Webform(module = "McMenus", name = "菜单注册异常检测工具", group = MenuGroupEnum.其它工具)
@Permission("admin")
@Component
@Scope("prototype")
public class FrmMenuRepair extends CustomForm {
    /**
     * Problem types stored in each view row; the filter compares a row's value with the search
     * selection as integers.
     */
    private enum ProblemEnum {
        没有注册菜单, 命名发生变更, 没有Webform注解, 没有Permission注解
    }

    @Override
    public IPage execute() throws Exception {
        UICustomPage page = new UICustomPage(this);

        UIToolbar toolbar = page.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("如果模组Code大小写不一致，可能是老MC_Code与新的MC_Code(AppMC.java)改动造成");
        UISheetUrl sheetUrl = new UISheetUrl(toolbar);
        // Both links set diffView in the query string, which the page reads back through the
        // buffer below.
        sheetUrl.addUrl().setName("显示所有").setSite("FrmMenuRepair?diffView=false");
        sheetUrl.addUrl().setName("只看差异").setSite("FrmMenuRepair?diffView=true");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmMenuRepair")) {
            String diffView = page.getValue(buff, "diffView");
            // With no diffView in the request or buffer it defaults to "true", so rows without an
            // abnormality are dropped by the filter.
            if (Utils.isEmpty(diffView)) {
                diffView = "true";
            }

            UIFormHorizontal search = page.createSearch(buff);
            // The default selection is set before readAll, so a value from the request or buffer
            // can still override it.
            search.current().setValue("problem", ProblemEnum.命名发生变更);
            new StringField(search, "模组代码", "module_");
            new OptionField(search, "问题类型", "problem").copyValues(ProblemEnum.values());
            new ButtonField(search.getButtons(), "查询", "submit", "search");
            search.readAll();

            DataRow current = search.current();
            // The bean names are the map keys and serve as the menu codes compared against the
            // menu list.
            Map<String, CustomForm> beans = Application.getContext().getBeansOfType(CustomForm.class);
            DataSet menus = MenuList.create().stream()
                    .collect(DataSet.toDataSet((data, item) -> {
                        data.loadFromEntity(item);
                        // Codes are upper-cased so that locate can match them against the
                        // upper-cased bean name regardless of case.
                        data.setValue("code", item.getCode_().toUpperCase());
                    }));
            DataSet view = new DataSet();
            for (String beanCode : beans.keySet()) {
                Webform webform = Application.getContext().findAnnotationOnBean(beanCode, Webform.class);
                // A bean without Webform gets a row flagged abnormal and skips every later check,
                // so it has no module, name or group values.
                if (webform == null) {
                    view.append();
                    view.setValue("code", beanCode);
                    view.setValue("problem", ProblemEnum.没有Webform注解);
                    view.setValue("is_abnormal", true);
                    continue;
                }

                Permission permission = Application.getContext().findAnnotationOnBean(beanCode, Permission.class);
                if (permission == null) {
                    view.append();
                    view.setValue("code", beanCode);
                    view.setValue("problem", ProblemEnum.没有Permission注解);
                    view.setValue("is_abnormal", true);
                    continue;
                }

                // Beans in the custom-menu group, and beans whose name equals their own module
                // code, produce no row at all.
                if (webform.group() == MenuGroupEnum.定制菜单 || beanCode.equals(webform.module())) {
                    continue;
                }

                // locate moves the menus cursor onto the matching menu, which is what the
                // following getString and getEnum calls read.
                if (menus.locate("code", beanCode.toUpperCase())) {
                    String module = menus.getString("Module_");
                    String menuName = menus.getString("Name_");
                    String procCode = menus.getString("ProcCode_");
                    var menuIconType = menus.getEnum("MenuIconType_", MenuGroupEnum.class);

                    // The annotation's name is encoded to UTF-8 bytes and decoded again with the
                    // platform default charset before being compared with the stored name.
                    String curMenuName = new String(webform.name().getBytes(StandardCharsets.UTF_8));
                    view.append();
                    boolean isAbnormal = false;
                    // Only the module comparison ignores case; name, group and permission must
                    // match exactly, and each mismatch sets its own flag used later to colour both
                    // cells of that pair.
                    if (!module.toUpperCase().equals(webform.module().toUpperCase())) {
                        isAbnormal = true;
                        view.setValue("module_diff", true);
                    }
                    if (!menuName.equals(curMenuName)) {
                        isAbnormal = true;
                        view.setValue("name_diff", true);
                    }
                    if (!menuIconType.equals(webform.group())) {
                        isAbnormal = true;
                        view.setValue("group_diff", true);
                    }
                    if (!procCode.equals(permission.value())) {
                        isAbnormal = true;
                        view.setValue("proc_code_diff", true);
                    }

                    view.setValue("code", beanCode);
                    view.setValue("name", menuName);
                    view.setValue("cur_name", webform.name());
                    view.setValue("group", menuIconType.name());
                    view.setValue("cur_group", webform.group().name());
                    view.setValue("module", module);
                    view.setValue("cur_module", webform.module());
                    view.setValue("is_abnormal", isAbnormal);
                    view.setValue("proc_code", procCode);
                    view.setValue("cur_proc_code", permission.value());
                    // A problem is recorded only when some attribute differs, so a fully matching
                    // menu keeps no problem value.
                    if (isAbnormal) {
                        view.setValue("problem", ProblemEnum.命名发生变更);
                    }
                } else {
                    // A bean with both annotations but no entry in the menu list has only the
                    // Java-side values filled in.
                    view.append();
                    view.setValue("code", beanCode);
                    view.setValue("cur_name", webform.name());
                    view.setValue("cur_group", webform.group().name());
                    view.setValue("cur_module", webform.module());
                    view.setValue("cur_proc_code", permission.value());
                    view.setValue("problem", ProblemEnum.没有注册菜单);
                    view.setValue("is_abnormal", true);
                }
            }

            // A row is deleted when any rule hits, in order: diffView is "true" and the row is
            // normal; a module filter is given and cur_module differs ignoring case; the row has
            // no problem or a different one. Example: with module "mcmenus" and the name-change
            // problem selected, an abnormal row with cur_module "McMenus" stays, while one with
            // cur_module "Other" is deleted.
            ProblemEnum problem = current.getEnum("problem", ProblemEnum.class);
            view.first();
            while (view.fetch()) {
                String curModule = view.getString("cur_module");
                if ("true".equals(diffView) && !view.getBoolean("is_abnormal")) {
                    view.delete();
                } else if (current.hasValue("module_") && !curModule.toLowerCase().equals(current.getString("module_").toLowerCase())) {
                    view.delete();
                } else if (!view.current().hasValue("problem") || current.getInt("problem") != view.getInt("problem")) {
                    view.delete();
                }
            }
            // Sorting uses the Data-side module and group, which are empty for rows not found in
            // the menu list.
            view.setSort(new String[]{"module", "group"});
            DataGrid grid = page.createGrid(page.getContent(), view);
            // The large page size lets nearly every result show on one page.
            grid.getPages().setPageSize(1000);
            new ItField(grid);
            new StringField(grid, "菜单代码", "code", 10);
            // For the annotation-missing problems the grid shows only the index and code, because
            // those rows carry no comparison values.
            if (problem == ProblemEnum.命名发生变更 || problem == ProblemEnum.没有注册菜单) {
                // Each Data/Java pair shares one diff flag and one colour (module red, name green,
                // group blue, permission light blue), so both sides of a differing attribute are
                // highlighted together.
                new StringField(grid, "模组-Data", "module", 8).createText((record, html) -> {
                    var style = record.getBoolean("module_diff") ? "style='color:red'" : "";
                    html.println("<span %s>%s</span>", style, record.getString("module"));
                });
                new StringField(grid, "模组-Java", "cur_module", 8).createText((record, html) -> {
                    var style = record.getBoolean("module_diff") ? "style='color:red'" : "";
                    html.println("<span %s>%s</span>", style, record.getString("cur_module"));
                });

                new StringField(grid, "菜单-Data", "name", 6).createText((record, html) -> {
                    var style = record.getBoolean("name_diff") ? "style='color:#55d576'" : "";
                    html.println("<span %s>%s</span>", style, record.getString("name"));
                });
                new StringField(grid, "菜单-Java", "cur_name", 6).createText((record, html) -> {
                    var style = record.getBoolean("name_diff") ? "style='color:#55d576'" : "";
                    html.println("<span %s>%s</span>", style, record.getString("cur_name"));
                });

                new StringField(grid, "分组-Data", "group", 6).createText((record, html) -> {
                    var style = record.getBoolean("group_diff") ? "style='color:blue'" : "";
                    html.println("<span %s>%s</span>", style, record.getString("group"));
                });
                new StringField(grid, "分组-Java", "cur_group", 5).createText((record, html) -> {
                    var style = record.getBoolean("group_diff") ? "style='color:blue'" : "";
                    html.println("<span %s>%s</span>", style, record.getString("cur_group"));
                });

                new StringField(grid, "权限-Data", "proc_code", 8).createText((record, html) -> {
                    var style = record.getBoolean("proc_code_diff") ? "style='color:#00b3f7'" : "";
                    html.println("<span %s>%s</span>", style, record.getString("proc_code"));
                });
                new StringField(grid, "权限-Java", "cur_proc_code", 8).createText((record, html) -> {
                    var style = record.getBoolean("proc_code_diff") ? "style='color:#00b3f7'" : "";
                    html.println("<span %s>%s</span>", style, record.getString("cur_proc_code"));
                });
            }
        }
        return page;
    }

    /**
     * Function ids are dispatched by the inherited default handler.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

}
