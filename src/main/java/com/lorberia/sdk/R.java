package com.lorberia.sdk;

public final class R
{
	//-------------------------------------------------------------------------

	public static final class string
	{
		public static final int sdkLicenseFull  = 0x7f070239;
		public static final int sdkLicenseShort = 0x7f07023a;
		public static final int sdkVersion      = 0x7f07023b;

		public static final int wifiServiceDisconnect      = 0x7f0700d6;
		public static final int wifiServiceNotificationLine1 = 0x7f0700d7;
		public static final int wifiServiceNotificationLine2 = 0x7f0700d8;

		public static final int btsServiceComplete       = 0x7f0701fb;
		public static final int btsServiceError          = 0x7f0701fc;
		public static final int btsServicePausedTransfer = 0x7f0701fd;
		public static final int btsServicePausedVerify   = 0x7f0701fe;
		public static final int btsServicePausingTransfer= 0x7f0701ff;
		public static final int btsServicePausingVerify  = 0x7f070200;
		public static final int btsServiceProgressTotal  = 0x7f070201;
		public static final int btsServiceVerifying      = 0x7f070202;

	};

	//-------------------------------------------------------------------------
	// Raw files from /res/raw

	public static final class raw
	{
		public static final int wfd1105  = 0x7f050000;
		public static final int wfd1105e = 0x7f050001;
		public static final int wfd2050e = 0x7f050002;
		public static final int wfd2050s = 0x7f050003;

	};

	//-------------------------------------------------------------------------
	// Referenced notification icons

	public static final class drawable
	{
		public static final int notify_a01       = 0x7f020034;
		public static final int notify_a02       = 0x7f020035;
		public static final int notify_a02s      = 0x7f020036;
		public static final int notify_a03s      = 0x7f020037;
		public static final int notify_transfer = 0x7f020038;
		
	};

	//-------------------------------------------------------------------------

};
