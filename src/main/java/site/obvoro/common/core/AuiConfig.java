package site.obvoro.common.core;

/**
 * 前端 React 组件（UIVersionReact）的名称
 */
public class AuiConfig {
    /** 消息会话列表 */
    public static final String FrmMessage = "FrmMessage";
    /** 消息会话详情 */
    public static final String FrmMessageDetails = "FrmMessageDetails";
    /** 通讯录 */
    public static final String FrmMyContact = "FrmMyContact";
    /** 通讯录明细 */
    public static final String FrmMyContactDetail = "FrmMyContactDetail";
    /** 部门资料维护 */
    public static final String TFrmDeptInfo = "TFrmDeptInfo";
}
