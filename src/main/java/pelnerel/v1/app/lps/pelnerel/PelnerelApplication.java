package pelnerel.v1.app.lps.pelnerel;

import android.app.Application;

import abbi.io.abbisdk.ABBI;

/**
 * Starts the in-app guidance SDK once, with the key, secret and server address from the settings.
 */
public class PelnerelApplication extends Application {
	@Override
	public void onCreate() {
		super.onCreate();
		ABBI.start(getString(R.string.abbi_app_key), getString(R.string.abbi_app_secret),
				getString(R.string.abbi_server_url), this);
	}
}
