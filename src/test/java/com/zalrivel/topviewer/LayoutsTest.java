/*
 * Inflates every layout file under the app's resource folder inside a themed activity, so a layout
 * whose attributes or views fail to resolve fails the test under that layout's name.
 */
package com.zalrivel.topviewer;

import android.support.v7.app.AppCompatActivity;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LayoutsTest {
    @Test
    public void everyLayoutOfTheAppInflates() throws Exception {
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class);
        // The theme is set on the not-yet-created activity so it is in place before setup runs
        // onCreate and the layouts' theme attributes can resolve.
        controller.get().setTheme(R.style.AppTheme);
        AppCompatActivity activity = controller.setup().get();
        FrameLayout parent = new FrameLayout(activity);

        // The path is relative to the working directory; if the folder is absent, list returns
        // null and the length check throws. Each file name maps to the R.layout field of the same
        // name, and the parent supplies layout params without attaching.
        String[] names = new File("src/main/res/layout").list();
        assertTrue(names.length > 70);
        for (String name : names) {
            String layout = name.replace(".xml", "");
            int id = R.layout.class.getField(layout).getInt(null);
            assertNotNull(layout, activity.getLayoutInflater().inflate(id, parent, false));
        }
    }
}
