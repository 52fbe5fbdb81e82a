package com.caltedex.sdk.taptap;

public final class R {
	private R() {
	}

	public static final class color {
		public static final int tap_sdk_common_BDBDBD = 2131099794;
		public static final int tap_sdk_common_C89A7B = 2131099795;
		public static final int tap_sdk_common_FDDA58 = 2131099796;
		public static final int tap_sdk_common_gray_01 = 2131099797;
		public static final int tap_sdk_common_gray_02 = 2131099798;
		public static final int tap_sdk_common_gray_03 = 2131099799;
		public static final int tap_sdk_common_gray_04 = 2131099800;
		public static final int tap_sdk_common_gray_05 = 2131099801;
		public static final int tap_sdk_common_gray_06 = 2131099802;
		public static final int tap_sdk_common_gray_07 = 2131099803;
		public static final int tap_sdk_common_gray_08 = 2131099804;
		public static final int tap_sdk_common_landscape_friends_background = 2131099805;
		public static final int tap_sdk_common_notification_background_color = 2131099806;
		public static final int tap_sdk_common_primary_black = 2131099807;
		public static final int tap_sdk_common_primary_blue_gardient_strong = 2131099808;
		public static final int tap_sdk_common_primary_blue_gardient_weak = 2131099809;
		public static final int tap_sdk_common_primary_deepblue = 2131099810;
		public static final int tap_sdk_common_primary_orange = 2131099811;
		public static final int tap_sdk_common_primary_orange_gardient_strong = 2131099812;
		public static final int tap_sdk_common_primary_orange_gardient_weak = 2131099813;
		public static final int tap_sdk_common_primary_orange_light = 2131099814;
		public static final int tap_sdk_common_primary_purple = 2131099815;
		public static final int tap_sdk_common_primary_purple_light = 2131099816;
		public static final int tap_sdk_common_primary_red = 2131099817;
		public static final int tap_sdk_common_primary_red_light = 2131099818;
		public static final int tap_sdk_common_primary_tap_blue = 2131099819;
		public static final int tap_sdk_common_primary_tap_blue_a50 = 2131099820;
		public static final int tap_sdk_common_primary_tap_blue_light = 2131099821;
		public static final int tap_sdk_common_primary_tap_blue_text = 2131099822;
		public static final int tap_sdk_common_primary_white = 2131099823;
		public static final int tap_sdk_common_primary_white_gardient_strong = 2131099824;
		public static final int tap_sdk_common_primary_white_gardient_weak = 2131099825;
		public static final int tap_sdk_common_tab_count_selected_color = 2131099826;
		public static final int tap_sdk_common_tab_count_unselected_color = 2131099827;
		public static final int tap_sdk_common_tab_title_selected_color = 2131099828;
		public static final int tap_sdk_common_tab_title_unselected_color = 2131099829;
		public static final int tap_sdk_extension_background_gray = 2131099830;
		public static final int tap_sdk_extension_background_keep_black = 2131099831;
		public static final int tap_sdk_extension_background_keep_white = 2131099832;
		public static final int tap_sdk_extension_background_white = 2131099833;
		public static final int tap_sdk_extension_background_white_new = 2131099834;
		public static final int tap_sdk_extension_blue = 2131099835;
		public static final int tap_sdk_extension_blue_light = 2131099836;
		public static final int tap_sdk_extension_buttonlabel_white = 2131099837;
		public static final int tap_sdk_extension_card_shadow_color = 2131099838;
		public static final int tap_sdk_extension_components_black = 2131099839;
		public static final int tap_sdk_extension_components_gray = 2131099840;
		public static final int tap_sdk_extension_coral = 2131099841;
		public static final int tap_sdk_extension_coral_light = 2131099842;
		public static final int tap_sdk_extension_cover_a60 = 2131099843;
		public static final int tap_sdk_extension_darker_gray = 2131099844;
		public static final int tap_sdk_extension_dialog_white = 2131099845;
		public static final int tap_sdk_extension_divider_gray = 2131099846;
		public static final int tap_sdk_extension_green = 2131099847;
		public static final int tap_sdk_extension_green_light = 2131099848;
		public static final int tap_sdk_extension_lime = 2131099849;
		public static final int tap_sdk_extension_lime_light = 2131099850;
		public static final int tap_sdk_extension_link = 2131099851;
		public static final int tap_sdk_extension_loading_gradient_gray = 2131099852;
		public static final int tap_sdk_extension_magenta = 2131099853;
		public static final int tap_sdk_extension_magenta_light = 2131099854;
		public static final int tap_sdk_extension_mazarine = 2131099855;
		public static final int tap_sdk_extension_mazarine_light = 2131099856;
		public static final int tap_sdk_extension_orange = 2131099857;
		public static final int tap_sdk_extension_orange_light = 2131099858;
		public static final int tap_sdk_extension_overlay_black = 2131099859;
		public static final int tap_sdk_extension_pink = 2131099860;
		public static final int tap_sdk_extension_pink_light = 2131099861;
		public static final int tap_sdk_extension_purple = 2131099862;
		public static final int tap_sdk_extension_purple_light = 2131099863;
		public static final int tap_sdk_extension_shadow_bg_white = 2131099864;
		public static final int tap_sdk_extension_shadow_bg_white_02 = 2131099865;
		public static final int tap_sdk_extension_surface_gray = 2131099866;
		public static final int tap_sdk_extension_surface_white = 2131099867;
		public static final int tap_sdk_extension_toast_black = 2131099868;
		public static final int tap_sdk_extension_yellow = 2131099869;
		public static final int tap_sdk_extension_yellow_light = 2131099870;

		private color() {
		}
	}

	public static final class drawable {
		public static final int bg_avatar_circle = 2131230905;
		public static final int bg_loading = 2131230906;
		public static final int bg_tap_toast = 2131230907;
		public static final int cancel = 2131230919;
		public static final int cancel_pressed = 2131230920;
		public static final int ic_webview_close = 2131230948;
		public static final int relation_avatar_placeholder_dark = 2131231217;
		public static final int relation_avatar_placeholder_light = 2131231218;
		public static final int tap_toast_avatar = 2131231242;
		public static final int toast_bg = 2131231243;
		public static final int web_container_background = 2131231255;

		private drawable() {
		}
	}

	public static final class font {
		public static final int taptap_ratings_bold = 2131296256;

		private font() {
		}
	}

	public static final class id {
		public static final int close = 2131361888;
		public static final int container = 2131361891;
		public static final int progress = 2131362672;
		public static final int tap_toast_text = 2131362801;
		public static final int tv_tap_toast = 2131362846;
		public static final int web_container = 2131362860;
		public static final int webview = 2131362861;

		private id() {
		}
	}

	public static final class layout {
		public static final int activty_tap_login = 2131558428;
		public static final int fragment_webview_login = 2131558431;
		public static final int layout_tap_toast = 2131558631;
		public static final int toast_layout = 2131558678;

		private layout() {
		}
	}

	public static final class string {
		public static final int login_account_logged_tip = 2131755109;
		public static final int tap_event_switch_tips = 2131755123;

		private string() {
		}
	}

	public static final class style {
		public static final int TapFullScreenTheme = 2131820753;
		public static final int tap_china_caption_10_b = 2131820953;
		public static final int tap_china_caption_10_r = 2131820954;
		public static final int tap_china_caption_11_B = 2131820955;
		public static final int tap_china_caption_11_r = 2131820956;
		public static final int tap_china_caption_12_b = 2131820957;
		public static final int tap_china_caption_12_r = 2131820958;
		public static final int tap_china_caption_8_r = 2131820959;
		public static final int tap_china_heading_14_b = 2131820960;
		public static final int tap_china_heading_14_r = 2131820961;
		public static final int tap_china_heading_16_b = 2131820962;
		public static final int tap_china_heading_16_r = 2131820963;
		public static final int tap_china_heading_18_b = 2131820964;
		public static final int tap_china_heading_18_r = 2131820965;
		public static final int tap_china_heading_20_b = 2131820966;
		public static final int tap_china_heading_20_r = 2131820967;
		public static final int tap_china_heading_22_B = 2131820968;
		public static final int tap_china_heading_24_B = 2131820969;
		public static final int tap_china_heading_28_B = 2131820970;
		public static final int tap_china_paragraph_14_r = 2131820971;
		public static final int tap_china_paragraph_15_b = 2131820972;
		public static final int tap_china_paragraph_16_r = 2131820973;
		public static final int tap_china_space_paragraph_14_r = 2131820974;
		public static final int tap_china_space_paragraph_15_r = 2131820975;
		public static final int tap_china_space_paragraph_16_r = 2131820976;

		private style() {
		}
	}
}
