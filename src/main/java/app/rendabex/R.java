package app.rendabex;

public final class R {
    public static final class layout {
        public static final int widget = 0x7f040000;   // home-screen widget
    }
    public static final class id {
        public static final int w_root=0x7f030010, w_time=0x7f030011,
            w_n0=0x7f030004, w_p0=0x7f030008, w_c0=0x7f030000, w_r0=0x7f03000c,
            w_n1=0x7f030005, w_p1=0x7f030009, w_c1=0x7f030001, w_r1=0x7f03000d,
            w_n2=0x7f030006, w_p2=0x7f03000a, w_c2=0x7f030002, w_r2=0x7f03000e,
            w_n3=0x7f030007, w_p3=0x7f03000b, w_c3=0x7f030003, w_r3=0x7f03000f;
    }
    public static final class drawable {
        public static final int ic_fg=0x7f020000, ic_splash=0x7f020001, widget_bg=0x7f020002;
    }
    public static final class style {
        public static final int Rendabex=0x7f060000;
    }
    public static final class color {
        public static final int bg=0x7f080000, brand=0x7f080001;
    }
    public static final class mipmap {
        public static final int ic_launcher=0x7f050000;
    }
    public static final class xml {
        public static final int widget_info=0x7f070000;
    }
}
