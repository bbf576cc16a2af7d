-- 程序启动时执行：每张被读写的表一条 CREATE TABLE IF NOT EXISTS

-- 帐套（公司）资料
CREATE TABLE IF NOT EXISTS s_ourinfo (
    UID_ INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    CorpNo_ VARCHAR(10) NOT NULL,
    ShortName_ VARCHAR(50) NOT NULL DEFAULT '',
    Name_ VARCHAR(100) NOT NULL DEFAULT '',
    IndustryCode_ VARCHAR(20) NOT NULL DEFAULT '',
    Status_ INT NOT NULL DEFAULT 1 COMMENT '1、2 为使用中，其它为停用',
    Type_ INT NOT NULL DEFAULT 0 COMMENT '帐套类型（SvrApplyLink.getApplyList 读作 CorpNoType）',
    Industry_ VARCHAR(50) NOT NULL DEFAULT '',
    Original_ INT NOT NULL DEFAULT 0 COMMENT '产业类别 Original 的序号',
    Contact_ VARCHAR(30) NOT NULL DEFAULT '',
    Tel_ VARCHAR(30) NOT NULL DEFAULT '',
    ManagerPhone_ VARCHAR(20) NOT NULL DEFAULT '',
    Area1_ VARCHAR(30) NOT NULL DEFAULT '',
    Area2_ VARCHAR(30) NOT NULL DEFAULT '',
    Area3_ VARCHAR(30) NOT NULL DEFAULT '',
    Area4_ VARCHAR(30) NOT NULL DEFAULT '',
    Address_ VARCHAR(255) NOT NULL DEFAULT '',
    Longitude_ VARCHAR(20) NULL,
    Latitude_ VARCHAR(20) NULL,
    CusService_ VARCHAR(30) NOT NULL DEFAULT '',
    Fax_ VARCHAR(30) NOT NULL DEFAULT '',
    MaxUserNum_ INT NOT NULL DEFAULT 0,
    MaxRegisterNum_ INT NOT NULL DEFAULT 0,
    Currency_ VARCHAR(10) NOT NULL DEFAULT 'CNY',
    QQ_ VARCHAR(20) NOT NULL DEFAULT '',
    PhoneArea_ VARCHAR(10) NOT NULL DEFAULT '',
    CorpMailbox_ VARCHAR(50) NOT NULL DEFAULT '',
    PostalCode_ VARCHAR(10) NOT NULL DEFAULT '',
    Website_ VARCHAR(100) NOT NULL DEFAULT '',
    Brand_ VARCHAR(100) NOT NULL DEFAULT '',
    MainGoods_ VARCHAR(100) NOT NULL DEFAULT '',
    Logistics_ VARCHAR(50) NOT NULL DEFAULT '',
    FastMail_ VARCHAR(50) NOT NULL DEFAULT '',
    FastContact_ VARCHAR(30) NOT NULL DEFAULT '' COMMENT '寄往本公司的收件人',
    FastTel_ VARCHAR(30) NOT NULL DEFAULT '',
    FastAddress_ VARCHAR(255) NOT NULL DEFAULT '',
    Remark_ VARCHAR(255) NOT NULL DEFAULT '',
    InnerRemark_ VARCHAR(255) NOT NULL DEFAULT '',
    UPControl_ BIT NOT NULL DEFAULT 0,
    IsGroup_ BIT NOT NULL DEFAULT 0,
    IsNetGoods_ BIT NOT NULL DEFAULT 0,
    AllowVisualDesign_ BIT NOT NULL DEFAULT 0,
    Authentication_ BIT NOT NULL DEFAULT 0,
    attestCategory_ INT NOT NULL DEFAULT 0,
    PaymentType_ INT NOT NULL DEFAULT 0 COMMENT 'OurInfoEntity.PaymentTypeEnum 的序号',
    RegisterType_ INT NOT NULL DEFAULT 0 COMMENT 'OurInfoEntity.RegisterType 的序号',
    PayCorpNo_ VARCHAR(10) NOT NULL DEFAULT '',
    PayShortName_ VARCHAR(50) NOT NULL DEFAULT '',
    OwnerCusCode_ VARCHAR(20) NOT NULL DEFAULT '' COMMENT '所属客户',
    Balance_ DECIMAL(18,2) NOT NULL DEFAULT 0 COMMENT '帐套余额',
    Server_ VARCHAR(50) NOT NULL DEFAULT '',
    Port_ VARCHAR(10) NOT NULL DEFAULT '',
    AddNo_ INT NOT NULL DEFAULT 0,
    AppUser_ VARCHAR(20) NOT NULL DEFAULT '',
    AppDate_ DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
    UpdateUser_ VARCHAR(20) NOT NULL DEFAULT '',
    UpdateDate_ DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
    UNIQUE KEY uk_corp (CorpNo_)
) DEFAULT CHARSET = utf8mb4;

-- 用户电脑配置（menus/api/Login.saveComputerConfig）
CREATE TABLE IF NOT EXISTS s_user_computer_info (
    UID_ INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    CorpNo_ VARCHAR(10) NOT NULL,
    UserCode_ VARCHAR(20) NOT NULL,
    CPU_ VARCHAR(100),
    RAM_ VARCHAR(50),
    OS_ VARCHAR(100),
    Resolution_ VARCHAR(30),
    ProcessTime_ VARCHAR(30),
    Type_ VARCHAR(30),
    Scale_ DOUBLE,
    AppDate_ DATETIME NOT NULL
) DEFAULT CHARSET = utf8mb4;

-- 白名单（whiteList/service）
CREATE TABLE IF NOT EXISTS s_white_list (
    UID_ INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    corp_no_ VARCHAR(10) NOT NULL,
    type_ VARCHAR(11) NOT NULL,
    value_ VARCHAR(20) NOT NULL,
    status_ VARCHAR(11),
    remark_ VARCHAR(100),
    UNIQUE KEY uk_white_list (corp_no_, type_, value_)
) DEFAULT CHARSET = utf8mb4;

-- 用户资料，登录密码存其 MD5；登录手机为 Mobile_，ID_ 为其主帐号
CREATE TABLE IF NOT EXISTS s_userinfo (
    UID_ INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    CorpNo_ VARCHAR(10) NOT NULL,
    Code_ VARCHAR(20) NOT NULL,
    Name_ VARCHAR(30) NOT NULL,
    Password_ VARCHAR(32) NOT NULL,
    RoleCode_ VARCHAR(30),
    SuperUser_ BIT NOT NULL DEFAULT 0,
    Enabled_ INT NOT NULL DEFAULT 1,
    Mobile_ VARCHAR(20),
    ImageUrl_ VARCHAR(255),
    ID_ VARCHAR(36) NOT NULL DEFAULT (UUID()) COMMENT '主帐号ID，同一人的各帐号相同',
    QQ_ VARCHAR(20),
    ERPAccount_ VARCHAR(50) COMMENT 'ERP帐套#ERP帐号',
    SecretMobile_ VARCHAR(20) COMMENT '密保手机',
    WeChatUnionID_ VARCHAR(50) COMMENT '绑定的微信 unionid',
    CountryCode_ VARCHAR(10) NOT NULL DEFAULT '86' COMMENT '登录手机的国家代码',
    Email_ VARCHAR(50),
    VerifyTimes_ INT NOT NULL DEFAULT 0 COMMENT '登录错误次数，达 6 次锁定',
    DeptCode_ VARCHAR(20) COMMENT '所属部门',
    Remark_ VARCHAR(100),
    AccountType_ INT DEFAULT 0 COMMENT '0 普通帐号、1 打印机帐号',
    AutoExitTime_ INT DEFAULT 60 COMMENT '未使用达此分钟数时自动退出',
    DiyRole_ BIT DEFAULT 0 COMMENT '自定义角色：角色代码即用户帐号',
    SecurityLevel_ INT DEFAULT 0 COMMENT '设备认证方式',
    HCode_ VARCHAR(20) COMMENT '员工工号',
    Salesman_ BIT DEFAULT 0 COMMENT '此帐号为销售人员使用',
    BelongCorpCode_ VARCHAR(10),
    ProxyUsers_ VARCHAR(255) COMMENT '委托本帐号为职务代理的帐号，各以逗号结尾',
    UNIQUE KEY uk_user (Code_),
    KEY ix_account (ID_)
) DEFAULT CHARSET = utf8mb4;

-- 角色
CREATE TABLE IF NOT EXISTS s_userroles (
    UID_ INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    CorpNo_ VARCHAR(10) NOT NULL,
    Code_ VARCHAR(30) NOT NULL,
    Name_ VARCHAR(50) NOT NULL,
    StandardRole_ VARCHAR(30) COMMENT '参考的标准角色',
    IndustryCode_ VARCHAR(20) DEFAULT '' COMMENT '系统角色所属的行业',
    RoleType_ INT DEFAULT 0 COMMENT '0 系统角色、1 企业角色、2 用户角色（代码即用户帐号）',
    Remark_ VARCHAR(100),
    It_ INT DEFAULT 0 COMMENT '排序',
    AdminRole_ VARCHAR(30) COMMENT '所参照的系统角色',
    System_ BIT DEFAULT 0 COMMENT '内置角色，不可合并',
    Disable_ BIT DEFAULT 0 COMMENT '已停用',
    DefPage_ VARCHAR(100) NOT NULL DEFAULT '' COMMENT '默认首页',
    DefModule_ VARCHAR(30) NOT NULL DEFAULT '' COMMENT '默认模组',
    UNIQUE KEY uk_role (Code_)
) DEFAULT CHARSET = utf8mb4;

-- 角色权限：Execute_ 为 1 时该角色可用权限 ProcCode_
CREATE TABLE IF NOT EXISTS s_roleaccess (
    UID_ INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    RoleCode_ VARCHAR(30) NOT NULL,
    ProcCode_ VARCHAR(50) NOT NULL,
    Execute_ INT NOT NULL DEFAULT 1,
    Append_ BIT NOT NULL DEFAULT 0,
    Modify_ BIT NOT NULL DEFAULT 0,
    Delete_ BIT NOT NULL DEFAULT 0,
    Final_ BIT NOT NULL DEFAULT 0,
    Cancel_ BIT NOT NULL DEFAULT 0,
    Recycle_ BIT NOT NULL DEFAULT 0,
    Print_ BIT NOT NULL DEFAULT 0,
    Output_ BIT NOT NULL DEFAULT 0,
    UNIQUE KEY uk_role_proc (RoleCode_, ProcCode_)
) DEFAULT CHARSET = utf8mb4;

-- 登录令牌：每次登录一行，退出后 Enabled_ 为 0
CREATE TABLE IF NOT EXISTS s_currentuser (
    UID_ INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    Token_ VARCHAR(32) NOT NULL,
    CorpNo_ VARCHAR(10) NOT NULL,
    UserCode_ VARCHAR(20) NOT NULL,
    Device_ VARCHAR(20),
    ClientId_ VARCHAR(50),
    LoginTime_ DATETIME NOT NULL,
    LogoutTime_ DATETIME,
    Enabled_ INT NOT NULL DEFAULT 1,
    UNIQUE KEY uk_token (Token_),
    KEY ix_user (UserCode_, LoginTime_)
) DEFAULT CHARSET = utf8mb4;

-- 用户选项：Code_ 为选项类的类名，Value_ 为其值（如 on、秒数）
CREATE TABLE IF NOT EXISTS s_useroptions (
    UID_ INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    UserCode_ VARCHAR(20) NOT NULL,
    Code_ VARCHAR(50) NOT NULL,
    Name_ VARCHAR(50),
    Value_ VARCHAR(100),
    UNIQUE KEY uk_user_option (UserCode_, Code_)
) DEFAULT CHARSET = utf8mb4;

-- 帐套参数（VineOptionsEntity）：每个帐套每个参数一行，Code_ 为参数类的类名
CREATE TABLE IF NOT EXISTS s_vineoptions (
    UID_ INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    CorpNo_ VARCHAR(10) NOT NULL,
    Code_ VARCHAR(50) NOT NULL,
    Name_ VARCHAR(80),
    Value_ VARCHAR(255),
    AttachedValue_ VARCHAR(255),
    UpdateUser_ VARCHAR(20),
    UpdateDate_ DATETIME,
    UNIQUE KEY uk_corp_option (CorpNo_, Code_)
) DEFAULT CHARSET = utf8mb4;

-- 快速回复（QuickReplyEntity）：每位用户自己的常用回复语
CREATE TABLE IF NOT EXISTS s_quick_reply (
    uid_ INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    corp_no_ VARCHAR(10) NOT NULL,
    user_code_ VARCHAR(20) NOT NULL,
    reply_content_ VARCHAR(500) NOT NULL,
    create_time_ DATETIME NOT NULL,
    KEY ix_user (corp_no_, user_code_)
) DEFAULT CHARSET = utf8mb4;

-- 消息举报（MessageReportEntity）：status_ 0 未处理、1 已处理
CREATE TABLE IF NOT EXISTS s_message_report (
    uid_ INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    report_no_ VARCHAR(20) NOT NULL,
    corp_no_ VARCHAR(10) NOT NULL,
    user_code_ VARCHAR(20) NOT NULL,
    msg_id_ INT NOT NULL,
    desc_ VARCHAR(200),
    status_ INT NOT NULL DEFAULT 0,
    detail_ VARCHAR(200),
    judge_user_ VARCHAR(20),
    judge_time_ DATETIME,
    create_time_ DATETIME NOT NULL,
    UNIQUE KEY uk_report (report_no_)
) DEFAULT CHARSET = utf8mb4;

-- 帐套预设的常见问题（智能FAQ），按 it_ 排序
CREATE TABLE IF NOT EXISTS s_faq (
    uid_ INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    corp_no_ VARCHAR(10) NOT NULL,
    it_ INT NOT NULL DEFAULT 0,
    question_ VARCHAR(200) NOT NULL,
    answer_ TEXT,
    KEY ix_corp (corp_no_, it_)
) DEFAULT CHARSET = utf8mb4;

-- 远程接入授权（options/FrmAuthorizeToken）：每个 Token_ 一行
CREATE TABLE IF NOT EXISTS s_erp_token (
    UID_ INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    CorpNo_ VARCHAR(10) NOT NULL,
    Token_ VARCHAR(40) NOT NULL,
    UserCode_ VARCHAR(20) NOT NULL,
    Computer_ VARCHAR(50) NOT NULL,
    MachineCode_ VARCHAR(80) NOT NULL,
    Permissions_ VARCHAR(200) NOT NULL,
    CallBackToken_ VARCHAR(80),
    Remark_ VARCHAR(200),
    AppUser_ VARCHAR(20) NOT NULL,
    AppDate_ DATETIME NOT NULL,
    UNIQUE KEY uk_token (Token_)
) DEFAULT CHARSET = utf8mb4;

-- 模块操作说明（ModulEmanualEntity）：每个模块每种数据类型（ManualDataType）一篇
CREATE TABLE IF NOT EXISTS s_module_manual (
    UID_ INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    ModuleID_ VARCHAR(50) NOT NULL,
    DataType_ INT NOT NULL DEFAULT 0,
    Title_ VARCHAR(100),
    Value_ TEXT,
    Remark_ VARCHAR(200),
    UpdateUser_ VARCHAR(20),
    UpdateDate_ DATETIME,
    UNIQUE KEY uk_module_manual (ModuleID_, DataType_)
) DEFAULT CHARSET = utf8mb4;

-- 系统字段定义：各帐套从数据库表结构导入的栏位，Property_ 0 选填、1 必填、2 自定义
CREATE TABLE IF NOT EXISTS s_custom_field (
    Col_ INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    CorpNo_ VARCHAR(10) NOT NULL,
    TCode_ VARCHAR(64) NOT NULL,
    TName_ VARCHAR(100) NOT NULL,
    FCode_ VARCHAR(64) NOT NULL,
    FName_ VARCHAR(100) NOT NULL,
    Property_ INT NOT NULL DEFAULT 0,
    AppUser_ VARCHAR(20) NOT NULL,
    AppDate_ DATETIME NOT NULL,
    UNIQUE KEY uk_custom_field (CorpNo_, TCode_, FCode_)
) DEFAULT CHARSET = utf8mb4;

-- 平台公告：State_ 为 AnnouncementState 的代码，Platform_ 为发布平台的序号，TopDate_ 之前置顶
CREATE TABLE IF NOT EXISTS s_announcement (
    UID_ INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    CorpNo_ VARCHAR(10) NOT NULL,
    Code_ VARCHAR(30) NOT NULL,
    Platform_ INT NOT NULL DEFAULT 0,
    Title_ VARCHAR(200) NOT NULL,
    Value_ TEXT,
    Remark_ VARCHAR(200),
    State_ INT NOT NULL DEFAULT 0,
    PublishDate_ DATETIME NOT NULL,
    TopDate_ DATETIME NOT NULL,
    CreateUser_ VARCHAR(20),
    CreateDate_ DATETIME NOT NULL,
    UpdateUser_ VARCHAR(20),
    UpdateDate_ DATETIME NOT NULL,
    UNIQUE KEY uk_announcement (Code_)
) DEFAULT CHARSET = utf8mb4;

-- 系统参数（SystemOptionEntity）：每个帐套参数类一行；category_、status_ 为其枚举的序号
CREATE TABLE IF NOT EXISTS s_system_option (
    UID_ INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    no_ VARCHAR(20) NOT NULL,
    code_ VARCHAR(50) NOT NULL,
    name_ VARCHAR(80) NOT NULL,
    group_ VARCHAR(30) NOT NULL,
    index_ INT NOT NULL DEFAULT 0,
    category_ INT NOT NULL DEFAULT 0,
    status_ INT NOT NULL DEFAULT 0,
    remark_ VARCHAR(200),
    UNIQUE KEY uk_system_option (code_)
) DEFAULT CHARSET = utf8mb4;

-- 系统参数所属的行业
CREATE TABLE IF NOT EXISTS s_option_industry (
    UID_ INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    code_ VARCHAR(50) NOT NULL,
    industry_code_ VARCHAR(20) NOT NULL,
    value_ VARCHAR(200),
    visible_ BIT NOT NULL DEFAULT 1,
    UNIQUE KEY uk_option_industry (code_, industry_code_)
) DEFAULT CHARSET = utf8mb4;

-- 行业授权的菜单
CREATE TABLE IF NOT EXISTS s_menu_industry (
    UID_ INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    IndustryCode_ VARCHAR(20) NOT NULL,
    MenuCode_ VARCHAR(50) NOT NULL,
    UNIQUE KEY uk_industry_menu (IndustryCode_, MenuCode_)
) DEFAULT CHARSET = utf8mb4;

-- 行业的用户参数默认值（Code_ 为用户参数类名）
CREATE TABLE IF NOT EXISTS s_industry_user_option (
    UID_ INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    IndustryCode_ VARCHAR(20) NOT NULL,
    Code_ VARCHAR(50) NOT NULL,
    Value_ VARCHAR(200),
    Visible_ BIT NOT NULL DEFAULT 1,
    It_ INT NOT NULL DEFAULT 0,
    UNIQUE KEY uk_industry_user_option (IndustryCode_, Code_)
) DEFAULT CHARSET = utf8mb4;

-- 行业
CREATE TABLE IF NOT EXISTS s_industry (
    UID_ INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    Code_ VARCHAR(20) NOT NULL,
    Name_ VARCHAR(50) NOT NULL,
    Used_ INT NOT NULL DEFAULT 1,
    It_ INT NOT NULL DEFAULT 0,
    ManageAccount_ VARCHAR(200),
    ADUrl_ VARCHAR(255),
    Original_ INT,
    DefRoleCode_ VARCHAR(30),
    UpdateUser_ VARCHAR(30),
    UpdateDate_ DATETIME,
    AppUser_ VARCHAR(30),
    AppDate_ DATETIME,
    UNIQUE KEY uk_industry (Code_)
) DEFAULT CHARSET = utf8mb4;

-- 单据参数（Tboptions）：每个帐套每种单别一行
CREATE TABLE IF NOT EXISTS TBOptions (
    UID_ INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    CorpNo_ VARCHAR(10) NOT NULL,
    TB_ VARCHAR(4) NOT NULL,
    Name_ VARCHAR(30) NOT NULL,
    AutoFinal_ BIT NOT NULL DEFAULT 0,
    AutoPrint_ BIT NOT NULL DEFAULT 0,
    AutoAc_ BIT NOT NULL DEFAULT 1,
    AllowDraftPrint_ BIT NOT NULL DEFAULT 0,
    WorkFlowEnabled_ BIT NOT NULL DEFAULT 0,
    LotNoSource_ INT NOT NULL DEFAULT 1,
    OriUPPoint_ INT NOT NULL DEFAULT 2,
    DeptCode_ VARCHAR(10),
    Remark_ VARCHAR(200),
    AppUser_ VARCHAR(20),
    AppDate_ DATETIME,
    UpdateUser_ VARCHAR(20),
    UpdateDate_ DATETIME,
    UNIQUE KEY uk_tboptions (CorpNo_, TB_)
) DEFAULT CHARSET = utf8mb4;

-- 签核人员（WorkflowConfigEntity）：UserType_ 为 UserTypeEnum 的序号
CREATE TABLE IF NOT EXISTS wf_flowusers (
    UID_ INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    CorpNo_ VARCHAR(10) NOT NULL,
    TB_ VARCHAR(4) NOT NULL,
    Scheme_ VARCHAR(30) NOT NULL,
    UserType_ INT NOT NULL DEFAULT 1,
    Code_ VARCHAR(20) NOT NULL,
    It_ INT NOT NULL DEFAULT 1,
    Clazz_ VARCHAR(50) NOT NULL DEFAULT '',
    ParentAccount_ VARCHAR(20),
    Scale_ DOUBLE NOT NULL DEFAULT 0,
    Remark_ VARCHAR(200),
    AppUser_ VARCHAR(20),
    AppDate_ DATETIME,
    UpdateUser_ VARCHAR(20),
    UpdateDate_ DATETIME
) DEFAULT CHARSET = utf8mb4;

-- 签核方案（WorkflowSchemeEntity）
CREATE TABLE IF NOT EXISTS wf_scheme (
    UID_ INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    CorpNo_ VARCHAR(10) NOT NULL,
    tb_ VARCHAR(4) NOT NULL,
    scheme_ VARCHAR(30) NOT NULL,
    clazz_ VARCHAR(50) NOT NULL DEFAULT '',
    config_ VARCHAR(500),
    it_ INT NOT NULL DEFAULT 0
) DEFAULT CHARSET = utf8mb4;

-- 用户的部门职位（DeptPositionsEntity）
CREATE TABLE IF NOT EXISTS s_dept_positions (
    UID_ INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    CorpNo_ VARCHAR(10) NOT NULL,
    user_code_ VARCHAR(20) NOT NULL,
    dept_code_ VARCHAR(10) NOT NULL,
    position_ VARCHAR(20) NOT NULL,
    status_ BIT NOT NULL DEFAULT 1
) DEFAULT CHARSET = utf8mb4;

-- 用户操作日志：Type_ 为 HistoryType 的序号，Level_ 为 HistoryLevel 的序号
CREATE TABLE IF NOT EXISTS s_userlogs (
    UID_ INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    CorpNo_ VARCHAR(10) NOT NULL,
    AppUser_ VARCHAR(20) NOT NULL,
    Level_ INT NOT NULL DEFAULT 0,
    Type_ INT NOT NULL DEFAULT 0,
    Log_ TEXT NOT NULL,
    AppDate_ DATETIME NOT NULL,
    KEY ix_user_date (CorpNo_, AppUser_, AppDate_)
) DEFAULT CHARSET = utf8mb4;

-- 单据签核：每张单据每位签核人一行，Status_ 0 待签核、1 已签核、2 已拒签
CREATE TABLE IF NOT EXISTS t_workflow (
    UID_ INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    CorpNo_ VARCHAR(10) NOT NULL,
    TB_ VARCHAR(4) NOT NULL,
    TBNo_ VARCHAR(20) NOT NULL,
    UserCode_ VARCHAR(20) NOT NULL,
    Status_ INT NOT NULL DEFAULT 0,
    AppDate_ DATETIME NOT NULL,
    UNIQUE KEY uk_workflow (CorpNo_, TBNo_, UserCode_)
) DEFAULT CHARSET = utf8mb4;

-- 销售单单头（BC）：Status_ 1 为已生效；业绩按业务员 SalesCode_ 统计；AppUser_ 为建立单据的用户
CREATE TABLE IF NOT EXISTS TranB1H (
    UID_ INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    CorpNo_ VARCHAR(10) NOT NULL,
    TB_ VARCHAR(4) NOT NULL,
    TBNo_ VARCHAR(20) NOT NULL,
    TBDate_ DATETIME NOT NULL,
    SalesCode_ VARCHAR(20),
    TOriAmount_ DECIMAL(18, 4) NOT NULL DEFAULT 0,
    Status_ INT NOT NULL DEFAULT 0,
    Remark_ VARCHAR(200),
    UpdateUser_ VARCHAR(20),
    UpdateDate_ DATETIME,
    AppUser_ VARCHAR(20),
    AppDate_ DATETIME,
    UNIQUE KEY uk_tranb1h (CorpNo_, TBNo_)
) DEFAULT CHARSET = utf8mb4;

-- 零售、退货等单头（BE、AG、AI），栏位同 TranB1H
CREATE TABLE IF NOT EXISTS TranB2H (
    UID_ INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    CorpNo_ VARCHAR(10) NOT NULL,
    TB_ VARCHAR(4) NOT NULL,
    TBNo_ VARCHAR(20) NOT NULL,
    TBDate_ DATETIME NOT NULL,
    SalesCode_ VARCHAR(20),
    TOriAmount_ DECIMAL(18, 4) NOT NULL DEFAULT 0,
    Status_ INT NOT NULL DEFAULT 0,
    Remark_ VARCHAR(200),
    UpdateUser_ VARCHAR(20),
    UpdateDate_ DATETIME,
    AppUser_ VARCHAR(20),
    AppDate_ DATETIME,
    UNIQUE KEY uk_tranb2h (CorpNo_, TBNo_)
) DEFAULT CHARSET = utf8mb4;

-- 帐套系统数据删除申请：Status_ 0 未删除、1 已删除、2 已作废
CREATE TABLE IF NOT EXISTS s_corp_data_delete (
    UID_ INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    DeleteNo_ VARCHAR(20) NOT NULL,
    CorpNo_ VARCHAR(10) NOT NULL,
    ChkTran_ BOOLEAN NOT NULL DEFAULT FALSE,
    TranDate_ VARCHAR(10) NOT NULL DEFAULT '',
    ChkPart_ BOOLEAN NOT NULL DEFAULT FALSE,
    ChkAC_ BOOLEAN NOT NULL DEFAULT FALSE,
    ChkSup_ BOOLEAN NOT NULL DEFAULT FALSE,
    ChkCus_ BOOLEAN NOT NULL DEFAULT FALSE,
    ChkOther_ BOOLEAN NOT NULL DEFAULT FALSE,
    ChkCaptain BOOLEAN NOT NULL DEFAULT FALSE,
    ChkDriver BOOLEAN NOT NULL DEFAULT FALSE,
    ChkCar BOOLEAN NOT NULL DEFAULT FALSE,
    Status_ INT NOT NULL DEFAULT 0,
    AppUser_ VARCHAR(20) NOT NULL,
    AppDate_ DATETIME NOT NULL,
    UpdateUser_ VARCHAR(20),
    UpdateDate_ DATETIME,
    UNIQUE KEY uk_delete_no (DeleteNo_),
    KEY ix_corp (CorpNo_)
) DEFAULT CHARSET = utf8mb4;

-- 短信发送历史：发给用户 UserCode_ 的手机 Mobile_，由 AppUser_ 发出
CREATE TABLE IF NOT EXISTS s_notify_history (
    UID_ INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    CorpNo_ VARCHAR(10) NOT NULL,
    UserCode_ VARCHAR(20),
    Mobile_ VARCHAR(20) NOT NULL,
    Content_ VARCHAR(500) NOT NULL,
    AppUser_ VARCHAR(20),
    AppDate_ DATETIME NOT NULL
) DEFAULT CHARSET = utf8mb4;

-- 用户消息（UserMessageEntity）：Level_ 为 MessageLevel、Process_ 为 MessageProcess 的序号，Status_ 0 未读、1 已读
CREATE TABLE IF NOT EXISTS s_usermessages (
    UID_ INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    CorpNo_ VARCHAR(10) NOT NULL,
    UserCode_ VARCHAR(20) NOT NULL,
    Level_ INT NOT NULL DEFAULT 0,
    Subject_ VARCHAR(200),
    Content_ TEXT,
    Process_ INT NOT NULL DEFAULT 0,
    Status_ INT NOT NULL DEFAULT 0,
    Final_ BIT NOT NULL DEFAULT 0,
    UIClass_ VARCHAR(50),
    AppUser_ VARCHAR(20),
    AppDate_ DATETIME NOT NULL,
    KEY ix_user (CorpNo_, UserCode_, Status_)
) DEFAULT CHARSET = utf8mb4;

-- 关账设置：每个帐套每个年月（yyyyMM）一行
CREATE TABLE IF NOT EXISTS ac_lockedset (
    UID_ INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    CorpNo_ VARCHAR(10) NOT NULL,
    YM_ VARCHAR(6) NOT NULL,
    Locked_ BOOLEAN NOT NULL DEFAULT FALSE,
    AcLocked_ BOOLEAN NOT NULL DEFAULT FALSE,
    GaccLocked_ BOOLEAN NOT NULL DEFAULT FALSE,
    CostWarning_ BOOLEAN NOT NULL DEFAULT FALSE,
    UpdateUser_ VARCHAR(20),
    UpdateDate_ DATETIME,
    AppUser_ VARCHAR(20),
    AppDate_ DATETIME,
    UNIQUE KEY uk_corp_ym (CorpNo_, YM_)
) DEFAULT CHARSET = utf8mb4;

-- 通用类别：各帐套各类型（parent_code_，如 1005 车辆能源类型）下的项目，按 it_ 排序
CREATE TABLE IF NOT EXISTS s_category (
    UID_ INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    corp_no_ VARCHAR(10) NOT NULL,
    parent_code_ VARCHAR(10) NOT NULL,
    code_ VARCHAR(20) NOT NULL,
    name_ VARCHAR(50) NOT NULL,
    remark_ VARCHAR(200) NOT NULL DEFAULT '',
    disable_ BOOLEAN NOT NULL DEFAULT FALSE,
    it_ INT NOT NULL DEFAULT 0,
    create_user_ VARCHAR(20),
    create_time_ DATETIME,
    update_user_ VARCHAR(20),
    update_time_ DATETIME,
    UNIQUE KEY uk_category (corp_no_, code_)
) DEFAULT CHARSET = utf8mb4;

-- 菜单执行日志：每次执行表单一行，times_ 为执行毫秒数
CREATE TABLE IF NOT EXISTS s_menu_logs (
    UID_ INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    corp_no_ VARCHAR(10) NOT NULL,
    user_code_ VARCHAR(20) NOT NULL,
    log_ VARCHAR(200) NOT NULL,
    times_ INT NOT NULL DEFAULT 0,
    exec_date_ DATETIME NOT NULL,
    KEY ix_user_date (corp_no_, user_code_, exec_date_)
) DEFAULT CHARSET = utf8mb4;

-- 单据变更日志：单据 TBNo_ 第 It_ 行栏位 FieldName_ 由 OldValue_ 改为 NewValue_
CREATE TABLE IF NOT EXISTS t_tbchangelog (
    UID_ INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    CorpNo_ VARCHAR(10) NOT NULL,
    TBNo_ VARCHAR(20) NOT NULL,
    It_ INT NOT NULL DEFAULT 0,
    FieldName_ VARCHAR(50) NOT NULL,
    Log_ VARCHAR(200) NOT NULL DEFAULT '',
    OldValue_ VARCHAR(100) NOT NULL DEFAULT '',
    NewValue_ VARCHAR(100) NOT NULL DEFAULT '',
    AppUser_ VARCHAR(20) NOT NULL,
    AppDate_ DATETIME NOT NULL,
    KEY ix_corp_date (CorpNo_, AppDate_)
) DEFAULT CHARSET = utf8mb4;

-- 全国区域：省份 Area1_、城市 Area2_、县区 Area3_、街道 Area4_（下级为空时即上级本身）；System_ 为系统内置
CREATE TABLE IF NOT EXISTS s_base_area (
    UID_ INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    Area1_ VARCHAR(30) NOT NULL,
    Area2_ VARCHAR(30) NOT NULL DEFAULT '',
    Area3_ VARCHAR(30) NOT NULL DEFAULT '',
    Area4_ VARCHAR(30) NOT NULL DEFAULT '',
    System_ BOOLEAN NOT NULL DEFAULT FALSE,
    Remark_ VARCHAR(100) NOT NULL DEFAULT '',
    AppUser_ VARCHAR(20),
    AppDate_ DATETIME,
    UpdateUser_ VARCHAR(20),
    UpdateDate_ DATETIME,
    UNIQUE KEY uk_area (Area1_, Area2_, Area3_, Area4_)
) DEFAULT CHARSET = utf8mb4;

-- 县区的常住人口与钓鱼人口
CREATE TABLE IF NOT EXISTS s_area_population (
    UID_ INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    Area1_ VARCHAR(30) NOT NULL,
    Area2_ VARCHAR(30) NOT NULL,
    Area3_ VARCHAR(30) NOT NULL,
    PrePopulation_ DOUBLE NOT NULL DEFAULT 0,
    FishPopulation_ DOUBLE NOT NULL DEFAULT 0,
    UpdateUser_ VARCHAR(20),
    UpdateDate_ DATETIME,
    UNIQUE KEY uk_area (Area1_, Area2_, Area3_)
) DEFAULT CHARSET = utf8mb4;

-- 报表的打印设置：各帐套各设备（MachineNo_）的报表所用纸张、打印机，Default_ 为快印
CREATE TABLE IF NOT EXISTS s_report_print (
    UID_ INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    CorpNo_ VARCHAR(10) NOT NULL,
    MachineNo_ VARCHAR(50) NOT NULL DEFAULT '',
    Class_ VARCHAR(50) NOT NULL,
    Code_ VARCHAR(30) NOT NULL,
    ReportName_ VARCHAR(50) NOT NULL DEFAULT '',
    PageName_ VARCHAR(30) NOT NULL DEFAULT '',
    PrintName_ VARCHAR(50) NOT NULL DEFAULT '',
    Default_ BOOLEAN NOT NULL DEFAULT FALSE,
    UNIQUE KEY uk_report (CorpNo_, MachineNo_, Class_, Code_)
) DEFAULT CHARSET = utf8mb4;

-- 收付款单单头（AB 预收款、BG 付款），栏位同 TranB1H
CREATE TABLE IF NOT EXISTS TranA2H (
    UID_ INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    CorpNo_ VARCHAR(10) NOT NULL,
    TB_ VARCHAR(4) NOT NULL,
    TBNo_ VARCHAR(20) NOT NULL,
    TBDate_ DATETIME NOT NULL,
    SalesCode_ VARCHAR(20),
    TOriAmount_ DECIMAL(18, 4) NOT NULL DEFAULT 0,
    Status_ INT NOT NULL DEFAULT 0,
    UNIQUE KEY uk_trana2h (CorpNo_, TBNo_)
) DEFAULT CHARSET = utf8mb4;

-- 客户资料
CREATE TABLE IF NOT EXISTS CusInfo (
    UID_ INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    CorpNo_ VARCHAR(10) NOT NULL,
    Code_ VARCHAR(20) NOT NULL,
    ShortName_ VARCHAR(50) NOT NULL DEFAULT '',
    Name_ VARCHAR(100) NOT NULL DEFAULT '',
    Contact_ VARCHAR(30) NOT NULL DEFAULT '',
    Address_ VARCHAR(100) NOT NULL DEFAULT '',
    Mobile_ VARCHAR(20) NOT NULL DEFAULT '',
    Area1_ VARCHAR(30) NOT NULL DEFAULT '',
    Area2_ VARCHAR(30) NOT NULL DEFAULT '',
    Area3_ VARCHAR(30) NOT NULL DEFAULT '',
    Area4_ VARCHAR(30) NOT NULL DEFAULT '',
    Area5_ VARCHAR(255) NOT NULL DEFAULT '' COMMENT '详细地址',
    SalesCode_ VARCHAR(20) NOT NULL DEFAULT '',
    ERPCode_ VARCHAR(30) NOT NULL DEFAULT '',
    VineCorp_ VARCHAR(10) NOT NULL DEFAULT '' COMMENT '互联帐套',
    Disable_ BIT NOT NULL DEFAULT 0 COMMENT '停用',
    Accredit_ INT NOT NULL DEFAULT 0 COMMENT '授权，-1 不参与授权',
    AppDate_ DATETIME NOT NULL,
    UNIQUE KEY uk_cusinfo (CorpNo_, Code_)
) DEFAULT CHARSET = utf8mb4;

-- 供应商资料
CREATE TABLE IF NOT EXISTS SupInfo (
    UID_ INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    CorpNo_ VARCHAR(10) NOT NULL,
    Code_ VARCHAR(20) NOT NULL,
    ShortName_ VARCHAR(50) NOT NULL DEFAULT '',
    Name_ VARCHAR(100) NOT NULL DEFAULT '',
    Contact_ VARCHAR(30) NOT NULL DEFAULT '',
    Address_ VARCHAR(100) NOT NULL DEFAULT '',
    ERPCode_ VARCHAR(30) NOT NULL DEFAULT '',
    VineCorp_ VARCHAR(10) NOT NULL DEFAULT '' COMMENT '互联帐套',
    AppDate_ DATETIME NOT NULL,
    UNIQUE KEY uk_supinfo (CorpNo_, Code_)
) DEFAULT CHARSET = utf8mb4;

-- 商品资料
CREATE TABLE IF NOT EXISTS PartInfo (
    UID_ INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    CorpNo_ VARCHAR(10) NOT NULL,
    Code_ VARCHAR(30) NOT NULL,
    Brand_ VARCHAR(30) NOT NULL DEFAULT '',
    Class1_ VARCHAR(30) NOT NULL DEFAULT '',
    Class2_ VARCHAR(30) NOT NULL DEFAULT '',
    Class3_ VARCHAR(30) NOT NULL DEFAULT '',
    Desc_ VARCHAR(100) NOT NULL DEFAULT '',
    Spec_ VARCHAR(100) NOT NULL DEFAULT '',
    Unit_ VARCHAR(10) NOT NULL DEFAULT '',
    ERPCode_ VARCHAR(30) NOT NULL DEFAULT '',
    SafeStock_ DECIMAL(18,4) NOT NULL DEFAULT 0 COMMENT '总仓安全库存',
    AppDate_ DATETIME NOT NULL,
    UNIQUE KEY uk_partinfo (CorpNo_, Code_)
) DEFAULT CHARSET = utf8mb4;

-- 店铺的简易记账（FrmSimpleShopManage）：Status_ 0 草稿、1 生效；PayType_ 0 微信、1 支付宝、2 现金
CREATE TABLE IF NOT EXISTS s_simple_bookkeeping (
    UID_ INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    CorpNo_ VARCHAR(10) NOT NULL,
    BookNo_ VARCHAR(20) NOT NULL,
    TBDate_ DATE NOT NULL,
    Mobile_ VARCHAR(20) NOT NULL DEFAULT '',
    Name_ VARCHAR(30) NOT NULL DEFAULT '',
    Amount_ DECIMAL(18,2) NOT NULL DEFAULT 0,
    PayType_ INT NOT NULL DEFAULT 0,
    GiveAmount_ DECIMAL(18,2) NOT NULL DEFAULT 0,
    Integral_ DECIMAL(18,2) NOT NULL DEFAULT 0,
    Remark_ VARCHAR(255) NOT NULL DEFAULT '',
    Status_ INT NOT NULL DEFAULT 0,
    UNIQUE KEY uk_bookkeeping (CorpNo_, BookNo_)
) DEFAULT CHARSET = utf8mb4;

-- 工序（制程）代码表（BomProcessEntity）
CREATE TABLE IF NOT EXISTS BOMProcess (
    UID_ INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    CorpNo_ VARCHAR(10) NOT NULL,
    Code_ VARCHAR(20) NOT NULL,
    Name_ VARCHAR(50) NOT NULL DEFAULT '',
    UNIQUE KEY uk_bomprocess (CorpNo_, Code_)
) DEFAULT CHARSET = utf8mb4;

-- 分仓库存（TAppStockCW）：每个仓别 CWCode_ 每个商品 PartCode_ 一行，SafeStock_ 为该仓的安全库存
CREATE TABLE IF NOT EXISTS StockNum (
    UID_ INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    CorpNo_ VARCHAR(10) NOT NULL,
    CWCode_ VARCHAR(30) NOT NULL,
    PartCode_ VARCHAR(30) NOT NULL,
    SafeStock_ DECIMAL(18,4) NOT NULL DEFAULT 0,
    UNIQUE KEY uk_stocknum (CorpNo_, CWCode_, PartCode_)
) DEFAULT CHARSET = utf8mb4;

-- 与 ERP 的单据同步记录：ProjCode_ 为同步项目（TranOD、TranBC 等），Status_ 0 等待同步、1 同步成功、2 执行失败
CREATE TABLE IF NOT EXISTS s_sync_erp_status (
    UID_ INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    CorpNo_ VARCHAR(10) NOT NULL,
    ProjCode_ VARCHAR(20) NOT NULL,
    TBNo_ VARCHAR(20) NOT NULL DEFAULT '',
    DataIn_ TEXT,
    Status_ INT NOT NULL DEFAULT 0,
    AppUser_ VARCHAR(20),
    AppDate_ DATETIME NOT NULL,
    KEY ix_corp_date (CorpNo_, AppDate_)
) DEFAULT CHARSET = utf8mb4;

-- 用户的常用菜单（收藏）：It_ 为显示次序，Home_ 为 1 时也显示于首页
CREATE TABLE IF NOT EXISTS s_user_menu (
    UID_ INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    CorpNo_ VARCHAR(10) NOT NULL,
    UserCode_ VARCHAR(20) NOT NULL,
    MenuCode_ VARCHAR(50) NOT NULL,
    It_ INT NOT NULL DEFAULT 0,
    Home_ BIT NOT NULL DEFAULT 0,
    AppDate_ DATETIME NOT NULL,
    UNIQUE KEY uk_user_menu (CorpNo_, UserCode_, MenuCode_)
) DEFAULT CHARSET = utf8mb4;

-- 用户最近使用的菜单：Sort_ 为用户自定的次序（小者在前），Remark_ 为其备注
CREATE TABLE IF NOT EXISTS s_user_menu_hobby (
    UID_ INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    CorpNo_ VARCHAR(10) NOT NULL,
    UserCode_ VARCHAR(20) NOT NULL,
    MenuCode_ VARCHAR(50) NOT NULL,
    Sort_ INT NOT NULL DEFAULT 0,
    Remark_ VARCHAR(100),
    UpdateDate_ DATETIME NOT NULL,
    UNIQUE KEY uk_user_menu_hobby (CorpNo_, UserCode_, MenuCode_)
) DEFAULT CHARSET = utf8mb4;

-- 用户从首选菜单（FrmMCMenus）中移除的菜单，清空即恢复默认
CREATE TABLE IF NOT EXISTS s_user_module (
    UID_ INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    CorpNo_ VARCHAR(10) NOT NULL,
    UserCode_ VARCHAR(20) NOT NULL,
    MenuCode_ VARCHAR(50) NOT NULL,
    AppDate_ DATETIME NOT NULL,
    UNIQUE KEY uk_user_module (CorpNo_, UserCode_, MenuCode_)
) DEFAULT CHARSET = utf8mb4;

-- 客服人员（manage/TFrmCusService），帐套的所属客服取其名称
CREATE TABLE IF NOT EXISTS s_cusservice (
    UID_ INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    Code_ VARCHAR(20) NOT NULL,
    Name_ VARCHAR(30) NOT NULL,
    Email_ VARCHAR(50) NOT NULL DEFAULT '' COMMENT '客服QQ',
    Tel_ VARCHAR(30) NOT NULL DEFAULT '',
    MachineCode_ VARCHAR(50) NOT NULL,
    AppUser_ VARCHAR(20) NOT NULL,
    AppDate_ DATETIME NOT NULL,
    UNIQUE KEY uk_cusservice (Code_)
) DEFAULT CHARSET = utf8mb4;

-- 互联卡：上游帐套 SupCode_ 发出，下游帐套 CusCode_ 以激活码接入；CardType_ 0 蓝卡、1 绿卡、2 红卡、3 黑卡
CREATE TABLE IF NOT EXISTS SCMNetAccredit (
    UID_ INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    CardNo_ VARCHAR(20) NOT NULL,
    CardType_ INT NOT NULL DEFAULT 0,
    SupCode_ VARCHAR(10) NOT NULL,
    CusCode_ VARCHAR(10) NOT NULL DEFAULT '',
    UpSupCode_ VARCHAR(20) NOT NULL DEFAULT '' COMMENT '下游帐套中上游的供应商代码',
    DownCusCode_ VARCHAR(20) NOT NULL DEFAULT '' COMMENT '上游帐套中下游的客户代码',
    CusUPLevel_ INT NOT NULL DEFAULT 2,
    AccStartDate_ DATE NULL,
    AccEndDate_ DATE NULL,
    Remark_ VARCHAR(255) NOT NULL DEFAULT '',
    SupPassword_ VARCHAR(10) NOT NULL DEFAULT '',
    CusPassword_ VARCHAR(10) NOT NULL DEFAULT '',
    Final_ BIT NOT NULL DEFAULT 0,
    AppUser_ VARCHAR(20) NOT NULL,
    AppDate_ DATETIME NOT NULL,
    UpdateUser_ VARCHAR(20) NOT NULL,
    UpdateDate_ DATETIME NOT NULL,
    UNIQUE KEY uk_linkcard (CardNo_)
) DEFAULT CHARSET = utf8mb4;

-- 客户申请接入：帐套 apply_corp_ 的客户 apply_cus_code_ 申请开立自己的帐套，审核通过后 corp_no_ 为新帐套；
-- apply_status_ 为 CusApplyEntity.CusApplyStatus 的序号
CREATE TABLE IF NOT EXISTS s_cus_apply (
    UID_ INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    apply_corp_ VARCHAR(10) NOT NULL,
    apply_cus_code_ VARCHAR(20) NOT NULL,
    cus_id_file_ VARCHAR(255) NOT NULL DEFAULT '' COMMENT '营业执照',
    cus_contract_file_ VARCHAR(255) NOT NULL DEFAULT '' COMMENT '接入申请单',
    corp_no_ VARCHAR(10) NOT NULL DEFAULT '',
    apply_status_ INT NOT NULL DEFAULT 0,
    create_time_ DATETIME NOT NULL,
    update_user_ VARCHAR(20),
    update_time_ DATETIME,
    UNIQUE KEY uk_cus_apply (apply_corp_, apply_cus_code_)
) DEFAULT CHARSET = utf8mb4;

-- 系统行业（行业版本）：Used_ 为 UsedEnum 的序号（1 为使用中），帐套的 IndustryCode_ 为其代码
CREATE TABLE IF NOT EXISTS s_industry (
    UID_ INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    Code_ VARCHAR(20) NOT NULL,
    Name_ VARCHAR(50) NOT NULL,
    Used_ INT NOT NULL DEFAULT 1,
    It_ INT NOT NULL DEFAULT 0,
    ManageAccount_ VARCHAR(200),
    ADUrl_ VARCHAR(255),
    Original_ INT,
    DefRoleCode_ VARCHAR(30),
    UpdateUser_ VARCHAR(30),
    UpdateDate_ DATETIME,
    AppUser_ VARCHAR(30),
    AppDate_ DATETIME,
    UNIQUE KEY uk_industry (Code_)
) DEFAULT CHARSET = utf8mb4;

-- MariaDB 消息队列（cn.cerc.db.queue.sqlmq.SqlmqQueue），status_ 为 SqlmqQueue.StatusEnum 序号
CREATE TABLE IF NOT EXISTS s_sqlmq_info (
    UID_ INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    queue_ VARCHAR(100) NOT NULL,
    order_ VARCHAR(50) NOT NULL DEFAULT '',
    message_ MEDIUMTEXT,
    show_time_ DATETIME NOT NULL,
    delayTime_ INT NOT NULL DEFAULT 0,
    status_ INT NOT NULL DEFAULT 0,
    consume_times_ INT NOT NULL DEFAULT 0,
    queue_class_ VARCHAR(200) NOT NULL DEFAULT '',
    product_ VARCHAR(20) NOT NULL DEFAULT '',
    industry_ VARCHAR(20) NOT NULL DEFAULT '',
    corp_no_ VARCHAR(10) NOT NULL DEFAULT '',
    user_code_ VARCHAR(20) NOT NULL DEFAULT '',
    create_time_ DATETIME NOT NULL,
    KEY ix_queue (queue_, status_, show_time_)
) DEFAULT CHARSET = utf8mb4;

-- 系统菜单：Level_ 为 MenuLevelEnum 的序号（1 为模块），Status_ 为 MenuStatusEnum 的序号（1 为使用中），
-- OrderType_ 0 标准菜单、1 选购菜单（须在菜单应用商店订购），MenuIconType_ 为分组（MenuGroupEnum 的序号），设有 Icon_ 者用其专用图标
CREATE TABLE IF NOT EXISTS s_menus (
    UID_ INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    Code_ VARCHAR(50) NOT NULL,
    Name_ VARCHAR(50) NOT NULL,
    ShortName_ VARCHAR(20) NOT NULL DEFAULT '' COMMENT '看板等处显示的简称',
    Level_ INT NOT NULL DEFAULT 2,
    Status_ INT NOT NULL DEFAULT 0,
    Parent_ VARCHAR(50) NOT NULL DEFAULT '',
    Group_ VARCHAR(30),
    FormNo_ INT NOT NULL DEFAULT 0,
    It_ INT NOT NULL DEFAULT 0,
    ProcCode_ VARCHAR(50),
    Remark_ VARCHAR(100),
    Module_ VARCHAR(30),
    OrderType_ INT NOT NULL DEFAULT 0,
    Hide_ BIT NOT NULL DEFAULT 0,
    Custom_ BIT NOT NULL DEFAULT 0,
    Edition_ VARCHAR(10) NOT NULL DEFAULT 'web',
    MenuIconType_ INT NOT NULL DEFAULT 0,
    Icon_ VARCHAR(255),
    Price_ DECIMAL(10,2) NOT NULL DEFAULT 0 COMMENT '选购菜单的价格（藤币/月）',
    Folder_ BIT NOT NULL DEFAULT 0,
    Element_ BIT NOT NULL DEFAULT 0,
    Security_ BIT NOT NULL DEFAULT 1,
    Win_ BIT NOT NULL DEFAULT 0,
    Web_ BIT NOT NULL DEFAULT 1,
    Phone_ BIT NOT NULL DEFAULT 0,
    AppDate_ DATETIME,
    UpdateKey_ VARCHAR(40),
    ID_ VARCHAR(40),
    UNIQUE KEY uk_menus (Code_)
) DEFAULT CHARSET = utf8mb4;

-- 角色的首页快捷菜单
CREATE TABLE IF NOT EXISTS s_role_menu (
    UID_ INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    RoleCode_ VARCHAR(30) NOT NULL,
    MenuCode_ VARCHAR(50) NOT NULL,
    Name_ VARCHAR(20) NOT NULL,
    FormNo_ INT NOT NULL DEFAULT 0,
    It_ INT NOT NULL,
    UpdateUser_ VARCHAR(10) NOT NULL,
    UpdateDate_ DATETIME NOT NULL,
    AppUser_ VARCHAR(10) NOT NULL,
    AppDate_ DATETIME NOT NULL,
    UNIQUE KEY Index1_ (RoleCode_, MenuCode_)
) DEFAULT CHARSET = utf8mb4;

-- 系统权限代码，Group_ 为其分组
CREATE TABLE IF NOT EXISTS SysProc (
    UID_ INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    Code_ VARCHAR(50) NOT NULL,
    Name_ VARCHAR(50) NOT NULL,
    Group_ VARCHAR(30) NOT NULL DEFAULT '',
    It_ INT NOT NULL DEFAULT 0 COMMENT '排序',
    Execute_ BIT NOT NULL DEFAULT 1 COMMENT '此权限可设定的动作：执行至导出',
    Append_ BIT NOT NULL DEFAULT 0,
    Modify_ BIT NOT NULL DEFAULT 0,
    Delete_ BIT NOT NULL DEFAULT 0,
    Final_ BIT NOT NULL DEFAULT 0,
    Cancel_ BIT NOT NULL DEFAULT 0,
    Recycle_ BIT NOT NULL DEFAULT 0,
    Print_ BIT NOT NULL DEFAULT 0,
    Output_ BIT NOT NULL DEFAULT 0,
    UNIQUE KEY uk_sysproc (Code_)
) DEFAULT CHARSET = utf8mb4;

-- 系统权限变更记录（TAppSysProc.sysProcChange）：type_ 合并 0、拆分 1；result_ 等待执行 0、写入成功 1、写入失败 2
CREATE TABLE IF NOT EXISTS s_sysproc_change_log (
    UID_ INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    old_code_ VARCHAR(50) NOT NULL,
    new_code_ VARCHAR(50) NOT NULL,
    type_ INT NOT NULL DEFAULT 0,
    result_ INT NOT NULL DEFAULT 0,
    remark_ VARCHAR(255),
    created_user_ VARCHAR(20) NOT NULL,
    created_time_ DATETIME NOT NULL
) DEFAULT CHARSET = utf8mb4;

-- 设备认证码：Used_ 0 待使用、1 使用中、2 已停用
CREATE TABLE IF NOT EXISTS s_device_verify (
    UID_ INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    CorpNo_ VARCHAR(10) NOT NULL,
    UserCode_ VARCHAR(20) NOT NULL,
    MachineCode_ VARCHAR(100) NOT NULL,
    MachineName_ VARCHAR(50),
    VerifyCode_ VARCHAR(10),
    Used_ INT NOT NULL DEFAULT 0,
    FirstTime_ DATETIME,
    LastTime_ DATETIME,
    UNIQUE KEY uk_device_verify (UserCode_, MachineCode_)
) DEFAULT CHARSET = utf8mb4;

-- 角色在其权限代码之下各菜单可用的动作（未登记的菜单皆可用）
CREATE TABLE IF NOT EXISTS s_role_menu_blacklist (
    UID_ INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    role_code_ VARCHAR(30) NOT NULL,
    menu_code_ VARCHAR(50) NOT NULL,
    execute_ BIT NOT NULL DEFAULT 1,
    append_ BIT NOT NULL DEFAULT 1,
    modify_ BIT NOT NULL DEFAULT 1,
    delete_ BIT NOT NULL DEFAULT 1,
    final_ BIT NOT NULL DEFAULT 1,
    cancel_ BIT NOT NULL DEFAULT 1,
    recycle_ BIT NOT NULL DEFAULT 1,
    print_ BIT NOT NULL DEFAULT 1,
    output_ BIT NOT NULL DEFAULT 1,
    UNIQUE KEY uk_role_menu_blacklist (role_code_, menu_code_)
) DEFAULT CHARSET = utf8mb4;

-- 往来对象分类：代码每级 4 位（1001 客户、1002 供应商、1003 商品、1004 帐号、1005 部门）
CREATE TABLE IF NOT EXISTS s_objtype (
    UID_ INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    Code_ VARCHAR(40) NOT NULL,
    Name_ VARCHAR(50) NOT NULL,
    PCode_ VARCHAR(40),
    Level_ INT NOT NULL DEFAULT 0,
    Remark_ VARCHAR(100),
    UNIQUE KEY uk_objtype (Code_)
) DEFAULT CHARSET = utf8mb4;

-- 用户的往来对象授权，ObjCode_ 为 0000 时为所有对象
CREATE TABLE IF NOT EXISTS s_user_accredit (
    UID_ INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    CorpNo_ VARCHAR(10) NOT NULL,
    UserCode_ VARCHAR(20) NOT NULL,
    Tag_ VARCHAR(20) NOT NULL DEFAULT '',
    ObjCode_ VARCHAR(40) NOT NULL,
    KEY ix_user_accredit (CorpNo_, UserCode_)
) DEFAULT CHARSET = utf8mb4;

-- 职位档案
CREATE TABLE IF NOT EXISTS PhrPosition (
    UID_ INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    CorpNo_ VARCHAR(10) NOT NULL,
    Name_ VARCHAR(50) NOT NULL,
    Enable_ INT NOT NULL DEFAULT 1
) DEFAULT CHARSET = utf8mb4;

-- 薪资计算方案
CREATE TABLE IF NOT EXISTS SalaryCalculatePlan (
    UID_ INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    CorpNo_ VARCHAR(10) NOT NULL,
    Code_ VARCHAR(20) NOT NULL,
    Name_ VARCHAR(50) NOT NULL,
    Used_ INT NOT NULL DEFAULT 1
) DEFAULT CHARSET = utf8mb4;

-- 员工档案（新增帐号时由 QueueAccountToStaff 建立）
CREATE TABLE IF NOT EXISTS PhrStaff (
    UID_ INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    CorpNo_ VARCHAR(10) NOT NULL,
    Name_ VARCHAR(30) NOT NULL,
    Mobile_ VARCHAR(20),
    IDNumber_ VARCHAR(30),
    IDAddress_ VARCHAR(100),
    DeptCode_ VARCHAR(20),
    Position_ VARCHAR(50),
    CalculatePlan_ VARCHAR(20),
    EntryDate_ DATE,
    ChangeDate_ DATE,
    ContractEndDate_ DATE
) DEFAULT CHARSET = utf8mb4;

-- MySQL 脚本登记：pr_status_、status_ 为 SqlScriptPrStatus、SqlScriptStatus 的序号
CREATE TABLE IF NOT EXISTS sql_script (
    UID_ INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    sql_no_ VARCHAR(20),
    script_ TEXT NOT NULL,
    pr_status_ INT NOT NULL,
    status_ INT NOT NULL,
    remark_ VARCHAR(100),
    create_user_ VARCHAR(10) NOT NULL,
    execute_user_ VARCHAR(10),
    update_user_ VARCHAR(10) NOT NULL,
    create_time_ DATETIME NOT NULL,
    execute_time_ DATETIME,
    update_time_ DATETIME NOT NULL,
    version_ INT NOT NULL,
    KEY ix_create_time_status (create_time_, status_),
    UNIQUE KEY UK_sql (sql_no_)
) DEFAULT CHARSET = utf8mb4;

-- 用户的查询词：每次搜索菜单记一笔
CREATE TABLE IF NOT EXISTS s_user_query_word (
    UID_ INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    CorpNo_ VARCHAR(10) NOT NULL,
    UserCode_ VARCHAR(20) NOT NULL,
    QueryWord_ VARCHAR(50) NOT NULL,
    AppDate_ DATETIME NOT NULL,
    KEY ix_user (CorpNo_, UserCode_)
) DEFAULT CHARSET = utf8mb4;

-- 帐套开通的选购菜单（s_menus.OrderType_ 为 1 者），每个帐套每个菜单一行
CREATE TABLE IF NOT EXISTS s_menu_order (
    UID_ INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    CorpNo_ VARCHAR(10) NOT NULL,
    MenuCode_ VARCHAR(50) NOT NULL,
    AppUser_ VARCHAR(20) NOT NULL,
    AppDate_ DATETIME NOT NULL,
    UNIQUE KEY uk_menu_order (CorpNo_, MenuCode_)
) DEFAULT CHARSET = utf8mb4;

-- 系统版本日志：各语言 Language_（cn、en、tw、sg）的软件更新说明
CREATE TABLE IF NOT EXISTS s_software_update_log (
    UID_ INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    Title_ VARCHAR(100) NOT NULL,
    Description_ TEXT,
    Language_ VARCHAR(10) NOT NULL,
    ReleaseDate_ DATETIME NOT NULL,
    UpdateUser_ VARCHAR(20) NOT NULL,
    UpdateDate_ DATETIME NOT NULL,
    AppUser_ VARCHAR(20) NOT NULL,
    AppDate_ DATETIME NOT NULL,
    KEY ix_language (Language_, ReleaseDate_)
) DEFAULT CHARSET = utf8mb4;

-- 帐套收费标准（charge/TFrmCharges）
CREATE TABLE IF NOT EXISTS s_charge_standard (
    UID_ INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    CorpNo_ VARCHAR(10) NOT NULL,
    StartYM_ VARCHAR(6) NOT NULL COMMENT '起始年月 yyyyMM',
    PayStandard_ DECIMAL(18,2) NOT NULL DEFAULT 0 COMMENT '应缴标准',
    Tcoin_ DECIMAL(18,2) NOT NULL DEFAULT 0 COMMENT '应扣积分',
    Free_ BIT NOT NULL DEFAULT 0 COMMENT '免除',
    Final_ BIT NOT NULL DEFAULT 0 COMMENT '已按此标准扣费',
    Remark_ VARCHAR(255) NOT NULL DEFAULT '',
    AppUser_ VARCHAR(20) NOT NULL DEFAULT '',
    AppDate_ DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
    UpdateUser_ VARCHAR(20) NOT NULL DEFAULT '',
    UpdateDate_ DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
    UNIQUE KEY uk_corp_ym (CorpNo_, StartYM_)
) DEFAULT CHARSET = utf8mb4;

-- 帐套缴费记录（charge/TFrmInsteadPay、TFrmPayExamine）；Status_ 0 待审核、1 已生效、2 已作废
CREATE TABLE IF NOT EXISTS s_pay_record (
    UID_ INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    CorpNo_ VARCHAR(10) NOT NULL,
    PayDate_ DATE NOT NULL,
    PayProject_ INT NOT NULL DEFAULT 0,
    PayType_ INT NOT NULL DEFAULT 0 COMMENT 'TypeSet.getPayType 的键',
    PayMoney_ DECIMAL(18,2) NOT NULL DEFAULT 0 COMMENT '充值金额',
    PayTcoin_ DECIMAL(18,2) NOT NULL DEFAULT 0 COMMENT '兑换藤币',
    Status_ INT NOT NULL DEFAULT 0,
    Remark_ VARCHAR(255) NOT NULL DEFAULT '',
    AppUser_ VARCHAR(20) NOT NULL DEFAULT '',
    AppDate_ DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
    UpdateUser_ VARCHAR(20) NOT NULL DEFAULT '',
    UpdateDate_ DATETIME NULL,
    KEY ix_corp (CorpNo_, PayDate_)
) DEFAULT CHARSET = utf8mb4;

-- 帐套消费记录（charge/TFrmExpense、TFrmExpenseExamine）；Status_ 0 待审核、1 已生效、2 已作废
CREATE TABLE IF NOT EXISTS s_expense_record (
    UID_ INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    CorpNo_ VARCHAR(10) NOT NULL,
    ExpenseDate_ DATE NOT NULL,
    ExpenseProject_ INT NOT NULL DEFAULT 0 COMMENT 'TypeSet.getExpenseProject 的键',
    ExpenseTcoin_ DECIMAL(18,2) NOT NULL DEFAULT 0 COMMENT '消费藤币',
    Status_ INT NOT NULL DEFAULT 0,
    Remark_ VARCHAR(255) NOT NULL DEFAULT '',
    AppUser_ VARCHAR(20) NOT NULL DEFAULT '',
    AppDate_ DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
    UpdateUser_ VARCHAR(20) NOT NULL DEFAULT '',
    UpdateDate_ DATETIME NULL,
    KEY ix_corp (CorpNo_, ExpenseDate_)
) DEFAULT CHARSET = utf8mb4;

-- 平台费用单（charge/TFrmExpenseNew）单头：status_ 为 TBStatusEnum、expense_project_ 与 record_type_ 为 ExpenserecordHEntity 各枚举的序号
CREATE TABLE IF NOT EXISTS s_expenserecord_h (
    UID_ INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    tb_no_ VARCHAR(20) NOT NULL,
    tb_date_ DATE NOT NULL,
    cus_corp_no_ VARCHAR(10) NOT NULL,
    expense_project_ INT NOT NULL DEFAULT 0,
    amount_ DECIMAL(18,2) NOT NULL DEFAULT 0,
    integral_ DECIMAL(18,2) NOT NULL DEFAULT 0,
    status_ INT NOT NULL DEFAULT 0,
    record_type_ INT NOT NULL DEFAULT 0,
    expense_standard_ym_ VARCHAR(6) NOT NULL DEFAULT '',
    to_bill_ INT NOT NULL DEFAULT 0,
    bill_no_ VARCHAR(20) NOT NULL DEFAULT '',
    to_acc_ INT NOT NULL DEFAULT 0,
    to_acc_no_ VARCHAR(20) NOT NULL DEFAULT '',
    remark_ VARCHAR(255) NOT NULL DEFAULT '',
    create_user_ VARCHAR(20) NOT NULL DEFAULT '',
    create_time_ DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
    update_user_ VARCHAR(20) NOT NULL DEFAULT '',
    update_time_ DATETIME NULL,
    UNIQUE KEY uk_tb_no (tb_no_),
    KEY ix_corp (cus_corp_no_, tb_date_)
) DEFAULT CHARSET = utf8mb4;

-- 平台费用单单身：各笔使用明细，finish_ 为已消费否
CREATE TABLE IF NOT EXISTS s_expenserecord_b (
    UID_ INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    tb_no_ VARCHAR(20) NOT NULL,
    it_ INT NOT NULL,
    bill_date_ DATE NULL,
    subject_ VARCHAR(100) NOT NULL DEFAULT '',
    amount_ DECIMAL(18,2) NOT NULL DEFAULT 0,
    integral_ DECIMAL(18,2) NOT NULL DEFAULT 0,
    finish_ TINYINT(1) NOT NULL DEFAULT 0,
    remark_ VARCHAR(255) NOT NULL DEFAULT '',
    UNIQUE KEY uk_tb_it (tb_no_, it_)
) DEFAULT CHARSET = utf8mb4;

-- 更新申请：status_ 为 UpdateServerStatusEnum 的序号，各服务器旗标为是否更新该服务器
CREATE TABLE IF NOT EXISTS s_apply_update_server (
    UID_ INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    corp_no_ VARCHAR(10) NOT NULL,
    update_no_ VARCHAR(20) NOT NULL,
    sql_no_ VARCHAR(20),
    status_ INT NOT NULL,
    title_ VARCHAR(100) NOT NULL,
    csp_ BIT,
    app_ BIT,
    job_ BIT,
    oss_ BIT,
    war_ BIT,
    fail_count_ INT,
    opera_time_ DATETIME,
    remark_ VARCHAR(100),
    message_ VARCHAR(1000),
    create_user_ VARCHAR(10) NOT NULL,
    create_time_ DATETIME NOT NULL,
    update_user_ VARCHAR(10) NOT NULL,
    update_time_ DATETIME NOT NULL,
    KEY IDX_corp_time_status (corp_no_, create_time_, status_),
    UNIQUE KEY UK_corp_update (corp_no_, update_no_)
) DEFAULT CHARSET = utf8mb4;

-- Excel 导入记录（ImportFileEntity）
CREATE TABLE IF NOT EXISTS s_import_file (
    UID_ INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    CorpNo_ VARCHAR(10) NOT NULL,
    MenuCode_ VARCHAR(50) NOT NULL,
    FuncCode_ VARCHAR(50) NOT NULL,
    FileName_ VARCHAR(200) NOT NULL,
    Total_ INT NOT NULL DEFAULT 0,
    Success_ INT NOT NULL DEFAULT 0,
    AppUser_ VARCHAR(20) NOT NULL,
    AppDate_ DATETIME NOT NULL
) DEFAULT CHARSET = utf8mb4;

-- 系统报表：FileType_ 0 远程、1 本地PDF
CREATE TABLE IF NOT EXISTS ReportList (
    UID_ INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    CorpNo_ VARCHAR(10) NOT NULL,
    Code_ VARCHAR(30) NOT NULL,
    Class_ VARCHAR(100) NOT NULL,
    FileName_ VARCHAR(100) NOT NULL,
    FileType_ INT NOT NULL DEFAULT 0,
    ReportName_ VARCHAR(50),
    PageName_ VARCHAR(30),
    Width_ DOUBLE,
    Height_ DOUBLE,
    Public_ BIT NOT NULL DEFAULT 0,
    Remark_ VARCHAR(255),
    UpdateUser_ VARCHAR(20),
    UpdateDate_ DATETIME,
    UNIQUE KEY uk_report (Class_, FileName_, FileType_)
) DEFAULT CHARSET = utf8mb4;

-- 帐套使用的报表
CREATE TABLE IF NOT EXISTS ReportUsed (
    UID_ INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    CorpNo_ VARCHAR(10) NOT NULL,
    RptCode_ VARCHAR(30) NOT NULL,
    UNIQUE KEY uk_report_used (CorpNo_, RptCode_)
) DEFAULT CHARSET = utf8mb4;

-- 单据的附件（site.obvoro.common.core.other.FrmUploadFile）：文件存于 MongoOSS，名为 FileName_
CREATE TABLE IF NOT EXISTS s_file_attach (
    UID_ INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    CorpNo_ VARCHAR(10) NOT NULL,
    FormId_ VARCHAR(50) NOT NULL,
    TBNo_ VARCHAR(30) NOT NULL,
    Name_ VARCHAR(100) NOT NULL,
    FileName_ VARCHAR(255) NOT NULL,
    Size_ INT NOT NULL DEFAULT 0,
    AppUser_ VARCHAR(20) NOT NULL DEFAULT '',
    AppDate_ DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
    KEY ix_tb (FormId_, TBNo_)
) DEFAULT CHARSET = utf8mb4;

-- 部门（DeptEntity）：Positions_ 为以逗号分隔的职位；Code_ 每级 4 位（一级 8 位），fleet_ 为车队，
-- affiliated_type_ 为车队经营类型（DeptEntity.AffiliatedType 的序号），*_acc_code_ 为部门科目
CREATE TABLE IF NOT EXISTS s_dept (
    UID_ INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    CorpNo_ VARCHAR(10) NOT NULL,
    Code_ VARCHAR(20) NOT NULL,
    Name_ VARCHAR(50) NOT NULL,
    Positions_ VARCHAR(200),
    Remark_ VARCHAR(100),
    Disable_ BIT NOT NULL DEFAULT 0,
    Depute_ BIT DEFAULT 0,
    fleet_ BIT DEFAULT 0,
    EfficiencyCoefficient_ DECIMAL(18,4) DEFAULT 1,
    contacts_ VARCHAR(30),
    phone_num_ VARCHAR(20),
    affiliated_type_ INT,
    Assignee_ VARCHAR(20),
    dr_acc_code_ VARCHAR(20),
    cr_pension_code_ VARCHAR(20),
    cr_unemployment_code_ VARCHAR(20),
    cr_medical_code_ VARCHAR(20),
    cr_birth_code_ VARCHAR(20),
    cr_injury_code_ VARCHAR(20),
    cr_housing_code_ VARCHAR(20),
    AppUser_ VARCHAR(20),
    AppDate_ DATETIME,
    UpdateUser_ VARCHAR(20),
    UpdateDate_ DATETIME,
    UNIQUE KEY uk_dept (CorpNo_, Code_)
) DEFAULT CHARSET = utf8mb4;

-- 外发加工单单身（TAppProcDepute）：外发给部门 DeptCode_ 的商品、数量与单价
CREATE TABLE IF NOT EXISTS t_procdepute_b (
    UID_ INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    CorpNo_ VARCHAR(10) NOT NULL,
    TBNo_ VARCHAR(20) NOT NULL,
    It_ INT NOT NULL,
    TBDate_ DATE NOT NULL,
    DeptCode_ VARCHAR(20) NOT NULL,
    PartCode_ VARCHAR(30) NOT NULL,
    Desc_ VARCHAR(100),
    Spec_ VARCHAR(100),
    Unit_ VARCHAR(10),
    Num_ DECIMAL(18,4) NOT NULL DEFAULT 0,
    OriUP_ DECIMAL(18,4) NOT NULL DEFAULT 0,
    Remark_ VARCHAR(100),
    KEY ix_procdepute_dept (CorpNo_, DeptCode_, TBDate_)
) DEFAULT CHARSET = utf8mb4;

-- 个人工作日报（WorkReportInfoEntity）：Status_ 0 草稿、1 发布
CREATE TABLE IF NOT EXISTS s_work_report (
    UID_ INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    CorpNo_ VARCHAR(10) NOT NULL,
    Code_ VARCHAR(20) NOT NULL,
    UserCode_ VARCHAR(20) NOT NULL,
    UserName_ VARCHAR(50) NOT NULL,
    DeptName_ VARCHAR(50),
    CompletedWork_ TEXT NOT NULL,
    UnfinishedWork_ TEXT,
    CoordinateWork_ TEXT,
    Status_ INT NOT NULL DEFAULT 0,
    FilingDate_ DATETIME NOT NULL,
    AppDate_ DATETIME NOT NULL,
    UNIQUE KEY uk_work_report (CorpNo_, Code_)
) DEFAULT CHARSET = utf8mb4;

-- 第三方支付流水（TAppPayLog）：Platform_ 0 公众号、1 微信、2 支付宝，Status_ 0 预付款、1 成功、2 失败
CREATE TABLE IF NOT EXISTS s_paylog (
    UID_ INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    CorpNo_ VARCHAR(10) NOT NULL,
    UserCode_ VARCHAR(20) NOT NULL,
    TradeNo_ VARCHAR(50) NOT NULL,
    Fee_ DECIMAL(18,2) NOT NULL DEFAULT 0,
    Body_ VARCHAR(100) NOT NULL DEFAULT '',
    OpenId_ VARCHAR(50) NOT NULL DEFAULT '',
    Platform_ INT NOT NULL DEFAULT 0,
    Status_ INT NOT NULL DEFAULT 0,
    MchId_ VARCHAR(50) NOT NULL DEFAULT '',
    TransactionId_ VARCHAR(50) NOT NULL DEFAULT '',
    Attach_ VARCHAR(50) NOT NULL DEFAULT '',
    AppDate_ DATETIME NOT NULL,
    UNIQUE KEY uk_trade (TradeNo_),
    KEY ix_date (AppDate_)
) DEFAULT CHARSET = utf8mb4;

-- 测试方案（TestProgramEntity）：used_ 为 UsedEnum 的序号
CREATE TABLE IF NOT EXISTS s_test_program (
    UID_ INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    CorpNo_ VARCHAR(10) NOT NULL,
    test_no_ VARCHAR(20) NOT NULL,
    title_ VARCHAR(100) NOT NULL,
    group_ VARCHAR(50),
    level_ VARCHAR(10),
    used_ INT NOT NULL DEFAULT 0,
    create_user_ VARCHAR(20) NOT NULL,
    create_time_ DATETIME NOT NULL,
    update_user_ VARCHAR(20) NOT NULL,
    update_time_ DATETIME NOT NULL,
    UNIQUE KEY uk_test_program (CorpNo_, test_no_)
) DEFAULT CHARSET = utf8mb4;

-- 测试计划（TestPlanInfoEntity）
CREATE TABLE IF NOT EXISTS s_test_plan_info (
    UID_ INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    CorpNo_ VARCHAR(10) NOT NULL,
    test_no_ VARCHAR(20) NOT NULL,
    test_it_ INT NOT NULL,
    test_obj_ VARCHAR(100) NOT NULL,
    title_ VARCHAR(200) NOT NULL,
    used_ INT NOT NULL DEFAULT 0,
    create_user_ VARCHAR(20) NOT NULL,
    create_time_ DATETIME NOT NULL,
    update_user_ VARCHAR(20) NOT NULL,
    update_time_ DATETIME NOT NULL,
    UNIQUE KEY uk_test_plan_info (CorpNo_, test_no_, test_it_)
) DEFAULT CHARSET = utf8mb4;

-- 测试方案的执行（TestProgramExecEntity）与其中各计划的结果（TestPlanExecEntity）：status_ 0 测试中、1 通过、2 异常
CREATE TABLE IF NOT EXISTS s_test_program_exec (
    UID_ INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    CorpNo_ VARCHAR(10) NOT NULL,
    test_no_ VARCHAR(20) NOT NULL,
    it_ INT NOT NULL,
    test_version_ VARCHAR(20),
    status_ INT NOT NULL DEFAULT 0,
    remark_ VARCHAR(200),
    start_time_ DATETIME NOT NULL,
    end_time_ DATETIME,
    create_user_ VARCHAR(20) NOT NULL,
    UNIQUE KEY uk_test_program_exec (CorpNo_, test_no_, it_)
) DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS s_test_plan_exec (
    UID_ INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    CorpNo_ VARCHAR(10) NOT NULL,
    test_no_ VARCHAR(20) NOT NULL,
    test_it_ INT NOT NULL,
    it_ INT NOT NULL,
    status_ INT NOT NULL DEFAULT 0,
    remark_ VARCHAR(200),
    start_time_ DATETIME NOT NULL,
    end_time_ DATETIME,
    create_user_ VARCHAR(20) NOT NULL,
    UNIQUE KEY uk_test_plan_exec (CorpNo_, test_no_, test_it_, it_)
) DEFAULT CHARSET = utf8mb4;

-- AI 问答的问题（QuestionEntity）与答案（AnswerEntity）：question_type_、answer_type_、used_ 为其枚举的序号
CREATE TABLE IF NOT EXISTS s_ai_question (
    UID_ INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    corp_no_ VARCHAR(10) NOT NULL,
    question_type_ INT NOT NULL DEFAULT 0,
    question_ VARCHAR(500) NOT NULL,
    create_user_ VARCHAR(20) NOT NULL,
    create_time_ DATETIME NOT NULL,
    update_user_ VARCHAR(20) NOT NULL,
    update_time_ DATETIME NOT NULL
) DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS s_ai_answer (
    UID_ INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    question_id_ INT NOT NULL,
    answer_type_ INT NOT NULL DEFAULT 0,
    command_class_ VARCHAR(50),
    answer_ TEXT,
    weight_ INT NOT NULL DEFAULT 0,
    used_ INT NOT NULL DEFAULT 1,
    create_user_ VARCHAR(20) NOT NULL,
    create_time_ DATETIME NOT NULL,
    update_user_ VARCHAR(20) NOT NULL,
    update_time_ DATETIME NOT NULL
) DEFAULT CHARSET = utf8mb4;

-- 事后回复记录（LaterResponseEntity）
CREATE TABLE IF NOT EXISTS s_later_response (
    UID_ INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    corp_no_ VARCHAR(10) NOT NULL,
    code_ VARCHAR(20) NOT NULL,
    user_question_ TEXT NOT NULL,
    question_id_ VARCHAR(50) NOT NULL,
    asker_user_code_ VARCHAR(10) NOT NULL,
    ai_code_ VARCHAR(10) NOT NULL,
    answer_id_ VARCHAR(50),
    response_time_ DATETIME,
    remark_ VARCHAR(100),
    update_user_ VARCHAR(10) NOT NULL,
    update_time_ DATETIME NOT NULL,
    create_user_ VARCHAR(10) NOT NULL,
    create_time_ DATETIME NOT NULL,
    version_ INT DEFAULT 0,
    KEY uk_corp_code_ (corp_no_, code_)
) DEFAULT CHARSET = utf8mb4;

-- 司机资料（物流版）：司机帐号及其电话
CREATE TABLE IF NOT EXISTS fpl_driver_details (
    UID_ INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    corp_no_ VARCHAR(10) NOT NULL,
    driver_user_code_ VARCHAR(20) NOT NULL,
    driver_name_ VARCHAR(30),
    phone_num_ VARCHAR(20),
    UNIQUE KEY uk_driver (corp_no_, driver_user_code_)
) DEFAULT CHARSET = utf8mb4;

-- 帐套的藤币消费记录（TAppVipPayTB）：Type_ 0 充值、1 发送短信、2 其它消费
CREATE TABLE IF NOT EXISTS s_vip_pay_tb (
    UID_ INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    CorpNo_ VARCHAR(10) NOT NULL,
    Date_ DATETIME NOT NULL,
    Type_ INT NOT NULL DEFAULT 0,
    Amount_ DECIMAL(18,2) NOT NULL DEFAULT 0,
    Remark_ VARCHAR(255) NOT NULL DEFAULT '',
    AppUser_ VARCHAR(20) NOT NULL,
    AppDate_ DATETIME NOT NULL,
    KEY ix_corp_date (CorpNo_, Date_)
) DEFAULT CHARSET = utf8mb4;

-- 二维码（QRCodeEntity）：Url_ 为扫码后转向的地址
CREATE TABLE IF NOT EXISTS s_qrcode (
    UID_ INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    Code_ VARCHAR(30) NOT NULL,
    CorpNo_ VARCHAR(10) NOT NULL,
    Name_ VARCHAR(50),
    Class_ VARCHAR(30),
    Data_ TEXT,
    Url_ VARCHAR(255) NOT NULL DEFAULT '',
    ExpirationTime_ DATETIME,
    IsLong_ BIT NOT NULL DEFAULT 0,
    Remark_ VARCHAR(255),
    AppDate_ DATETIME NOT NULL,
    UNIQUE KEY uk_code (Code_)
) DEFAULT CHARSET = utf8mb4;

-- 客户端的各版本（SvrInstall）：AppCode_ 如 vine-android-standard，Remark_ 为更新说明，PRemark_ 为应用介绍，
-- Custom_ 为定制版，Update_ 为须重新安装，IncUpdate_ 为增量更新
CREATE TABLE IF NOT EXISTS s_client_version (
    UID_ INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    AppCode_ VARCHAR(50) NOT NULL,
    Version_ VARCHAR(20) NOT NULL,
    Size_ VARCHAR(20) NOT NULL DEFAULT '',
    LogoUrl_ VARCHAR(255) NOT NULL DEFAULT '',
    DownloadUrl_ VARCHAR(255) NOT NULL DEFAULT '',
    Remark_ VARCHAR(500) NOT NULL DEFAULT '',
    PRemark_ VARCHAR(500) NOT NULL DEFAULT '',
    Custom_ BIT NOT NULL DEFAULT 0,
    Update_ BIT NOT NULL DEFAULT 0,
    IncUpdate_ BIT NOT NULL DEFAULT 0,
    AppDate_ DATETIME NOT NULL,
    UNIQUE KEY uk_app_version (AppCode_, Version_)
) DEFAULT CHARSET = utf8mb4;

-- 各行业的商品大类（系统参数）
CREATE TABLE IF NOT EXISTS s_part_class1 (
    UID_ INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    Industry_ VARCHAR(50) NOT NULL,
    Code_ VARCHAR(20) NOT NULL,
    Name_ VARCHAR(50) NOT NULL,
    Class1Logo_ VARCHAR(255),
    UpdateUser_ VARCHAR(20) NOT NULL,
    UpdateDate_ DATETIME NOT NULL,
    AppUser_ VARCHAR(20) NOT NULL,
    AppDate_ DATETIME NOT NULL,
    UNIQUE KEY uk_part_class1 (Industry_, Code_)
) DEFAULT CHARSET = utf8mb4;

-- 商品大类的属性名称（SvrClassAttr）：ClassCode_ 为 s_part_class1 的大类代码
CREATE TABLE IF NOT EXISTS s_class_attr (
    UID_ INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    Code_ VARCHAR(30) NOT NULL,
    ClassCode_ VARCHAR(20) NOT NULL,
    Name_ VARCHAR(50) NOT NULL,
    Remark_ VARCHAR(255),
    UpdateUser_ VARCHAR(20) NOT NULL,
    UpdateDate_ DATETIME NOT NULL,
    AppUser_ VARCHAR(20) NOT NULL,
    AppDate_ DATETIME NOT NULL,
    UNIQUE KEY uk_class_attr (Code_)
) DEFAULT CHARSET = utf8mb4;

-- 客户端应用（SvrClientManage）：SupportOS_ 0 Android、1 iOS、2 Windows；CustomCorpNo_ 非空为该帐套的客制应用；
-- LogoUrl_ 为存于文件存储（MongoDB）的图标
CREATE TABLE IF NOT EXISTS s_client_app (
    UID_ INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    AppCode_ VARCHAR(50) NOT NULL,
    Name_ VARCHAR(50) NOT NULL,
    Remark_ VARCHAR(500) NOT NULL DEFAULT '',
    SupportOS_ INT NOT NULL DEFAULT 0,
    LogoUrl_ VARCHAR(255) NOT NULL DEFAULT '',
    CustomCorpNo_ VARCHAR(10) NOT NULL DEFAULT '',
    AppUser_ VARCHAR(20) NOT NULL,
    CreateDate_ DATETIME NOT NULL,
    UNIQUE KEY uk_app (AppCode_)
) DEFAULT CHARSET = utf8mb4;

-- 员工资料（PhrEntity）：WorkStatus_ 0 未入职、1 在职中、2 已离职
CREATE TABLE IF NOT EXISTS p_phr (
    UID_ INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    CorpNo_ VARCHAR(10) NOT NULL,
    Code_ VARCHAR(20) NOT NULL,
    Name_ VARCHAR(30) NOT NULL,
    Position_ VARCHAR(30) NOT NULL DEFAULT '',
    DeptName_ VARCHAR(50) NOT NULL DEFAULT '',
    Mobile_ VARCHAR(20) NOT NULL DEFAULT '',
    EntryDate_ DATE,
    WorkStatus_ INT NOT NULL DEFAULT 1,
    UNIQUE KEY uk_phr (CorpNo_, Code_)
) DEFAULT CHARSET = utf8mb4;

-- 员工领用的物品（SvrChargeInfo）：HCode_ 为领用员工的工号，IsSerialNumber_ 为 1 时须归还
CREATE TABLE IF NOT EXISTS s_charge_info (
    UID_ INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    CorpNo_ VARCHAR(10) NOT NULL,
    HCode_ VARCHAR(20) NOT NULL,
    WareName_ VARCHAR(100) NOT NULL,
    WareSpec_ VARCHAR(100) NOT NULL DEFAULT '',
    Stock_ DECIMAL(18,4) NOT NULL DEFAULT 0,
    Unit_ VARCHAR(10) NOT NULL DEFAULT '',
    IsSerialNumber_ BIT NOT NULL DEFAULT 0,
    OutDate_ DATETIME NOT NULL,
    Remark_ VARCHAR(255) NOT NULL DEFAULT '',
    KEY ix_corp_hcode (CorpNo_, HCode_)
) DEFAULT CHARSET = utf8mb4;

-- 个人通讯录（AddressBookEntity）：owner_ 为所属用户，source_ 0 手工录入、1 系统用户、2 名片识别，type_ 0 同事、1 客户、2 供应商、3 其它
CREATE TABLE IF NOT EXISTS s_address_book (
    UID_ INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    CorpNo_ VARCHAR(10) NOT NULL,
    owner_ VARCHAR(20) NOT NULL,
    name_ VARCHAR(30) NOT NULL,
    contact_ VARCHAR(30) NOT NULL,
    user_code_ VARCHAR(20) NOT NULL DEFAULT '',
    corp_name_ VARCHAR(50) NOT NULL DEFAULT '',
    source_ INT NOT NULL DEFAULT 0,
    type_ INT NOT NULL DEFAULT 0,
    remark_ VARCHAR(255) NOT NULL DEFAULT '',
    create_time_ DATETIME NOT NULL,
    KEY ix_owner (CorpNo_, owner_)
) DEFAULT CHARSET = utf8mb4;

-- 系统名词（doc/FrmDocWordManage）：UID_ 为名词ID
CREATE TABLE IF NOT EXISTS s_doc_word (
    UID_ INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    name_ VARCHAR(50) NOT NULL,
    desc_ TEXT,
    create_user_ VARCHAR(20) NOT NULL,
    create_time_ DATETIME NOT NULL,
    update_user_ VARCHAR(20) NOT NULL,
    update_time_ DATETIME NOT NULL,
    UNIQUE KEY uk_doc_word (name_)
) DEFAULT CHARSET = utf8mb4;

-- 任务项目（IssueProjectEntity）：status_ 为 UsedEnum 的序号，type_ 为 IssueProjectTypes 的序号，status_N_ 为任务状态 N 是否启用
CREATE TABLE IF NOT EXISTS s_issue_project (
    UID_ INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    CorpNo_ VARCHAR(10) NOT NULL,
    code_ VARCHAR(20) NOT NULL,
    name_ VARCHAR(100) NOT NULL,
    status_ INT NOT NULL DEFAULT 0,
    type_ INT NOT NULL DEFAULT 0,
    sort_ DOUBLE NOT NULL DEFAULT 0,
    remark_ VARCHAR(255),
    status_0_ TINYINT NOT NULL DEFAULT 1,
    status_1_ TINYINT NOT NULL DEFAULT 1,
    status_2_ TINYINT NOT NULL DEFAULT 1,
    status_3_ TINYINT NOT NULL DEFAULT 1,
    status_4_ TINYINT NOT NULL DEFAULT 1,
    status_5_ TINYINT NOT NULL DEFAULT 1,
    status_6_ TINYINT NOT NULL DEFAULT 1,
    status_7_ TINYINT NOT NULL DEFAULT 1,
    create_user_ VARCHAR(20),
    create_time_ DATETIME,
    UNIQUE KEY uk_issue_project (CorpNo_, code_)
) DEFAULT CHARSET = utf8mb4;

-- 任务项目与用户的绑定（FrmIssueProjectUserManage 的页面设置所用的表）
CREATE TABLE IF NOT EXISTS s_issue_project_user (
    UID_ INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    CorpNo_ VARCHAR(10) NOT NULL,
    code_ VARCHAR(20) NOT NULL,
    user_code_ VARCHAR(20) NOT NULL,
    UNIQUE KEY uk_issue_project_user (CorpNo_, code_, user_code_)
) DEFAULT CHARSET = utf8mb4;

-- 菜单与模组的文档（doc/FrmDocMenuManage）：status_ 为 DocMenuStatus 的序号
CREATE TABLE IF NOT EXISTS s_doc_menu (
    UID_ INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    corp_no_ VARCHAR(10) NOT NULL,
    code_ VARCHAR(50) NOT NULL,
    it_ INT NOT NULL,
    title_ VARCHAR(100) NOT NULL,
    content_ TEXT,
    sort_ INT NOT NULL DEFAULT 0,
    status_ INT NOT NULL DEFAULT 0,
    allow_public_ BIT NOT NULL DEFAULT 0,
    public_ BIT NOT NULL DEFAULT 0,
    create_user_ VARCHAR(20) NOT NULL,
    create_time_ DATETIME NOT NULL,
    update_user_ VARCHAR(20) NOT NULL,
    update_time_ DATETIME NOT NULL,
    UNIQUE KEY uk_doc_menu (corp_no_, code_, it_)
) DEFAULT CHARSET = utf8mb4;

-- 远程打印授权 Token（SvrMyPrinterInfo）与已连接的打印设备的打印机（SvrSendPrint）
CREATE TABLE IF NOT EXISTS s_printer_token (
    UID_ INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    CorpNo_ VARCHAR(10) NOT NULL,
    UserCode_ VARCHAR(20) NOT NULL,
    Token_ VARCHAR(32) NOT NULL,
    MachineCode_ VARCHAR(100),
    Computer_ VARCHAR(50),
    Permissions_ VARCHAR(50),
    Remark_ VARCHAR(100),
    AppDate_ DATETIME NOT NULL,
    UNIQUE KEY uk_printer_token (Token_)
) DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS s_print_machine (
    UID_ INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    CorpNo_ VARCHAR(10) NOT NULL,
    MachineCode_ VARCHAR(100) NOT NULL,
    MachineName_ VARCHAR(50) NOT NULL,
    PrintName_ VARCHAR(100) NOT NULL,
    UNIQUE KEY uk_print_machine (CorpNo_, MachineCode_, PrintName_)
) DEFAULT CHARSET = utf8mb4;

-- 菜单权限申请：apply_status_ 为 MenuProcApplyEntity.ApplyStatusEnum 的序号（申请中、已同意、已拒绝、已撤销）
CREATE TABLE IF NOT EXISTS s_menu_proc_apply (
    UID_ INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    tb_no_ VARCHAR(20) NOT NULL,
    corp_no_ VARCHAR(10) NOT NULL,
    app_user_ VARCHAR(20) NOT NULL,
    app_date_ DATETIME NOT NULL,
    menu_code_ VARCHAR(50) NOT NULL,
    apply_status_ INT NOT NULL DEFAULT 0,
    execute_ BIT NOT NULL DEFAULT 1,
    append_ BIT NOT NULL DEFAULT 0,
    modify_ BIT NOT NULL DEFAULT 0,
    delete_ BIT NOT NULL DEFAULT 0,
    final_ BIT NOT NULL DEFAULT 0,
    cancel_ BIT NOT NULL DEFAULT 0,
    recycle_ BIT NOT NULL DEFAULT 0,
    print_ BIT NOT NULL DEFAULT 0,
    output_ BIT NOT NULL DEFAULT 0,
    check_user_ VARCHAR(20) NOT NULL DEFAULT '',
    check_date_ DATETIME,
    remark_ VARCHAR(255) NOT NULL DEFAULT '',
    UNIQUE KEY uk_menu_proc_apply (tb_no_)
) DEFAULT CHARSET = utf8mb4;

-- 币别：帐套 CorpNo_ 的币别，Default_ 为默认币别
CREATE TABLE IF NOT EXISTS CurrencyH (
    UID_ INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    CorpNo_ VARCHAR(10) NOT NULL,
    Code_ VARCHAR(10) NOT NULL,
    Name_ VARCHAR(30) NOT NULL DEFAULT '',
    Point_ INT NOT NULL DEFAULT 2,
    Disable_ BIT NOT NULL DEFAULT 0,
    Default_ BIT NOT NULL DEFAULT 0,
    Remark_ VARCHAR(255) NOT NULL DEFAULT '',
    NewRate_ DECIMAL(18, 6) NOT NULL DEFAULT 0,
    UNIQUE KEY uk_currencyh (CorpNo_, Code_)
) DEFAULT CHARSET = utf8mb4;

-- 菜单关连（menus/forms/FrmModuleLink）：模组 ModuleCode_ 下显示的相关菜单
CREATE TABLE IF NOT EXISTS s_module_link (
    UID_ INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    ModuleCode_ VARCHAR(50) NOT NULL,
    MenuCode_ VARCHAR(50) NOT NULL,
    MenuName_ VARCHAR(50) NOT NULL,
    It_ INT NOT NULL DEFAULT 0,
    Remark_ VARCHAR(255),
    UpdateUser_ VARCHAR(20) NOT NULL,
    UpdateDate_ DATETIME NOT NULL,
    AppUser_ VARCHAR(20) NOT NULL,
    AppDate_ DATETIME NOT NULL,
    UNIQUE KEY uk_module_link (ModuleCode_, MenuCode_)
) DEFAULT CHARSET = utf8mb4;

-- 帐号挂靠的部门
CREATE TABLE IF NOT EXISTS s_user_dept_link (
    UID_ INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    CorpNo_ VARCHAR(10) NOT NULL,
    UserCode_ VARCHAR(20) NOT NULL,
    LinkDeptCode_ VARCHAR(20) NOT NULL,
    UNIQUE KEY uk_user_dept_link (CorpNo_, UserCode_, LinkDeptCode_)
) DEFAULT CHARSET = utf8mb4;

-- 定制菜单绑定的帐套（menus/forms/FrmBindMenu）
CREATE TABLE IF NOT EXISTS s_menu_special (
    UID_ INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    CorpNo_ VARCHAR(10) NOT NULL,
    MenuCode_ VARCHAR(50) NOT NULL,
    AppUser_ VARCHAR(20) NOT NULL,
    AppDate_ DATETIME NOT NULL,
    UNIQUE KEY uk_menu_special (CorpNo_, MenuCode_)
) DEFAULT CHARSET = utf8mb4;

-- 自动预警的项目：ProcCode_ 为订阅所需的权限代码
CREATE TABLE IF NOT EXISTS s_mail_project (
    UID_ INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    Project_ VARCHAR(50) NOT NULL,
    Subject_ VARCHAR(100) NOT NULL,
    ProcCode_ VARCHAR(50) NOT NULL,
    UNIQUE KEY uk_mail_project (Project_)
) DEFAULT CHARSET = utf8mb4;

-- 各用户订阅的自动预警项目
CREATE TABLE IF NOT EXISTS s_mail_subscribe (
    UID_ INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    CorpNo_ VARCHAR(10) NOT NULL,
    UserCode_ VARCHAR(20) NOT NULL,
    Project_ VARCHAR(50) NOT NULL,
    UNIQUE KEY uk_mail_subscribe (CorpNo_, UserCode_, Project_)
) DEFAULT CHARSET = utf8mb4;

-- 远程打印的报表数据：Data_ 为数据集（表头与各行）的 JSON
CREATE TABLE IF NOT EXISTS s_remote_print (
    UID_ INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    CorpNo_ VARCHAR(10) NOT NULL,
    RptId_ VARCHAR(50) NOT NULL,
    Data_ TEXT NOT NULL,
    UNIQUE KEY uk_remote_print (CorpNo_, RptId_)
) DEFAULT CHARSET = utf8mb4;

-- 商城店铺：帐套 corp_no_ 在平台 platform_（OrderChannel 名称）的店铺，status_ 为 ShopStatus 序号，sort_ 为显示次序（空者最后）
CREATE TABLE IF NOT EXISTS s_link_shop (
    UID_ INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    corp_no_ VARCHAR(10) NOT NULL,
    shop_code_ VARCHAR(20) NOT NULL,
    platform_ VARCHAR(30) NOT NULL DEFAULT '',
    owner_id_ VARCHAR(50) NOT NULL DEFAULT '',
    shop_name_ VARCHAR(100) NOT NULL DEFAULT '',
    status_ INT NOT NULL DEFAULT 0,
    margin_ DECIMAL(18, 2) NOT NULL DEFAULT 0,
    withdrawal_fee_ DECIMAL(18, 4) NOT NULL DEFAULT 0,
    sort_ INT NULL,
    remark_ VARCHAR(255) NOT NULL DEFAULT '',
    UNIQUE KEY uk_link_shop (corp_no_, shop_code_)
) DEFAULT CHARSET = utf8mb4;

-- 商城店铺的收支汇总
CREATE TABLE IF NOT EXISTS s_link_shop_balance (
    UID_ INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    corp_no_ VARCHAR(10) NOT NULL,
    shop_code_ VARCHAR(20) NOT NULL,
    total_amount_ DECIMAL(18, 2) NOT NULL DEFAULT 0,
    offline_amount_ DECIMAL(18, 2) NOT NULL DEFAULT 0,
    online_amount_ DECIMAL(18, 2) NOT NULL DEFAULT 0,
    withdrawal_ DECIMAL(18, 2) NOT NULL DEFAULT 0,
    balance_ DECIMAL(18, 2) NOT NULL DEFAULT 0,
    UNIQUE KEY uk_link_shop_balance (corp_no_, shop_code_)
) DEFAULT CHARSET = utf8mb4;

-- 商城店铺的提现单，status_ 为 BalanceStatus 序号
CREATE TABLE IF NOT EXISTS s_link_shop_withdrawal (
    UID_ INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    corp_no_ VARCHAR(10) NOT NULL,
    shop_code_ VARCHAR(20) NOT NULL,
    order_sn_ VARCHAR(30) NOT NULL,
    amount_ DECIMAL(18, 2) NOT NULL DEFAULT 0,
    fee_ DECIMAL(18, 2) NOT NULL DEFAULT 0,
    status_ INT NOT NULL DEFAULT 0,
    remark_ VARCHAR(255) NOT NULL DEFAULT '',
    app_date_ DATETIME NOT NULL,
    UNIQUE KEY uk_link_shop_withdrawal (order_sn_)
) DEFAULT CHARSET = utf8mb4;

-- 工单（IssueApplyTotalEntity）：status_ 为 ApplyStatusEnum 的序号，type_ 为 ApplyTaskTypeEnum 的序号，apply_ 为需求工单
CREATE TABLE IF NOT EXISTS s_issue_apply_total (
    UID_ INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    CorpNo_ VARCHAR(10) NOT NULL,
    apply_no_ VARCHAR(20) NOT NULL,
    title_ VARCHAR(200) NOT NULL,
    description_ TEXT,
    status_ INT NOT NULL DEFAULT 0,
    type_ INT NOT NULL DEFAULT 0,
    urgency_ VARCHAR(10),
    level_ VARCHAR(10),
    project_ VARCHAR(20),
    apply_user_ VARCHAR(30),
    apply_dept_ VARCHAR(50) NOT NULL DEFAULT '',
    apply_date_ DATETIME,
    schedule_time_ DATETIME,
    practical_time_ DATETIME,
    duration_ DOUBLE NOT NULL DEFAULT 0,
    remark_ VARCHAR(255),
    recurring_ BIT NOT NULL DEFAULT 0,
    apply_ BIT NOT NULL DEFAULT 0,
    task_ BIT NOT NULL DEFAULT 0 COMMENT '任务单（IssueInfoEntity）',
    check_status_ INT NOT NULL DEFAULT 0 COMMENT '需求与方案审核：1 待审核、2 已审核、3 待复核、4 已复核、5 已结案',
    check_reason_ VARCHAR(255),
    duty_user_ VARCHAR(20),
    create_user_ VARCHAR(20) NOT NULL,
    create_time_ DATETIME NOT NULL,
    update_user_ VARCHAR(20) NOT NULL,
    update_time_ DATETIME NOT NULL,
    parent_ VARCHAR(20) NOT NULL DEFAULT '' COMMENT '上级任务号',
    apply_classify_ VARCHAR(30) NOT NULL DEFAULT '',
    duty_dept_ VARCHAR(20) NOT NULL DEFAULT '',
    auditor_ VARCHAR(20) NOT NULL DEFAULT '' COMMENT '结案人员',
    recheck_user_ VARCHAR(20) NOT NULL DEFAULT '' COMMENT '复核人员',
    required_recheck_ BIT NOT NULL DEFAULT 0,
    UNIQUE KEY uk_issue_apply_total (CorpNo_, apply_no_)
) DEFAULT CHARSET = utf8mb4;

-- 用户对工单的标记（IssueApplyFlowEntity）：mark_ 1 关注（星）、2 开始处理（月亮）、3 太阳；取消前 cancel_time_ 为空
CREATE TABLE IF NOT EXISTS s_issue_apply_flow (
    UID_ INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    CorpNo_ VARCHAR(10) NOT NULL,
    apply_no_ VARCHAR(20) NOT NULL,
    user_code_ VARCHAR(20) NOT NULL,
    type_ INT NOT NULL DEFAULT 0,
    mark_ INT NOT NULL,
    create_time_ DATETIME NOT NULL,
    cancel_time_ DATETIME,
    old_status_ INT NOT NULL DEFAULT 0 COMMENT '标记时工单的状态',
    status_ INT COMMENT '取消标记时工单的状态',
    KEY ix_issue_apply_flow (CorpNo_, user_code_, create_time_)
) DEFAULT CHARSET = utf8mb4;

-- 任务的日志：status_log_ 为 1 时是状态的变更（content_ 为新状态），否则是内容的变更
CREATE TABLE IF NOT EXISTS s_issue_apply_log (
    UID_ INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    CorpNo_ VARCHAR(10) NOT NULL,
    apply_no_ VARCHAR(20) NOT NULL,
    status_log_ BIT NOT NULL DEFAULT 0,
    content_ VARCHAR(500) NOT NULL,
    remark_ VARCHAR(255),
    change_user_ VARCHAR(20) NOT NULL,
    change_time_ DATETIME NOT NULL,
    KEY ix_issue_apply_log (CorpNo_, apply_no_)
) DEFAULT CHARSET = utf8mb4;

-- 用户对其关注的工单所做的备注（FrmIssueMine）
CREATE TABLE IF NOT EXISTS s_issue_mine (
    UID_ INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    CorpNo_ VARCHAR(10) NOT NULL,
    user_code_ VARCHAR(20) NOT NULL,
    apply_no_ VARCHAR(20) NOT NULL,
    remark1_ TEXT,
    remark2_ TEXT,
    remark3_ TEXT,
    UNIQUE KEY uk_issue_mine (CorpNo_, user_code_, apply_no_)
) DEFAULT CHARSET = utf8mb4;

-- 工作人员（FrmApplyCheckSet）
CREATE TABLE IF NOT EXISTS s_issue_auditor (
    UID_ INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    CorpNo_ VARCHAR(10) NOT NULL,
    review_user_ VARCHAR(20) NOT NULL,
    remark_ VARCHAR(255),
    default_ BIT NOT NULL DEFAULT 0,
    create_user_ VARCHAR(20) NOT NULL,
    create_time_ DATETIME NOT NULL,
    UNIQUE KEY uk_issue_auditor (CorpNo_, review_user_)
) DEFAULT CHARSET = utf8mb4;

-- 工作人员负责的任务状态：apply_status_ 为 ApplyStatusEnum 的序号，used_ 为 UsedEnum 的序号
CREATE TABLE IF NOT EXISTS s_issue_flow_status (
    UID_ INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    CorpNo_ VARCHAR(10) NOT NULL,
    review_user_ VARCHAR(20) NOT NULL,
    apply_status_ INT NOT NULL,
    used_ INT NOT NULL DEFAULT 0,
    UNIQUE KEY uk_issue_flow_status (CorpNo_, review_user_, apply_status_)
) DEFAULT CHARSET = utf8mb4;

-- 工作人员每天可用的工作时间（小时）
CREATE TABLE IF NOT EXISTS s_issue_developer_info (
    UID_ INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    CorpNo_ VARCHAR(10) NOT NULL,
    user_code_ VARCHAR(20) NOT NULL,
    develop_time_ DOUBLE NOT NULL DEFAULT 0,
    UNIQUE KEY uk_issue_developer_info (CorpNo_, user_code_)
) DEFAULT CHARSET = utf8mb4;

-- 工单附件：文件存于 MongoDB，object_url_ 为其文件名
CREATE TABLE IF NOT EXISTS s_issue_attachment (
    UID_ INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    corp_no_ VARCHAR(10) NOT NULL,
    issue_ VARCHAR(20) NOT NULL,
    object_url_ VARCHAR(255) NOT NULL,
    file_name_ VARCHAR(100) NOT NULL,
    file_type_ VARCHAR(100),
    file_size_ BIGINT NOT NULL DEFAULT 0,
    upload_user_ VARCHAR(20),
    upload_time_ DATETIME
) DEFAULT CHARSET = utf8mb4;

-- 客户与业务人员的资源授权
CREATE TABLE IF NOT EXISTS cussales (
    UID_ INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    CorpNo_ VARCHAR(10) NOT NULL,
    CusCode_ VARCHAR(20) NOT NULL,
    SalesCode_ VARCHAR(30) NOT NULL,
    Level_ INT NOT NULL DEFAULT 0,
    Status_ INT NOT NULL DEFAULT 0,
    Source_ INT NOT NULL DEFAULT 0,
    UNIQUE KEY uk_cussales (CorpNo_, CusCode_, SalesCode_)
) DEFAULT CHARSET = utf8mb4;

-- 用户的开放权限
CREATE TABLE IF NOT EXISTS s_userinfo_open_auth (
    user_code_ VARCHAR(30) NOT NULL PRIMARY KEY,
    cus_assign_auth_ BIT NOT NULL DEFAULT 0 COMMENT '客户资源已授权'
) DEFAULT CHARSET = utf8mb4;

-- 服务每日的调用次数（服务调度累计）
CREATE TABLE IF NOT EXISTS s_service_count (
    date_ DATE NOT NULL,
    service_ VARCHAR(80) NOT NULL,
    function_ VARCHAR(80) NOT NULL,
    sum_ INT NOT NULL DEFAULT 0,
    PRIMARY KEY (date_, service_, function_)
) DEFAULT CHARSET = utf8mb4;

-- 超时服务：执行时长达到设置 service.timeout 的服务（Type_ 0）与页面（Type_ 1），Timer_ 为毫秒
CREATE TABLE IF NOT EXISTS s_timeout_service (
    UID_ INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    Type_ INT NOT NULL DEFAULT 0,
    Name_ VARCHAR(120) NOT NULL,
    Timer_ INT NOT NULL DEFAULT 0,
    IP_ VARCHAR(50),
    Hostname_ VARCHAR(80),
    CorpNo_ VARCHAR(10),
    UserCode_ VARCHAR(30),
    DataIn_ TEXT,
    CreateTime_ DATETIME NOT NULL,
    KEY ix_timeout_name (Name_, CreateTime_)
) DEFAULT CHARSET = utf8mb4;

-- 访问不存在的页面的网址及其次数
CREATE TABLE IF NOT EXISTS s_url_error (
    url_ VARCHAR(255) NOT NULL PRIMARY KEY,
    num_ INT NOT NULL DEFAULT 0,
    create_time_ DATETIME NOT NULL
) DEFAULT CHARSET = utf8mb4;

-- 系统服务：各站点结转的服务、说明与权限代码
CREATE TABLE IF NOT EXISTS s_service (
    UID_ INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    service_ VARCHAR(80) NOT NULL,
    desc_ VARCHAR(200),
    proc_code_ VARCHAR(80),
    UNIQUE KEY uk_service (service_)
) DEFAULT CHARSET = utf8mb4;

-- 各公司别的客制化功能登记（SvrCustomFunction）：Code_ 为 公司别-序号
CREATE TABLE IF NOT EXISTS s_custom_function (
    UID_ INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    Code_ VARCHAR(30) NOT NULL,
    CustomCorpNo_ VARCHAR(10) NOT NULL,
    Menu_ VARCHAR(50) NOT NULL,
    Content_ VARCHAR(500) NOT NULL,
    Remark_ VARCHAR(500),
    UpdateUser_ VARCHAR(20) NOT NULL,
    UpdateDate_ DATETIME NOT NULL,
    AppUser_ VARCHAR(20) NOT NULL,
    AppDate_ DATETIME NOT NULL,
    UNIQUE KEY uk_custom_function (Code_)
) DEFAULT CHARSET = utf8mb4;
