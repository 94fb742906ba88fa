/*
 * Stateless helpers that read the connection state and the display metrics from a Context.
 */
package utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class DeviceUtils {

    /** True when no network is connected. */
    public static boolean isOffline(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        // No active network counts as offline, the same as a network that exists but is not
        // connected.
        return network == null || !network.isConnected();
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int dp2px(Context context, float dp) {
        // Example: 12dp at density 2.0 gives 24px; at density 2.625 it is 31.5, which rounds to
        // 32.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
