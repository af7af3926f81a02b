package com.solrito.androidtv;

public final class R {
    private R() {
    }

    public static final class color {
        public static int solrito_background = 2131100415;
        public static int solrito_muted_text = 2131100416;
        public static int solrito_orange = 2131100417;
        public static int solrito_surface = 2131100418;
        public static int solrito_teal = 2131100419;
        public static int solrito_teal_dark = 2131100420;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_background = 2131230945;
        public static int ic_launcher_foreground = 2131230946;
        public static int registration_panel_background = 2131231028;
        public static int status_panel_background = 2131231029;
        public static int tv_banner = 2131231033;

        private drawable() {
        }
    }

    public static final class id {
        public static int checkUpdateButton = 2131361905;
        public static int companyCodeInput = 2131361916;
        public static int companyCodeInputLayout = 2131361917;
        public static int deviceText = 2131361946;
        public static int loadingIndicator = 2131362094;
        public static int openSettingsButton = 2131362179;
        public static int playerView = 2131362209;
        public static int registerButton = 2131362219;
        public static int registrationMessage = 2131362220;
        public static int registrationPanel = 2131362221;
        public static int registrationTitle = 2131362222;
        public static int settingsCompanyCodeInput = 2131362254;
        public static int settingsRefreshInput = 2131362255;
        public static int statusPanel = 2131362290;
        public static int statusText = 2131362291;
        public static int statusTitle = 2131362292;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 2131558428;
        public static int dialog_settings = 2131558445;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131689472;
        public static int ic_launcher_round = 2131689473;

        private mipmap() {
        }
    }

    public static final class string {
        public static int activation_title = 2131820571;
        public static int app_name = 2131820573;
        public static int cancel_button = 2131820588;
        public static int check_update_button = 2131820592;
        public static int clear_registration_button = 2131820593;
        public static int company_code_hint = 2131820595;
        public static int refresh_interval_hint = 2131820761;
        public static int register_button = 2131820762;
        public static int save_button = 2131820763;
        public static int settings_button = 2131820768;
        public static int settings_title = 2131820769;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_SolritoAndroidTv = 2131886745;

        private style() {
        }
    }
}
