package com.caltenor.agent;

public final class R {

    private R() {}

    public static final class layout {
        private layout() {}
        public static int activity_main = 0x7f0c001c;
        public static int activity_pairing = 0x7f0c001d;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f11001c;
    }

    public static final class id {
        private id() {}
        public static int tvTitle = 0x7f09028a;
        public static int tvUuid = 0x7f09028b;
        public static int tvStatus = 0x7f090289;
        public static int etPairingCode = 0x7f0900ef;
        public static int btnPair = 0x7f09007e;
    }

    public static final class color {
        private color() {}
        public static int background = 0x7f05001d;
    }

    public static final class style {
        private style() {}
        public static int Theme_CalteNor = 0x7f12024f;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0e0001;
        public static int banner = 0x7f0e0000;
    }

    public static final class xml {
        private xml() {}
        public static int network_security_config = 0x7f150000;
    }
}
