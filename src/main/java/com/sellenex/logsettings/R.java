package com.sellenex.logsettings;

public final class R {
    private R() {}

    public static final class color {
        public static int black = 2131034145;
        public static int white = 2131034886;

        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher_background = 2131165329;
        public static int ic_launcher_foreground = 2131165330;

        private drawable() {}
    }

    public static final class id {
        public static int enableSwitch = 2131230898;
        public static int exportButton = 2131230907;
        public static int main = 2131230968;
        public static int path = 2131231073;
        public static int persist0 = 2131231077;
        public static int persist0Value = 2131231078;
        public static int persist1 = 2131231079;
        public static int persist1Value = 2131231080;
        public static int persist2 = 2131231081;
        public static int persist2Value = 2131231082;
        public static int persist3 = 2131231083;
        public static int persist3Value = 2131231084;
        public static int support = 2131231162;
        public static int supportValue = 2131231164;
        public static int title0 = 2131231197;
        public static int title0Value = 2131231198;
        public static int used = 2131231221;
        public static int usedValue = 2131231222;
        public static int version = 2131231223;

        private id() {}
    }

    public static final class layout {
        public static int activity_main = 2131427356;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2131689500;

        private string() {}
    }

    public static final class style {
        public static int Base_Theme_LogSettings = 2131755097;
        public static int Theme_LogSettings = 2131755560;

        private style() {}
    }

    public static final class xml {
        public static int backup_rules = 2131886080;
        public static int data_extraction_rules = 2131886081;

        private xml() {}
    }
}
