/*
 * Robolectric tests that drive the real launcher activity end to end, from paging and the back key
 * to notifications, offline handling, uploads to a local MockWebServer and QR scanning. Helpers
 * reach views by resource id and fragments through the pager adapter. After each action they idle
 * the main looper so posted work has run before the assertions.
 */
package tw.com.peltanor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code128Writer;
import com.google.zxing.qrcode.QRCodeWriter;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.Permission;
import java.util.concurrent.TimeUnit;

import tw.com.peltanor.app.util.NetworkConnectListener;
import tw.com.peltanor.ecom.R;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    static final String HOME = "https://app-server.example/app/index.php";

    // Starts the activity that the manifest's launcher entry names, as the launcher would.
    static ActivityController<MainActivity> launch(Intent extras) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Extras are merged into the launcher's own intent, so a test can arrive the way a
        // notification tap would, carrying a link extra.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()).putExtras(extras);
        @SuppressWarnings("unchecked")
        Class<MainActivity> cls = (Class<MainActivity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(cls, intent).setup();
        idle();
        return controller;
    }

    static void idle() {
        // Advances the looper clock by two seconds and runs everything due by then, delayed posts
        // included, before the next assertion.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
    }

    /**
     * Reads the same preference key that PushRegistrar writes; it is null until a launch has
     * registered.
     */
    static String pushId() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString("push_id", null);
    }

    static String titles(MainActivity activity) {
        // The three titles read previous, current and next tab; on tab 0 the first one is empty,
        // as the launch test expects.
        return ((TextView) activity.findViewById(R.id.titleTextView1)).getText() + "|"
                + ((TextView) activity.findViewById(R.id.titleTextView2)).getText() + "|"
                + ((TextView) activity.findViewById(R.id.titleTextView3)).getText();
    }

    static Fragment tab(MainActivity activity, int position) {
        ViewPager pager = activity.findViewById(R.id.viewpager);
        // instantiateItem returns the fragment already added for that position, or makes one,
        // which gives the test the live page.
        return (Fragment) pager.getAdapter().instantiateItem(pager, position);
    }

    static void tapTab(MainActivity activity, int position) {
        ((ViewGroup) ((ViewGroup) activity.findViewById(R.id.indicator)).getChildAt(0)).getChildAt(position).performClick();
        idle();
    }

    static WebView web(Fragment fragment) {
        // A WebFragment's root view is its WebView.
        return (WebView) fragment.getView();
    }

    static AlertDialog dialog() {
        // Null when no dialog has been shown in this test.
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle();
    }

    // System.exit is what the app calls to leave; here it is caught instead of ending the test run.
    static void assertExits(AlertDialog dialog, int button) {
        // Only exit is refused. The empty checkPermission lets every other check pass, including
        // the one that setSecurityManager(null) makes in the finally block.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit");
            }
        });
        try {
            click(dialog, button);
            // Reached only if the click returned without exiting; fail's AssertionError is not a
            // SecurityException, so the catch below lets it through.
            fail("app did not exit");
        } catch (SecurityException expected) {
        } finally {
            System.setSecurityManager(null);
        }
    }

    @Test
    public void launchShowsFourteenTabsAndLoadsTheHomePage() throws Exception {
        MainActivity activity = launch(new Intent()).get();
        // The test expects fourteen pages, the titles for tab 0, and the home URL without
        // appToken, unlike the later launch in the token test.
        assertEquals(14, ((ViewPager) activity.findViewById(R.id.viewpager)).getAdapter().getCount());
        assertEquals("|首頁|最新消息", titles(activity));
        assertEquals(HOME, shadowOf(web(tab(activity, 0))).getLastLoadedUrl());
    }

    @Test
    public void changingTabMovesTitlesAndReloadsTheWebTab() throws Exception {
        MainActivity activity = launch(new Intent()).get();
        WebView home = web(tab(activity, 0));
        // Moving the page away first shows that returning to the tab loads the start URL again
        // rather than keeping the news page.
        home.loadUrl("http://app-server.example/app/news.php?id=1");
        tapTab(activity, 2);
        assertEquals("最新消息|門診時間|線上掛號", titles(activity));
        tapTab(activity, 0);
        assertEquals(HOME, shadowOf(home).getLastLoadedUrl());
        assertTrue(shadowOf(home).wasOnResumeCalled());
    }

    @Test
    public void shareTabOpensTheChooserAndReturnsToTheTabBefore() throws Exception {
        MainActivity activity = launch(new Intent()).get();
        tapTab(activity, 3);
        // Tab 10 only launches the share chooser; the pager is expected to stay on tab 3.
        tapTab(activity, 10);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("沛丹諾診所App，好用推薦給你！http://app-server.example/app/index.php", share.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(3, ((ViewPager) activity.findViewById(R.id.viewpager)).getCurrentItem());
    }

    @Test
    public void backGoesThroughWebHistoryThenAsksBeforeExit() throws Exception {
        MainActivity activity = launch(new Intent()).get();
        WebView home = web(tab(activity, 0));
        // Tapping the current tab again pauses its WebView, as the tutorial text describes.
        tapTab(activity, 0);
        assertTrue(shadowOf(home).wasOnPauseCalled());
        shadowOf(home).setCanGoBack(true);
        // With web history, back steps the WebView back and shows no dialog; without history, back
        // asks before leaving.
        activity.onBackPressed();
        assertEquals(1, shadowOf(home).getGoBackInvocations());
        assertNull(dialog());
        shadowOf(home).setCanGoBack(false);
        activity.onBackPressed();
        // The negative button dismisses the dialog and keeps the activity. A second back brings
        // the dialog again, and its positive button exits the process.
        click(dialog(), DialogInterface.BUTTON_NEGATIVE);
        assertFalse(dialog().isShowing());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertExits(dialog(), DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void nativeTabStepsForwardBackAndResetsOnReselect() throws Exception {
        MainActivity activity = launch(new Intent()).get();
        tapTab(activity, 13);
        TextView screen = (TextView) tab(activity, 13).getView();
        assertEquals("預約查詢", screen.getText().toString());
        // Two taps reach the third and last screen; back then returns one screen without the exit
        // dialog.
        screen.performClick();
        screen.performClick();
        assertEquals("確認預約", screen.getText().toString());
        activity.onBackPressed();
        assertEquals("選擇門診時段", screen.getText().toString());
        assertNull(dialog());
        // Reselecting the tab drops back to the first screen, after which back falls through to
        // the exit dialog.
        tapTab(activity, 13);
        assertEquals("預約查詢", screen.getText().toString());
        activity.onBackPressed();
        assertTrue(dialog().isShowing());
    }

    @Test
    public void notificationLinkOpensOverTheTabsWithThePushToken() throws Exception {
        launch(new Intent()); // a notification comes only after a launch has made the push token
        // The link opens in the container above the pager, with the stored push token appended as
        // appToken.
        ActivityController<MainActivity> controller = launch(new Intent().putExtra("link", "http://app-server.example/app/news.php"));
        MainActivity activity = controller.get();
        assertEquals(View.VISIBLE, activity.container.getVisibility());
        Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.container);
        assertEquals("http://app-server.example/app/news.php?appToken=" + pushId(), shadowOf(web(shown)).getLastLoadedUrl());
        // A later notification intent to the running activity replaces the container's page with
        // the new link.
        controller.newIntent(new Intent().putExtra("link", "http://app-server.example/app/time.php"));
        idle();
        shown = activity.getSupportFragmentManager().findFragmentById(R.id.container);
        assertEquals("http://app-server.example/app/time.php?appToken=" + pushId(), shadowOf(web(shown)).getLastLoadedUrl());
    }

    @Test
    public void offlinePageShowsTheNetworkWarningUntilConnected() throws Exception {
        MainActivity activity = launch(new Intent()).get();
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(ConnectivityManager.class);
        // The online NetworkInfo is saved so the connection can be restored later in the test.
        android.net.NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        WebView home = web(tab(activity, 0));
        // Calls the WebView client's error hook directly, as a failed host lookup would.
        shadowOf(home).getWebViewClient().onReceivedError(home, WebViewClient.ERROR_HOST_LOOKUP, "offline", HOME);
        AlertDialog warning = dialog();
        assertEquals(activity.getString(R.string.err_network), shadowOf(warning).getMessage().toString());
        // Retrying while still offline closes this dialog and shows a new one.
        click(warning, DialogInterface.BUTTON_POSITIVE);
        AlertDialog again = dialog();
        assertNotSame(warning, again);
        assertTrue(again.isShowing());
        shadowOf(cm).setActiveNetworkInfo(online);
        // Once back online, retry shows no further dialog, so the latest dialog is still the old
        // one.
        click(again, DialogInterface.BUTTON_POSITIVE);
        assertSame(again, dialog());
        shadowOf(cm).setActiveNetworkInfo(null);
        shadowOf(home).getWebViewClient().onReceivedError(home, WebViewClient.ERROR_HOST_LOOKUP, "offline", HOME);
        // The negative button on the warning leaves the app.
        assertExits(dialog(), DialogInterface.BUTTON_NEGATIVE);
    }

    @Test
    public void launchKeepsThePushTokenSetsTheBadgeAndRestoresTheSession() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("national_id", "A123456789").commit();
        launch(new Intent());
        String token = pushId();
        // The stored national_id reaches the cookie store, where the server's pages can read it.
        assertTrue(CookieManager.getInstance().getCookie("http://app-server.example/app/index.php").contains("national_id=A123456789"));
        // Only badge broadcasts are kept, in send order; the launch is expected to set the count
        // to 1 and then clear it.
        int[] counts = shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> i.getAction().equals("android.intent.action.BADGE_COUNT_UPDATE"))
                .mapToInt(i -> i.getIntExtra("badge_count", -1)).toArray();
        assertEquals("[1, 0]", java.util.Arrays.toString(counts));
        // A second launch reuses the stored token and now appends it to the home URL.
        MainActivity again = launch(new Intent()).get();
        assertEquals(token, pushId());
        assertEquals(HOME + "?appToken=" + token, shadowOf(web(tab(again, 0))).getLastLoadedUrl());
    }

    @Test
    public void boundNetworkListenerWarnsWhenTheConnectionDrops() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        launch(new Intent());
        // The activity's bind is only checked as recorded. Binding the service directly below runs
        // its onBind, which registers the receiver.
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
        Robolectric.buildService(NetworkConnectListener.class).create().bind();
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // While online, this broadcast must not show a toast; after the active network is removed,
        // the same broadcast must.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        assertNull(ShadowToast.getLatestToast());
        shadowOf(cm).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        assertEquals(app.getString(R.string.err_network), ShadowToast.getTextOfLatestToast());
    }

    static WebFragment.PageBridge page(MainActivity activity) {
        // The bridge object that the home WebView exposes to scripts as app.
        return (WebFragment.PageBridge) shadowOf(web(tab(activity, 0))).getJavascriptInterface("app");
    }

    @Test
    public void cameraOrGalleryPhotoIsConfirmedThenPostedAndThePageReloaded() throws Exception {
        MockWebServer server = new MockWebServer();
        server.enqueue(new MockResponse());
        // Loopback on a free port keeps the upload local; one empty response is queued for the
        // single POST.
        server.start(InetAddress.getLoopbackAddress(), 0);
        MainActivity activity = launch(new Intent()).get();
        String upload = server.url("/app/upload.php?member=7").toString();
        page(activity).upload(upload, false);
        Intent gallery = shadowOf(activity).getNextStartedActivity();
        Uri picked = Uri.parse("content://gallery/images/1");
        // The gallery result's uri resolves to these bytes, which must land unchanged in
        // outputPath.
        shadowOf(activity.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream("gallery-jpeg".getBytes()));
        shadowOf(activity).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picked));
        idle();
        assertEquals("gallery-jpeg", new String(Files.readAllBytes(Paths.get(activity.getUploadHelper().outputPath))));
        assertEquals(activity.getString(R.string.upload_confirm), shadowOf(dialog()).getTitle().toString());
        // Declining the confirm dialog sends nothing, so the server sees only the later camera
        // upload.
        click(dialog(), DialogInterface.BUTTON_NEGATIVE);

        page(activity).upload(upload, true);
        Intent camera = shadowOf(activity).getNextStartedActivity();
        assertEquals("tw.com.peltanor.ecom.provider", ((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getAuthority());
        // The test writes the file itself, as the camera app would through EXTRA_OUTPUT, and the
        // result carries no data.
        Files.write(Paths.get(activity.getUploadHelper().outputPath), "camera-jpeg".getBytes());
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
        idle();
        WebView home = web(tab(activity, 0));
        // Marks the home page as finished loading before the upload is confirmed.
        shadowOf(home).getWebViewClient().onPageFinished(home, HOME);
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        RecordedRequest request = server.takeRequest(10, TimeUnit.SECONDS);
        assertEquals("/app/upload.php?member=7", request.getPath());
        // The query's member=7 is expected back as a multipart field named member, next to the
        // file bytes.
        String body = request.getBody().readUtf8();
        assertTrue(body.contains("camera-jpeg"));
        assertTrue(body.contains("name=\"member\""));
        String reloaded = HOME + "?appToken=" + pushId();
        // The reload follows the server's reply, so the test polls up to 50 times at 100 ms, about
        // five seconds, idling the looper each time.
        for (int i = 0; i < 50 && !reloaded.equals(shadowOf(home).getLastLoadedUrl()); i++) {
            Thread.sleep(100);
            idle();
        }
        assertEquals(reloaded, shadowOf(home).getLastLoadedUrl());
        server.shutdown();
    }

    static byte[] frame(BitMatrix matrix) {
        // NV21 for 200×200 is 200*200 luma bytes plus half as many chroma bytes, 60000 in all.
        // Only luma is filled: dark modules are 0 and light ones 255.
        byte[] nv21 = new byte[200 * 300];
        for (int y = 0; y < 200; y++) {
            for (int x = 0; x < 200; x++) {
                nv21[y * 200 + x] = (byte) (matrix.get(x, y) ? 0 : 255);
            }
        }
        return nv21;
    }

    @Test
    public void scannedQrCodeOpensOverTheTabsAndOtherBarcodesAreRefused() throws Exception {
        MainActivity activity = launch(new Intent()).get();
        page(activity).scanQRCode("app-server.example");
        Intent scan = shadowOf(activity).getNextStartedActivity();
        QRCodeActivity scanner = Robolectric.buildActivity(QRCodeActivity.class, scan).setup().get();
        // Reads the preview view's private camera field to feed frames by hand; the preview size
        // is set to match the 200×200 frames.
        Camera camera = ReflectionHelpers.getField(((ViewGroup) scanner.findViewById(android.R.id.content)).getChildAt(0), "camera");
        Camera.Parameters parameters = camera.getParameters();
        parameters.setPreviewSize(200, 200);
        camera.setParameters(parameters);
        shadowOf(camera).invokePreviewCallback(frame(new Code128Writer().encode("12345", BarcodeFormat.CODE_128, 200, 200)));
        // A Code 128 barcode is refused with a toast, and the scanner stays open.
        assertEquals(scanner.getString(R.string.qrcode_error), ShadowToast.getTextOfLatestToast());
        assertFalse(scanner.isFinishing());
        // A QR path without a leading slash is not accepted either; only /app/news.php finishes
        // the scanner.
        shadowOf(camera).invokePreviewCallback(frame(new QRCodeWriter().encode("app/news.php", BarcodeFormat.QR_CODE, 200, 200)));
        assertFalse(scanner.isFinishing());
        shadowOf(camera).invokePreviewCallback(frame(new QRCodeWriter().encode("/app/news.php", BarcodeFormat.QR_CODE, 200, 200)));
        assertTrue(scanner.isFinishing());
        // The scanner's result is handed back to the main activity, which opens https on the given
        // host with the path and appToken.
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, shadowOf(scanner).getResultIntent());
        idle();
        Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.container);
        assertEquals("https://app-server.example/app/news.php?appToken=" + pushId(), shadowOf(web(shown)).getLastLoadedUrl());
    }
}
