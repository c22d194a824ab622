package com.nordenor.wispasurvey;

/* The main "resource" class */
public final class R {
    private R() {}

    public static final class color {
        private color() {}
        
        public static int black = 0x7f050021;
        public static int purple_200 = 0x7f050057;
        public static int purple_500 = 0x7f050058;
        public static int purple_700 = 0x7f050059;
        public static int teal_200 = 0x7f050066;
        public static int teal_700 = 0x7f050067;
        public static int white = 0x7f05006c;
    }

    public static final class drawable {
        private drawable() {}

        public static int dev_logo = 0x7f07006b;
        public static int ic_launcher_background = 0x7f070074;
        public static int ic_launcher_foreground = 0x7f070075;
        public static int ic_location = 0x7f070076;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_foreground = 0x7f0c0001;
        public static int ic_launcher_round = 0x7f0c0002;
    }

    public static final class string {
        private string() {}
        
        public static int animal_additional_info = 0x7f0d001c;
        public static int animal_azimuth_deg = 0x7f0d001d;
        public static int animal_behavior_dead = 0x7f0d001e;
        public static int animal_behavior_flying = 0x7f0d001f;
        public static int animal_behavior_grazing = 0x7f0d0020;
        public static int animal_behavior_other = 0x7f0d0021;
        public static int animal_behavior_running = 0x7f0d0022;
        public static int animal_behavior_section = 0x7f0d0023;
        public static int animal_count_section = 0x7f0d0024;
        public static int animal_distance_m = 0x7f0d0025;
        public static int animal_females = 0x7f0d0026;
        public static int animal_juveniles = 0x7f0d0027;
        public static int animal_juveniles_bird = 0x7f0d0028;
        public static int animal_males = 0x7f0d0029;
        public static int animal_new_observation = 0x7f0d002a;
        public static int animal_other = 0x7f0d002b;
        public static int animal_photos_count = 0x7f0d002c;
        public static int animal_search_hint = 0x7f0d002d;
        public static int animal_species_section = 0x7f0d002e;
        public static int animal_undetermined = 0x7f0d002f;
        public static int app_name = 0x7f0d0030;
        public static int back = 0x7f0d0031;
        public static int hist_animals_section = 0x7f0d0050;
        public static int hist_distance = 0x7f0d0051;
        public static int hist_export_csv = 0x7f0d0052;
        public static int hist_no_observations = 0x7f0d0053;
        public static int hist_objects_section = 0x7f0d0054;
        public static int hist_performer = 0x7f0d0055;
        public static int hist_start_date = 0x7f0d0056;
        public static int hist_sync_done = 0x7f0d0057;
        public static int hist_sync_pending = 0x7f0d0058;
        public static int hist_sync_status = 0x7f0d0059;
        public static int hist_table_count = 0x7f0d005a;
        public static int hist_table_map = 0x7f0d005b;
        public static int hist_table_name = 0x7f0d005c;
        public static int hist_table_species = 0x7f0d005d;
        public static int hist_table_time = 0x7f0d005e;
        public static int hist_title = 0x7f0d005f;
        public static int hist_veg_section = 0x7f0d0060;
        public static int lib_col_dist = 0x7f0d0063;
        public static int lib_col_id_date = 0x7f0d0064;
        public static int lib_col_obs = 0x7f0d0065;
        public static int lib_col_time = 0x7f0d0066;
        public static int lib_date = 0x7f0d0067;
        public static int lib_distance = 0x7f0d0068;
        public static int lib_duration = 0x7f0d0069;
        public static int lib_empty = 0x7f0d006a;
        public static int lib_history_title = 0x7f0d006b;
        public static int lib_id = 0x7f0d006c;
        public static int lib_obs_count = 0x7f0d006d;
        public static int lib_performer = 0x7f0d006e;
        public static int lib_title = 0x7f0d006f;
        public static int login_button = 0x7f0d0070;
        public static int login_error_invalid = 0x7f0d0071;
        public static int login_error_missing = 0x7f0d0072;
        public static int login_error_network = 0x7f0d0073;
        public static int login_error_not_activated = 0x7f0d0074;
        public static int login_error_rate_limit = 0x7f0d0075;
        public static int login_error_unknown = 0x7f0d0076;
        public static int login_password_label = 0x7f0d0077;
        public static int login_title = 0x7f0d0078;
        public static int login_username_label = 0x7f0d0079;
        public static int main_active_work_subtitle = 0x7f0d007a;
        public static int main_app_description = 0x7f0d007b;
        public static int main_continue_work_title = 0x7f0d007c;
        public static int main_download_maps_title = 0x7f0d007d;
        public static int main_library_title = 0x7f0d007e;
        public static int main_logout = 0x7f0d007f;
        public static int main_map_title = 0x7f0d0080;
        public static int main_photo_id_title = 0x7f0d0081;
        public static int main_profile = 0x7f0d0082;
        public static int main_settings = 0x7f0d0083;
        public static int main_start_work_subtitle = 0x7f0d0084;
        public static int main_start_work_title = 0x7f0d0085;
        public static int map_btn_download = 0x7f0d0086;
        public static int map_btn_ok = 0x7f0d0087;
        public static int map_btn_wait = 0x7f0d0088;
        public static int map_download_started = 0x7f0d0089;
        public static int map_error_404 = 0x7f0d008a;
        public static int map_failed = 0x7f0d008b;
        public static int map_no_internet = 0x7f0d008c;
        public static int map_status_available = 0x7f0d008d;
        public static int map_status_downloaded = 0x7f0d008e;
        public static int map_status_downloading = 0x7f0d008f;
        public static int map_success = 0x7f0d0090;
        public static int map_title = 0x7f0d0091;
        public static int obj_add_title = 0x7f0d0095;
        public static int obj_name_label = 0x7f0d0096;
        public static int obs_back = 0x7f0d0097;
        public static int obs_comment_label = 0x7f0d0098;
        public static int obs_save = 0x7f0d0099;
        public static int settings_account = 0x7f0d009e;
        public static int settings_apply = 0x7f0d009f;
        public static int settings_lang_en = 0x7f0d00a0;
        public static int settings_lang_ru = 0x7f0d00a1;
        public static int settings_language = 0x7f0d00a2;
        public static int start_back_desc = 0x7f0d00a4;
        public static int start_button_hint = 0x7f0d00a5;
        public static int start_date = 0x7f0d00a6;
        public static int start_new_work_title = 0x7f0d00a7;
        public static int start_performer_label = 0x7f0d00a8;
        public static int start_screen_title = 0x7f0d00a9;
        public static int start_time = 0x7f0d00aa;
        public static int start_work_id = 0x7f0d00ab;
        public static int theme_elevate = 0x7f0d00b3;
        public static int theme_satellite = 0x7f0d00b4;
        public static int theme_title = 0x7f0d00b5;
        public static int theme_voluntary = 0x7f0d00b6;
        public static int ui_less = 0x7f0d00b9;
        public static int ui_more = 0x7f0d00ba;
        public static int ui_photo_source_camera = 0x7f0d00bb;
        public static int ui_photo_source_gallery = 0x7f0d00bc;
        public static int ui_photo_source_title = 0x7f0d00bd;
        public static int update_available_msg = 0x7f0d00be;
        public static int update_available_title = 0x7f0d00bf;
        public static int update_btn_download = 0x7f0d00c0;
        public static int update_btn_later = 0x7f0d00c1;
        public static int veg_add_title = 0x7f0d00c2;
        public static int veg_comment_hint = 0x7f0d00c3;
        public static int veg_dominant_families = 0x7f0d00c4;
        public static int veg_family_name = 0x7f0d00c5;
        public static int veg_photo_col = 0x7f0d00c6;
        public static int veg_screen_title = 0x7f0d00db;
        public static int veg_species_name = 0x7f0d00c7;
        public static int veg_species_search_hint = 0x7f0d00c8;
        public static int veg_species_section = 0x7f0d00c9;
        public static int work_add_object_label = 0x7f0d00ca;
        public static int work_animal = 0x7f0d00cb;
        public static int work_col_count = 0x7f0d00cc;
        public static int work_col_species = 0x7f0d00cd;
        public static int work_distance = 0x7f0d00ce;
        public static int work_finish_button = 0x7f0d00cf;
        public static int work_in_progress_title = 0x7f0d00d0;
        public static int work_map_loading = 0x7f0d00d1;
        public static int work_map_not_downloaded = 0x7f0d00d2;
        public static int work_performer = 0x7f0d00d3;
        public static int work_permissions_denied = 0x7f0d00d4;
        public static int work_species_empty = 0x7f0d00d5;
        public static int work_species_summary_title = 0x7f0d00d6;
        public static int work_survey_object = 0x7f0d00d7;
        public static int work_tab_map = 0x7f0d00d8;
        public static int work_tab_species = 0x7f0d00d9;
        public static int work_vegetation = 0x7f0d00da;
    }

    public static final class style {
        private style() {}

        public static int Theme_NordenorApp = 0x7f0e010c;
    }

    public static final class xml {
        private xml() {}

        public static int backup_rules = 0x7f100000;
        public static int data_extraction_rules = 0x7f100001;
        public static int file_paths = 0x7f100002;
    }
}
