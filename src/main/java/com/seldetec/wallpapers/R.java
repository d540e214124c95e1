package com.seldetec.wallpapers;

public final class R {
    public static final class color {
        public static final int icon_bg=0x7f010000;
    }
    public static final class drawable {
        public static final int ic_fg=0x7f020000;
        public static final int ic_mono=0x7f020001;
        public static final int poster_golden_eclipse=0x7f020002;
        public static final int poster_neon_hood=0x7f020003;
        public static final int ss_gold=0x7f020004;
        public static final int wp_thumb=0x7f020005;
    }
    public static final class mipmap {
        public static final int ic_launcher=0x7f030000;
    }
    public static final class raw {
        public static final int golden_eclipse=0x7f040000;
        public static final int neon_hood=0x7f040001;
    }
    public static final class string {
        public static final int active=0x7f050000;
        public static final int app_name=0x7f050001;
        public static final int applied=0x7f050002;
        public static final int brand=0x7f050003;
        public static final int by=0x7f050004;
        public static final int choose_in_list=0x7f050005;
        public static final int close=0x7f050006;
        public static final int download_size=0x7f050007;
        public static final int downloading=0x7f050008;
        public static final int follows_dark=0x7f050009;
        public static final int ge_desc=0x7f05000a;
        public static final int ge_name=0x7f05000b;
        public static final int help=0x7f05000c;
        public static final int help_body=0x7f05000d;
        public static final int help_title=0x7f05000e;
        public static final int need_storage=0x7f05000f;
        public static final int next=0x7f050010;
        public static final int nh_desc=0x7f050011;
        public static final int nh_name=0x7f050012;
        public static final int no_live=0x7f050013;
        public static final int ok=0x7f050014;
        public static final int open_wallpaper=0x7f050015;
        public static final int prev=0x7f050016;
        public static final int retry=0x7f050017;
        public static final int save=0x7f050018;
        public static final int save_failed=0x7f050019;
        public static final int saved_body=0x7f05001a;
        public static final int saved_title=0x7f05001b;
        public static final int saving=0x7f05001c;
        public static final int set=0x7f05001d;
        public static final int swipe=0x7f05001e;
        public static final int wp_desc=0x7f05001f;
        public static final int wp_label=0x7f050020;
    }
    public static final class style {
        public static final int AppTheme=0x7f060000;
    }
    public static final class xml {
        public static final int wallpaper=0x7f070000;
    }
}
