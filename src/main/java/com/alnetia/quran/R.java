package com.alnetia.quran;

/** Resource ids. Must match res/. */
public final class R {

    public static final class id {
        public static final int chips = 2130903048;
        public static final int loc_chips = 2130903063;
        public static final int next_prayer = 2130903064;
        public static final int prayer_row = 2130903070;
        public static final int tab_quran = 2130903078;
        public static final int tab_radio = 2130903079;
        public static final int tab_azkar = 2130903075;
        public static final int tab_dua = 2130903076;
        public static final int tab_hadith = 2130903077;
        public static final int page_quran = 2130903068;
        public static final int page_radio = 2130903069;
        public static final int page_azkar = 2130903065;
        public static final int page_dua = 2130903066;
        public static final int page_hadith = 2130903067;
        // widget
        public static final int w_surah = 2130903090;
        public static final int w_time = 2130903091;
        public static final int w_prayer = 2130903084;
        public static final int w_countdown = 2130903081;
        public static final int w_progress = 2130903086;
        public static final int w_reciter = 2130903087;
        public static final int w_play = 2130903083;
        public static final int w_prev = 2130903085;
        public static final int w_next = 2130903082;
        public static final int w_shuffle = 2130903089;
        public static final int w_repeat = 2130903088;
        public static final int w_arch = 2130903080;
        // activity_main
        public static final int hero_arch = 2130903052;
        public static final int hero_surah = 2130903057;
        public static final int hero_reciter = 2130903056;
        public static final int hero_progress = 2130903055;
        public static final int hero_pos = 2130903054;
        public static final int hero_dur = 2130903053;
        public static final int btn_shuffle = 2130903045;
        public static final int btn_prev = 2130903043;
        public static final int btn_play = 2130903042;
        public static final int btn_next = 2130903041;
        public static final int btn_repeat = 2130903044;
        public static final int brand = 2130903040;
        public static final int list_surah = 2130903062;
        public static final int list_radio = 2130903061;
        public static final int list_azkar = 2130903058;
        public static final int list_dua = 2130903059;
        public static final int list_hadith = 2130903060;
        public static final int s_num = 2130903072;
        public static final int s_name = 2130903071;
        public static final int s_sub = 2130903074;
        public static final int s_play = 2130903073;
        public static final int c_title = 2130903047;
        public static final int c_count = 2130903046;
        public static final int h_text = 2130903051;
        public static final int h_src = 2130903050;
        public static final int h_copy = 2130903049;
        // activity_zikr
        public static final int z_back = 2130903092;
        public static final int z_title = 2130903098;
        public static final int z_list = 2130903095;
        public static final int z_play = 2130903096;
        public static final int z_card = 2130903093;
        public static final int z_text = 2130903097;
        public static final int z_count = 2130903094;
    }

    public static final class layout {
        public static final int activity_main = 2130968576;
        public static final int activity_zikr = 2130968577;
        public static final int widget_quran = 2130968582;
        public static final int item_surah = 2130968580;
        public static final int item_cat = 2130968578;
        public static final int item_zikr = 2130968581;
        public static final int item_hadith = 2130968579;
    }

    public static final class drawable {
        public static final int bg_app = 2130837505;
        public static final int tab_bg_on = 2130837527;
        public static final int tab_bg_off = 2130837526;
        public static final int chip_bg_on = 2130837510;
        public static final int chip_bg_off = 2130837509;
        public static final int btn_round_bg = 2130837507;
        public static final int btn_play_bg = 2130837506;
        public static final int card_bg = 2130837508;
        public static final int progress_track = 2130837525;
        public static final int ic_play = 2130837514;
        public static final int ic_pause = 2130837513;
        public static final int ic_prev = 2130837515;
        public static final int ic_next = 2130837512;
        public static final int ic_shuffle = 2130837520;
        public static final int ic_copy = 2130837511;
        public static final int ic_stat_quran = 2130837523;
        // widget
        public static final int widget_panel = 2130837528;
        public static final int widget_progress = 2130837530;
        public static final int widget_preview = 2130837529;
        public static final int arch_kaaba = 2130837504;
        // panels + icons
        public static final int panel_bg = 2130837524;
        public static final int ic_repeat = 2130837516;
        public static final int ic_repeat_one_green = 2130837519;
        public static final int ic_repeat_green = 2130837517;
        public static final int ic_repeat_grey = 2130837518;
        public static final int ic_shuffle_green = 2130837521;
        public static final int ic_shuffle_grey = 2130837522;
    }

    public static final class string {
        public static final int app_name = 2131099649;
        public static final int tab_quran = 2131099665;
        public static final int tab_radio = 2131099666;
        public static final int tab_azkar = 2131099662;
        public static final int tab_dua = 2131099663;
        public static final int tab_hadith = 2131099664;
        public static final int live = 2131099658;
        public static final int buffering = 2131099653;
        public static final int quran_hint = 2131099660;
        public static final int radio_hint = 2131099661;
        public static final int azkar_hint = 2131099650;
        public static final int hadith_hint = 2131099657;
        public static final int about_sources = 2131099648;
        public static final int copy_done = 2131099654;
        public static final int zikr_done = 2131099669;
        public static final int counter_of = 2131099655;
        public static final int err_audio = 2131099656;
        public static final int back = 2131099651;

        public static final int brand = 2131099652;
        public static final int widget_name = 2131099668;
        public static final int notif_channel = 2131099659;
        public static final int widget_desc = 2131099667;
    }

    public static final class style {
        public static final int AppTheme = 2131165184;
    }

    public static final class color {
        public static final int green = 2130771970;
        public static final int gold = 2130771968;
        public static final int gold_light = 2130771969;
        public static final int txt = 2130771973;
        public static final int txt_dim = 2130771974;
        public static final int panel_dark = 2130771972;
        public static final int icon_bg = 2130771971;
    }

    public static final class mipmap {
        public static final int ic_launcher = 2131034112;
        public static final int ic_launcher_fg = 2131034113;
    }

    public static final class xml {
        public static final int widget_info = 2131230721;
        public static final int network_security_config = 2131230720;
    }
}
