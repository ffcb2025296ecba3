package ru.dalbeza.project1;

public final class R {
    public static final class string {
        public final static int right                          = 2131821303;
        public final static int right04_view_controller_phone  = 2131821304;
        public final static int right_save_to_server_error     = 2131821305;
        public final static int right_save_to_server_forbidden = 2131821306;
        public final static int right_save_to_server_ok        = 2131821307;
        public final static int right_vehicle_operator         = 2131821308;
        public final static int route_default_length           = 2131821309;
        public final static int route_default_speed            = 2131821310;
        public final static int route_default_time             = 2131821311;
        public final static int routes_and_schedules           = 2131821312;
        public final static int rule                           = 2131821313;
        public final static int rule_is_turning_off_ddd        = 2131821314;
        public final static int rule_is_turning_on_ddd         = 2131821315;
        public final static int rules_and_notifications        = 2131821316;
        public final static int satellites                     = 2131821317;
        public final static int saturday                       = 2131821318;
        public final static int save                           = 2131821319;
        public final static int saved                          = 2131821320;
        public final static int saving_rule_ddd                = 2131821321;
        public final static int scan_barcode_button            = 2131821322;
        public final static int schedule                       = 2131821323;
        public final static int search                         = 2131821324;
        public final static int searching_video                = 2131821326;
        public final static int searching_video_failed         = 2131821327;
        public final static int searching_video_finished_success = 2131821328;
        public final static int searching_video_no_files       = 2131821329;
        public final static int secondShort                    = 2131821330;
        public final static int see_on_map                     = 2131821331;
        public final static int select_contact                 = 2131821332;
        public final static int select_file_to_pay             = 2131821333;
        public final static int select_imei_or_tracker_number_message = 2131821334;
        public final static int select_market_place            = 2131821335;
        public final static int select_share_link_life_3days   = 2131821336;
        public final static int select_share_link_life_month   = 2131821337;
        public final static int select_share_link_life_time    = 2131821338;
        public final static int select_share_link_life_time_copied = 2131821339;
        public final static int select_share_link_life_tomorrow = 2131821340;
        public final static int select_share_link_life_week    = 2131821341;
        public final static int select_sim_number              = 2131821342;
        public final static int select_time                    = 2131821343;
        public final static int select_time_tip                = 2131821344;
        public final static int select_tracker_model           = 2131821345;
        public final static int select_tracker_type            = 2131821346;
        public final static int send                           = 2131821347;
        public final static int send_code                      = 2131821348;
        public final static int send_command_frmt              = 2131821349;
        public final static int send_message                   = 2131821350;
        public final static int send_notification              = 2131821351;
        public final static int send_sms_command               = 2131821352;
        public final static int send_sms_message               = 2131821353;
        public final static int sensor_type_equal              = 2131821354;
        public final static int sensor_type_equal_or_less      = 2131821355;
        public final static int sensor_type_equal_or_more      = 2131821356;
        public final static int sensor_type_less               = 2131821357;
        public final static int sensor_type_more               = 2131821358;
        public final static int sensor_type_not_equal          = 2131821359;
        public final static int sensors                        = 2131821360;
        public final static int service_not_available          = 2131821361;
        public final static int services_offered               = 2131821362;
        public final static int services_paid                  = 2131821363;
        public final static int set                            = 2131821364;
        public final static int set_password                   = 2131821365;
        public final static int setting                        = 2131821366;
        public final static int settings                       = 2131821367;
        public final static int setup_password                 = 2131821368;
        public final static int share_link_life_time_12hrs     = 2131821369;
        public final static int share_link_life_time_1hrs      = 2131821370;
        public final static int share_link_life_time_3hrs      = 2131821371;
        public final static int share_link_life_time_6hrs      = 2131821372;
        public final static int share_link_life_time_today     = 2131821373;
        public final static int share_location_with_friends    = 2131821374;
        public final static int share_vehicles                 = 2131821375;
        public final static int short_day                      = 2131821376;
        public final static int short_hour                     = 2131821377;
        public final static int short_minute                   = 2131821378;
        public final static int short_month                    = 2131821379;
        public final static int short_second                   = 2131821380;
        public final static int short_seconds                  = 2131821381;
        public final static int short_year                     = 2131821382;
        public final static int show                           = 2131821383;
        public final static int showTrafficOpt                 = 2131821384;
        public final static int show_caps                      = 2131821385;
        public final static int show_it_next_time              = 2131821386;
        public final static int sign_in_only_for               = 2131821387;
        public final static int sign_in_sim_internet_not_available = 2131821388;
        public final static int sign_in_with                   = 2131821389;
        public final static int sign_out                       = 2131821390;
        public final static int sim_is_installed_message       = 2131821391;
        public final static int simcard_has_message            = 2131821392;
        public final static int skip                           = 2131821393;
        public final static int skip_sms_config                = 2131821394;
        public final static int sms_available_message          = 2131821395;
        public final static int sms_reply_recieved             = 2131821396;
        public final static int sms_sender_message             = 2131821397;
        public final static int sms_sent                       = 2131821398;
        public final static int sound                          = 2131821399;
        public final static int speed                          = 2131821400;
        public final static int speed_type_less               = 2131821401;
        public final static int speed_type_more               = 2131821402;
        public final static int stand                          = 2131821403;
        public final static int start                          = 2131821404;
        public final static int start_time                     = 2131821405;
        public final static int start_tracker_confirm_message  = 2131821406;
        public final static int start_tracker_confirm_show_again = 2131821407;
        public final static int start_tracker_confirm_turn_off = 2131821408;
        public final static int start_tracker_confirm_turn_on  = 2131821409;
        public final static int status                         = 2131821410;
        public final static int status_min_close               = 2131821412;
        public final static int stop                           = 2131821413;
        public final static int success                        = 2131821414;
        public final static int sunday                         = 2131821415;
        public final static int support                        = 2131821416;
        public final static int support_greeting_msg           = 2131821417;
        public final static int support_greeting_msg_email     = 2131821418;
        public final static int support_greeting_msg_finish    = 2131821419;
        public final static int support_greeting_msg_login     = 2131821420;
        public final static int support_mail                   = 2131821421;
        public final static int support_name                   = 2131821422;
        public final static int swipe_to_delete                = 2131821423;
        public final static int tab_map                        = 2131821424;
        public final static int takePictureButtonOnMapCaption  = 2131821425;
        public final static int take_photo                     = 2131821426;
        public final static int tariff                         = 2131821427;
        public final static int tariff_change                  = 2131821428;
        public final static int tariff_change_to_more_expensive = 2131821429;
        public final static int tariff_choose                  = 2131821430;
        public final static int tariff_updates_every           = 2131821431;
        public final static int tariffs_addons                 = 2131821432;
        public final static int tariffs_advanced_features      = 2131821433;
        public final static int tariffs_attention              = 2131821434;
        public final static int tariffs_change                 = 2131821435;
        public final static int tariffs_continue               = 2131821436;
        public final static int tariffs_ec_email               = 2131821437;
        public final static int tariffs_enter_and_confirm      = 2131821438;
        public final static int tariffs_enter_sum              = 2131821439;
        public final static int tariffs_for_month              = 2131821440;
        public final static int tariffs_limited_mode           = 2131821441;
        public final static int tariffs_limited_mode_unavailable = 2131821442;
        public final static int tariffs_limited_mode_will_recover = 2131821443;
        public final static int tariffs_limited_service        = 2131821444;
        public final static int tariffs_manage                 = 2131821445;
        public final static int tariffs_minimum_replenish_sum  = 2131821446;
        public final static int tariffs_new_setup              = 2131821447;
        public final static int tariffs_no_balance_text        = 2131821448;
        public final static int tariffs_no_balance_title       = 2131821449;
        public final static int tariffs_no_commands_1          = 2131821450;
        public final static int tariffs_no_commands_2          = 2131821451;
        public final static int tariffs_no_history_1           = 2131821452;
        public final static int tariffs_no_history_2           = 2131821453;
        public final static int tariffs_no_history_3           = 2131821454;
        public final static int tariffs_no_info                = 2131821455;
        public final static int tariffs_replenish              = 2131821456;
        public final static int tariffs_replenish_hint         = 2131821457;
        public final static int tariffs_setup                  = 2131821458;
        public final static int tariffs_to_use                 = 2131821459;
        public final static int tariffs_total                  = 2131821460;
        public final static int tariffs_total_with_discount    = 2131821461;
        public final static int tariffs_unavailable            = 2131821462;
        public final static int tariffs_your_tariff            = 2131821463;
        public final static int thursday                       = 2131821464;
        public final static int time_at                        = 2131821465;
        public final static int time_interval                  = 2131821466;
        public final static int time_period_empty_data_graphic = 2131821467;
        public final static int time_period_incorrect          = 2131821468;
        public final static int title                          = 2131821469;
        public final static int to                             = 2131821470;
        public final static int to_app_client                  = 2131821471;
        public final static int to_own_email                   = 2131821472;
        public final static int to_own_phone                   = 2131821473;
        public final static int toast_added_to_friends         = 2131821474;
        public final static int today                          = 2131821475;
        public final static int tooLate                        = 2131821476;
        public final static int toolbar_playback               = 2131821477;
        public final static int toolbar_video                  = 2131821478;
        public final static int tracker                        = 2131821479;
        public final static int trackerServicing               = 2131821480;
        public final static int tracker_Active                 = 2131821481;
        public final static int tracker_Blocked                = 2131821482;
        public final static int tracker_InstantAnotherUser     = 2131821483;
        public final static int tracker_InstantMyself          = 2131821484;
        public final static int tracker_InstantWithUser        = 2131821485;
        public final static int tracker_KEY_DEVICE_IS_OFFLINE  = 2131821486;
        public final static int tracker_KEY_DEVICE_IS_ONLINE   = 2131821487;
        public final static int tracker_KEY_GEO_IS_OFF         = 2131821488;
        public final static int tracker_KEY_GEO_IS_ON          = 2131821489;
        public final static int tracker_NoService              = 2131821490;
        public final static int tracker_Trial                  = 2131821491;
        public final static int tracker_TrialPeriodExpired     = 2131821492;
        public final static int tracker_WrongService           = 2131821493;
        public final static int tracker_activated_from_stock   = 2131821494;
        public final static int tracker_adding                 = 2131821495;
        public final static int tracker_apn                    = 2131821496;
        public final static int tracker_did_not_register       = 2131821497;
        public final static int tracker_installation_is_waiting = 2131821498;
        public final static int tracker_is_activated_you       = 2131821499;
        public final static int tracker_is_installed_message   = 2131821500;
        public final static int tracker_is_not_set             = 2131821501;
        public final static int tracker_manuals_link_text      = 2131821502;
        public final static int tracker_name                   = 2131821503;
        public final static int tracker_not_registered         = 2131821504;
        public final static int tracker_overflow_message       = 2131821505;
        public final static int tracker_password               = 2131821506;
        public final static int tracker_pause_with_interval    = 2131821507;
        public final static int tracker_photo                  = 2131821508;
        public final static int tracker_registered             = 2131821509;
        public final static int tracker_resume_with_interval   = 2131821510;
        public final static int tracker_seen_on_map            = 2131821511;
        public final static int tracker_start_confirm_wifi     = 2131821512;
        public final static int tracker_started                = 2131821513;
        public final static int tracker_stopped                = 2131821514;
        public final static int tracker_type                   = 2131821515;
        public final static int tracker_types_waiting          = 2131821516;
        public final static int trackers_manual                = 2131821517;
        public final static int tracking_interval              = 2131821518;
        public final static int tracking_interval_accepted     = 2131821519;
        public final static int tracking_interval_deleted      = 2131821520;
        public final static int tracking_log                   = 2131821521;
        public final static int tracking_log_label             = 2131821522;
        public final static int tracking_timetable             = 2131821523;
        public final static int transmits_data_to_internet_message = 2131821524;
        public final static int trecker_in_network_coverage    = 2131821525;
        public final static int trecker_is_turned_on_message   = 2131821526;
        public final static int tuesday                        = 2131821527;
        public final static int turn_on_track                  = 2131821528;
        public final static int type_smartphone                = 2131821529;
        public final static int type_tracker                   = 2131821530;
        public final static int type_truck                     = 2131821531;
        public final static int type_vehicle                   = 2131821532;
        public final static int ufin_groups                    = 2131821533;
        public final static int ui_settings                    = 2131821534;
        public final static int unableToGetVehiclesFromServer  = 2131821535;
        public final static int unable_to_delete_rule          = 2131821536;
        public final static int unique_tracker_number          = 2131821537;
        public final static int units                          = 2131821538;
        public final static int unknown_error                  = 2131821539;
        public final static int unknown_error_code             = 2131821540;
        public final static int updating                       = 2131821541;
        public final static int updating_location              = 2131821542;
        public final static int updating_vehicles              = 2131821543;
        public final static int use_default_pass               = 2131821544;
        public final static int use_tracker_pass               = 2131821545;
        public final static int user                           = 2131821546;
        public final static int userSendPositionButtonsOnMap   = 2131821547;
        public final static int user_agreement                 = 2131821548;
        public final static int user_agreement_link            = 2131821549;
        public final static int user_agreement_link_text       = 2131821550;
        public final static int user_hard_location_message     = 2131821551;
        public final static int user_hard_location_mode        = 2131821552;
        public final static int user_is_not_in_xxx2            = 2131821553;
        public final static int user_light_location_mode       = 2131821554;
        public final static int user_location_message          = 2131821555;
        public final static int user_location_message_mins     = 2131821556;
        public final static int user_location_message_noconnection_or_gps = 2131821557;
        public final static int user_location_message_one      = 2131821558;
        public final static int user_location_message_secs     = 2131821559;
        public final static int user_location_settings         = 2131821560;
        public final static int user_name                      = 2131821561;
        public final static int user_password_set              = 2131821562;
        public final static int user_scheduled_location_message = 2131821563;
        public final static int user_scheduled_location_mode   = 2131821564;
        public final static int user_sharing_location_message  = 2131821565;
        public final static int user_sos_location_message      = 2131821566;
        public final static int vehicle                        = 2131821567;
        public final static int vehicle_brand                  = 2131821568;
        public final static int vehicle_gps_data_address       = 2131821569;
        public final static int vehicle_gps_data_coordinates   = 2131821570;
        public final static int vehicle_gps_data_speed         = 2131821571;
        public final static int vehicle_list_empty             = 2131821572;
        public final static int vehicle_path                   = 2131821573;
        public final static int vehicle_seen_on_map            = 2131821574;
        public final static int vehicle_status                 = 2131821575;
        public final static int vehicle_where                  = 2131821576;
        public final static int vehicles                       = 2131821577;
        public final static int version                        = 2131821578;
        public final static int vibration                      = 2131821579;
        public final static int visit_website                  = 2131821580;
        public final static int wait_registering               = 2131821581;
        public final static int waiting                        = 2131821582;
        public final static int web_url                        = 2131821583;
        public final static int wednesday                      = 2131821584;
        public final static int week_days                      = 2131821585;
        public final static int welcome                        = 2131821586;
        public final static int welcomeOnAppStart              = 2131821587;
        public final static int where_are_you                  = 2131821588;
        public final static int where_are_you_text             = 2131821589;
        public final static int without_name                   = 2131821590;

        public final static int yes                            = 2131821594;
        public final static int yesterday                      = 2131821595;
        public final static int you_have_already_confirmed_phone_number = 2131821596;
        public final static int you_have_not_geozone           = 2131821597;
        public final static int your_ip_is_banned              = 2131821598;
        public final static int your_login                     = 2131821599;
        public final static int your_orders                    = 2131821600;
        public final static int zoom_in                        = 2131821601;
        public final static int zoom_out                       = 2131821602;

        private string() {}
    }

    public static final class style {
        public final static int ActionModeTheme                 = 2131886080;

        public final static int AlertDialogTheme                = 2131886083;

        public final static int AlertDialogTitleTextStyle       = 2131886084;

        public final static int Animation                       = 2131886086;

        public final static int AppThemeNoBar                   = 2131886094;

        public final static int AppThemeNoBar_OverFlow          = 2131886095;

        public final static int AppTheme_AppBarOverlay          = 2131886092;

        public final static int AppTheme_DropDownList           = 2131886093;

        public final static int ButtonTempTheme                 = 2131886357;

        public final static int CalenderViewCustom              = 2131886358;

        public final static int CalenderViewDateCustomText      = 2131886359;

        public final static int CamButton                       = 2131886360;

        public final static int CheckBoxForAppSettings          = 2131886364;

        public final static int CheckBoxForSMSSetup             = 2131886365;

        public final static int CheckBoxForSetupMode            = 2131886366;

        public final static int CustomActivityAnimation         = 2131886367;

        public final static int CustomAlertDialogStyle          = 2131886368;

        public final static int DateWithRunPickerStyle          = 2131886369;

        public final static int DayTotalTextField               = 2131886370;

        public final static int EditTextAttribute               = 2131886371;

        public final static int EventRefuelDrainTextField       = 2131886373;

        public final static int EventTextField                  = 2131886374;

        public final static int FilterCircle                    = 2131886375;

        public final static int FilterCircleLabel               = 2131886376;

        public final static int FilterElement                   = 2131886377;

        public final static int HistoryClosePanelButton         = 2131886378;

        public final static int HistoryTimeTextField            = 2131886379;

        public final static int HistoryTopRowPanelButton        = 2131886380;

        public final static int ImageButtonTempTheme            = 2131886381;

        public final static int ImageViewForEvent               = 2131886382;

        public final static int ImageViewForTrip                = 2131886383;

        public final static int ImageViewForTripParams          = 2131886384;

        public final static int ImageViewForTripParamsEve       = 2131886385;

        public final static int InfoObjectImageView             = 2131886386;

        public final static int InfoObjectTextView              = 2131886387;

        public final static int LinearLayoutForColumnOfTripParameters = 2131886388;

        public final static int LinearLayoutForDayTotalThirdRow = 2131886389;

        public final static int LinearLayoutForEditAttribute    = 2131886390;

        public final static int LinearLayoutForEvent            = 2131886391;

        public final static int LinearLayoutForEventParameter   = 2131886392;

        public final static int LinearLayoutForGroupOfTripParameter = 2131886393;

        public final static int LinearLayoutForParking          = 2131886394;

        public final static int LinearLayoutForPointParameter   = 2131886395;

        public final static int LinearLayoutForTripParameter    = 2131886396;

        public final static int LinearLayoutForTripParameterDayTotalFirstRow = 2131886397;

        public final static int ListIcon                        = 2131886398;

        public final static int ListItemButtonShadow            = 2131886399;

        public final static int MapButton                       = 2131886400;

        public final static int MapButtonShadow                 = 2131886401;

        public final static int MapButtonWrapper                = 2131886402;

        public final static int MyPopupMenu                     = 2131886422;

        public final static int NegativeButtonStyle             = 2131886423;

        public final static int ObjectAttribute                 = 2131886424;

        public final static int ObjectAttributeTextView         = 2131886425;

        public final static int ObjectName                      = 2131886426;

        public final static int ObjectNameAndMode               = 2131886427;

        public final static int ObjectNameTextField             = 2131886428;

        public final static int ObjectStatusRelativeLayout      = 2131886429;

        public final static int PlusMinusTextView               = 2131886444;

        public final static int PointInfoImageView              = 2131886445;

        public final static int PointInfoTextView               = 2131886446;

        public final static int PopupMenu                       = 2131886447;

        public final static int PositiveButtonStyle             = 2131886448;

        public final static int ProductItemTextView             = 2131886449;

        public final static int ProgressBarStyle                = 2131886450;

        public final static int RelativeLayoutDateWithRunPickerStyle = 2131886451;

        public final static int RelativeLayoutForEventImage     = 2131886452;

        public final static int RowForTwoCams                   = 2131886453;

        public final static int SpinnerTempTheme                = 2131886521;

        public final static int TabTempTheme                    = 2131886522;

        public final static int TabTextTempTheme                = 2131886523;

        public final static int TempMaterialTheme               = 2131886524;

        public final static int TempMaterialTheme_Toolbar       = 2131886525;

        public final static int TempTheme                       = 2131886526;

        public final static int TempTheme_Launcher              = 2131886527;

        public final static int TextField                       = 2131886659;

        public final static int Theme_AlarmActivity             = 2131886660;

        public final static int ToggleTempTheme                 = 2131886862;

        public final static int TrackerInfoHeader               = 2131886863;

        public final static int TripTextField                   = 2131886864;

        public final static int TripTextFieldDayTotalThirdRow   = 2131886865;

        public final static int VideoView                       = 2131886866;

        public final static int VidoePanalButton                = 2131886867;

        public final static int _TempTheme                      = 2131887216;

        public final static int centeredTextView                = 2131887217;

        public final static int channelTextField                = 2131887218;

        public final static int darkTheme                       = 2131887219;

        public final static int leftTextView                    = 2131887220;

        public final static int lightTheme                      = 2131887221;

        public final static int mapLinearLayoutForButtons       = 2131887222;

        public final static int progressBar                     = 2131887223;

        public final static int styleActionBarSubTitleText      = 2131887224;

        public final static int themeActionBar                  = 2131887225;

        private style() {}
    }

    public static final class styleable {
        public final static int[] CompoundArrowedView = { 2130968646, 2130968701, 2130968702, 2130968970, 2130969357, 2130969382, 2130969383, 2130969384, 2130969385, 2130969386, 2130969538 };

        public final static int CompoundArrowedView_background_color = 0;
        public final static int CompoundArrowedView_button_background_color = 1;
        public final static int CompoundArrowedView_button_color = 2;
        public final static int CompoundArrowedView_firstText = 3;
        public final static int CompoundArrowedView_rightIcon = 4;
        public final static int CompoundArrowedView_shadow_color_0 = 5;
        public final static int CompoundArrowedView_shadow_color_1 = 6;
        public final static int CompoundArrowedView_shadow_color_2 = 7;
        public final static int CompoundArrowedView_shadow_color_3 = 8;
        public final static int CompoundArrowedView_shadow_color_4 = 9;
        public final static int CompoundArrowedView_text_color = 10;

        private styleable() {}
    }

    public static final class transition {
        public final static int left_to_right_activity           = 2132017152;
        public final static int right_to_left_activity           = 2132017153;

        private transition() {}
    }

    public static final class xml {

        public final static int paths                        = 2132082689;

        private xml() {}
    }
}
