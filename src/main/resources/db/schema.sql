-- 程序启动时执行：每张被读写的表一条 CREATE TABLE IF NOT EXISTS

-- 帐套（公司）资料
CREATE TABLE IF NOT EXISTS s_ourinfo (
    UID_ INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    CorpNo_ VARCHAR(10) NOT NULL,
    ShortName_ VARCHAR(50) NOT NULL DEFAULT '',
    Name_ VARCHAR(100) NOT NULL DEFAULT '',
    IndustryCode_ VARCHAR(20) NOT NULL DEFAULT '',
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
