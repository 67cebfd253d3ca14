package com.vk.id.captcha;

public final class R {
    private R() {}

    public static final class anim {
        public static final int fade_in = 2130771996;
        public static final int fade_out = 2130771997;

        private anim() {}
    }

    public static final class color {
        public static final int vk_background_accent = 2131100659;
        public static final int vk_background_modal = 2131100660;
        public static final int vk_background_tint = 2131100661;
        public static final int vk_text_contrast = 2131100662;
        public static final int vk_text_primary = 2131100663;
        public static final int vk_text_subhead = 2131100664;

        private color() {}
    }

    public static final class drawable {
        public static final int antenna = 2131230862;
        public static final int logo_vkid = 2131231223;
        public static final int vk_button_bg = 2131231433;
        public static final int vk_captcha_dialog_bg = 2131231434;
        public static final int vk_captcha_dialog_bg_inset = 2131231435;
        public static final int vk_captcha_progress_bar = 2131231436;

        private drawable() {}
    }

    public static final class id {
        public static final int antenna = 2131361948;
        public static final int error_description = 2131362191;
        public static final int error_title = 2131362192;
        public static final int progress_bar = 2131362585;
        public static final int retry_btn = 2131362603;
        public static final int vkid_logo = 2131363073;
        public static final int webview = 2131363076;

        private id() {}
    }

    public static final class layout {
        public static final int vk_captcha_no_internet_fragment = 2131558788;
        public static final int vkcaptcha_activity = 2131558790;

        private layout() {}
    }

    public static final class string {
        public static final int vk_loading_error = 2131887006;
        public static final int vk_loading_error_description = 2131887007;
        public static final int vk_retry = 2131887009;

        private string() {}
    }

    public static final class style {
        public static final int VKCaptchaTheme = 2131952472;

        private style() {}
    }
}
