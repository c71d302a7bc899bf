package com.syromex.sdk;

public final class R {
    private R() {}
    public static final class attr {
        private attr() {}
    }
    public static final class drawable {
        private drawable() {}

        public static final int motility_statusbar_icon=0x7f020000;
    }
    public static final class id {
        private id() {}

        public static final int motility_notfication_text=0x7f050003;
        public static final int motility_notification_banner=0x7f050000;
        public static final int motility_notification_icon=0x7f050001;
        public static final int motility_notification_title=0x7f050002;
    }
    public static final class layout {
        private layout() {}

        public static final int motility_banner_notification=0x7f030000;
        public static final int motility_text_notification=0x7f030001;
    }
    public static final class string {
        private string() {}

        public static final int app_name=0x7f040003;
        public static final int decline=0x7f040005;
        public static final int error_media_player=0x7f040001;
        public static final int ok=0x7f040004;
        public static final int synchronize_file=0x7f040000;
        public static final int title_activity_test=0x7f040002;
    }
}
