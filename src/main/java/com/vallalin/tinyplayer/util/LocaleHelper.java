package com.vallalin.tinyplayer.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.util.Log;

import com.vallalin.tinyplayer.R;
import com.vallalin.tinyplayer.tinyPlayerApp;

import java.util.Locale;

public class LocaleHelper {

    // Applies the language chosen in the settings, falling back to the system language remembered on first run
    public static void setLocale(Context context) {

        SharedPreferences SP = context.getApplicationContext().getSharedPreferences(tinyPlayerApp.mainPrefsName, Context.MODE_PRIVATE);
        // Recorded once, before anything here calls Locale.setDefault, so it keeps the system
        // language from first run. commit writes it synchronously.
        if (!SP.contains("original_locale")) {
            SP.edit().putString("original_locale", Locale.getDefault().getLanguage()).commit();
        }

        String language = SP.getString("locale", context.getString(R.string.default_locale));
        // The default_locale string means "follow the system": use the remembered language, or
        // "en" if none was stored.
        if (language.equals(context.getString(R.string.default_locale))) {
            language = SP.getString("original_locale", "en");
        }

        // Only the language is compared. The current default's country is kept when the new Locale
        // is built.
        if (!language.equals(Locale.getDefault().getLanguage())) {
            Log.d("Locale", "Language changed to:" + language);
        } else {
            // seems like the selected language is still the same
            return;
        }


        try {
            Locale locale = new Locale(language, Locale.getDefault().getCountry());
            Locale.setDefault(locale);

            Configuration config = context.getResources().getConfiguration();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                config.setLocale(locale);
            } else {
                config.locale = locale;
            }

            // createConfigurationContext would only return a new context; the caller's own resources
            // take the language through updateConfiguration, on every version.
            context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());

        } catch (Exception e) {
            e.printStackTrace();
            com.crashlytics.android.Crashlytics.logException(e);
        }
    }
}
