// Stand-in for com.facebook.SharedPreferencesTokenCachingStrategy of the Facebook Android SDK 3
// (not served by any Maven registry). The stand-in Session caches no token.
package com.facebook;

import android.content.Context;

public class SharedPreferencesTokenCachingStrategy {
    public SharedPreferencesTokenCachingStrategy(Context pContext) {
    }
}
