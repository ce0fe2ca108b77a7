package space.talnobex.invest;

public final class R {
	public static final class string {
		public static int app_name = 2131296257;
		public static int title_activity_main = 2131296343;
		public static int package_name = 2131296332;
		public static int custom_url_scheme = 2131296267;

		private string() {}
	}
	public static final class drawable {
		public static int ic_launcher_background = 2130968585;
		public static int ic_launcher_foreground = 2130968586;

		private drawable() {}
	}
	public static final class mipmap {
		public static int ic_launcher = 2131230720;
		public static int ic_launcher_round = 2131230723;
		public static int ic_launcher_foreground = 2131230722;
		public static int ic_launcher_background = 2131230721;

		private mipmap() {}
	}
	public static final class color {
		public static int green_down = 2130837511;
		public static int background = 2130837506;
		public static int red_up = 2130837517;
		public static int ic_launcher_background = 2130837512;
		public static int on_primary = 2130837515;
		public static int surface = 2130837520;
		public static int error = 2130837510;
		public static int primary = 2130837516;
		public static int splash_bg = 2130837519;
		public static int secondary = 2130837518;
		public static int black = 2130837507;
		public static int white = 2130837523;

		private color() {}
	}
	public static final class style {
		public static int AppTheme = 2131361792;
		public static int AppTheme_NoActionBarLaunch = 2131361793;

		private style() {}
	}
	private R() {}
}
