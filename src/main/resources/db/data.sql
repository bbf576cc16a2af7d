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

-- 系统菜单：程序中各表单（模组页为一级菜单），FormNo_ 为菜单编号；
-- Module_ 与 Parent_ 为所属一级菜单的代码，MenuIconType_ 为分组（MenuGroupEnum 的序号）
INSERT IGNORE INTO s_menus (Code_, Name_, Module_, ProcCode_, FormNo_, Level_, Status_, OrderType_, Price_, Remark_, Parent_, MenuIconType_) VALUES
('Admin', '平台帐套管理', 'Admin', 'users', 1001, 1, 1, 0, 0, NULL, '', 0),
('FrmAssistant', '互联申请管理', 'TLink', 'sell.base.manage', 1002, 2, 1, 0, 0, NULL, 'TLink', 0),
('FrmChargeMyBUReport', '我的领用物品清单', 'My', 'base.account.update', 1003, 2, 1, 1, 30, '领用物品的明细与金额', 'My', 1),
('FrmClientManage', '客户端管理', 'Admin', 'service.book.manage', 1004, 2, 1, 0, 0, NULL, 'Admin', 0),
('FrmMenuLibrary', '菜单库', 'My', 'users', 1005, 2, 1, 0, 0, NULL, 'My', 0),
('FrmModifyPassword', '更改我的密码', 'My', 'users', 1006, 2, 1, 0, 0, NULL, 'My', 2),
('FrmMyContact', '通讯录', 'My', 'users', 1007, 2, 1, 0, 0, NULL, 'My', 0),
('FrmPayLog', '充值记录查询', 'McPlatformRental', 'service.book.manage', 1008, 2, 1, 0, 0, NULL, 'McPlatformRental', 1),
('FrmSearchMenu', '搜索系统菜单', 'It', 'users', 1009, 2, 1, 0, 0, NULL, 'It', 0),
('FrmUserMenuHobby', '我的菜单', 'My', 'users', 1010, 2, 1, 0, 0, NULL, 'My', 0),
('It', '系统设置', 'It', 'users', 1011, 1, 1, 0, 0, NULL, '', 4),
('McMenus', '运维管理', 'McMenus', 'users', 1012, 1, 1, 0, 0, NULL, '', 4),
('McPlatformRental', '运营管理', 'McPlatformRental', 'users', 1013, 1, 1, 0, 0, NULL, '', 4),
('My', '个人中心', 'My', 'users', 1014, 1, 1, 0, 0, NULL, '', 4),
('TFrmContact', '客服中心', 'My', 'guest', 1015, 2, 1, 0, 0, NULL, 'My', 3),
('TFrmHardware', '硬件配置', 'My', 'guest', 1016, 2, 1, 0, 0, NULL, 'My', 3),
('TFrmLogout', '退出系统', 'My', 'users', 1017, 2, 1, 0, 0, NULL, 'My', 3),
('TFrmOrderMenu', '菜单应用商店', 'It', 'users', 1018, 2, 1, 0, 0, NULL, 'It', 0),
('TFrmStartCustomerService', '启用客服支援', 'It', 'base.account.manage', 1019, 2, 1, 0, 0, NULL, 'It', 3),
('TFrmSystemDataDelete', '系统数据删除', 'It', 'other.system.backup', 1020, 2, 1, 0, 0, NULL, 'It', 3),
('TFrmUserMenu', '常用菜单设置', 'My', 'users', 1021, 2, 1, 0, 0, NULL, 'My', 0),
('TMyUpdateNickName', '我的帐号', 'My', 'base.account.update', 1023, 2, 1, 0, 0, NULL, 'My', 2),
('TSchVIPPayTB', '藤币消费查询', 'It', 'acc.data.report', 1024, 2, 1, 1, 50, '帐套藤币的消费记录', 'It', 1),
('Welcome', '微信导向页', 'My', 'guest', 1025, 2, 1, 0, 0, NULL, 'My', 3),
('install', '应用下载', 'My', 'guest', 1026, 2, 1, 0, 0, NULL, 'My', 3),
('FrmAbout', '关于应用', 'My', 'guest', 1027, 2, 1, 0, 0, NULL, 'My', 3),
('FrmAccountManage', '平台用户管理', 'Admin', 'service.book.manage', 1028, 2, 1, 0, 0, NULL, 'Admin', 0),
('FrmApplyUpdateServer', '更新申请表', 'Task', 'users', 1029, 2, 1, 0, 0, NULL, 'Task', 0),
('FrmAreaInfo', '全国区域维护', 'It', 'users', 1030, 2, 1, 0, 0, NULL, 'It', 2),
('FrmAuthorizeToken', '接入授权管理', 'It', 'base.account.manage', 1031, 2, 1, 0, 0, NULL, 'It', 2),
('FrmCategory1005', '车辆能源类型维护', 'FrmCarManager', 'logistics.data.car', 1032, 2, 1, 0, 0, NULL, 'FrmCarManager', 2),
('FrmCusApplyManage', '申请接入企业管理', 'Admin', 'service.book.manage', 1033, 2, 1, 0, 0, NULL, 'Admin', 0),
('FrmCusDataDeleteApply', '系统数据删除申请', 'Admin', 'service.data.manage', 1034, 2, 1, 0, 0, NULL, 'Admin', 3),
('FrmDefaultPage', '默认首页设置', 'My', 'users', 1035, 2, 1, 0, 0, NULL, 'My', 2),
('FrmDocMenuManage', '系统文档维护', 'McMenus', 'platform.document.manage', 1036, 2, 1, 0, 0, NULL, 'McMenus', 0),
('FrmDocWordManage', '系统名词维护', 'McMenus', 'platform.document.manage', 1037, 2, 1, 0, 0, NULL, 'McMenus', 2),
('FrmExportMonitor', '导出Excel管理', 'Admin', 'service.book.manage', 1038, 2, 1, 0, 0, NULL, 'Admin', 1),
('FrmLaterResponseManage', '事后回复管理', 'McMenus', 'platform.document.manage', 1039, 2, 1, 0, 0, NULL, 'McMenus', 0),
('FrmManageReport', '举报信息管理', 'Admin', 'users', 1040, 2, 1, 0, 0, NULL, 'Admin', 0),
('FrmMessages', '消息管理', 'My', 'users', 1041, 2, 1, 0, 0, NULL, 'My', 0),
('FrmMyGraftTB', '我的草稿单据', 'My', 'base.account.update', 1042, 2, 1, 0, 0, NULL, 'My', 0),
('FrmMyMessage', '消息管理', 'My', 'users', 1043, 2, 1, 0, 0, NULL, 'My', 0),
('FrmOurInfoCheck', '帐套使用状态检查', 'Admin', 'service.book.manage', 1044, 2, 1, 0, 0, NULL, 'Admin', 3),
('FrmOurInfoHotMap', '帐套地理分布图', 'Admin', 'service.book.manage', 1045, 2, 1, 0, 0, NULL, 'Admin', 3),
('FrmQuartzMonitor', '异步服务管理', 'Admin', 'service.book.manage', 1046, 2, 1, 0, 0, NULL, 'Admin', 1),
('FrmQuickReplyManage', '快速回复管理', 'My', 'users', 1047, 2, 1, 0, 0, NULL, 'My', 2),
('FrmSalaryFuncColDefine', '系统栏位设置', 'It', 'base.account.manage', 1048, 2, 1, 0, 0, NULL, 'It', 2),
('FrmSelectSql', 'MySQL数据查询', 'Task', 'users', 1049, 2, 1, 0, 0, NULL, 'Task', 0),
('FrmSqlScript', 'MySQL脚本登记', 'Task', 'users', 1050, 2, 1, 0, 0, NULL, 'Task', 0),
('FrmSqlmqInfo', 'Sqlmq执行检查', 'Admin', 'service.book.manage', 1051, 2, 1, 0, 0, NULL, 'Admin', 1),
('FrmSystemCustomField', '系统字段定义维护', 'It', 'base.account.manage', 1052, 2, 1, 0, 0, NULL, 'It', 2),
('FrmSystemOption', '设置系统参数', 'McMenus', 'service.run.view', 1053, 2, 1, 0, 0, NULL, 'McMenus', 2),
('FrmTestProgram', '测试方案管理', 'Task', 'issue.ticket.manage', 1054, 2, 1, 0, 0, NULL, 'Task', 0),
('FrmTestProgramExec', '测试方案执行', 'Task', 'issue.ticket.manage', 1055, 2, 1, 0, 0, NULL, 'Task', 0),
('FrmUserDevice', '我的登录设备', 'My', 'users', 1056, 2, 1, 0, 0, NULL, 'My', 2),
('FrmUserLoginMobile', '修改用户登录手机', 'My', 'users', 1057, 2, 1, 0, 0, NULL, 'My', 3),
('FrmUserLoginSearch', '用户登录汇总', 'It', 'other.system.logs', 1058, 2, 1, 0, 0, NULL, 'It', 1),
('FrmUserSecretMobile', '修改用户密保手机', 'My', 'users', 1059, 2, 1, 0, 0, NULL, 'My', 3),
('FrmWorkReportMine', '个人工作日报登记表', 'Task', 'users', 1060, 2, 1, 0, 0, NULL, 'Task', 0),
('TFrmACLockedSet', '系统关账设置', 'It', 'base.account.manage', 1061, 2, 1, 0, 0, NULL, 'It', 0),
('TFrmAccountSet2', '用户参数设置', 'It', 'base.account.manage', 1062, 2, 1, 0, 0, NULL, 'It', 0),
('TFrmAnnouncementManage', '平台公告管理', 'It', 'base.account.manage', 1063, 2, 1, 0, 0, NULL, 'It', 2),
('TFrmAnnouncementShow', '公告详情', 'It', 'guest', 1064, 2, 1, 0, 0, NULL, 'It', 0),
('TFrmCharges', '收费标准登记', 'McPlatformRental', 'service.book.manage', 1065, 2, 1, 0, 0, NULL, 'McPlatformRental', 2),
('TFrmCurrentUser', '当前在线用户', 'Admin', 'service.run.view', 1066, 2, 1, 0, 0, NULL, 'Admin', 1),
('TFrmCusService', '客服人员设置', 'My', 'base.account.manage', 1067, 2, 1, 0, 0, NULL, 'My', 2),
('TFrmDateBak', '系统数据备份', 'It', 'other.system.backup', 1068, 2, 1, 0, 0, NULL, 'It', 3),
('TFrmExpense', '帐套消费登记', 'McPlatformRental', 'service.book.manage', 1069, 2, 1, 0, 0, NULL, 'McPlatformRental', 0),
('TFrmExpenseExamine', '帐套消费审核', 'McPlatformRental', 'service.book.manage', 1070, 2, 1, 0, 0, NULL, 'McPlatformRental', 0),
('TFrmHWAOptions', '系统参数管理', 'Admin', 'service.base.options', 1071, 2, 1, 0, 0, NULL, 'Admin', 2),
('TFrmHWAReportList', '系统报表管理', 'Admin', 'service.base.options', 1072, 2, 1, 0, 0, NULL, 'Admin', 2),
('TFrmInsteadPay', '帐套缴费登记', 'McPlatformRental', 'service.book.manage', 1073, 2, 1, 0, 0, NULL, 'McPlatformRental', 0),
('TFrmLinkCard', '互联卡管理', 'Admin', 'service.charge.manage', 1074, 2, 1, 0, 0, NULL, 'Admin', 0),
('TFrmModuleManual', '模块操作说明', 'McMenus', 'base.account.manage', 1075, 2, 1, 0, 0, NULL, 'McMenus', 2),
('TFrmModuleManualShow', '操作说明详情', 'It', 'users', 1076, 2, 1, 0, 0, NULL, 'It', 2),
('TFrmOurInfo', '企业帐套管理', 'Admin', 'service.book.manage', 1077, 2, 1, 0, 0, NULL, 'Admin', 0),
('TFrmPayExamine', '帐套缴费审核', 'McPlatformRental', 'service.book.manage', 1078, 2, 1, 0, 0, NULL, 'McPlatformRental', 0),
('TFrmSCMAccount', '用户帐号管理', 'It', 'base.account.manage', 1079, 2, 1, 0, 0, NULL, 'It', 0),
('TFrmSetCorp', '企业相关设置', 'It', 'users', 1080, 2, 1, 0, 0, NULL, 'It', 2),
('TFrmTBOptions', '单据参数设置', 'It', 'base.account.manage', 1081, 2, 1, 0, 0, NULL, 'It', 2),
('TSchLoginCount', '用户登录统计', 'Admin', 'service.run.view', 1082, 2, 1, 0, 0, NULL, 'Admin', 1),
('TSchLoginUser', '用户登录查询', 'It', 'other.system.logs', 1083, 2, 1, 0, 0, NULL, 'It', 1),
('TSchSendMessage', '简讯发送查询', 'It', 'other.addressbook', 1084, 2, 1, 0, 0, NULL, 'It', 1),
('TSchViewUserLogs', '查看操作日志', 'My', 'base.account.update', 1085, 2, 1, 0, 0, NULL, 'My', 1),
('TWebParameterAcc', '帐套参数统计', 'It', 'base.account.manage', 1086, 2, 1, 0, 0, NULL, 'It', 1),
('TWebSysDataCheck', '数据库管理', 'It', 'base.account.manage', 1087, 2, 1, 0, 0, NULL, 'It', 3),
('UserInfo', '用户基本资料', 'My', 'users', 1088, 2, 1, 0, 0, NULL, 'My', 2),
('Task', '任务管理', 'Task', 'users', 1901, 1, 1, 0, 0, NULL, '', 4),
('hr', '人事管理', 'hr', 'users', 1902, 1, 1, 0, 0, NULL, '', 4),
('Pdm', '商品管理', 'Pdm', 'users', 1903, 1, 1, 0, 0, NULL, '', 4),
('TLink', '互联管理', 'TLink', 'users', 1904, 1, 1, 0, 0, NULL, '', 4),
('FrmCarManager', '车辆管理', 'FrmCarManager', 'users', 1905, 1, 1, 0, 0, NULL, '', 4);
INSERT IGNORE INTO s_role_menu (RoleCode_, MenuCode_, Name_, FormNo_, It_, UpdateUser_, UpdateDate_, AppUser_, AppDate_) VALUES
('SysAdmin', 'TFrmUserMenu', '常用菜单设置', 1021, 1, 'admin', NOW(), 'admin', NOW()),
('SysAdmin', 'FrmMyContact', '通讯录', 1007, 2, 'admin', NOW(), 'admin', NOW());

-- 管理员所属的部门（个人工作日报以其部门名称预填）
INSERT IGNORE INTO s_dept (CorpNo_, Code_, Name_) VALUES ('000000', 'D0000001', '管理部');
UPDATE s_userinfo SET DeptCode_ = 'D0000001' WHERE CorpNo_ = '000000' AND Code_ = 'admin' AND DeptCode_ IS NULL;

-- 应用下载页的客户端版本
INSERT IGNORE INTO s_client_version (AppCode_, Version_, Size_, LogoUrl_, DownloadUrl_, Remark_, PRemark_, AppDate_) VALUES
('vine-android-standard', '1.0.0', '20M', 'images/install/logo.png', 'download/vine-android-1.0.0.apk', '首个版本', '手机上的obvoro', '2024-01-10 00:00:00'),
('vine-android-standard', '1.1.0', '21M', 'images/install/logo.png', 'download/vine-android-1.1.0.apk', '新增扫码下单', '手机上的obvoro', '2024-03-10 00:00:00'),
('vine-iphone-standard', '1.1.0', '25M', 'images/install/logo.png', 'download/vine-iphone-1.1.0.ipa', '苹果手机用户请下载此版本', '手机上的obvoro', '2024-03-10 00:00:00'),
('vine-print-server', '2.0.0', '8M', 'images/install/logo.png', 'download/vine-print-server-2.0.0.exe', 'Windows 打印服务', '电脑上的打印服务', '2024-02-01 00:00:00');

-- 自动预警的项目（我的自动预警设置 TFrmAutoMail）
INSERT IGNORE INTO s_mail_project (Project_, Subject_, ProcCode_) VALUES
('BookExpire', '帐套到期提醒', 'base.account.manage'),
('UserLogin', '异地登录提醒', 'users');

-- 商城店铺、提现审核与销售汇总（admin 模组）
INSERT IGNORE INTO s_menus (Code_, Name_, Module_, ProcCode_, FormNo_, Level_, Status_, OrderType_, Price_, Remark_, Parent_, MenuIconType_) VALUES
('FrmShopManage', '商城店铺管理', 'Admin', 'service.base.options', 1801, 2, 1, 0, 0, NULL, 'Admin', 0),
('FrmMoneyReview', '电商提现审核', 'Admin', 'service.base.options', 1802, 2, 1, 0, 0, NULL, 'Admin', 0),
('FrmMoneyAnalysis', '电商销售汇总', 'Admin', 'service.base.options', 1803, 2, 1, 0, 0, NULL, 'Admin', 1);
