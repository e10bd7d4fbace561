package cn.soldalix.settings.ip;

public final class R {

    public static final class attr {
    }
    public static final class color
    {
       public static final int colorAccent=0x7f020000;
       public static final int colorPrimary=0x7f020001;
       public static final int colorPrimaryDark=0x7f020002;
    }
    public static final class string {
        public static final int app_name = 0x7f030000;
    }
}
