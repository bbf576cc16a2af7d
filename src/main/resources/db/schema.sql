-- 程序启动时执行：每张被读写的表一条 CREATE TABLE IF NOT EXISTS

-- 帐套（公司）资料
CREATE TABLE IF NOT EXISTS s_ourinfo (
    UID_ INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    CorpNo_ VARCHAR(10) NOT NULL,
    ShortName_ VARCHAR(50) NOT NULL DEFAULT '',
    Name_ VARCHAR(100) NOT NULL DEFAULT '',
    IndustryCode_ VARCHAR(20) NOT NULL DEFAULT '',
    Status_ INT NOT NULL DEFAULT 1 COMMENT '1、2 为使用中，其它为停用',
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

-- 用户资料，登录密码存其 MD5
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
    UNIQUE KEY uk_user (Code_)
) DEFAULT CHARSET = utf8mb4;

-- 角色
CREATE TABLE IF NOT EXISTS s_userroles (
    UID_ INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    CorpNo_ VARCHAR(10) NOT NULL,
    Code_ VARCHAR(30) NOT NULL,
    Name_ VARCHAR(50) NOT NULL,
    UNIQUE KEY uk_role (Code_)
) DEFAULT CHARSET = utf8mb4;

-- 角色权限：Execute_ 为 1 时该角色可用权限 ProcCode_
CREATE TABLE IF NOT EXISTS s_roleaccess (
    UID_ INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    RoleCode_ VARCHAR(30) NOT NULL,
    ProcCode_ VARCHAR(50) NOT NULL,
    Execute_ INT NOT NULL DEFAULT 1,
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
