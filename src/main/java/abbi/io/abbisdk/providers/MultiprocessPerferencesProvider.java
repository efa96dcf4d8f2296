package abbi.io.abbisdk.providers;

import android.annotation.SuppressLint;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.preference.PreferenceManager;

import java.util.Map;

public class MultiprocessPerferencesProvider extends ContentProvider {
	private static UriMatcher uriMatcher;
	/**
	 * Set once from the first Context passed in; later calls return it unchanged, whatever context
	 * they pass.
	 */
	private static String cachedAuthority;
	public static String authority;
	public static Uri contentUri;

	/**
	 * Appends a fixed suffix to the package name, e.g. package "x.y" gives authority
	 * "x.y.abbi.io.abbisdk.providers".
	 */
	public static String resolveAuthority(Context context) {
		if (cachedAuthority == null) {
			cachedAuthority = context.getPackageName()
					+ ".abbi.io.abbisdk.providers";
		}
		return cachedAuthority;
	}

	public static PreferenceReader createReader(Context context) {
		return new PreferenceReader(context);
	}

	public static class PreferenceReader {
		private Context context;

		private PreferenceReader(Context context) {
			this.context = context;
		}

		public PreferenceWriter edit() {
			return new PreferenceWriter(this.context);
		}

		/**
		 * Queries <key>/string; the provider returns one row only when the key exists, so a
		 * missing key yields an empty cursor and the default is returned.
		 */
		public String getString(String key, String defaultValue) {
			Cursor cursor = context.getContentResolver().query(
					buildUri(this.context, key, "string"), null, null, null,
					null);
			return readFirstString(cursor, defaultValue);
		}
	}

	public static class PreferenceWriter {
		/**
		 * Accumulates every put until apply; a null value is kept as null and makes the provider
		 * remove that key.
		 */
		private ContentValues values = new ContentValues();

		Context context;

		private PreferenceWriter(Context context) {
			this.context = context;
		}

		public PreferenceWriter put(String key, String value) {
			this.values.put(key, value);
			return this;
		}

		/**
		 * Sends all collected values in one insert; the path segments only have to match the
		 * two-segment pattern, since the provider takes keys from the values. The values are not
		 * cleared, so a second apply resends them.
		 */
		public void apply() {
			this.context.getContentResolver().insert(
					buildUri(this.context, "key", "type"), this.values);
		}
	}

	private static final Uri buildUri(Context context, String key, String type) {
		if (contentUri == null) {
			initUriMatcher(context);
		}
		return contentUri.buildUpon().appendPath(key).appendPath(type).build();
	}

	/**
	 * Closes the cursor itself and returns column 0 of the first row, or the default when the
	 * cursor is null or has no rows.
	 */
	private static String readFirstString(Cursor cursor, String defaultValue) {
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				defaultValue = cursor.getString(0);
			}
			cursor.close();
		}
		return defaultValue;
	}

	private static void initUriMatcher(Context context) {
		authority = resolveAuthority(context);

		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI(authority, "*/*", 65536);

		contentUri = Uri.parse("content://" + authority);
	}

	/**
	 * Skips initialisation if a client call in this process already built the matcher.
	 */
	public boolean onCreate() {
		if (uriMatcher == null) {
			initUriMatcher(getContext());
		}
		return true;
	}

	/**
	 * Builds a one-column cursor named after the key, adding a row only if the key is stored. An
	 * unknown type throws only when the key is present; otherwise an empty cursor comes back.
	 */
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		switch (uriMatcher.match(uri)) {
		case 65536:
			String key = uri.getPathSegments().get(0);
			String type = uri.getPathSegments().get(1);
			MatrixCursor cursor = new MatrixCursor(new String[] { key });
			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(getContext()
							.getApplicationContext());
			if (prefs.contains(key)) {
				Object result;
				MatrixCursor.RowBuilder builder = cursor.newRow();
				if ("string".equals(type)) {
					result = prefs.getString(key, null);
				} else {
					if ("boolean".equals(type)) {
						// Booleans come back as 1 or 0, so readers must map the number back to
						// true/false.
						result = (prefs.getBoolean(key, false) ? 1 : 0);
					} else {
						if ("long".equals(type)) {
							result = Long.valueOf(prefs.getLong(key, 0L));
						} else {
							if ("integer".equals(type)) {
								result = Integer.valueOf(prefs.getInt(key, 0));
							} else {
								if ("float".equals(type)) {
									result = Float.valueOf(prefs.getFloat(key,
											0.0F));
								} else {
									throw new IllegalArgumentException(
											"Unsupported type " + uri);
								}
							}
						}
					}
				}
				builder.add(result);
			}
			return cursor;
		}
		throw new IllegalArgumentException("Unsupported uri " + uri);
	}

	@SuppressLint("NewApi")
	public Uri insert(Uri uri, ContentValues values) {
		switch (uriMatcher.match(uri)) {
		case 65536:
			SharedPreferences.Editor prefsEditor = PreferenceManager
					.getDefaultSharedPreferences(getContext()
							.getApplicationContext()).edit();
			for (Map.Entry entry : values.valueSet()) {
				Object entryValue = entry.getValue();
				String key = (String) entry.getKey();

				if (entryValue == null) {
					prefsEditor.remove(key);
				} else if ((entryValue instanceof String)) {
					prefsEditor.putString(key, (String) entryValue);
				} else if ((entryValue instanceof Boolean)) {
					prefsEditor.putBoolean(key, ((Boolean) entryValue)
							.booleanValue());
				} else if ((entryValue instanceof Long)) {
					prefsEditor.putLong(key, ((Long) entryValue).longValue());
				} else if ((entryValue instanceof Integer)) {
					prefsEditor.putInt(key, ((Integer) entryValue).intValue());
				} else if ((entryValue instanceof Float)) {
					prefsEditor.putFloat(key, ((Float) entryValue).floatValue());
				} else {
					throw new IllegalArgumentException("Unsupported type "
							+ uri);
				}
			}
			prefsEditor.apply();
			return null;
		}
		throw new IllegalArgumentException("Unsupported uri " + uri);
	}

	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Ignores the key in the URI and clears every default preference, then returns 0.
	 */
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		switch (uriMatcher.match(uri)) {
		case 65536:
			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(getContext()
							.getApplicationContext());
			prefs.edit().clear().apply();

			return 0;
		}
		throw new IllegalArgumentException("Unsupported uri " + uri);
	}

	/**
	 * Same item type for every URI, built from the static authority.
	 */
	public String getType(Uri uri) {
		return "vnd.android.cursor.item/vnd." + authority + ".item";
	}
}
