package com.qualazo.sharedcloudalbum;

public final class R {
	private R() {}

	public static final class drawable {
		public static int album_card_bg = 0x7f050001;
		public static int benefit_browse_no_ads = 0x7f050002;
		public static int benefit_share_no_ads = 0x7f050003;
		public static int benefit_space_upgrade = 0x7f050004;
		public static int collection_card_bg = 0x7f050005;
		public static int cover_placeholder = 0x7f050019;
		public static int default_avatar = 0x7f05001a;
		public static int desktop_sheet_header = 0x7f05001b;
		public static int desktop_sheet_scan = 0x7f05001c;
		public static int desktop_sheet_step1 = 0x7f05001d;
		public static int desktop_sheet_step2 = 0x7f05001e;
		public static int empty_placeholder = 0x7f05001f;
		public static int home_share = 0x7f050073;
		public static int icon_clear = 0x7f05007a;
		public static int icon_desktop = 0x7f05007b;
		public static int icon_help_center = 0x7f05007c;
		public static int icon_scan = 0x7f05007d;
		public static int icon_support = 0x7f05007e;
		public static int liked = 0x7f05007f;
		public static int login_phone = 0x7f050080;
		public static int login_wechat = 0x7f050081;
		public static int member_badge = 0x7f050082;
		public static int member_banner_bg = 0x7f050083;
		public static int membership_bg = 0x7f050084;
		public static int photo_download = 0x7f050092;
		public static int photo_favorited = 0x7f050093;
		public static int photo_more = 0x7f050094;
		public static int photo_note = 0x7f050095;
		public static int photo_share = 0x7f050096;
		public static int photo_toggle = 0x7f050097;
		public static int photo_unfavorited = 0x7f050098;
		public static int profile_page_bg = 0x7f050099;
		public static int report_icon = 0x7f05009a;
		public static int share_link = 0x7f05009b;
		public static int share_moments = 0x7f05009c;
		public static int share_qrcode = 0x7f05009d;
		public static int share_wechat = 0x7f05009e;
		public static int small_actions = 0x7f05009f;
		public static int small_cancel = 0x7f0500a0;
		public static int small_copy = 0x7f0500a1;
		public static int small_delete = 0x7f0500a2;
		public static int small_detail = 0x7f0500a3;
		public static int small_download = 0x7f0500a4;
		public static int small_edit = 0x7f0500a5;
		public static int small_members = 0x7f0500a6;
		public static int small_move = 0x7f0500a7;
		public static int small_report = 0x7f0500a8;
		public static int small_settings = 0x7f0500a9;
		public static int small_share = 0x7f0500aa;
		public static int tab_download_selected = 0x7f0500ab;
		public static int tab_download_unselected = 0x7f0500ac;
		public static int tab_favorite_selected = 0x7f0500ad;
		public static int tab_favorite_unselected = 0x7f0500ae;
		public static int tab_home_selected = 0x7f0500af;
		public static int tab_home_unselected = 0x7f0500b0;
		public static int tab_notification_selected = 0x7f0500b1;
		public static int tab_notification_unselected = 0x7f0500b2;
		public static int tab_profile_selected = 0x7f0500b3;
		public static int tab_profile_unselected = 0x7f0500b4;
		public static int unliked = 0x7f0500b5;
		public static int video_play_generated = 0x7f0500b6;
		public static int video_play_icon = 0x7f0500b7;
		public static int wechat_button_icon = 0x7f0500b8;

		private drawable() {}
	}

	public static final class font {
		public static int harmonyos_sans_black = 0x7f060000;
		public static int harmonyos_sans_bold = 0x7f060001;
		public static int harmonyos_sans_light = 0x7f060002;
		public static int harmonyos_sans_medium = 0x7f060003;
		public static int harmonyos_sans_regular = 0x7f060004;
		public static int harmonyos_sans_thin = 0x7f060005;

		private font() {}
	}

	public static final class mipmap {
		public static int ic_launcher = 0x7f0a0000;

		private mipmap() {}
	}

	public static final class style {
		public static int Theme_SharedCloudAlbum = 0x7f0d002f;

		private style() {}
	}
}
