package com.minelor.odin.kingdomguard.resources;

public final class R {

    public static final class id {
        public static final int unitySurfaceView = 2131362950;

        private id() {
        }
    }

    public static final class mipmap {
        public static final int notification_icon = 2131689487;

        private mipmap() {
        }
    }

    public static final class string {
        public static final int app_name = 2131886179;
        public static final int game_view_content_description = 2131886395;

        private string() {
        }
    }

    public static final class style {
        public static final int BaseUnityTheme = 2131951924;
        public static final int UnityThemeSelector = 2131952464;
        public static final int UnityThemeSelector_Translucent = 2131952465;

        private style() {
        }
    }

    public static final class xml {
        public static final int file_provider = 2132082688;
        public static final int network_security_config = 2132082693;

        private xml() {
        }
    }

    private R() {
    }
}
