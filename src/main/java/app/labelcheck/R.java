package app.labelcheck;

/** The app's resource identifiers. */
public final class R {
    private R() {}

    public static final class string {
        private string() {}

        public static int app_name = 2131558428;
        public static int contact_email = 2131558454;
        public static int ok = 2131558455;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131492864;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_bell = 2131165292;
        public static int ic_fg = 2131165299;
    }

    public static final class color {
        private color() {}

        public static int ic_bg = 2131034176;
    }
}
