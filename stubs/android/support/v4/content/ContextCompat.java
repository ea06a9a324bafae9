/* A small stand-in for the Android support library (android.support.v4), written for this app:
 * colours and permission checks, answered by the platform's Context. */
package android.support.v4.content;

import android.content.Context;

public class ContextCompat {
    public static int getColor(Context context, int id) {
        return context.getColor(id);
    }

    public static int checkSelfPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }
}
