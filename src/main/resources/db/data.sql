-- 程序启动时执行的种子数据：平台帐套、管理员帐号（admin / admin123）与授予各权限代码的角色
INSERT IGNORE INTO s_ourinfo (CorpNo_, ShortName_, Name_, Status_) VALUES ('000000', '平台', '平台管理帐套', 1);
INSERT IGNORE INTO s_userroles (CorpNo_, Code_, Name_) VALUES ('000000', 'SysAdmin', '系统管理员');
INSERT IGNORE INTO s_userinfo (CorpNo_, Code_, Name_, Password_, RoleCode_, SuperUser_, Enabled_)
VALUES ('000000', 'admin', '系统管理员', '0192023a7bbd73250516f069df18b500', 'SysAdmin', 1, 1);
INSERT IGNORE INTO s_roleaccess (RoleCode_, ProcCode_, Execute_) VALUES
('SysAdmin', 'acc.data.report', 1),
('SysAdmin', 'base.account.manage', 1),
('SysAdmin', 'base.account.update', 1),
('SysAdmin', 'base.product.manage', 1),
('SysAdmin', 'issue.admin.manage', 1),
('SysAdmin', 'issue.report.manage', 1),
('SysAdmin', 'issue.task.manage', 1),
('SysAdmin', 'issue.ticket.manage', 1),
('SysAdmin', 'logistics.data.car', 1),
('SysAdmin', 'other.addressbook', 1),
('SysAdmin', 'other.system.backup', 1),
('SysAdmin', 'other.system.logs', 1),
('SysAdmin', 'platform.document.manage', 1),
('SysAdmin', 'sell.base.manage', 1),
('SysAdmin', 'service.base.options', 1),
('SysAdmin', 'service.book.manage', 1),
('SysAdmin', 'service.charge.manage', 1),
('SysAdmin', 'service.data.manage', 1),
('SysAdmin', 'service.run.view', 1);

-- 系统菜单：程序中各表单（模组页为一级菜单），FormNo_ 为菜单编号
INSERT IGNORE INTO s_menus (Code_, Name_, Module_, ProcCode_, FormNo_, Level_, Status_, OrderType_, Price_, Remark_) VALUES
('Admin', '平台帐套管理', 'admin', 'users', 1001, 1, 1, 0, 0, NULL),
('FrmAssistant', '互联申请管理', 'TLink', 'sell.base.manage', 1002, 2, 1, 0, 0, NULL),
('FrmChargeMyBUReport', '我的领用物品清单', 'my', 'base.account.update', 1003, 2, 1, 1, 30, '领用物品的明细与金额'),
('FrmClientManage', '客户端管理', 'admin', 'service.book.manage', 1004, 2, 1, 0, 0, NULL),
('FrmMenuLibrary', '菜单库', 'my', 'users', 1005, 2, 1, 0, 0, NULL),
('FrmModifyPassword', '更改我的密码', 'my', 'users', 1006, 2, 1, 0, 0, NULL),
('FrmMyContact', '通讯录', 'my', 'users', 1007, 2, 1, 0, 0, NULL),
('FrmPayLog', '充值记录查询', 'McPlatformRental', 'service.book.manage', 1008, 2, 1, 0, 0, NULL),
('FrmSearchMenu', '搜索系统菜单', 'it', 'users', 1009, 2, 1, 0, 0, NULL),
('FrmUserMenuHobby', '我的菜单', 'my', 'users', 1010, 2, 1, 0, 0, NULL),
('It', '系统设置', 'it', 'users', 1011, 1, 1, 0, 0, NULL),
('McMenus', '运维管理', 'McMenus', 'users', 1012, 1, 1, 0, 0, NULL),
('McPlatformRental', '运营管理', 'McPlatformRental', 'users', 1013, 1, 1, 0, 0, NULL),
('My', '个人中心', 'my', 'users', 1014, 1, 1, 0, 0, NULL),
('TFrmContact', '客服中心', 'my', 'guest', 1015, 2, 1, 0, 0, NULL),
('TFrmHardware', '硬件配置', 'my', 'guest', 1016, 2, 1, 0, 0, NULL),
('TFrmLogout', '退出系统', 'my', 'users', 1017, 2, 1, 0, 0, NULL),
('TFrmOrderMenu', '菜单应用商店', 'it', 'users', 1018, 2, 1, 0, 0, NULL),
('TFrmStartCustomerService', '启用客服支援', 'it', 'base.account.manage', 1019, 2, 1, 0, 0, NULL),
('TFrmSystemDataDelete', '系统数据删除', 'it', 'other.system.backup', 1020, 2, 1, 0, 0, NULL),
('TFrmUserMenu', '常用菜单设置', 'my', 'users', 1021, 2, 1, 0, 0, NULL),
('TFrmWelcome', '地藤管家', 'my', 'guest', 1022, 2, 1, 0, 0, NULL),
('TMyUpdateNickName', '我的帐号', 'my', 'base.account.update', 1023, 2, 1, 0, 0, NULL),
('TSchVIPPayTB', '藤币消费查询', 'it', 'acc.data.report', 1024, 2, 1, 1, 50, '帐套藤币的消费记录'),
('Welcome', '微信导向页', 'my', 'guest', 1025, 2, 1, 0, 0, NULL),
('install', '应用下载', 'my', 'guest', 1026, 2, 1, 0, 0, NULL),
('FrmAbout', '关于应用', 'my', 'guest', 1027, 2, 1, 0, 0, NULL),
('FrmAccountManage', '平台用户管理', 'admin', 'service.book.manage', 1028, 2, 1, 0, 0, NULL),
('FrmApplyUpdateServer', '更新申请表', 'Task', 'users', 1029, 2, 1, 0, 0, NULL),
('FrmAreaInfo', '全国区域维护', 'it', 'users', 1030, 2, 1, 0, 0, NULL),
('FrmAuthorizeToken', '接入授权管理', 'it', 'base.account.manage', 1031, 2, 1, 0, 0, NULL),
('FrmCategory1005', '车辆能源类型维护', 'FrmCarManager', 'logistics.data.car', 1032, 2, 1, 0, 0, NULL),
('FrmCusApplyManage', '申请接入企业管理', 'admin', 'service.book.manage', 1033, 2, 1, 0, 0, NULL),
('FrmCusDataDeleteApply', '系统数据删除申请', 'admin', 'service.data.manage', 1034, 2, 1, 0, 0, NULL),
('FrmDefaultPage', '默认首页设置', 'my', 'users', 1035, 2, 1, 0, 0, NULL),
('FrmDocMenuManage', '系统文档维护', 'McMenus', 'platform.document.manage', 1036, 2, 1, 0, 0, NULL),
('FrmDocWordManage', '系统名词维护', 'McMenus', 'platform.document.manage', 1037, 2, 1, 0, 0, NULL),
('FrmExportMonitor', '导出Excel管理', 'admin', 'service.book.manage', 1038, 2, 1, 0, 0, NULL),
('FrmLaterResponseManage', '事后回复管理', 'McMenus', 'platform.document.manage', 1039, 2, 1, 0, 0, NULL),
('FrmManageReport', '举报信息管理', 'admin', 'users', 1040, 2, 1, 0, 0, NULL),
('FrmMessages', '消息管理', 'my', 'users', 1041, 2, 1, 0, 0, NULL),
('FrmMyGraftTB', '我的草稿单据', 'my', 'base.account.update', 1042, 2, 1, 0, 0, NULL),
('FrmMyMessage', '消息管理', 'my', 'users', 1043, 2, 1, 0, 0, NULL),
('FrmOurInfoCheck', '帐套使用状态检查', 'admin', 'service.book.manage', 1044, 2, 1, 0, 0, NULL),
('FrmOurInfoHotMap', '帐套地理分布图', 'admin', 'service.book.manage', 1045, 2, 1, 0, 0, NULL),
('FrmQuartzMonitor', '异步服务管理', 'admin', 'service.book.manage', 1046, 2, 1, 0, 0, NULL),
('FrmQuickReplyManage', '快速回复管理', 'my', 'users', 1047, 2, 1, 0, 0, NULL),
('FrmSalaryFuncColDefine', '系统栏位设置', 'it', 'base.account.manage', 1048, 2, 1, 0, 0, NULL),
('FrmSelectSql', 'MySQL数据查询', 'Task', 'users', 1049, 2, 1, 0, 0, NULL),
('FrmSqlScript', 'MySQL脚本登记', 'Task', 'users', 1050, 2, 1, 0, 0, NULL),
('FrmSqlmqInfo', 'Sqlmq执行检查', 'admin', 'service.book.manage', 1051, 2, 1, 0, 0, NULL),
('FrmSystemCustomField', '系统字段定义维护', 'it', 'base.account.manage', 1052, 2, 1, 0, 0, NULL),
('FrmSystemOption', '设置系统参数', 'McMenus', 'service.run.view', 1053, 2, 1, 0, 0, NULL),
('FrmTestProgram', '测试方案管理', 'Task', 'issue.ticket.manage', 1054, 2, 1, 0, 0, NULL),
('FrmTestProgramExec', '测试方案执行', 'Task', 'issue.ticket.manage', 1055, 2, 1, 0, 0, NULL),
('FrmUserDevice', '我的登录设备', 'my', 'users', 1056, 2, 1, 0, 0, NULL),
('FrmUserLoginMobile', '修改用户登录手机', 'my', 'users', 1057, 2, 1, 0, 0, NULL),
('FrmUserLoginSearch', '用户登录汇总', 'it', 'other.system.logs', 1058, 2, 1, 0, 0, NULL),
('FrmUserSecretMobile', '修改用户密保手机', 'my', 'users', 1059, 2, 1, 0, 0, NULL),
('FrmWorkReportMine', '个人工作日报登记表', 'Task', 'users', 1060, 2, 1, 0, 0, NULL),
('TFrmACLockedSet', '系统关账设置', 'it', 'base.account.manage', 1061, 2, 1, 0, 0, NULL),
('TFrmAccountSet2', '用户参数设置', 'it', 'base.account.manage', 1062, 2, 1, 0, 0, NULL),
('TFrmAnnouncementManage', '平台公告管理', 'it', 'base.account.manage', 1063, 2, 1, 0, 0, NULL),
('TFrmAnnouncementShow', '公告详情', 'it', 'guest', 1064, 2, 1, 0, 0, NULL),
('TFrmCharges', '收费标准登记', 'McPlatformRental', 'service.book.manage', 1065, 2, 1, 0, 0, NULL),
('TFrmCurrentUser', '当前在线用户', 'admin', 'service.run.view', 1066, 2, 1, 0, 0, NULL),
('TFrmCusService', '客服人员设置', 'my', 'base.account.manage', 1067, 2, 1, 0, 0, NULL),
('TFrmDateBak', '系统数据备份', 'it', 'other.system.backup', 1068, 2, 1, 0, 0, NULL),
('TFrmExpense', '帐套消费登记', 'McPlatformRental', 'service.book.manage', 1069, 2, 1, 0, 0, NULL),
('TFrmExpenseExamine', '帐套消费审核', 'McPlatformRental', 'service.book.manage', 1070, 2, 1, 0, 0, NULL),
('TFrmHWAOptions', '系统参数管理', 'admin', 'service.base.options', 1071, 2, 1, 0, 0, NULL),
('TFrmHWAReportList', '系统报表管理', 'admin', 'service.base.options', 1072, 2, 1, 0, 0, NULL),
('TFrmInsteadPay', '帐套缴费登记', 'McPlatformRental', 'service.book.manage', 1073, 2, 1, 0, 0, NULL),
('TFrmLinkCard', '互联卡管理', 'admin', 'service.charge.manage', 1074, 2, 1, 0, 0, NULL),
('TFrmModuleManual', '模块操作说明', 'McMenus', 'base.account.manage', 1075, 2, 1, 0, 0, NULL),
('TFrmModuleManualShow', '操作说明详情', 'it', 'users', 1076, 2, 1, 0, 0, NULL),
('TFrmOurInfo', '企业帐套管理', 'admin', 'service.book.manage', 1077, 2, 1, 0, 0, NULL),
('TFrmPayExamine', '帐套缴费审核', 'McPlatformRental', 'service.book.manage', 1078, 2, 1, 0, 0, NULL),
('TFrmSCMAccount', '用户帐号管理', 'it', 'base.account.manage', 1079, 2, 1, 0, 0, NULL),
('TFrmSetCorp', '企业相关设置', 'it', 'users', 1080, 2, 1, 0, 0, NULL),
('TFrmTBOptions', '单据参数设置', 'it', 'base.account.manage', 1081, 2, 1, 0, 0, NULL),
('TSchLoginCount', '用户登录统计', 'admin', 'service.run.view', 1082, 2, 1, 0, 0, NULL),
('TSchLoginUser', '用户登录查询', 'it', 'other.system.logs', 1083, 2, 1, 0, 0, NULL),
('TSchSendMessage', '简讯发送查询', 'it', 'other.addressbook', 1084, 2, 1, 0, 0, NULL),
('TSchViewUserLogs', '查看操作日志', 'my', 'base.account.update', 1085, 2, 1, 0, 0, NULL),
('TWebParameterAcc', '帐套参数统计', 'it', 'base.account.manage', 1086, 2, 1, 0, 0, NULL),
('TWebSysDataCheck', '数据库管理', 'it', 'base.account.manage', 1087, 2, 1, 0, 0, NULL),
('UserInfo', '用户基本资料', 'my', 'users', 1088, 2, 1, 0, 0, NULL);
INSERT IGNORE INTO s_role_menu (RoleCode_, MenuCode_, Name_, FormNo_, It_, UpdateUser_, UpdateDate_, AppUser_, AppDate_) VALUES
('SysAdmin', 'TFrmUserMenu', '常用菜单设置', 1021, 1, 'admin', NOW(), 'admin', NOW()),
('SysAdmin', 'FrmMyContact', '通讯录', 1007, 2, 'admin', NOW(), 'admin', NOW());

-- 管理员所属的部门（个人工作日报以其部门名称预填）
INSERT IGNORE INTO s_dept (CorpNo_, Code_, Name_) VALUES ('000000', 'D0000001', '管理部');
UPDATE s_userinfo SET DeptCode_ = 'D0000001' WHERE CorpNo_ = '000000' AND Code_ = 'admin' AND DeptCode_ IS NULL;

-- 应用下载页的客户端版本
INSERT IGNORE INTO s_client_version (AppCode_, Version_, Size_, LogoUrl_, DownloadUrl_, Remark_, PRemark_, AppDate_) VALUES
('vine-android-standard', '1.0.0', '20M', 'images/install/logo.png', 'download/vine-android-1.0.0.apk', '首个版本', '手机上的地藤管家', '2024-01-10 00:00:00'),
('vine-android-standard', '1.1.0', '21M', 'images/install/logo.png', 'download/vine-android-1.1.0.apk', '新增扫码下单', '手机上的地藤管家', '2024-03-10 00:00:00'),
('vine-iphone-standard', '1.1.0', '25M', 'images/install/logo.png', 'download/vine-iphone-1.1.0.ipa', '苹果手机用户请下载此版本', '手机上的地藤管家', '2024-03-10 00:00:00'),
('vine-print-server', '2.0.0', '8M', 'images/install/logo.png', 'download/vine-print-server-2.0.0.exe', 'Windows 打印服务', '电脑上的打印服务', '2024-02-01 00:00:00');

-- 自动预警的项目（我的自动预警设置 TFrmAutoMail）
INSERT IGNORE INTO s_mail_project (Project_, Subject_, ProcCode_) VALUES
('BookExpire', '帐套到期提醒', 'base.account.manage'),
('UserLogin', '异地登录提醒', 'users');

-- 商城店铺、提现审核与销售汇总（admin 模组）
INSERT IGNORE INTO s_menus (Code_, Name_, Module_, ProcCode_, FormNo_, Level_, Status_, OrderType_, Price_, Remark_) VALUES
('FrmShopManage', '商城店铺管理', 'admin', 'service.base.options', 1801, 2, 1, 0, 0, NULL),
('FrmMoneyReview', '电商提现审核', 'admin', 'service.base.options', 1802, 2, 1, 0, 0, NULL),
('FrmMoneyAnalysis', '电商销售汇总', 'admin', 'service.base.options', 1803, 2, 1, 0, 0, NULL);
