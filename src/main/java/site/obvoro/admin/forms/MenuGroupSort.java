/*
 * Orders menu group keys by a fixed rank list. Listed groups sort by their position in the list,
 * any listed group sorts before any unlisted one, and unlisted groups sort by plain string order.
 */
package site.obvoro.admin.forms;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * 菜单组分类比较器
 */
public class MenuGroupSort implements Comparator<String> {
    /**
     * Position in this list is the rank: "pdm" at index 0 sorts first.
     */
    private final static List<String> groups = new ArrayList<>();

    static {
        groups.add("pdm");
        groups.add("crm");
        groups.add("scm");
        groups.add("TPur");
        groups.add("TOrd");
        groups.add("TRetail");
        groups.add("TMenuMall");
        groups.add("TStock");
        groups.add("TMake");
        groups.add("TAcc");
        groups.add("it");
        groups.add("my");
        groups.add("TLink");
        groups.add("hr");
        groups.add("TYGT");
        groups.add("admin");
        groups.add("FrmReport");
        groups.add("pa");
        groups.add("Alliance");
    }

    @Override
    public int compare(String key1, String key2) {
        if (groups.indexOf(key1) == -1 || groups.indexOf(key2) == -1) {
            // 未列出的分组排在后面
            if (groups.indexOf(key1) != -1) {
                return -1;
            }
            if (groups.indexOf(key2) != -1) {
                return 1;
            }
            // Both keys are unlisted here, so natural order applies, e.g. "abc" before "xyz".
            return key1.compareTo(key2);
        } else {
            // 升序排列
            int val = groups.indexOf(key1) - groups.indexOf(key2);
            return val;
        }
    }

}
