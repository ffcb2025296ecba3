package ru.dalbeza.project1;

public final class R {

    public static final class id {
        public static final int tv_your_tariff_paid_upto = 0x7f09055e;
        public static final int txt_text = 0x7f09055f;
        public static final int type = 0x7f090560;
        public static final int ufin_contact_btn = 0x7f090561;
        public static final int unread_message_text_view = 0x7f090565;
        public static final int upperButtonSection = 0x7f090567;
        public static final int userSendPositionButtonsOnMap = 0x7f090569;
        public static final int user_agreement = 0x7f09056a;
        public static final int user_location_light_mode = 0x7f09056b;
        public static final int user_location_route_recording_mode = 0x7f09056c;
        public static final int user_location_scheduled_mode = 0x7f09056d;
        public static final int user_location_settings = 0x7f09056e;
        public static final int user_login = 0x7f09056f;
        public static final int user_name = 0x7f090570;
        public static final int v_place_holder = 0x7f090571;
        public static final int v_trip_color = 0x7f090572;
        public static final int value = 0x7f090573;
        public static final int vehicle_brand = 0x7f090574;
        public static final int vehicle_cb = 0x7f090575;
        public static final int vehicle_list = 0x7f090576;
        public static final int vehicle_list_prb = 0x7f090577;
        public static final int vehicle_name = 0x7f090578;
        public static final int vehicle_public_number = 0x7f090579;
        public static final int vehicle_recycle_view = 0x7f09057a;
        public static final int vehicle_title = 0x7f09057b;
        public static final int vibration_notifications = 0x7f09057c;
        public static final int video_archive_channel_picker = 0x7f09057d;
        public static final int video_archive_date_picker_with_runs_new = 0x7f09057e;
        public static final int video_archive_prb = 0x7f09057f;
        public static final int video_online_button_row = 0x7f090580;
        public static final int video_prb = 0x7f090581;
        public static final int view_title_order_trackers = 0x7f090583;
        public static final int view_title_order_trackers_end = 0x7f090584;
        public static final int wait_bar = 0x7f09058a;
        public static final int wednesday = 0x7f09058b;
        public static final int weekDayAndDate = 0x7f09058c;
        public static final int weekDays = 0x7f09058d;
        public static final int welcomeOnAppStartNew = 0x7f09058e;
        public static final int welcome_add_access_to_friend = 0x7f09058f;
        public static final int welcome_add_friend = 0x7f090590;
        public static final int welcome_add_recording = 0x7f090591;
        public static final int welcome_add_vehicle = 0x7f090592;
        public static final int welcome_check_autostart = 0x7f090593;
        public static final int welcome_do_not_show_again = 0x7f090594;
        public static final int wifi_message = 0x7f090596;
        public static final int zone_event_type = 0x7f09059d;
        public static final int zoomIn_line = 0x7f09059e;
        public static final int zoomOutLine = 0x7f09059f;
        public static final int zoom_down = 0x7f0905a0;
        public static final int zoom_in = 0x7f0905a1;
        public static final int zoom_out = 0x7f0905a2;
        public static final int zoom_up = 0x7f0905a3;

        private id() {
        }
    }

    public static final class integer {
        public static final int default_zoom = 0x7f0a0006;

        private integer() {
        }
    }

    public static final class layout {
        public static final int a_alarm = 0x7f0c0000;
        public static final int a_command_list = 0x7f0c0001;
        public static final int a_confirm_phone = 0x7f0c0002;
        public static final int a_edit_vehicle = 0x7f0c0003;
        public static final int a_empty_list_item = 0x7f0c0004;
        public static final int a_group = 0x7f0c0005;
        public static final int a_log = 0x7f0c0006;
        public static final int a_map = 0x7f0c0007;
        public static final int a_new_friend = 0x7f0c0008;
        public static final int a_new_vehicle = 0x7f0c0009;
        public static final int a_notification_list = 0x7f0c000a;
        public static final int a_notifications = 0x7f0c000b;
        public static final int a_notifications_view = 0x7f0c000c;
        public static final int a_order = 0x7f0c000d;
        public static final int a_order_list = 0x7f0c000e;
        public static final int a_password = 0x7f0c000f;
        public static final int a_path_bottom_panel_new = 0x7f0c0010;
        public static final int a_path_trip_event = 0x7f0c0011;
        public static final int a_path_trip_header = 0x7f0c0012;
        public static final int a_path_trip_refuel_drain = 0x7f0c0013;
        public static final int a_path_trip_view = 0x7f0c0014;
        public static final int a_path_trip_view_new = 0x7f0c0015;
        public static final int a_product_item = 0x7f0c0016;
        public static final int a_product_item_qty = 0x7f0c0017;
        public static final int a_rule = 0x7f0c0018;
        public static final int a_rule_list = 0x7f0c0019;
        public static final int a_section_list_item = 0x7f0c001a;
        public static final int a_select_vehicle_list_item = 0x7f0c001b;
        public static final int a_settings_notifications = 0x7f0c001c;
        public static final int a_sign_in = 0x7f0c001d;
        public static final int a_sign_in_mts = 0x7f0c001e;
        public static final int a_subscription = 0x7f0c001f;
        public static final int a_subscription_list = 0x7f0c0020;
        public static final int a_support = 0x7f0c0021;
        public static final int a_tariff = 0x7f0c0022;
        public static final int a_tariff_addon_bool = 0x7f0c0023;
        public static final int a_tariff_addon_bool_core = 0x7f0c0024;
        public static final int a_tariff_addon_int = 0x7f0c0025;
        public static final int a_tariff_addon_int_core = 0x7f0c0026;
        public static final int a_tariff_addon_int_core_plus_minus = 0x7f0c0027;
        public static final int a_tariff_container = 0x7f0c0028;
        public static final int a_vehicle = 0x7f0c0029;
        public static final int a_vehicle_list = 0x7f0c002a;
        public static final int a_vehicle_list_frag = 0x7f0c002b;
        public static final int a_vehicle_list_header = 0x7f0c002c;
        public static final int a_vehicle_list_item_v2 = 0x7f0c002d;
        public static final int a_video_archive_bottom_panel = 0x7f0c002e;
        public static final int a_video_online_bottom_panel = 0x7f0c002f;
        public static final int a_welcome = 0x7f0c0030;
        public static final int account_products = 0x7f0c004d;
        public static final int action_item = 0x7f0c004e;
        public static final int activity_main = 0x7f0c004f;
        public static final int activity_main_nfc = 0x7f0c0050;
        public static final int activity_playback = 0x7f0c0051;
        public static final int activity_preview = 0x7f0c0052;
        public static final int activity_record = 0x7f0c0053;
        public static final int channel_button = 0x7f0c0056;
        public static final int context_menu_header = 0x7f0c0057;
        public static final int custom_menu = 0x7f0c0059;
        public static final int custom_menu_item = 0x7f0c005a;
        public static final int d_add_child = 0x7f0c005b;
        public static final int d_add_email = 0x7f0c005c;
        public static final int d_add_phone = 0x7f0c005d;
        public static final int d_black_green_fields = 0x7f0c005e;
        public static final int d_black_green_fields_edit_text = 0x7f0c005f;
        public static final int d_custom = 0x7f0c0060;
        public static final int d_custom_title = 0x7f0c0061;
        public static final int d_error = 0x7f0c0062;
        public static final int d_login_input = 0x7f0c0063;
        public static final int d_no_history_addon = 0x7f0c0064;
        public static final int d_object_share_link = 0x7f0c0065;
        public static final int d_restore_password = 0x7f0c0066;
        public static final int d_share_access_link = 0x7f0c0067;
        public static final int d_sign_in_with_mts = 0x7f0c0068;
        public static final int d_sms_login = 0x7f0c0069;
        public static final int d_tracked_by_somebody = 0x7f0c006a;
        public static final int d_unverified_email = 0x7f0c006b;
        public static final int d_welcome = 0x7f0c006c;
        public static final int devsearch_list = 0x7f0c007c;
        public static final int devsearch_list_item = 0x7f0c007d;
        public static final int dialog_start_tracker = 0x7f0c007e;
        public static final int f_attributes = 0x7f0c007f;
        public static final int f_confirm_phone = 0x7f0c0080;
        public static final int f_edit_attribute = 0x7f0c0081;
        public static final int f_edit_attribute_r_buttons = 0x7f0c0082;
        public static final int f_input_phone = 0x7f0c0083;
        public static final int f_new_tracker_imei = 0x7f0c0084;
        public static final int f_new_tracker_installation = 0x7f0c0085;
        public static final int f_new_tracker_password = 0x7f0c0086;
        public static final int f_new_tracker_phone = 0x7f0c0087;
        public static final int f_new_tracker_status = 0x7f0c0088;
        public static final int f_new_tracker_types = 0x7f0c0089;
        public static final int f_right_vehicle_edit_2 = 0x7f0c008a;
        public static final int f_service_info = 0x7f0c008b;
        public static final int f_sms_sender = 0x7f0c008c;
        public static final int f_yandex_map = 0x7f0c008d;
        public static final int field_item = 0x7f0c008e;
        public static final int field_value_item = 0x7f0c008f;
        public static final int friend_activity = 0x7f0c0090;
        public static final int friend_list_item = 0x7f0c0091;
        public static final int fuel_attributes_layout = 0x7f0c0092;
        public static final int geozone_edit_circle = 0x7f0c0093;
        public static final int geozone_edit_layout = 0x7f0c0094;
        public static final int history_point_layout = 0x7f0c0095;
        public static final int icon_size_setting = 0x7f0c0096;
        public static final int item_command = 0x7f0c0099;
        public static final int item_friend_registered = 0x7f0c009a;
        public static final int item_friendship = 0x7f0c009b;
        public static final int item_geozone = 0x7f0c009c;
        public static final int item_notification = 0x7f0c009d;
        public static final int item_right_fragment_right_vehicle_edit_2 = 0x7f0c009e;
        public static final int item_sensor = 0x7f0c009f;
        public static final int item_text_checkbox = 0x7f0c00a0;
        public static final int item_text_image = 0x7f0c00a1;
        public static final int item_text_image_rbutton = 0x7f0c00a2;
        public static final int item_text_number_picker = 0x7f0c00a3;
        public static final int item_text_picker = 0x7f0c00a4;
        public static final int item_text_r_checkbox = 0x7f0c00a5;
        public static final int item_text_rbutton = 0x7f0c00a6;
        public static final int item_tracker_type = 0x7f0c00a7;
        public static final int list_content = 0x7f0c00a8;
        public static final int list_divider = 0x7f0c00a9;
        public static final int list_item = 0x7f0c00aa;
        public static final int list_item_2 = 0x7f0c00ab;
        public static final int main = 0x7f0c00b0;
        public static final int map_buttons_layout = 0x7f0c00b1;
        public static final int marker_info_window = 0x7f0c00b2;
        public static final int marker_info_window_v2 = 0x7f0c00b3;
        public static final int object_info = 0x7f0c00e6;
        public static final int object_info_pass_cnt = 0x7f0c00e7;
        public static final int playback_list_item = 0x7f0c00e8;
        public static final int progress_dialog = 0x7f0c00e9;
        public static final int searched_friend_list_item = 0x7f0c00ea;
        public static final int settings = 0x7f0c00ee;
        public static final int settings_activity = 0x7f0c00ef;
        public static final int share_vehicles_activity = 0x7f0c00f0;
        public static final int simple_list_text_view = 0x7f0c00f1;
        public static final int tab_indicator = 0x7f0c00f3;
        public static final int temptheme_tab_indicator_holo = 0x7f0c00f4;
        public static final int time_item = 0x7f0c0105;
        public static final int timefilter_setting = 0x7f0c0106;
        public static final int toolbar = 0x7f0c0107;
        public static final int tracker_activity = 0x7f0c0108;
        public static final int tracker_interval_activity = 0x7f0c0109;
        public static final int tracker_interval_list_activity = 0x7f0c010a;
        public static final int tracker_interval_list_item = 0x7f0c010b;
        public static final int tracker_log_list = 0x7f0c010c;
        public static final int tracker_photo_picker = 0x7f0c010d;
        public static final int tracker_switcher_item = 0x7f0c010e;
        public static final int tracker_tariff = 0x7f0c010f;
        public static final int tracker_tariff_addon = 0x7f0c0110;
        public static final int tracking_log_list_item = 0x7f0c0111;
        public static final int two_text_view = 0x7f0c0112;
        public static final int vehicle_rights_list_item = 0x7f0c0113;
        public static final int video_file_list_item = 0x7f0c0114;
        public static final int view_address = 0x7f0c0115;
        public static final int view_attribute = 0x7f0c0116;
        public static final int view_balance = 0x7f0c0117;
        public static final int view_balance_discount = 0x7f0c0118;
        public static final int view_button = 0x7f0c0119;
        public static final int view_changing_data_unavailable = 0x7f0c011a;
        public static final int view_condition = 0x7f0c011b;
        public static final int view_contact = 0x7f0c011c;
        public static final int view_data_loading = 0x7f0c011d;
        public static final int view_divider_bold = 0x7f0c011e;
        public static final int view_exception = 0x7f0c011f;
        public static final int view_field_editable = 0x7f0c0120;
        public static final int view_img_slider_dot = 0x7f0c0121;
        public static final int view_no_discount = 0x7f0c0122;
        public static final int view_person_access = 0x7f0c0123;
        public static final int view_progress_bar = 0x7f0c0124;
        public static final int view_rule = 0x7f0c0125;
        public static final int view_rules_and_notifications = 0x7f0c0126;
        public static final int view_sensor = 0x7f0c0127;
        public static final int view_small_button = 0x7f0c0128;
        public static final int view_sms_header = 0x7f0c0129;
        public static final int view_sms_item = 0x7f0c012a;
        public static final int view_subscriber = 0x7f0c012b;
        public static final int view_subscription = 0x7f0c012c;
        public static final int view_textview_with_imageview = 0x7f0c012d;
        public static final int view_timetable = 0x7f0c012e;
        public static final int view_title = 0x7f0c012f;
        public static final int view_two_text_view_and_arrow = 0x7f0c0130;
        public static final int view_two_tv_and_switch = 0x7f0c0131;
        public static final int view_vehicle_day_run = 0x7f0c0132;
        public static final int view_vehicle_name = 0x7f0c0133;
        public static final int wait_dialog = 0x7f0c0134;

        private layout() {
        }
    }

    public static final class menu {
        public static final int add_friend_menu = 0x7f0d0000;
        public static final int apk_download = 0x7f0d0001;
        public static final int base = 0x7f0d0002;
        public static final int friend_list_menu = 0x7f0d0003;
        public static final int friend_menu = 0x7f0d0004;
        public static final int geozone_action_mode = 0x7f0d0005;
        public static final int geozone_list = 0x7f0d0006;
        public static final int geozone_list_action_mode = 0x7f0d0007;
        public static final int group = 0x7f0d0008;
        public static final int main = 0x7f0d0009;
        public static final int map_sharelink_menu = 0x7f0d000a;
        public static final int new_entity_menu = 0x7f0d000b;
        public static final int new_vehicle_installation_menu = 0x7f0d000c;
        public static final int notification_list = 0x7f0d000d;
        public static final int notifications = 0x7f0d000e;
        public static final int object_context_menu = 0x7f0d000f;
        public static final int object_list_bottom_menu = 0x7f0d0010;
        public static final int rule = 0x7f0d0011;
        public static final int rule_list = 0x7f0d0012;
        public static final int support = 0x7f0d0013;
        public static final int tracker_interval_list_menu = 0x7f0d0014;
        public static final int tracker_interval_menu = 0x7f0d0015;
        public static final int tracker_types = 0x7f0d0016;
        public static final int vehicle = 0x7f0d0017;
        public static final int vehicle_list = 0x7f0d0018;

        private menu() {
        }
    }

    public static final class mipmap {
        public static final int ic_launcher = 0x7f0e0000;
        public static final int ic_launcher_foreground = 0x7f0e0001;
        public static final int ic_launcher_round = 0x7f0e0002;

        private mipmap() {
        }
    }

    public static final class plurals {
        public static final int attempt = 0x7f0f0000;
        public static final int minutes = 0x7f0f0001;
        public static final int seconds = 0x7f0f0003;

        private plurals() {
        }
    }

    public static final class raw {
        public static final int alarm = 0x7f100000;
        public static final int mapstyle_night = 0x7f100002;

        private raw() {
        }
    }

    public static final class string {
        public static final int D = 0x7f110000;
        public static final int GPRW_contacts = 0x7f110001;
        public static final int GPRW_location = 0x7f110002;
        public static final int I_forgot_password = 0x7f110003;
        public static final int OK = 0x7f110004;
        public static final int TrackingMode_ByRequest = 0x7f110005;
        public static final int TrackingMode_Invisible = 0x7f110006;
        public static final int TrackingMode_Tracking = 0x7f110007;
        public static final int acc_del_all_your_data_will_be_erased = 0x7f110023;
        public static final int acc_del_attention_data_erasing = 0x7f110024;
        public static final int acc_del_delete = 0x7f110025;
        public static final int acc_del_operation_cant_be_reverted = 0x7f110026;
        public static final int acc_del_user_data_erasing = 0x7f110027;
        public static final int accept = 0x7f110028;
        public static final int accepted = 0x7f110029;
        public static final int access = 0x7f11002a;
        public static final int access_granted = 0x7f11002b;
        public static final int access_location = 0x7f11002c;
        public static final int access_person_AccessGranted = 0x7f11002d;
        public static final int access_person_AlreadyHasAccess = 0x7f11002e;
        public static final int access_person_InvalidMsisdn = 0x7f11002f;
        public static final int access_person_InvitationSent = 0x7f110030;
        public static final int access_person_InvitationWasSentEarlier = 0x7f110031;
        public static final int access_person_MsisdnIsNotMaster = 0x7f110032;
        public static final int access_person_OwnMsisdnIsNotSpecified = 0x7f110033;
        public static final int access_person_UnableToInviteSelf = 0x7f110034;
        public static final int access_person_UnsupportedNetworkProvider = 0x7f110035;
        public static final int account_data = 0x7f110036;
        public static final int account_is_premium = 0x7f110037;
        public static final int account_product_purchased = 0x7f110038;
        public static final int action_settings = 0x7f110039;
        public static final int active_discounts = 0x7f11003a;
        public static final int add = 0x7f11003b;
        public static final int addButtonsOnMap = 0x7f11003c;
        public static final int add_access = 0x7f11003d;
        public static final int add_child_message_1 = 0x7f11003e;
        public static final int add_child_message_2 = 0x7f11003f;
        public static final int add_child_message_3 = 0x7f110040;
        public static final int add_company_access = 0x7f110041;
        public static final int add_condition = 0x7f110042;
        public static final int add_email = 0x7f110043;
        public static final int add_friends_empty = 0x7f110044;
        public static final int add_friends_empty_view = 0x7f110045;
        public static final int add_geozone = 0x7f110046;
        public static final int add_location_photo = 0x7f110047;
        public static final int add_new_object_attr_loading = 0x7f110048;
        public static final int add_new_object_attr_saving = 0x7f110049;
        public static final int add_new_object_waiting = 0x7f11004a;
        public static final int add_phone = 0x7f11004b;
        public static final int add_rule = 0x7f11004c;
        public static final int add_sensor = 0x7f11004d;
        public static final int add_subscriber = 0x7f11004e;
        public static final int add_tracker = 0x7f11004f;
        public static final int add_user_access = 0x7f110050;
        public static final int added_to_friends = 0x7f110051;
        public static final int adding_tracker = 0x7f110052;
        public static final int additional_account_services = 0x7f110053;
        public static final int advice = 0x7f110054;
        public static final int ago = 0x7f110055;
        public static final int alarm = 0x7f110056;
        public static final int alarm_is_activated = 0x7f110057;
        public static final int alert_message_where = 0x7f110058;
        public static final int all_cams = 0x7f110059;
        public static final int all_fields_except_photo_required = 0x7f11005a;
        public static final int allow = 0x7f11005b;
        public static final int allow_friend_see_me = 0x7f11005c;
        public static final int allow_manual_input = 0x7f11005d;
        public static final int apk_download_and_install = 0x7f11005f;
        public static final int app_name = 0x7f110060;
        public static final int attention = 0x7f110062;
        public static final int attention_warning = 0x7f110063;
        public static final int attibute_incorrect = 0x7f110064;
        public static final int available_length_number = 0x7f110065;
        public static final int back_to_pervious_step = 0x7f110066;
        public static final int bad_request_exception = 0x7f110067;
        public static final int balance = 0x7f110068;
        public static final int balance_enough_for = 0x7f110069;
        public static final int balance_for = 0x7f11006a;
        public static final int balance_monthly_expense = 0x7f11006b;
        public static final int barcode_result = 0x7f11006c;
        public static final int base_setup_mode = 0x7f11006d;
        public static final int basic_registration_completed = 0x7f11006e;
        public static final int battery_level = 0x7f11006f;
        public static final int bm_alarm = 0x7f110070;
        public static final int bm_invisible = 0x7f110071;
        public static final int bm_log = 0x7f110072;
        public static final int bm_map = 0x7f110073;
        public static final int bm_map_type = 0x7f110074;
        public static final int bm_map_type_satellite = 0x7f110075;
        public static final int bm_map_type_scheme = 0x7f110076;
        public static final int bm_object_titles = 0x7f110077;
        public static final int bm_photo = 0x7f110078;
        public static final int bm_poi = 0x7f110079;
        public static final int bm_scheduled = 0x7f11007a;
        public static final int bm_settings = 0x7f11007b;
        public static final int bm_soft_tracking = 0x7f11007c;
        public static final int bm_tracking = 0x7f11007d;
        public static final int bm_traffic = 0x7f11007e;
        public static final int button_title_register = 0x7f110081;
        public static final int button_title_start = 0x7f110082;
        public static final int button_title_stop = 0x7f110083;
        public static final int buy_installation_services = 0x7f110084;
        public static final int buy_items = 0x7f110085;
        public static final int buy_trackers = 0x7f110086;
        public static final int cancel = 0x7f11008e;
        public static final int cancel_command = 0x7f11008f;
        public static final int car = 0x7f110090;
        public static final int car_tracker = 0x7f110091;
        public static final int change_group = 0x7f110092;
        public static final int changing_data_unavailable = 0x7f110093;
        public static final int check_autostart = 0x7f110097;
        public static final int choose_application = 0x7f110099;
        public static final int choose_from_gallery = 0x7f11009a;
        public static final int clock_at = 0x7f11009c;
        public static final int close = 0x7f11009d;
        public static final int close_no_save = 0x7f11009e;
        public static final int cm_call = 0x7f11009f;
        public static final int cm_commands = 0x7f1100a0;
        public static final int cm_delete = 0x7f1100a1;
        public static final int cm_details = 0x7f1100a2;
        public static final int cm_hide = 0x7f1100a3;
        public static final int cm_history = 0x7f1100a4;
        public static final int cm_navigate = 0x7f1100a5;
        public static final int cm_notification_log = 0x7f1100a6;
        public static final int cm_notification_rules = 0x7f1100a7;
        public static final int cm_properties = 0x7f1100a8;
        public static final int cm_request_cellid_location = 0x7f1100a9;
        public static final int cm_send_message = 0x7f1100aa;
        public static final int cm_sharelink = 0x7f1100ab;
        public static final int cm_tracker_setup = 0x7f1100ac;
        public static final int code_incorrect = 0x7f1100ad;
        public static final int command_received = 0x7f1100ae;
        public static final int command_result = 0x7f1100af;
        public static final int command_status = 0x7f1100b0;
        public static final int commands = 0x7f1100b1;
        public static final int commands_are_not_available = 0x7f1100b2;
        public static final int conditions = 0x7f1100c5;
        public static final int confirm = 0x7f1100c6;
        public static final int confirm_code_info = 0x7f1100c7;
        public static final int confirm_command_send = 0x7f1100c8;
        public static final int confirm_email = 0x7f1100c9;
        public static final int confirmation_code = 0x7f1100ca;
        public static final int congratulations = 0x7f1100cb;
        public static final int connect_date = 0x7f1100cc;
        public static final int consumerDataAndSettings = 0x7f1100cd;
        public static final int create = 0x7f1100cf;
        public static final int create_group = 0x7f1100d0;
        public static final int create_new = 0x7f1100d1;
        public static final int create_tracker = 0x7f1100d2;
        public static final int created_new_group = 0x7f1100d3;
        public static final int created_timestamp = 0x7f1100d4;
        public static final int data_absence = 0x7f1100d5;
        public static final int date_util_time_day = 0x7f1100d6;
        public static final int date_util_time_day_ex = 0x7f1100d7;
        public static final int date_util_time_hour = 0x7f1100d8;
    }
}
