// Stand-in for com.android.debug.hv.ViewServer, the Hierarchy Viewer helper (not served by any
// Maven registry). It serves nothing; what it is given is logged.
package com.android.debug.hv;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class ViewServer {
    public static ViewServer get(Context pContext) {
        return new ViewServer();
    }

    public void addWindow(Activity pActivity) {
        Log.d("ViewServer", "addWindow " + pActivity);
    }

    public void removeWindow(Activity pActivity) {
        Log.d("ViewServer", "removeWindow " + pActivity);
    }
}
