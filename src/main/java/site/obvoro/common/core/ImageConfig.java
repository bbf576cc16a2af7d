/*
 * Gives relative paths to page images; every method prefixes its file with ROOT through image.
 * Example: ADMIN() returns "images/admin.png", and ObvoroOss.getCommonFile turns such a path into
 * host + "/common/images/admin.png". The methods only build strings and never check that a file
 * exists.
 */
package site.obvoro.common.core;

/**
 * 页面所用图片的地址（相对 forms 的 images 目录）
 */
public class ImageConfig {
    private static final String ROOT = "images/";

    /**
     * The single place where the root directory is applied, so moving the images folder means
     * changing only ROOT.
     */
    private static String image(String file) {
        return ROOT + file;
    }

    /** 应用商店简介的插图 */
    public static String AppImg1() {
        return image("appstore/app1.png");
    }

    /**
     * Same appstore folder as AppImg1.
     */
    public static String AppImg2() {
        return image("appstore/app2.png");
    }

    /** 系统管理员标记 */
    public static String ADMIN() {
        return image("admin.png");
    }

    /** 勾选（通过）标记 */
    public static String jayun_ScanSuc() {
        return image("scan_suc.png");
    }

    /** 微信支付、支付宝的图标 */
    public static String WeChatPay() {
        return image("pay/wechatpay.png");
    }

    /**
     * Pay icons share the pay folder with the collection codes below.
     */
    public static String AliPay() {
        return image("pay/alipay.png");
    }

    /** 支付成功、失败的结果图 */
    public static String Pay_OK() {
        return image("pay/pay_ok.png");
    }

    /**
     * Pairs with Pay_OK in the same folder.
     */
    public static String Pay_Err() {
        return image("pay/pay_err.png");
    }

    /** 载入中 */
    public static String loading() {
        return image("loading.gif");
    }

    public static String NEW_LOGO() {
        return image("logo.png");
    }

    /**
     * The four browser icons live under browser/.
     */
    public static String Frifox() {
        return image("browser/firefox.png");
    }

    public static String Chrome() {
        return image("browser/chrome.png");
    }

    public static String Edge() {
        return image("browser/edge.png");
    }

    public static String Safire() {
        return image("browser/safari.png");
    }

    /**
     * The welcome methods all point into welcome/, and their method names follow the file names.
     */
    public static String WelCome_Product_Bg() {
        return image("welcome/product_bg.png");
    }

    public static String WelCome_Az() {
        return image("welcome/az.png");
    }

    public static String WelCome_Yj() {
        return image("welcome/yj.png");
    }

    public static String WelCome_Sd() {
        return image("welcome/sd.png");
    }

    public static String WelCome_Kf() {
        return image("welcome/kf.png");
    }

    public static String WelCome_Suona() {
        return image("welcome/suona.png");
    }

    public static String WelCome_Version_Universal() {
        return image("welcome/version_universal.png");
    }

    public static String WelCome_Version_Basis() {
        return image("welcome/version_basis.png");
    }

    public static String WelCome_Version_Profession() {
        return image("welcome/version_profession.png");
    }

    public static String WelCome_Version_More() {
        return image("welcome/version_more.png");
    }

    public static String WelCome_Model_Kf() {
        return image("welcome/model_kf.png");
    }

    public static String WelCome_Model_Gw() {
        return image("welcome/model_gw.png");
    }

    public static String WelCome_Model_Js() {
        return image("welcome/model_js.png");
    }

    public static String WelCome_Model_Sh() {
        return image("welcome/model_sh.png");
    }

    public static String WelCome_Model_Technology() {
        return image("welcome/model_technology.png");
    }

    public static String WelCome_Support_Computer() {
        return image("welcome/support_computer.png");
    }

    public static String WelCome_Support_Printer() {
        return image("welcome/support_printer.png");
    }

    /**
     * Returns "images/user_avatar.png" at the root of images, outside any subfolder.
     */
    public static String USER_AVATAR() {
        return image("user_avatar.png");
    }

    /** 更换头像页的选择图片与默认头像按钮 */
    public static String icon_img_upload() {
        return image("icon/img_upload.png");
    }

    public static String icon_img_reset() {
        return image("icon/img_reset.png");
    }

    /**
     * The four logout images live under logout/.
     */
    public static String Logout_Code() {
        return image("logout/code.png");
    }

    public static String Logout_UserName() {
        return image("logout/user_name.png");
    }

    public static String Logout_Prev() {
        return image("logout/prev.png");
    }

    public static String Logout_This() {
        return image("logout/this.png");
    }

    /**
     * The three hardware images live under hardware/.
     */
    public static String Dayin() {
        return image("hardware/dayin.png");
    }

    public static String DianNao() {
        return image("hardware/diannao.png");
    }

    public static String Qita() {
        return image("hardware/qita.png");
    }

    /**
     * The four install images live under install/.
     */
    public static String Install_Bgphone() {
        return image("install/bg_phone.png");
    }

    public static String Install_Bgtop() {
        return image("install/bg_top.png");
    }

    public static String Install_Download() {
        return image("install/download.png");
    }

    public static String Install_LoadIocn() {
        return image("install/load_icon.png");
    }

    public static String MENU_MOVE() {
        return image("menu/move.png");
    }

    /**
     * Phone1 and QQ1 share the contact folder with middle_background.
     */
    public static String Phone1() {
        return image("contact/phone.png");
    }

    public static String QQ1() {
        return image("contact/qq.png");
    }

    /**
     * The collect, icon and star images all live under menu/; each _light or _Checked variant sits
     * beside its plain one.
     */
    public static String collect() {
        return image("menu/collect.png");
    }

    public static String collect_light() {
        return image("menu/collect_light.png");
    }

    public static String icon_Collect() {
        return image("menu/icon_collect.png");
    }

    public static String icon_Collect_Checked() {
        return image("menu/icon_collect_checked.png");
    }

    public static String icon_MenuDefault() {
        return image("menu/icon_default.png");
    }

    public static String icon_transDrop() {
        return image("menu/trans_drop.png");
    }

    public static String menuicon_default() {
        return image("menu/menuicon_default.png");
    }

    public static String middle_background() {
        return image("contact/middle_background.png");
    }

    public static String star_menu_default() {
        return image("menu/star_default.png");
    }

    /** 单据已生效 */
    public static String SURE_STATUS() {
        return image("status/sure.png");
    }

    /** 单据已作废 */
    public static String CANCLE_STATUS() {
        return image("status/cancel.png");
    }

    /** 支付宝收款码 */
    public static String AliPay_Collet() {
        return image("pay/alipay_collet.png");
    }

    /** 微信收款码 */
    public static String WeChat_Pay_Collet() {
        return image("pay/wechat_collet.png");
    }

    /**
     * The kanban methods all point into kanban/, including the hover variant of the PC icon.
     */
    public static String Kanban_Bg() {
        return image("kanban/bg.png");
    }

    public static String Kanban_Header_Bg() {
        return image("kanban/header_bg.png");
    }

    public static String Kanban_Header() {
        return image("kanban/header.png");
    }

    public static String Kanban_peopleNum() {
        return image("kanban/people_num.png");
    }

    public static String Kanban_online() {
        return image("kanban/online.png");
    }

    public static String Kanban_finished() {
        return image("kanban/finished.png");
    }

    public static String Kanban_maxTask() {
        return image("kanban/max_task.png");
    }

    public static String Kanban_minTask() {
        return image("kanban/min_task.png");
    }

    public static String Kanban_overTime() {
        return image("kanban/over_time.png");
    }

    public static String Kanban_light() {
        return image("kanban/light.png");
    }

    public static String Kanban_department() {
        return image("kanban/department.png");
    }

    public static String Kanban_Icon_Pc() {
        return image("kanban/icon_pc.png");
    }

    public static String Kanban_Icon_Pc_Hover() {
        return image("kanban/icon_pc_hover.png");
    }

    /**
     * The device images also have a plain file and a hover file side by side.
     */
    public static String Device_Kanban() {
        return image("device/kanban.png");
    }

    public static String Device_Kanban_Hover() {
        return image("device/kanban_hover.png");
    }

    /** 向右的箭头 */
    public static String arrow() {
        return image("arrow.png");
    }

    /** 默认首页设置：默认首页 */
    public static String DefaultPage_Default() {
        return image("defaultPage/default.png");
    }

    /** 任务标记：月亮 */
    public static String issue_mark1() {
        return image("issue/mark1.png");
    }

    /**
     * Sits beside issue_mark1 in issue/.
     */
    public static String issue_mark1_light() {
        return image("issue/mark1_light.png");
    }

    /** 任务标记：太阳 */
    public static String issue_mark2() {
        return image("issue/mark2.png");
    }

    /**
     * Sits beside issue_mark2 in issue/.
     */
    public static String issue_mark2_light() {
        return image("issue/mark2_light.png");
    }

    /** 默认首页设置：自定义首页 */
    public static String DefaultPage_Custom() {
        return image("defaultPage/custom.png");
    }
}
