/*
 * Reports the default locale's language and sorts it into one of the LT_ codes, caching the
 * results in one shared instance. Each public static getter first calls doLocaleCheck, which
 * builds a new instance whenever Locale.getDefault() no longer equals the cached locale, so
 * results follow a locale change made at run time. The constructor computes every field once, by
 * prefix matching on the language code.
 */
package com.valtavik.loc;

import java.util.Locale;

public class LocaleTool
{

	public static final int LT_ENGLISH = 0;
	public static final int LT_INDO = 1;
	public static final int LT_THAI = 2;
	public static final int LT_VIET = 3;

	public static final String L_ENGLISH = "en";
	public static final String L_INDO_1 = "in";
	public static final String L_INDO_2 = "id";
	public static final String L_THAI = "th";
	public static final String L_VIET = "vi";
	
	/**
	 * Replaced rather than changed when the default locale differs, since every field below is
	 * final.
	 */
	private static LocaleTool sInstance = new LocaleTool();
	
	private final Locale sLocale;
	private final String sLanguage;
	private final boolean sIsEnglish;
	private final boolean sIsSupported;
	private final int sLangType;
	
	public static String Language()
	{
		sInstance.doLocaleCheck();
		return sInstance.sLanguage;
	}
	
	public static Locale Locale()
	{
		sInstance.doLocaleCheck();
		return sInstance.sLocale;
	}
	
	public static boolean IsEnglish()
	{
		sInstance.doLocaleCheck();
		return sInstance.sIsEnglish;
	}
	
	public static boolean IsSupportedLang()
	{
		sInstance.doLocaleCheck();
		return sInstance.sIsSupported;
	}
	
	public static int LangType()
	{
		sInstance.doLocaleCheck();
		return sInstance.sLangType;
	}
	
	private final boolean determineIfSupported()
	{
		// English is not counted here; only the Indonesian, Thai and Vietnamese prefixes make a
		// language supported.
		return (sLanguage.startsWith(L_INDO_1) || 
				sLanguage.startsWith(L_INDO_2) ||
				sLanguage.startsWith(L_THAI) ||
				sLanguage.startsWith(L_VIET));
	}
	
	private final int determineLangType()
	{
		if (sLanguage.startsWith(L_ENGLISH))
			return LT_ENGLISH;
		else
		if (sLanguage.startsWith(L_INDO_1) ||
			sLanguage.startsWith(L_INDO_2))
			return LT_INDO;
		else
		if (sLanguage.startsWith(L_THAI))
			return LT_THAI;
		else
		if (sLanguage.startsWith(L_VIET))
			return LT_VIET;
		
		// Any other language, for example "fr", falls through to -1.
		return -1;
	}
	
	private final void doLocaleCheck()
	{
		if (!Locale.getDefault().equals(sInstance.sLocale))
			sInstance = new LocaleTool();
	}
	
	private LocaleTool()
	{
		sLocale = Locale.getDefault();
		sLanguage = sLocale.getLanguage();
		sIsEnglish = sLanguage.startsWith(L_ENGLISH);
		// sLanguage must already be set at this point, because both helpers read it.
		sIsSupported = determineIfSupported();
		sLangType = determineLangType();
	}

}
