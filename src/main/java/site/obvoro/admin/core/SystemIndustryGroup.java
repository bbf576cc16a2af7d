/*
 * Holds an industry-group name constant whose value equals its identifier.
 */
package site.obvoro.admin.core;

public class SystemIndustryGroup {
    /**
     * 物流行业
     */
    public static final String 物流行业 = "物流行业";

}
