package com.pelvedor.inappbilling;

public final class R {
	public static final class string {
        public static final int app_name = 2131034160;

        public static final int market_error_google_play = 2131034161;
        
        public static final int market_error_amazon_appstore = 2131034162;
    }
}
