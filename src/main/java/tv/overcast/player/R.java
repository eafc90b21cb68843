package tv.overcast.player;

/**
 * Resource IDs for the app's layouts, views, colors, drawables, styles and other resources.
 */
public final class R {
    private R() {}

    public static final class layout {
        public static int player_overlay = 2131296285;
        public static int exo_texture_view = 2131296266;

        private layout() {}
    }

    public static final class id {
        public static int player_root = 2131165340, top_bar = 2131165388, btn_back = 2131165231,
                title = 2131165386, live_pill = 2131165327, btn_tracks = 2131165244, btn_aspect = 2131165230,
                subtitle = 2131165359, seek_row = 2131165354, pos = 2131165343, seek = 2131165353,
                dur = 2131165254, bottom_bar = 2131165228, btn_prev = 2131165240, btn_rew = 2131165242,
                btn_play = 2131165239, btn_fwd = 2131165235, btn_next = 2131165236, btn_resume = 2131165241,
                btn_startover = 2131165243, resume_panel = 2131165348, resume_text = 2131165349,
                error_panel = 2131165258, btn_err_retry = 2131165234, btn_err_other = 2131165233,
                btn_err_close = 2131165232, error_text = 2131165259, spinner = 2131165356,
                next_panel = 2131165331, next_count = 2131165330, next_title = 2131165332, btn_next_now = 2131165238,
                btn_next_cancel = 2131165237, controls = 2131165252, btn_action = 2131165229;

        private id() {}
    }

    public static final class color {
        public static int bg = 2130903043, accent = 2130903040, text = 2130903065, muted = 2130903056,
                live = 2130903055, on_accent = 2130903060, btn = 2130903045, panel = 2130903062,
                overcast_page_bg = 2130903061;

        private color() {}
    }

    public static final class drawable {
        public static int ic_rewind = 2131034210, ic_play = 2131034208, ic_pause = 2131034207,
                ic_forward = 2131034205, ic_prev = 2131034209, ic_next = 2131034206, ic_back = 2131034198,
                ic_tracks = 2131034211, ic_aspect = 2131034197, seek_track = 2131034230, seek_thumb = 2131034229,
                panel_bg = 2131034226, btn_primary = 2131034114, btn_secondary = 2131034115, btn_icon = 2131034113,
                banner = 2131034112, live_pill = 2131034212, scrim_top = 2131034228, scrim_bottom = 2131034227;

        private drawable() {}
    }

    public static final class style {
        public static int Theme_Overcast = 2131558447, Theme_Overcast_Tv = 2131558449,
                Theme_Overcast_Dialog = 2131558448, TextBtn = 2131558445, TextBtn_Primary = 2131558446,
                IconBtn = 2131558432, IconBtn_Big = 2131558433, Panel = 2131558434;

        private style() {}
    }

    public static final class string {
        public static int app_name = 2131492865;

        private string() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131361792;
        public static int ic_launcher_fg = 2131361793;

        private mipmap() {}
    }

    public static final class xml {
        public static int network_security_config = 2131689472;

        private xml() {}
    }
}
