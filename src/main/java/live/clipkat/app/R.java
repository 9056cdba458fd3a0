package live.clipkat.app;

public final class R {

    private R() {}

    public static final class color {
        private color() {}
        public static int ckAccent = 0x7f05002f;
        public static int ckBackground = 0x7f050030;
        public static int ckPrimary = 0x7f050031;
        public static int ckText = 0x7f050032;
    }

    public static final class drawable {
        private drawable() {}
        public static int splash_logo = 0x7f07006d;
    }

    public static final class id {
        private id() {}
        public static int customViewContainer = 0x7f080055;
        public static int root = 0x7f080086;
        public static int swipe = 0x7f0800a4;
        public static int web = 0x7f0800c9;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main = 0x7f0b001c;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_foreground = 0x7f0c0001;
        public static int ic_launcher_monochrome = 0x7f0c0002;
        public static int ic_launcher_round = 0x7f0c0003;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f0d001c;
        public static int capture_image = 0x7f0d0024;
        public static int capture_video = 0x7f0d0025;
        public static int download_failed = 0x7f0d0027;
        public static int download_started = 0x7f0d0028;
        public static int file_chooser_title = 0x7f0d002c;
        public static int google_blocked_browser = 0x7f0d002d;
        public static int google_blocked_message = 0x7f0d002e;
        public static int google_blocked_password = 0x7f0d002f;
        public static int google_blocked_title = 0x7f0d0030;
        public static int offline_retry = 0x7f0d0031;
        public static int permission_camera_mic = 0x7f0d0032;
    }

    public static final class style {
        private style() {}
        public static int AppTheme = 0x7f0e0005;
        public static int AppTheme_Splash = 0x7f0e0006;
    }

    public static final class xml {
        private xml() {}
        public static int file_paths = 0x7f100000;
        public static int network_security_config = 0x7f100002;
    }
}
