/*
 * Broadcast receiver whose onReceive ignores the context and intent it is given, so a delivered
 * broadcast has no effect.
 */
package com.syteza.gallery.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AppRegister extends BroadcastReceiver {
	private static final String TAG = "ShareMenuUitl";
	public static final String LOGIN_INTENT = "com.syteza.gallery.login";

	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
