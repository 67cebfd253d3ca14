package com.t4f.channel.global;

/** @noinspection all*/
public final class R {

    private R() {}

    public static final class color {

        private color() {}

        /**
         * 登录用户名颜色
         */
        public static final int loginName = 2131099859;

        /**
         * 登录平台选项背景颜色
         */
        public static final int loginPlatformItemsBg = 2131099860;

        /**
         * 登录选择标题背景颜色
         */
        public static final int loginSelectTitleBg = 2131099861;
    }

    public static final class dimen {

        private dimen() {}

        /**
         * 登录选择项背景圆角
         */
        public static final int loginSelectItemBgRadius = 2131165514;
    }

    public static final class drawable {

        private drawable() {}

        /**
         * tgs 背景图标
         */
        public static final int tgs_bg_icon1 = 2131231373;

        public static final int tgs_bg_icon2 = 2131231374;

        public static final int tgs_bg_icon3 = 2131231375;

        /**
         * tgs 按钮禁用样式图标
         */
        public static final int tgs_button_disable_style = 2131231376;

        /**
         * tgs 按钮启用样式图标
         */
        public static final int tgs_button_enable_style = 2131231377;

        public static final int tgs_icon_back = 2131231379;

        public static final int tgs_icon_close = 2131231380;

        /**
         * tgs k1d2 输入框图标
         */
        public static final int tgs_k1d2_icon_input = 2131231413;

        /**
         * tgs k1d2 验证码图标
         */
        public static final int tgs_k1d2_icon_verify_code = 2131231418;

        /**
         * TGS k1d2 输入框样式
         */
        public static final int tgs_k1d2_input_style = 2131231421;

        /**
         * tgs 登录通用背景
         */
        public static final int tgs_k1d2_login_common_bg = 2131231422;

        /**
         * tgs 登录按钮蓝色背景
         */
        public static final int tgs_login_button_blue_bg = 2131231423;

        /**
         * tgs 登录按钮绿色背景
         */
        public static final int tgs_login_button_green_bg = 2131231424;

        /**
         * tgs 登录对话框背景
         */
        public static final int tgs_login_dialog_bg = 2131231425;

        /**
         * tgs 登录输入框背景
         */
        public static final int tgs_login_input_bg = 2131231426;

        /**
         * tgs 选择器文本
         */
        public static final int tgs_selector_text = 2131231427;

        /**
         * tgs 登录关闭按钮
         */
        public static final int tgs_t4f_login_close = 2131231428;

        /**
         * tgs 登录顶部背景
         */
        public static final int tgs_t4f_login_top_bg = 2131231429;

        public static final int tgs_icon_account_bind = 2131231378;

        public static final int tgs_icon_email = 2131231381;

        public static final int tgs_icon_facebook = 2131231382;

        public static final int tgs_icon_funtap = 2131231383;

        public static final int tgs_icon_google_play_game = 2131231384;

        public static final int tgs_icon_googleplay = 2131231385;

        public static final int tgs_icon_huawei = 2131231386;

        public static final int tgs_icon_line = 2131231387;

        public static final int tgs_icon_twitter = 2131231388;

        public static final int tgs_icon_vk = 2131231389;

        public static final int tgs_k1d23_close = 2131231390;

        public static final int tgs_k1d23_get_verify_code_bg = 2131231391;

        public static final int tgs_k1d23_icon_bind_email = 2131231392;

        public static final int tgs_k1d23_icon_email = 2131231393;

        public static final int tgs_k1d23_icon_facebook = 2131231394;

        public static final int tgs_k1d23_icon_google = 2131231395;

        public static final int tgs_k1d23_icon_phone = 2131231396;

        public static final int tgs_k1d23_icon_verify_code = 2131231397;

        public static final int tgs_k1d23_input_style = 2131231398;

        public static final int tgs_k1d23_login_common_bg = 2131231399;

        public static final int tgs_k1d23_login_item_bg = 2131231400;

        public static final int tgs_k1d23_yellow_button_bg = 2131231401;

        public static final int tgs_k1d2_button_bg = 2131231402;

        public static final int tgs_k1d2_close = 2131231403;

        public static final int tgs_k1d2_get_code_button_bg = 2131231404;

        public static final int tgs_k1d2_icon_discord = 2131231405;

        public static final int tgs_k1d2_icon_discord_bind = 2131231406;

        public static final int tgs_k1d2_icon_email = 2131231407;

        public static final int tgs_k1d2_icon_email_bind = 2131231408;

        public static final int tgs_k1d2_icon_facebook = 2131231409;

        public static final int tgs_k1d2_icon_facebook_bind = 2131231410;

        public static final int tgs_k1d2_icon_google = 2131231411;

        public static final int tgs_k1d2_icon_google_bind = 2131231412;

        public static final int tgs_k1d2_icon_line = 2131231414;

        public static final int tgs_k1d2_icon_line_bind = 2131231415;

        public static final int tgs_k1d2_icon_twitter = 2131231416;

        public static final int tgs_k1d2_icon_twitter_bind = 2131231417;

        public static final int tgs_k1d2_icon_vk = 2131231419;

        public static final int tgs_k1d2_icon_vk_bind = 2131231420;
    }

    public static final class id {

        private id() {}

        /**
         * 邮箱登录对话框返回按钮
         */
        public static final int email_login_dialog_close_back = 2131362181;

        /**
         * 邮箱登录对话框根布局框架
         */
        public static final int email_login_dialog_rootFL = 2131362182;

        /**
         * 邮箱登录对话框标题文本视图
         */
        public static final int email_login_dialog_titleTV = 2131362183;

        /**
         * 登录项绑定图标图片视图
         */
        public static final int itemLogin_bindIconIV = 2131362334;

        /**
         * 登录项图标图片视图
         */
        public static final int itemLogin_iconIV = 2131362335;

        /**
         * 登录项线性布局
         */
        public static final int itemLogin_itemLL = 2131362336;

        /**
         * 登录项名称文本视图
         */
        public static final int itemLogin_nameTV = 2131362337;

        /**
         * 登录对话框容器
         */
        public static final int loginDialogContainer = 2131362399;

        /**
         * 登录对话框关闭图片视图
         */
        public static final int login_dialog_closeIV = 2131362400;

        /**
         * 登录对话框根布局框架
         */
        public static final int login_dialog_rootFL = 2131362401;

        /**
         * 登录对话框标题文本视图
         */
        public static final int login_dialog_titleTV = 2131362402;

        /**
         * TGS 返回登录页按钮
         */
        public static final int t4f_back_to_login_page = 2131362706;

        /**
         * TGS 清除电话号码按钮
         */
        public static final int t4f_clear_phone_no_btn = 2131362707;

        /**
         * TGS 邮箱验证码输入框
         */
        public static final int t4f_email_code_et = 2131362708;

        /**
         * TGS 邮箱输入框
         */
        public static final int t4f_email_et = 2131362709;

        /**
         * TGS 邮箱登录按钮
         */
        public static final int t4f_email_login_btn = 2131362710;

        /**
         * TGS 获取邮箱验证码按钮
         */
        public static final int t4f_get_email_code_btn = 2131362711;
    }

    public static final class layout {

        private layout() {}

        public static final int tgs_email_login_dialog = 2131558777;

        public static final int tgs_email_login_dialog_k1d2 = 2131558778;

        public static final int tgs_email_login_dialog_k1d23 = 2131558779;

        public static final int tgs_item_login = 2131558780;

        public static final int tgs_item_login_k1d2 = 2131558781;

        public static final int tgs_item_login_k1d23 = 2131558782;

        public static final int tgs_login_dialog = 2131558783;

        public static final int tgs_login_dialog_k1d2 = 2131558784;

        public static final int tgs_login_dialog_k1d23 = 2131558785;
    }

    public static final class string {

        private string() {}

        /**
         * FunTap 登录
         */
        public static final int FunTap = 2131886092;

        /**
         * 华为 HMS 登录
         */
        public static final int HuaweiHms = 2131886093;

        /**
         * 游客登录
         */
        public static final int anonymous = 2131886189;

        /**
         * 绑定账户
         */
        public static final int bind = 2131886227;

        /**
         * Discord 登录
         */
        public static final int discord = 2131886315;

        /**
         * 邮箱登录
         */
        public static final int email = 2131886321;

        /**
         * 邮箱验证码输入提示
         */
        public static final int email_input_code_hint = 2131886322;

        /**
         * 邮箱输入提示
         */
        public static final int email_input_hint = 2131886323;

        /**
         * Facebook 登录
         */
        public static final int facebook = 2131886413;

        /**
         * 获取验证码
         */
        public static final int get_code = 2131886422;

        /**
         * 获取验证码倒计时
         */
        public static final int get_code_after_seconds = 2131886423;

        /**
         * Google Play 登录
         */
        public static final int googlePlay = 2131886425;

        /**
         * Google Play Games 登录
         */
        public static final int googlePlayGames = 2131886426;

        /**
         * LINE 登录
         */
        public static final int line = 2131886470;

        /**
         * 登录
         */
        public static final int login = 2131886472;

        /**
         * 登录失败
         */
        public static final int loginFailed = 2131886473;

        /**
         * 切换账户
         */
        public static final int switchAccount = 2131886797;

        /**
         * TGS 邮箱登录或注册
         */
        public static final int tgs_email_login_or_register = 2131886985;

        /**
         * TGS 获取验证码失败
         */
        public static final int tgs_get_code_fail = 2131886986;

        /**
         * TGS 获取验证码成功
         */
        public static final int tgs_get_code_success = 2131886987;

        /**
         * TGS 切换账户
         */
        public static final int tgs_switch_account = 2131886992;

        /**
         * Twitter 登录
         */
        public static final int twitter = 2131886996;

        /**
         * VK 登录
         */
        public static final int vk = 2131887003;
    }

    public static final class xml {

        private xml() {}

        public static final int flexion_backup_rules = 2132082693;
    }
}
