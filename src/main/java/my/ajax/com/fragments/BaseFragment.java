package my.ajax.com.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;

import my.ajax.com.R;

/**
 * Shared helpers of the content fragments. Fragments that register mConnReceiver get
 * onReceiverFromNetwork with the new connection state whenever connectivity changes.
 */
public class BaseFragment extends Fragment {

    protected BroadcastReceiver mConnReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            onReceiverFromNetwork(activeNetwork != null && activeNetwork.isConnectedOrConnecting());
        }
    };

    public void onReceiverFromNetwork(boolean state) {
    }

    /**
     * 0 for a phone, 1 for a tablet under 9 inches, 2 for a larger tablet.
     */
    public int isTablet() {
        if (!getResources().getBoolean(R.bool.isTablet)) return 0;
        return isAmountInchDevice(9) ? 2 : 1;
    }

    /**
     * True when the screen's diagonal is at least the given number of inches.
     */
    public boolean isAmountInchDevice(double inches) {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        double width = metrics.widthPixels / metrics.xdpi;
        double height = metrics.heightPixels / metrics.ydpi;
        return Math.sqrt(width * width + height * height) >= inches;
    }

    public int pxToDp(int px) {
        return Math.round(px / getResources().getDisplayMetrics().density);
    }

    public int dpToPx(int dp) {
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }
}
