package tw.com.peltanor.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import tw.com.peltanor.ecom.R;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    // Starts the activity that the manifest's launcher entry names, as the launcher would.
    static ActivityController<MainActivity> launch(Intent extras) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()).putExtras(extras);
        @SuppressWarnings("unchecked")
        Class<MainActivity> cls = (Class<MainActivity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(cls, intent).setup();
        shadowOf(controller.get().getMainLooper()).idleFor(Duration.ofSeconds(2));
        return controller;
    }

    static String title(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static Fragment tab(MainActivity activity, int position) {
        ViewPager pager = activity.findViewById(R.id.viewpager);
        return (Fragment) pager.getAdapter().instantiateItem(pager, position);
    }

    static String lastUrl(Fragment fragment) {
        return shadowOf((WebView) fragment.getView()).getLastLoadedUrl();
    }

    @Test
    public void launchShowsFourteenTabsAndLoadsTheHomePage() throws Exception {
        MainActivity activity = launch(new Intent()).get();
        ViewPager pager = activity.findViewById(R.id.viewpager);
        assertEquals(14, pager.getAdapter().getCount());
        assertEquals("", title(activity, R.id.titleTextView1));
        assertEquals(activity.getString(R.string.title_1), title(activity, R.id.titleTextView2));
        assertEquals(activity.getString(R.string.title_2), title(activity, R.id.titleTextView3));
        assertEquals("http://app-server.example/app/index.php", lastUrl(tab(activity, 0)));
    }
}
