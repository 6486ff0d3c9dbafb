package nl.lanmevia.tv;

public final class R {

    public static final class color {
        public static int accent = 2130903040;
        public static int bg = 2130903043;
        public static int muted = 2130903051;

        private color() {}
    }

    public static final class drawable {
        public static int banner = 2131034112;
        public static int channel_sel = 2131034113;
        public static int ic_logo = 2131034195;
        public static int osd_bg = 2131034208;
        public static int panel_bg = 2131034209;
        public static int splash_bg = 2131034210;

        private drawable() {}
    }

    public static final class id {
        public static int channel_list = 2131165230;
        public static int error = 2131165234;
        public static int ident_img = 2131165292;
        public static int ident_layer = 2131165293;
        public static int info_desc = 2131165295;
        public static int info_next = 2131165296;
        public static int info_now = 2131165297;
        public static int info_title = 2131165298;
        public static int osd = 2131165314;
        public static int osd_sub = 2131165315;
        public static int osd_title = 2131165316;
        public static int panel_info = 2131165317;
        public static int panel_list = 2131165318;
        public static int player = 2131165319;
        public static int splash = 2131165324;
        public static int splash_ident = 2131165325;
        public static int splash_logo = 2131165326;
        public static int splash_status = 2131165327;
        public static int splash_title = 2131165328;
        public static int web = 2131165351;

        private id() {}
    }

    public static final class layout {
        public static int activity_main = 2131296256;
        public static int activity_player = 2131296257;

        private layout() {}
    }

    public static final class string {
        public static int app_name = 2131427328;

        private string() {}
    }

    public static final class style {
        public static int AppTheme = 2131492864;

        private style() {}
    }

    private R() {}
}
