// Stand-in for GCMRegistrar of Google's GCM client library (gcm.jar), which no registry serves:
// it keeps the registration id that GCMBaseIntentService was handed.
package com.google.android.gcm;

import android.content.Context;

public final class GCMRegistrar {

	static void setRegistrationId(Context context, String registrationId) {
		context.getSharedPreferences("com.google.android.gcm", Context.MODE_PRIVATE).edit().putString("regId", registrationId).commit();
	}

	public static String getRegistrationId(Context context) {
		return context.getSharedPreferences("com.google.android.gcm", Context.MODE_PRIVATE).getString("regId", "");
	}
}
