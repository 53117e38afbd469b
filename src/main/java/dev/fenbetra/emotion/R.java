package dev.fenbetra.emotion;

public final class R {

    private R() {
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0b0000;

        private mipmap() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_foreground = 0x7f060064;
        private drawable() {
        }
    }

    public static final class color {
        public static int emotion_icon_background = 0x7f04002e;

        private color() {
        }
    }

    public static final class style {
        public static int Theme_Emotion = 0x7f0e010d;

        private style() {
        }
    }

    public static final class raw {
        public static int ready  = 0x7f0c0004;
        public static int go     = 0x7f0c0001;
        public static int hit    = 0x7f0c0002;
        public static int miss   = 0x7f0c0003;
        public static int finish = 0x7f0c0000;

        private raw() {
        }
    }

    public static final class xml {
        public static int data_extraction_rules = 0x7f100000;
        public static int leminno_ads_network_security = 0x7f100001;

        private xml() {
        }
    }
}
