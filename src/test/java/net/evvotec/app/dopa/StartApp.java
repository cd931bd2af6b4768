package net.evvotec.app.dopa;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * Starts the app as its host does and prints what Home shows (README, "Start"). BoxTestCase has
 * started the stand-in box in this process and set the custom streaming server preference to it,
 * as the admin settings do; the splash screen then finds the box, loads the channel list and opens
 * Home.
 */
public class StartApp extends BoxTestCase {
    @Test
    public void start() throws Exception {
        Intent toHome = StartTest.splashNext(Robolectric.buildActivity(MainActivity.class).setup().get());
        HomeActivity home = DrawerTest.startHome(toHome);

        System.out.println("Home shows tab " + home.getCurrentSelectedTab() + ": "
                + home.getSupportFragmentManager().findFragmentById(R.id.container).getClass().getSimpleName());
        String[] names = { "Channels", "VOD", "Recommended", "Popular" };
        int[] strips = { R.id.layout_list_live, R.id.layout_list_vod, R.id.layout_list_recommend, R.id.layout_list_popular };
        for (int i = 0; i < strips.length; i++) {
            ViewGroup strip = (ViewGroup) home.findViewById(strips[i]);
            StringBuilder titles = new StringBuilder();
            for (int j = 0; j < strip.getChildCount(); j++)
                titles.append(j > 0 ? ", " : "").append(((TextView) strip.getChildAt(j).findViewById(R.id.title)).getText());
            System.out.println(names[i] + ": " + titles);
        }
    }
}
