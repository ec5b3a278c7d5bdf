package com.fenmetix.app;

public final class R {
	private R() {}

	public static final class mipmap {
		public static int ic_launcher = 0x7f080000;

		private mipmap() {}
	}

	public static final class raw {
		public static int apache_license = 0x7f090000;
		public static int third_party_notices = 0x7f090001;

		private raw() {}
	}

	public static final class string {
		public static int guard_description = 0x7f0a0008;

		private string() {}
	}

	public static final class xml {
		public static int extraction_rules = 0x7f0d0000;
		public static int guard_service = 0x7f0d0001;
		public static int photo_paths = 0x7f0d0002;

		private xml() {}
	}

	public static final class drawable {
		public static int app_icon_art = 0x7f040000;
		public static int app_icon_foreground = 0x7f040001;
		public static int ic_fenmetix = 0x7f040008;

		private drawable() {}
	}

	public static final class color {
		public static int app_icon_background = 0x7f020002;

		private color() {}
	}

	public static final class style {
		public static int Theme_Fenmetix = 0x7f0b0005;

		private style() {}
	}
}
