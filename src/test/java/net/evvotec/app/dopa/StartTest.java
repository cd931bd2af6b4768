package net.evvotec.app.dopa;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.*;

public class StartTest extends BoxTestCase {
    @Test
    public void splashLoadsChannelsThenOpensHome() throws Exception {
        MainActivity splash = Robolectric.buildActivity(MainActivity.class).setup().get();
        final org.robolectric.shadows.ShadowActivity sh = Shadows.shadowOf(splash);
        final Intent[] next = new Intent[1];
        long t0 = System.currentTimeMillis();
        waitFor(() -> (next[0] = sh.getNextStartedActivity()) != null);

        assertEquals(HomeActivity.class.getName(), next[0].getComponent().getClassName());

    }
}
