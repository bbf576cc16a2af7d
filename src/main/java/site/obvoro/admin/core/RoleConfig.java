package site.obvoro.admin.core;

/**
 * 角色权限代码常量
 */
public class RoleConfig {
    // 客户管理助手
    public static final String ROLE101 = "YJ001-001";
    // 财务助手
    public static final String ROLE102 = "ROLE102";
    // 业务助手
    public static final String ROLE103 = "ROLE103";
    // 客服助手
    public static final String ROLE104 = "ROLE104";
    // 仓库助手
    public static final String ROLE105 = "ROLE105";
    // 客户管理软件 - 基础功能 权限 自动分配使用 礼客+金账
    public static final String ROLE110 = "ROLE110";
    //客户管理软件 - 自定义面板功能
    public static final String ROLE119 = "ROLE119";
    public static final String ROLE113 = "ROLE113";
    public static final String ROLE114 = "ROLE114";
    public static final String ROLE107 = "ROLE107";

    // 出纳助手
    public static final String ROLE106 = "ROLE106";
    //客户管理软件 - 大B功能 权限 自动分配使用 礼客+金账
    public static final String ROLE108 = "ROLE108";
    //客户管理软件 - 金账功能 权限 自动分配使用 金账
    public static final String ROLE109 = "ROLE109";
    //保留财务公式权限
    public static final String ROLE111 = "ROLE111";
    //保留访问扩展功能权限
    public static final String ROLE112 = "ROLE112";
    //合同价答复权限，国家平台使用，其它版本不后缀
    public static final String ROLE118 = "ROLE118";
    //客户服务助手 - 业绩考核标准
    public static final String ROLE115 = "ROLE115";
    //普及包功能菜单（没有购买，无法访问或使用）
    public static final String ROLE116 = "ROLE116";
    //普及包会员客户简称自动编号权能
    public static final String ROLE117 = "ROLE117";

    public static final String ROLE199 = "ROLE199";

    // 管理云 智云平台
    public static final String ROLE201 = "ROLE201";

    //ERP内网版使用
    public static final String ROLEERP = "ROLEERP";

    //供应链管理助手 - 供货类型是否过期标识权限 （自动按设定字段的过期后，此权限才能见供货类型内容，供应链销售权限标识）
    public static final String SCM001 = "SCM001";
    //供应链管理助手 - 价格表激活，未激活用户，不能被连接到
    public static final String SCM002 = "SCM002";

    //管理助手 - 物流助手链接权限
    public static final String FPL_301 = "flp_301";
    // 物流 商家可用
    public static final String ROLE_WL_SJ = "ROLE-WL-SJ";
}
