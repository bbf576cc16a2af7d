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
