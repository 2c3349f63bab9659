/*
 * Holds string constants shared across the app: three service identifiers and, in BannerUrl, three
 * banner request URLs.
 */
package com.minelin.ru;

public interface Config {

		/**
		 * Interface fields are implicitly public static final, so any class reads these as Config
		 * constants without an instance.
		 */
		String GOOGLE_ANALYTICS_ID = "YOUR_GOOGLE_ANALYTICS_ID";
		String FLURRY_ID = "YOUR_FLURRY_ID";
		String BUGSENSE_ID = "YOUR_BUGSENSE_ID";

		/**
		 * The three URLs differ only in their p1 and p2 parameters; puid1 through puid35 are all
		 * sent empty.
		 */
		interface BannerUrl {

		String BOTTOM = "http://ads.adfox.ru/YOUR_ADFOX_ACCOUNT_ID/getCode?p1=bodxn&p2=ezau&pfc=a&pfb=a&plp=a&pli=a&pop=a&puid1=&puid2=&puid3=&puid4=&puid5=&puid6=&puid7=&puid8=&puid9=&puid10=&puid11=&puid12=&puid13=&puid14=&puid15=&puid16=&puid17=&puid18=&puid19=&puid20=&puid21=&puid22=&puid23=&puid24=&puid25=&puid26=&puid27=&puid28=&puid29=&puid30=&puid31=&puid32=&puid33=&puid34=&puid35=";

		String TOP = "http://ads.adfox.ru/YOUR_ADFOX_ACCOUNT_ID/getCode?p1=bodxl&p2=ezau&pfc=a&pfb=a&plp=a&pli=a&pop=a&puid1=&puid2=&puid3=&puid4=&puid5=&puid6=&puid7=&puid8=&puid9=&puid10=&puid11=&puid12=&puid13=&puid14=&puid15=&puid16=&puid17=&puid18=&puid19=&puid20=&puid21=&puid22=&puid23=&puid24=&puid25=&puid26=&puid27=&puid28=&puid29=&puid30=&puid31=&puid32=&puid33=&puid34=&puid35=";

		String FULLSCREEN = "http://ads.adfox.ru/YOUR_ADFOX_ACCOUNT_ID/getCode?p1=bodxk&p2=eywl&pfc=a&pfb=a&plp=a&pli=a&pop=a&puid1=&puid2=&puid3=&puid4=&puid5=&puid6=&puid7=&puid8=&puid9=&puid10=&puid11=&puid12=&puid13=&puid14=&puid15=&puid16=&puid17=&puid18=&puid19=&puid20=&puid21=&puid22=&puid23=&puid24=&puid25=&puid26=&puid27=&puid28=&puid29=&puid30=&puid31=&puid32=&puid33=&puid34=&puid35=";

	}

}
