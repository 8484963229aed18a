package org.galralix.app;

/**
 * Automatically generated resource references.
 */
public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static final int bottom_nav_color = 0x7f060028;
    }

    public static final class drawable {
        private drawable() {}

        public static final int app_ic_book_fill = 0x7f080077;
        public static final int app_ic_book_outline = 0x7f080078;
        public static final int app_ic_dates_cloud_fill = 0x7f080079;
        public static final int app_ic_dates_cloud_outline = 0x7f08007a;
        public static final int app_ic_dates_selector = 0x7f08007b;
        public static final int app_ic_discover_selector = 0x7f08007c;
        public static final int app_ic_download_cloud_fill = 0x7f08007d;
        public static final int app_ic_download_cloud_outline = 0x7f08007e;
        public static final int app_ic_downloads_selector = 0x7f08007f;
        public static final int app_ic_learn_selector = 0x7f080080;
        public static final int app_ic_library_fill = 0x7f080081;
        public static final int app_ic_library_outline = 0x7f080082;
        public static final int app_ic_library_selector = 0x7f080083;
        public static final int app_ic_profile_fill = 0x7f080084;
        public static final int app_ic_profile_outline = 0x7f080085;
        public static final int app_ic_profile_selector = 0x7f080086;
        public static final int app_ic_search_fill = 0x7f080087;
        public static final int app_ic_search_outline = 0x7f080088;
        public static final int app_splash_inset = 0x7f080089;
        public static final int ic_launcher_background = 0x7f0801e7;
        public static final int ic_launcher_foreground = 0x7f0801e8;
    }

    public static final class id {
        private id() {}

        public static final int bottom_nav_view = 0x7f0a0078;
        public static final int compose_bottom_popup = 0x7f0a012e;
        public static final int container = 0x7f0a0138;
        public static final int fragmentDates = 0x7f0a01d7;
        public static final int fragmentDiscover = 0x7f0a01d8;
        public static final int fragmentDownloads = 0x7f0a01d9;
        public static final int fragmentLearn = 0x7f0a01da;
        public static final int fragmentLibrary = 0x7f0a01db;
        public static final int fragmentProfile = 0x7f0a01dc;
        public static final int root_layout = 0x7f0a0301;
        public static final int view_pager = 0x7f0a03b5;
    }

    public static final class layout {
        private layout() {}

        public static final int activity_app = 0x7f0d001c;
        public static final int fragment_main = 0x7f0d006f;
        public static final int library_player_view = 0x7f0d0078;
    }

    public static final class mipmap {
        private mipmap() {}

        public static final int ic_launcher = 0x7f0f0000;
        public static final int ic_launcher_foreground = 0x7f0f0001;
        public static final int ic_launcher_round = 0x7f0f0002;
    }

    public static final class string {
        private string() {}

        public static final int app_navigation_dates = 0x7f120020;
        public static final int app_navigation_discovery = 0x7f120021;
        public static final int app_navigation_downloads = 0x7f120022;
        public static final int app_navigation_learn = 0x7f120023;
        public static final int app_navigation_profile = 0x7f120024;
        public static final int branch_alternate_host = 0x7f12005c;
        public static final int branch_host = 0x7f12005d;
        public static final int branch_key = 0x7f12005e;
        public static final int branch_uri_scheme = 0x7f12005f;
        public static final int library_all = 0x7f1202aa;
        public static final int library_back = 0x7f1202ab;
        public static final int library_callout_note = 0x7f1202ac;
        public static final int library_callout_safety = 0x7f1202ad;
        public static final int library_callout_warning = 0x7f1202ae;
        public static final int library_empty_failed_text = 0x7f1202af;
        public static final int library_empty_failed_title = 0x7f1202b0;
        public static final int library_empty_offline_text = 0x7f1202b1;
        public static final int library_empty_offline_title = 0x7f1202b2;
        public static final int library_eyebrow = 0x7f1202b3;
        public static final int library_failed_inline = 0x7f1202b4;
        public static final int library_level = 0x7f1202b5;
        public static final int library_loading = 0x7f1202b6;
        public static final int library_minutes = 0x7f1202b7;
        public static final int library_no_app_for_file = 0x7f1202b8;
        public static final int library_no_topic_guides = 0x7f1202b9;
        public static final int library_offline = 0x7f1202ba;
        public static final int library_play_video = 0x7f1202bb;
        public static final int library_reading = 0x7f1202bc;
        public static final int library_retry = 0x7f1202bd;
        public static final int library_saved = 0x7f1202be;
        public static final int library_syncing = 0x7f1202bf;
        public static final int library_syncing_progress = 0x7f1202c0;
        public static final int library_tab = 0x7f1202c1;
        public static final int library_title = 0x7f1202c2;
        public static final int library_updated = 0x7f1202c3;
    }

    public static final class style {
        private style() {}

        public static final int Theme_App_Starting = 0x7f130309;
    }

    public static final class xml {
        private xml() {}

        public static final int backup_rules = 0x7f150001;
        public static final int data_extraction_rules = 0x7f150002;
        public static final int file_provider_paths = 0x7f150003;
        public static final int locales_config = 0x7f150006;
    }
}
