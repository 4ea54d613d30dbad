/*
 * Maps names to fixed int resource IDs, grouped by kind into nested classes for layouts, strings,
 * animations, views, colors and drawables, so callers write ResourceIds.Strings.app_name and never
 * spell out a raw number. Every field is a public static final int set from an int literal, so the
 * class holds no state, needs no setup and has no call order to respect. Each such field is a Java
 * constant variable, which means the compiler copies its value into any class that reads it, and
 * those copies stay as they are until that class is recompiled.
 */
package com.belrorix.library;

/**
 * The nested classes are static, so each group is reached through the outer class name alone,
 * without creating a ResourceIds object.
 */
public final class ResourceIds {
	/**
	 * Layout resource IDs.
	 */
	public static final class Layouts {
		/**
		 * Because these are compile-time constants, they can serve as case labels in a switch on a
		 * layout ID, and changing a value here leaves older compiled callers holding the old
		 * number.
		 */
		public static final int dexcrossadlayout = 2130968626;
		public static final int adlibbottom3 = 2130968609;
		public static final int adlibbottom6 = 2130968610;
		public static final int layout_ads_4_1 = 2130968649;
		public static final int layout_ads_4_2 = 2130968650;
		public static final int layout_ads_4_3 = 2130968651;
		public static final int layout_ads_9_1 = 2130968652;
		public static final int layout_ads_9_2 = 2130968653;
		public static final int layout_ads_9_3 = 2130968654;
		public static final int gallery_lib_activity_gallery_tab = 2130968633;
		public static final int gallery_lib_activity_sticker_category = 2130968634;
		public static final int gallery_lib_activity_sticker_selection_list = 2130968635;
		public static final int gallery_lib_activity_topbackground = 2130968636;
		public static final int gallery_lib_flickrgrid = 2130968637;
		public static final int gallery_lib_flickrrow = 2130968638;
		public static final int gallery_lib_item_web_image = 2130968639;
		public static final int gallery_lib_multiselection_activity = 2130968640;
		public static final int gallery_lib_process_dialog = 2130968641;
		public static final int gallery_lib_row_album_item = 2130968642;
		public static final int gallery_lib_row_multiphoto_item = 2130968643;
		public static final int gallery_lib_row_multiphoto_item_multiselection = 2130968644;
		public static final int gallery_lib_singleselection_gallery = 2130968645;
		public static final int gallery_lib_sticker_row_category_item = 2130968646;
		public static final int gallery_lib_sticker_row_multiphoto_item = 2130968647;
		public static final int gallery_lib_test_item_1 = 2130968648;
	}

	/**
	 * String resource IDs.
	 */
	public static final class Strings {

		/**
		 * The values in this group are not one continuous run, so one string ID cannot be worked
		 * out from another by adding an offset; look each one up by its name.
		 */
		public static final int common_google_play_services_unknown_issue = 2131099674;
		public static final int app_name = 2131099686;
		public static final int check_ntwrk = 2131099687;
		public static final int choose_image = 2131099688;
		public static final int fetching_image = 2131099689;
		public static final int forest = 2131099690;
		public static final int gallery = 2131099691;
		public static final int hint_for_search_photo = 2131099692;
		public static final int label_advanced_photo_selection_limit = 2131099693;
		public static final int lable_check_internet = 2131099694;
		public static final int lable_fetching_image = 2131099695;
		public static final int large_text = 2131099696;
		public static final int loading_image = 2131099697;
		public static final int maximum = 2131099698;
		public static final int msg_download_flickr_photo = 2131099699;
		public static final int msg_enter_some_text_for_search = 2131099700;
		public static final int msg_no_gallery_img = 2131099701;
		public static final int msg_number_of_photo_selected = 2131099702;
		public static final int msg_photo_from_album_first = 2131099703;
		public static final int msg_searching_flickr = 2131099704;
		public static final int nature = 2131099705;
		public static final int no_result_found = 2131099706;
		public static final int photo = 2131099707;
		public static final int photo_can_select = 2131099708;
		public static final int photo_is_selected = 2131099709;
		public static final int photos_are_selected = 2131099710;
		public static final int please_select_stickers = 2131099711;
		public static final int processing = 2131099712;
		public static final int search = 2131099713;
		public static final int search_for_any_photo_you_want_by_entering_search_term_and_clicking_on_search = 2131099714;
		public static final int select_atleast = 2131099715;
		public static final int select_photos_from_album = 2131099716;
		public static final int stickers_text = 2131099717;
		public static final int taj_mahal = 2131099718;
		/**
		 * The values jump here from the previous entry instead of continuing by one, which again
		 * shows that neighbouring names need not have neighbouring IDs.
		 */
		public static final int text_about_ads = 2131099780;
		public static final int text_are_you_sure = 2131099781;
		public static final int text_are_you_sure_nine_two = 2131099782;
		public static final int text_are_you_sure_want_to_exit = 2131099783;
		public static final int text_cancel = 2131099784;
		public static final int text_check_internet_connection = 2131099785;
		public static final int text_confirmation_nine_two = 2131099786;
		public static final int text_cut_paste = 2131099787;
		public static final int text_demo_app_name = 2131099788;
		public static final int text_dexati_top_apps = 2131099790;
		public static final int text_download_now = 2131099791;
		public static final int text_end_ad = 2131099792;
		public static final int text_exit = 2131099793;
		public static final int text_full_screen_ad = 2131099794;
		public static final int text_loading = 2131099795;
		/**
		 * This value is lower than the entries on either side of it, so the declaration order does
		 * not follow numeric order; do not assume the list is sorted when scanning for a number.
		 */
		public static final int text_photo_format_not_supported = 2131099719;
		public static final int text_please_wait = 2131099796;
		public static final int text_saving = 2131099797;
		public static final int text_you_want_to_exit = 2131099798;
		public static final int title_text = 2131099799;
		public static final int top_backgrounds = 2131099720;
		public static final int water_fall = 2131099721;
		public static final int web_search = 2131099722;
	}

	/**
	 * Animation resource IDs.
	 */
	public static final class Anims {
		/**
		 * Only the four names declared in this group exist here, so a reference to any other
		 * animation name through this class fails to compile.
		 */
		public static final int fade_in = 2131034129;
		public static final int wobble = 2131034136;
		public static final int wobble_zoom=2131034137;
		public static final int zoom_in_out = 2131034138;
	}

	/**
	 * View IDs.
	 */
	public static final class Ids {
		//Ads
		public static final int ad1 = 2131493021;
		/**
		 * The ad, textLabel and imageLabel constants that share a digit are read through separate
		 * fields, so code that handles several of these slots must name each field it needs.
		 */
		public static final int ad2 = 2131493024;
		public static final int ad3 = 2131493027;
		public static final int ad4 = 2131493032;
		public static final int ad5 = 2131493035;
		public static final int ad6 = 2131493038;
		public static final int adcloser = 2131493055;
		public static final int adsbottom = 2131493018;
		public static final int adstitle = 2131493016;
		public static final int about_ads = 2131493056;
		public static final int allads = 2131493030;
		public static final int bottom_label = 2131493019;
		public static final int highads = 2131493031;
		public static final int imageview_ad = 2131493054;
		public static final int imageLabel1 = 2131493023;
		public static final int imageLabel2 = 2131493026;
		public static final int imageLabel3 = 2131493029;
		public static final int imageLabel4 = 2131493034;
		public static final int imageLabel5 = 2131493037;
		public static final int imageLabel6 = 2131493040;
		public static final int lowads = 2131493020;
		public static final int relfulladlayout = 2131493053;
		public static final int top_label = 2131493017;
		public static final int textLabel1 = 2131493022;
		public static final int textLabel2 = 2131493025;		
		public static final int textLabel3 = 2131493028;
		public static final int textLabel4 = 2131493033;
		public static final int textLabel5 = 2131493036;
		public static final int textLabel6 = 2131493039;
		public static final int textViewActivityStickerInfoSticker = 2131492991;
		public static final int app_icon_1 = 2131493123;
		public static final int app_icon_2 = 2131493125;
		public static final int app_icon_3 = 2131493127;
		public static final int app_icon_4 = 2131493129;
		public static final int app_icon_5 = 2131493133;
		public static final int app_icon_6 = 2131493135;
		public static final int app_icon_7 = 2131493137;
		public static final int app_icon_8 = 2131493139;
		public static final int app_icon_9 = 2131493141;
		public static final int app_name_1 = 2131493124;
		public static final int app_name_2 = 2131493126;
		public static final int app_name_3 = 2131493128;
		public static final int app_name_4 = 2131493130;
		public static final int app_name_5 = 2131493134;
		public static final int app_name_6 = 2131493136;
		public static final int app_name_7 = 2131493138;
		public static final int app_name_8 = 2131493140;
		public static final int app_name_9 = 2131493142;
		public static final int btn_cancel = 2131493132;
		public static final int btn_exit = 2131493131;
		public static final int gridStickersCategory = 2131493079;
		public static final int imageviewback = 2131493078;
		public static final int imageviewDone = 2131493080;
		public static final int layout_remote_photo = 2131493082;
		public static final int root_layout_of_activity_bg = 2131493081;
		public static final int textviewStickername = 2131493122;
		//Gallery lib
		public static final int albumName = 2131493118;
		public static final int container = 2131493076;
		public static final int gallery_lib_galleryTab = 2131493073;
		public static final int gallery_lib_tabBar = 2131493072;
		public static final int gallery_lib_titleBar = 2131493070;
		public static final int gallery_lib_topBackgroundTab = 2131493075;
		public static final int gallery_lib_txtTitle = 2131493071;
		public static final int gallery_lib_webSearchTab = 2131493074;
		public static final int gallerylibImgViewMultiphoto = 2131493119;
		public static final int gridGallery = 2131493108;
		public static final int gridView = 2131493102;
		public static final int hListView1 = 2131493112;
		public static final int imageButtonForest = 2131493086;
		public static final int imageButtonNature = 2131493088;
		public static final int imageButtonTaj = 2131493090;
		public static final int imageButtonWaterFall = 2131493092;
		public static final int imageDone1 = 2131493113;
		public static final int imageView1 = 2131493117;
		public static final int linearlayoutMain = 2131493116;
		public static final int listViewImage = 2131493107;
		public static final int textViewMsg = 2131493115;
		public static final int textViewPhoto1 = 2131493087;
		public static final int textViewPhoto2 = 2131493089;
		public static final int textViewPhoto3 = 2131493091;
		public static final int textViewPhoto4 = 2131493093;
		public static final int textViewPhoto5 = 2131493095;
		public static final int topBar = 2131493077;
		public static final int txtViewSearch = 2131493101;
		public static final int btnSearch = 2131493100;
		public static final int gridview_web_images = 2131493084;
		public static final int image = 2131492941;
		public static final int imageButtonSearch = 2131493094;
		public static final int imageview_web_image = 2131493104;
		public static final int layoutGalleryPhoto = 2131493105;
		public static final int scollBottom = 2131493106;
		public static final int text = 2131493103;
		public static final int textWarn = 2131493098;
		public static final int textWarn2 = 2131493097;
		public static final int searchArea = 2131493099;
		/**
		 * The constants from here down to clip_horizontal have generic names, but each one is
		 * still an ordinary ID in this group. Compare them only with the same constant, because a
		 * plain int comparison cannot tell which group a value came from.
		 */
		public static final int alwaysScroll = 2131492877;
		public static final int normal = 2131492879;
		public static final int disabled = 2131492878;
		public static final int top = 2131492911;
		public static final int bottom = 2131492902;
		public static final int left = 2131492908;
		public static final int right = 2131492909;
		public static final int start = 2131492910;
		public static final int end = 2131492906;
		public static final int center = 2131492903;
		public static final int center_vertical = 2131492905;
		public static final int fill_vertical = 2131492907;
		public static final int center_horizontal = 2131492904;
		public static final int fill_horizontal = 2131492917;
		public static final int fill = 2131492916;
		public static final int clip_vertical = 2131492915;
		public static final int clip_horizontal = 2131492914;
		public static final int gallery_lib_root_layout_of_gallery = 2131493121;
		public static final int textview_photo_counter = 2131493110;
		public static final int linearBottom = 2131493111;
		public static final int textview_msg = 2131493085;
		public static final int root_layout_of_flickrgrid = 2131493096;
		public static final int textview_no_gallery_image = 2131493109;
		public static final int bottomicons = 2131493083;
		public static final int imageViewProcess = 2131493114;
		public static final int toggleButton1 = 2131493120;

	}

	/**
	 * Color resource IDs.
	 */
	public static final class Colors {
		/**
		 * Color IDs are plain ints just like the other groups, so the compiler will accept one of
		 * them where a layout or string ID is expected, and the mistake only shows up at run time.
		 */
		public static final int transparent = 2131427437;
		public static final int black_color = 2131427341;
		public static final int colorAccent = 2131427350;
		public static final int colorPrimary = 2131427351;
		public static final int colorPrimaryDark = 2131427352;
		public static final int color_app4_theme1_text_color = 2131427353;
		public static final int color_app4_theme2_text_color = 2131427354;
		public static final int color_app4_theme3_text_color = 2131427355;
		public static final int color_app9_theme1_text_color = 2131427356;
		public static final int color_app9_theme2_text_color = 2131427357;
		public static final int color_app9_theme3_text_color = 2131427358;
		public static final int color_background = 2131427359;
		public static final int color_background_theme3 = 2131427360;
		public static final int color_bottom_line_theme_one = 2131427361;
		public static final int color_bottom_line_theme_three = 2131427362;
		public static final int color_bottom_line_theme_two = 2131427363;
		public static final int color_text_app_color = 2131427364;
		public static final int color_top = 2131427365;
		public static final int gray_color = 2131427393;
		public static final int nine_one_bg_color = 2131427408;
		public static final int nine_one_bottom_color = 2131427409;
		public static final int nine_one_button_color = 2131427410;
		public static final int nine_one_title_color = 2131427411;
		public static final int nine_three_bg_button = 2131427412;
		public static final int nine_three_bg_main = 2131427413;
		public static final int nine_three_bg_top = 2131427414;
		public static final int nine_two_button_color = 2131427415;
		public static final int nine_two_color = 2131427416;
	}

	/**
	 * Drawable resource IDs.
	 */
	public static final class Drawables {
		/**
		 * Names in this group are listed alphabetically, but their values have gaps, so neither
		 * position nor value can be used to work out a neighbouring drawable.
		 */
		public static final int bg_ads_addwatermarkbottomlib = 2130837587;
		public static final int bg_common_sticker = 2130837588;
		public static final int bg_textures = 2130837589;
		public static final int border = 2130837590;
		public static final int btn_done_normal = 2130837592;
		public static final int btn_done_selected = 2130837593;
		public static final int cancel_button_bg = 2130837594;
		public static final int cancel_button_selection = 2130837595;
		public static final int closedexad = 2130837598;
		public static final int dexatiicon = 2130837625;
		public static final int exit_button_bg = 2130837626;
		public static final int exit_button_selction = 2130837627;
		public static final int gallery_lib_adressbar = 2130837678;
		public static final int gallery_lib_bg_topbackground = 2130837679;
		public static final int gallery_lib_btn_search_normal = 2130837680;
		public static final int gallery_lib_btn_search_selected = 2130837681;
		public static final int gallery_lib_loader = 2130837682;
		public static final int gallery_lib_loading_white = 2130837683;
		public static final int gallery_lib_selector_btn_search = 2130837684;
		public static final int gallery_lib_tab_selected = 2130837685;
		public static final int gallery_lib_top_background_selected = 2130837686;
		public static final int gellery_lib_selector_checkbox = 2130837687;
		public static final int ic_album_line = 2130837688;
		public static final int ic_folder = 2130837722;
		public static final int ic_launcher = 2130837732;
		public static final int ic_loader_01 = 2130837734;
		public static final int ic_loader_02 = 2130837735;
		public static final int ic_loader_03 = 2130837736;
		public static final int ic_loader_04 = 2130837737;
		public static final int ic_loader_05 = 2130837738;
		public static final int ic_loading = 2130837739;
		public static final int ic_selector = 2130837744;
		public static final int loading = 2130837761;		
		public static final int photo_grid_normal = 2130837776;
		public static final int photo_outline = 2130837777;
		public static final int photo_outline_delete = 2130837778;
		public static final int progress_bg = 2130837780;
		public static final int selector_cancel_button = 2130837783;
		public static final int selector_checkbo = 2130837799;
		public static final int selector_done_btn = 2130837800;
		public static final int selector_exit_button = 2130837801;
		public static final int sticker_btn_back_normal = 2130837803;
		public static final int sticker_btn_back_selected = 2130837804;
		public static final int sticker_selector_back = 2130837805;
		public static final int sticker_selector_buttondone = 2130837806;
		public static final int stricker_bg_top = 2130837807;
		
	}

}
