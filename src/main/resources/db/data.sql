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
('install', '应用下载', 'my', 'guest', 1026, 2, 1, 0, 0, NULL);
INSERT IGNORE INTO s_role_menu (RoleCode_, MenuCode_, Name_, FormNo_, It_, UpdateUser_, UpdateDate_, AppUser_, AppDate_) VALUES
('SysAdmin', 'TFrmUserMenu', '常用菜单设置', 1021, 1, 'admin', NOW(), 'admin', NOW()),
('SysAdmin', 'FrmMyContact', '通讯录', 1007, 2, 'admin', NOW(), 'admin', NOW());

-- 管理员所属的部门（个人工作日报以其部门名称预填）
INSERT IGNORE INTO s_dept (CorpNo_, Code_, Name_) VALUES ('000000', 'D001', '管理部');
UPDATE s_userinfo SET DeptCode_ = 'D001' WHERE CorpNo_ = '000000' AND Code_ = 'admin' AND DeptCode_ IS NULL;

-- 应用下载页的客户端版本
INSERT IGNORE INTO s_client_version (AppCode_, Version_, Size_, LogoUrl_, DownloadUrl_, Remark_, PRemark_, AppDate_) VALUES
('vine-android-standard', '1.0.0', '20M', 'images/install/logo.png', 'download/vine-android-1.0.0.apk', '首个版本', '手机上的地藤管家', '2024-01-10 00:00:00'),
('vine-android-standard', '1.1.0', '21M', 'images/install/logo.png', 'download/vine-android-1.1.0.apk', '新增扫码下单', '手机上的地藤管家', '2024-03-10 00:00:00'),
('vine-iphone-standard', '1.1.0', '25M', 'images/install/logo.png', 'download/vine-iphone-1.1.0.ipa', '苹果手机用户请下载此版本', '手机上的地藤管家', '2024-03-10 00:00:00'),
('vine-print-server', '2.0.0', '8M', 'images/install/logo.png', 'download/vine-print-server-2.0.0.exe', 'Windows 打印服务', '电脑上的打印服务', '2024-02-01 00:00:00');
