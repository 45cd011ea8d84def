package com.braravel.ambameter.support;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

/**
 * Applies the driver's saved language (LoginPref "languages") before HomeActivity starts.
 */
public class SessionStarter {

	/**
	 * An empty value keeps the current language.
	 */
	public static void start(Context context, String languages) {
		if (languages == null || languages.length() == 0) {
			return;
		}
		Locale locale = new Locale(languages);
		Locale.setDefault(locale);
		Resources resources = context.getResources();
		Configuration config = resources.getConfiguration();
		config.locale = locale;
		resources.updateConfiguration(config, resources.getDisplayMetrics());
	}
}
