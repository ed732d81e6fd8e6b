/*
 * The start command's host (Robolectric stands in for the device): starts the backend stand-in
 * on a free loopback port, starts the manifest's launcher activity pointed at it, waits for the
 * news list, prints what the first screen shows and exits. Run it with the README's start command.
 */
package host;

import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.marshalchen.ultimaterecyclerview.UltimateRecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.BackendServer;
import my.ajax.com.R;
import my.ajax.com.managers.PostManager;
import my.ajax.com.network.RequestQueueProvider;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        BackendServer server = new BackendServer().start();
        System.setProperty(RequestQueueProvider.BACKEND_URL_PROPERTY, server.baseUrl());
        System.out.println("Backend stand-in: " + server.baseUrl());

        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Class<? extends android.app.Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(android.app.Activity.class);
        android.app.Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

        long end = System.currentTimeMillis() + 15000;
        while (PostManager.getInstance().getItemCount() == 0 && System.currentTimeMillis() < end) {
            shadowOf(android.os.Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(android.os.Looper.getMainLooper()).idle();

        System.out.println("Started: " + launcher.getName());
        System.out.println("Toolbar: " + ((TextView) activity.findViewById(R.id.toolbar_title)).getText());
        Menu drawer = ((NavigationView) activity.findViewById(R.id.navigation_view)).getMenu();
        for (int i = 0; i < drawer.size(); i++) {
            System.out.println("Drawer: " + drawer.getItem(i).getTitle());
        }
        System.out.println("Drawer footer: " + ((TextView) activity.findViewById(R.id.footer_log_txt)).getText());
        System.out.println("News posts loaded: " + PostManager.getInstance().getItemCount());
        RecyclerView list = ((UltimateRecyclerView) activity.findViewById(R.id.news_list_view)).mRecyclerView;
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView showcase = (TextView) row.findViewById(R.id.showcase_title);
            TextView title = (TextView) row.findViewById(R.id.news_news_title);
            if (showcase != null && showcase.isShown()) System.out.println("News (showcase): " + showcase.getText());
            else if (title != null && title.isShown()) System.out.println("News: " + title.getText());
        }
        server.stop();
    }
}
