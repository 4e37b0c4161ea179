/*
 * createIntent sets the screen type, and launch stores the listener before it starts the activity;
 * ScreenActivity later calls deliverResult with that same intent. Only one listener is kept, so
 * launching again before a result comes back replaces it.
 */
package com.galvera.Galvera.view;

import android.content.Intent;
import android.os.Bundle;

import com.galvera.Galvera.communication.ActivityResultListener;
import com.galvera.Galvera.e.AppContext;

/**
 * Starts ScreenActivity from the app context and keeps the one listener that hears how it ended.
 */
public final class ScreenLauncher {
    private static ActivityResultListener resultListener;

    public static Intent createIntent(ScreenType screenType) {
        Intent intent = new Intent(AppContext.getContext(), ScreenActivity.class);
        intent.putExtra("screen_type", screenType);
        return intent;
    }

    public static void launch(Intent intent, ActivityResultListener activityResultListener) {
        resultListener = activityResultListener;
        // NEW_TASK is needed because the activity is started from the application context, not
        // from an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        AppContext.getContext().startActivity(intent);
    }

    /** Hands the screen's result to the kept listener once. */
    static void deliverResult(int result, Intent intent, Bundle extra) {
        ActivityResultListener listener = resultListener;
        resultListener = null;
        if (listener != null)
            listener.onActivityResult(result, intent, extra);
    }
}
