/*
 * Compares the menu definitions loaded from the form XML with the rows of the system menu table
 * whose edition is "web", and logs each code found on only one side. The constructor loads the XML
 * items, then initializes the application and builds a database handle from the session bean. run
 * opens a single query and passes it to both scans: first XML to database, then database to XML.
 * Nothing is written back; the only output is log lines.
 */
package site.obvoro.admin.menus;

import cn.cerc.db.core.Handle;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ISession;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.ISystemTable;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import site.obvoro.common.admin.menus.MenuMetadata;
import site.obvoro.common.core.FormXmlMenu;

public class FilterMenus {
    private static final Logger log = LoggerFactory.getLogger(FilterMenus.class);
    /**
     * Keyed by menu code: mysql_xml checks the Code_ column against these keys, while xml_mysql
     * looks up each item's id in Code_.
     */
    private final Map<String, MenuMetadata> menus;
    private final IHandle handle;

    public FilterMenus() {
        menus = FormXmlMenu.getItems();
        Application.init();
        handle = new Handle(Application.getBean(ISession.class));
    }

    public static void main(String[] args) {
        new FilterMenus().run();
    }

    public void run() {
        var systemTable = Application.getSystemTable();
        var cdsMen = new MysqlQuery(handle);
        cdsMen.add("select * from %s where Edition_='%s'", systemTable.getAppMenus(), "web");
        cdsMen.open();
        xml_mysql(cdsMen);
        mysql_xml(cdsMen);
    }

    private void xml_mysql(MysqlQuery cdsMen) {
        menus.forEach((key, value) -> {
            var item = menus.get(key);
            // locate searches the record set that is already open, so checking a menu costs no
            // extra database query.
            if (cdsMen.locate("Code_", item.getId())) {
                return;
            }
            log.info("xml 有菜单 {}", key);
        });
        // The count logged is the number of XML items scanned, not the number of mismatches.
        log.info("完成 xml_mysql 扫描，总记录数：{}", menus.size());
    }

    private void mysql_xml(MysqlQuery cdsMen) {
        // Moves back to the first row before the fetch loop, because xml_mysql has already used
        // the same query for lookups.
        cdsMen.first();
        while (cdsMen.fetch()) {
            var menuCode = cdsMen.getString("Code_");
            if (menus.containsKey(menuCode)) {
                continue;
            }
            log.info("mysql 有菜单 {}", menuCode);
        }
        // As in xml_mysql, the count is the total number of rows scanned.
        log.info("完成 mysql_xml 扫描，总记录数：{}", cdsMen.size());
    }

}
