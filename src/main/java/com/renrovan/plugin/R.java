package com.renrovan.plugin;

public final class R {
    private R() {}

    public static final class string {
        public static final int tgs_gs_conflict_message = 2131886988;
        public static final int tgs_gs_conflict_no = 2131886989;
        public static final int tgs_gs_conflict_title = 2131886990;
        public static final int tgs_gs_conflict_yes = 2131886991;

        private string() {}
    }

    public static final class style {
        public static final int TGS_VK_AppTheme = 2131952121;

        private style() {}
    }
}
