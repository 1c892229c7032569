/* Stand-in for a closed library hook the main screen calls on resume; it does nothing here. */
package com.google.android.gms.tasks;

import android.content.Context;

public final class OoOo {

    public static void get(Context context) {
    }
}
