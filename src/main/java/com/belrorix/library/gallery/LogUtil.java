package com.belrorix.library.gallery;

import android.util.Log;

/**
 * Static logging helpers.
 */
public class LogUtil {
	
	/**
	 * Logs an error message tagged with the simple name of the given class.
	 * 
	 * @param clazz
	 *            (Activity or call class).
	 * 
	 * @param log
	 *            (logging data).
	 */

	public static void logError(Class<?> clazz, String log) {
		
		String activityName = clazz.getSimpleName();
		
		// A null message is dropped silently instead of being logged.
		if (activityName != null && log != null) {
			Log.e(activityName, log);
		}
	}

}
