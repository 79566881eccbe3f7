package in.solrato.common;

public final class R {
    public static final class anim {
        public static final int fade_in = 2130968582;
        public static final int fade_out = 2130968583;
        public static final int move_in_left = 2130968584;
        public static final int move_in_right = 2130968585;
        public static final int move_out_left = 2130968586;
        public static final int move_out_right = 2130968587;
        public static final int set_position = 2130968588;
    }

    public static final class color {
        public static final int black = 2131230753;
        public static final int geolocation_permissions_prompt_background = 2131230754;
        public static final int password_edit = 2131230749;
        public static final int password_text = 2131230748;
        public static final int ssl_text_label = 2131230750;
        public static final int ssl_text_value = 2131230751;
        public static final int username_edit = 2131230747;
        public static final int username_text = 2131230746;
        public static final int white = 2131230752;
    }

    public static final class drawable {
        public static final int blank = 2130837592;
        public static final int default_video_poster = 2130837620;
    }

    public static final class id {
        public static final int error_console = 2131492993;
        public static final int fullscreen_custom_content = 2131492992;
        public static final int main_content = 2131492994;
        public static final int progress_indicator = 2131493017;
        public static final int slideshow_frm = 2131492978;
        public static final int SlideGallery = 2131492979;
        public static final int TouchLinear = 2131492980;
        public static final int IGR_LinearLayout = 2131493002;
        public static final int IGR_GalleryImage = 2131493003;
        public static final int IGR_GalleryWaitBar = 2131493004;
    }

    public static final class layout {
        public static final int custom_screen = 2130903071;
        public static final int video_loading_progress = 2130903085;
        public static final int act_slideshow = 2130903067;
        public static final int act_slideshow_multi = 2130903068;
        public static final int image_gallery_rowdata = 2130903077;
        public static final int image_gallery_rowdata_multi = 2130903078;
        
    }

    public static final class string {
    	
        public static final int common_downloading = 2131165237;
        public static final int common_loading = 2131165235;
        public static final int common_saveto = 2131165236;
        public static final int common_error_save = 2131165258;
        public static final int common_error = 2131165239;
        public static final int common_error_access_sd = 2131165240;
        public static final int common_error_make_dir = 2131165241;
        public static final int common_error_load_data = 2131165242;
        public static final int common_error_no_Image = 2131165243;
        public static final int common_error_set_wp = 2131165261;
        public static final int common_error_try_similar = 2131165244;
        public static final int common_mgs_delete_all = 2131165245;
        public static final int common_yes = 2131165246;
        public static final int common_no = 2131165247;
        public static final int common_start = 2131165248;
        public static final int common_stop = 2131165249;
        public static final int common_back = 2131165238;
        public static final int common_wallpaper = 2131165253;
        public static final int common_wallpaper_no = 2131165256;
        public static final int common_wallpaper_yes = 2131165255;
        public static final int common_save_image = 2131165252;
        public static final int common_open_page = 2131165250;
        public static final int common_image = 2131165251;
        public static final int common_cannot_get_image = 2131165257;
        public static final int common_success_save = 2131165259;
        public static final int common_success_set_wp = 2131165260;
        public static final int common_ask_set_wallpaper = 2131165254;
        public static final int common_val_no_margin = 2131165262;
        public static final int common_val_no_protrusion = 2131165263;
        public static final int common_val_fit_to_height = 2131165264;
        public static final int common_val_fit_to_width = 2131165265;
        public static final int common_val_do_not_fit = 2131165266;
        public static final int common_googleImage = 2131165270;
        public static final int common_googleMoreSize = 2131165269;
        public static final int common_googleSimilar = 2131165268;
        public static final int common_invalid_url = 2131165267;

    }
}
