// Stand-in for the support library's ContextCompat (not served by the registries here): it hands
// on to the framework's own call (API 23+).
package android.support.v4.content;

import android.content.Context;

public class ContextCompat {
    public static int checkSelfPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }
}
