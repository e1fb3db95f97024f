/*
 * Hosts the app's swipeable tab pager and an overlay container. setupViews builds the tab pages
 * from createFragments, most of them web pages whose URLs pass through appendPushToken. It wires
 * each page selection to the title updates, the page lifecycle hooks and handleTabAction; that
 * method runs a one-shot action for placeholder tabs and then snaps back to the last real tab.
 * Links from launch intents or QR scans open in the overlay through switchFragment. Camera,
 * gallery and file results go through the image helper into uploadCallback, which asks for
 * confirmation, posts the image as multipart form data to uploadUrl, and then reloads baseUrl in
 * the current web page.
 */
package tw.com.peltanor.app;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.viewpagerindicator.TabPageIndicator;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import pages.AppConfig;
import pages.Bootstrap;
import pages.CacheManager;
import pages.NativeFragment;
import pages.Tracker;

import adapter.TabPagerAdapter;

import common.ImagePicker;
import common.ImageHelper;
import common.LogUtils;
import common.NetworkUtils;
import common.PushRegistrar;
import common.SessionHelper;

import badge.Badge;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import tw.com.peltanor.app.util.ApplicationHelper;
import tw.com.peltanor.app.util.MyViewPager;
import tw.com.peltanor.app.util.NetworkConnectListener;
import tw.com.peltanor.ecom.R;

public class MainActivity extends FragmentActivity implements ViewPager.OnPageChangeListener, TabPageIndicator.OnTabReselectedListener {

    private MyViewPager viewPager;
    private RelativeLayout topLayout;
    private TextView titleView1;
    private TextView titleView2;
    private TextView titleView3;
    /**
     * Public so other code can show or hide the overlay; onPageSelected hides it on every tab
     * change and switchFragment shows it.
     */
    public RelativeLayout container;
    private ImageHelper uploadHelper;
    private ApplicationHelper appHelper;
    /**
     * When true, setupViews hides the title bar and the tab indicator.
     */
    private Boolean hideHeader = false;
    private String uploadUrl;
    /**
     * Address reloaded in the current web page after an upload response arrives.
     */
    private String baseUrl;
    /**
     * Intent checked for a "link" extra at start-up and again after a delay; onNewIntent replaces
     * it.
     */
    private Intent launchIntent;
    /**
     * Path of the image to upload; uploadImage reads it, and cameraCallback replaces it with the
     * helper's output path.
     */
    private String imagePath;
    /**
     * Position of the last selected tab that was not a placeholder, so the pager can return there
     * after a placeholder action.
     */
    private int pendingTab;
    /**
     * Both callbacks are empty; the binding only keeps the network listener service alive between
     * onCreate and onDestroy.
     */
    private ServiceConnection networkConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
        }

        public void onServiceDisconnected(ComponentName name) {
        }
    };

    /**
     * One icon per tab, in the same order as the pages from createFragments and the titles in
     * onPageSelected; all three hold 14 entries and must stay aligned.
     */
    private static final int[] tabIcons = new int[]{
            R.drawable.btn_homepage_selected,
            R.drawable.btn_news_selected,
            R.drawable.btn_time_selected,
            R.drawable.btn_online_register_selected,
            R.drawable.btn_intro_doctor_selected,
            R.drawable.btn_intro_clinic_selected,
            R.drawable.btn_pel_selected,
            R.drawable.btn_product_selected,
            R.drawable.btn_event_selected,
            R.drawable.btn_service_selected,
            R.drawable.btn_share_selected,
            R.drawable.btn_facebook_selected,
            R.drawable.btn_contact_us_selected,
            R.drawable.btn_appointments_selected
    };

    /**
     * Turns the image file into a content URI under the authority packageName + ".provider" and
     * registers it with the helper as the output target for a REQUEST_FILE step. It then points
     * imagePath at the helper's output path; errors are only logged.
     */
    private ImagePicker.Callback cameraCallback = new ImagePicker.Callback() {
        public void onImageResult(@NonNull Bitmap result, Object data) {
            try {
                File file = new File(imagePath);
                Uri outputFileUri = FileProvider.getUriForFile(getApplicationContext(), getApplicationContext().getPackageName()
                        + ".provider", file);
                uploadHelper.setOutputUri(outputFileUri, ImageHelper.OUTPUT_WIDTH, ImageHelper.OUTPUT_HEIGHT, ImageHelper.REQUEST_FILE);
                imagePath = uploadHelper.outputPath;
                LogUtils.log("Image Uri: ", outputFileUri);
            } catch (Exception e) {
                LogUtils.log("Error On Camera", e);
            }
        }
    };


    private static void doNothing(DialogInterface dialog, int which) {
        // Do Nothing
    }

    /**
     * setContentView must run before the views are looked up, and appHelper must already be
     * assigned, because createFragments calls appendPushToken through createWebArgs.
     */
    private void setupViews() {
        setContentView(R.layout.activity_main);
        requireConfig("http://push-server.example/push", "SERVER_URL");
        requireConfig("YOUR_SENDER_ID", "SENDER_ID");
        viewPager = findViewById(R.id.viewpager);
        topLayout = findViewById(R.id.top);
        titleView1 = findViewById(R.id.titleTextView1);
        titleView2 = findViewById(R.id.titleTextView2);
        titleView3 = findViewById(R.id.titleTextView3);
        container = findViewById(R.id.container);
        // Keeps one page on each side of the current one alive.
        viewPager.setOffscreenPageLimit(1);
        viewPager.setAdapter(new TabPagerAdapter(getSupportFragmentManager(), createFragments(), tabIcons));
        TabPageIndicator titleIndicator = findViewById(R.id.indicator);
        titleIndicator.setViewPager(viewPager);
        titleIndicator.setOnPageChangeListener(this);
        titleIndicator.setOnTabReselectedListener(this);
        titleIndicator.setCurrentItem(0);
        if (hideHeader) {
            topLayout.setVisibility(View.GONE);
            titleIndicator.setVisibility(View.GONE);
        }
        viewPager.setIsSwipable(true);
        launchIntent = getIntent();// 紀錄啟動的 APP 意圖
        // A link in the start intent opens at once. openLinkFromIntent removes the extra after
        // use, so the delayed pass 1.5 s later opens a link only if launchIntent still carries one
        // at that moment.
        openLinkFromIntent(getIntent());
        viewPager.postDelayed(this::handleLaunchIntent, 1500);
        Badge.set(this, 1);
    }

    // Set closed connection alert dialog
    public void showNetworkError() {
        // Back presses and outside taps cannot dismiss the dialog; one button rechecks the network
        // and the other ends the process.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.warning);
        builder.setMessage(R.string.err_network);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setCancelable(false);
        builder.setPositiveButton("確定已連線", (dialog, which) -> {
            retryConnection(builder, dialog, which);
        });
        builder.setNegativeButton("離開", (dialog, which) -> {
            closeApp(dialog, which);
        });
        builder.show();
    }

    private void retryConnection(@NonNull AlertDialog.Builder builder, DialogInterface dialog, int which) {
        // While still offline, a fresh dialog is shown from the same builder, so the prompt
        // repeats until a connection is found or the user leaves.
        if (!new NetworkUtils().isConnected(this)) {
            builder.show();
        }
    }

    private static void closeApp(DialogInterface dialog, int which) {
        dialog.dismiss();
        // Ends the whole process, not just this activity.
        System.exit(0);
    }

    /**
     * When url is non-null, cls is ignored and a WebFragment for that url is shown; otherwise cls
     * is built through its no-argument constructor. Each call replaces the overlay content and
     * adds a back-stack entry. Failures, such as a class without an accessible no-argument
     * constructor, are only logged.
     */
    public void switchFragment(Class<?> cls, String url) {
        container.setVisibility(View.VISIBLE);
        try {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            Fragment fragment;
            if (url != null) {
                fragment = new WebFragment();
                // createWebArgs appends the push token. Callers that already appended it are
                // unaffected, because appendPushToken skips a URL that already contains the token.
                fragment.setArguments(createWebArgs(url, true));
            } else {
                fragment = (Fragment) cls.newInstance();
            }
            ft.replace(R.id.container, fragment, null);
            ft.setTransition(FragmentTransaction.TRANSIT_NONE);
            ft.addToBackStack(null);
            ft.commit();
        } catch (Exception e) {
            LogUtils.log("Switch Fragment Error", e);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageSelected(int position) {
        String previousTitle = "";
        String currentTitle = "";
        String nextTitle = "";
        container.setVisibility(View.GONE);
        // Each position shows its neighbours' titles: position 3, for example, gives title_3,
        // title_4 and title_5. The first tab has no previous title and the last tab has no next
        // title.
        switch (position) {
            case 0:
                currentTitle = getString(R.string.title_1);
                nextTitle = getString(R.string.title_2);
                break;
            case 1:
                previousTitle = getString(R.string.title_1);
                currentTitle = getString(R.string.title_2);
                nextTitle = getString(R.string.title_3);
                break;
            case 2:
                previousTitle = getString(R.string.title_2);
                currentTitle = getString(R.string.title_3);
                nextTitle = getString(R.string.title_4);
                break;
            case 3:
                previousTitle = getString(R.string.title_3);
                currentTitle = getString(R.string.title_4);
                nextTitle = getString(R.string.title_5);
                break;
            case 4:
                previousTitle = getString(R.string.title_4);
                currentTitle = getString(R.string.title_5);
                nextTitle = getString(R.string.title_6);
                break;
            case 5:
                previousTitle = getString(R.string.title_5);
                currentTitle = getString(R.string.title_6);
                nextTitle = getString(R.string.title_7);
                break;
            case 6:
                previousTitle = getString(R.string.title_6);
                currentTitle = getString(R.string.title_7);
                nextTitle = getString(R.string.title_8);
                break;
            case 7:
                previousTitle = getString(R.string.title_7);
                currentTitle = getString(R.string.title_8);
                nextTitle = getString(R.string.title_9);
                break;
            case 8:
                previousTitle = getString(R.string.title_8);
                currentTitle = getString(R.string.title_9);
                nextTitle = getString(R.string.title_10);
                break;
            case 9:
                previousTitle = getString(R.string.title_9);
                currentTitle = getString(R.string.title_10);
                nextTitle = getString(R.string.title_11);
                break;
            case 10:
                previousTitle = getString(R.string.title_10);
                currentTitle = getString(R.string.title_11);
                nextTitle = getString(R.string.title_12);
                break;
            case 11:
                previousTitle = getString(R.string.title_11);
                currentTitle = getString(R.string.title_12);
                nextTitle = getString(R.string.title_13);
                break;
            case 12:
                previousTitle = getString(R.string.title_12);
                currentTitle = getString(R.string.title_13);
                nextTitle = getString(R.string.title_14);
                break;
            case 13:
                previousTitle = getString(R.string.title_13);
                currentTitle = getString(R.string.title_14);
                nextTitle = "";
                break;
        }
        titleView1.setText(previousTitle);
        titleView2.setText(currentTitle);
        titleView3.setText(nextTitle);
        // Gets the page's fragment through the pager adapter so the page-specific hooks below can
        // run.
        Fragment fragment = (Fragment) viewPager.getAdapter().instantiateItem(viewPager, position);
        if (fragment instanceof WebFragment) {
            WebFragment w = (WebFragment) fragment;
            // "REFRESH_SESSION" comes from createWebArgs and tells the web page whether to reload
            // its URL when it resumes.
            boolean shouldReloadUrl = fragment.getArguments().getBoolean("REFRESH_SESSION");
            w.resumeWebView(shouldReloadUrl);
        }
        if (fragment instanceof PageLifecycle) {
            ((PageLifecycle) fragment).onSelected();
        }
        // Runs after the hooks above, since it may move the pager to another tab.
        handleTabAction(fragment, position);
    }

    /**
     * Placeholder tabs act as buttons, and their type picks the action: 100 opens a share chooser
     * with the app's share text, 200 starts the tutorial, and 400 opens a fixed web address in a
     * viewer. The pager then jumps back to pendingTab. Any other tab simply becomes the new
     * pendingTab.
     */
    private void handleTabAction(Fragment fragment, int selectedTab) {
        if (fragment instanceof EmptyFragment) {
            Intent i;
            switch (((EmptyFragment) fragment).getType()) {
                case 200:
                    i = new Intent();
                    i.setClass(this, AppTutorialActivity.class);
                    // FLAG_ACTIVITY_CLEAR_TOP reuses a tutorial already in the task and closes the
                    // activities above it.
                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(i);
                    break;
                case 400:
                    i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse("http://www.google.com"));
                    startActivity(i);
                    break;
                case 100:
                    Intent shareIntent = new Intent();
                    shareIntent.setAction(Intent.ACTION_SEND);
                    shareIntent.putExtra(Intent.EXTRA_TEXT,
                            getString(R.string.app_name) + "App" + getString(R.string.good_msg) + getString(R.string.share_link));
                    shareIntent.setType("text/plain");
                    Intent chooser = Intent.createChooser(shareIntent, getString(R.string.share_btn));
                    startActivity(chooser);
                    break;

            }
            // For example, selecting the share tab at position 10 from tab 3 opens the chooser and
            // returns the pager to tab 3; pendingTab never becomes 10.
            viewPager.setCurrentItem(pendingTab);
        } else {
            pendingTab = selectedTab;
        }
    }

    @Override
    public void onTabReselected(int position) {
        // Tapping the current tab again pauses its web view, or calls onDeselected on a page that
        // implements PageLifecycle.
        Fragment fragment = (Fragment) viewPager.getAdapter().instantiateItem(viewPager, position);
        if (fragment instanceof WebFragment) {
            ((WebFragment) fragment).pauseWebView();
        }
        if (fragment instanceof PageLifecycle) {
            ((PageLifecycle) fragment).onDeselected();
        }
    }

    /**
     * Builds the pages in tab order; the order in the list, not the numbers in the variable names,
     * sets each tab position. For example, fragment15 (on_link.php) sits at position 3, and the
     * share placeholder fragment17 sits at position 10, which matches the share icon in tabIcons.
     */
    private List<Fragment> createFragments() {
        Fragment fragment1 = new WebFragment();
        fragment1.setArguments(createWebArgs("https://app-server.example/app/index.php", true));
        Fragment fragment2 = new WebFragment();
        fragment2.setArguments(createWebArgs("https://app-server.example/app/new.php", true));
        Fragment fragment3 = new WebFragment();
        fragment3.setArguments(createWebArgs("https://app-server.example/app/time.php", true));
        Fragment fragment4 = new WebFragment();
        fragment4.setArguments(createWebArgs("https://app-server.example/app/category.php", true));
        Fragment fragment5 = new WebFragment();
        fragment5.setArguments(createWebArgs("https://app-server.example/app/add.php", true));
        Fragment fragment6 = new WebFragment();
        fragment6.setArguments(createWebArgs("https://app-server.example/app/about.php", true));
        Fragment fragment7 = new WebFragment();
        fragment7.setArguments(createWebArgs("https://app-server.example/app/ing.php", true));
        Fragment fragment8 = new WebFragment();
        fragment8.setArguments(createWebArgs("https://app-server.example/app/pel.php", true));
        Fragment fragment9 = new WebFragment();
        fragment9.setArguments(createWebArgs("https://app-server.example/app/prd.php", true));
        Fragment fragment10 = new WebFragment();
        fragment10.setArguments(createWebArgs("https://app-server.example/app/qa.php", true));
        Fragment fragment11 = new WebFragment();
        fragment11.setArguments(createWebArgs("https://m.facebook.com/examplepage/?rf=100000000000000", true));
        Fragment fragment12 = new WebFragment();
        fragment12.setArguments(createWebArgs("https://app-server.example/app/phone.php", true));
        Fragment fragment13 = new WebFragment();
        fragment13.setArguments(createWebArgs("https://app-server.example/app/contact.php", true));
        Fragment fragment14 = new WebFragment();
        fragment14.setArguments(createWebArgs("https://app-server.example/app/set.php", true));
        Fragment fragment15 = new WebFragment();
        fragment15.setArguments(createWebArgs("https://app-server.example/app/on_link.php", true));

        // These setup calls run while the pages are being built, before the native page is
        // created.
        AppConfig.init();
        CacheManager.clear();
        Bootstrap.start();

        NativeFragment fragment16 = NativeFragment.create();

        Fragment fragment17 = EmptyFragment.newInstance();
        fragment17.setArguments(createEmptyArgs(100));
        Fragment fragment18 = EmptyFragment.newInstance();
        fragment18.setArguments(createEmptyArgs(200));
        Fragment fragment19 = EmptyFragment.newInstance();
        fragment19.setArguments(createEmptyArgs(400));

        Tracker.init();

        List<Fragment> fragmentList = new ArrayList<>();
        fragmentList.add(fragment1);
        fragmentList.add(fragment2);
        fragmentList.add(fragment3);
        fragmentList.add(fragment15);
        fragmentList.add(fragment7);
        fragmentList.add(fragment6);
        fragmentList.add(fragment8);
        fragmentList.add(fragment9);
        fragmentList.add(fragment5);
        fragmentList.add(fragment10);
        fragmentList.add(fragment17);
        fragmentList.add(fragment11);
        fragmentList.add(fragment13);
        // Position 13, the last tab, is the native page; onPageSelected gives it no next title.
        fragmentList.add(fragment16);
        return fragmentList;
    }

    private void initPushService() {
        // Registers with the registrar's current token and an empty second argument, then clears
        // the app badge.
        PushRegistrar registrar = new PushRegistrar(this);
        registrar.register(registrar.token, "");
        Badge.clear(this);
    }

    /**
     * Reads the "link" extra; a non-empty value opens in the overlay with the push token and is
     * then removed, so the same link does not open twice.
     */
    private void openLinkFromIntent(Intent intent) {
        String url = intent.getStringExtra("link");
        if (!TextUtils.isEmpty(url)) {
            switchFragment(WebFragment.class, appendPushToken(url));
            intent.removeExtra("link");
        }
    }

    private void handleLaunchIntent() {
        openLinkFromIntent(launchIntent);
    }

    private static void exitApp(DialogInterface dialog, int which) {
        System.exit(0);
    }

    /**
     * Confirming ends the whole process; cancelling leaves the app as it is.
     */
    private void showExitDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.exit_msg1) + getString(R.string.app_name));
        builder.setMessage(getString(R.string.exit_msg2));
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setCancelable(false);
        builder.setPositiveButton(getString(R.string.ok_text), (dialog, which) -> {
            exitApp(dialog, which);
        });
        builder.setNegativeButton(getString(R.string.cancel_text), (dialog, which) -> {
            doNothing(dialog, which);
        });
        builder.show();
    }

    private static void dismissDialog(ProgressDialog dialog, DialogInterface d, int w) {
        dialog.dismiss();
    }

    /**
     * Shows a cancellable progress dialog, then posts the file at imagePath as the "image" part of
     * a multipart form. The file is named "img_" + the current time as yyyyMMdd_HHmmss + ".jpg".
     */
    private void uploadImage() {
        final ProgressDialog dialog = new ProgressDialog(this);
        dialog.setCancelable(true);
        dialog.setMessage(getString(R.string.upload_processing));
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.cancel_btn), (d, w) -> {
            dismissDialog(dialog, d, w);
        });
        dialog.show();

        MediaType MEDIA_TYPE_JPG = MediaType.parse("image/jpeg");
        OkHttpClient client = new OkHttpClient();
        String imageName = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        String fileName = "img_" + imageName + ".jpg";
        builder.addFormDataPart("image", fileName, RequestBody.create(MEDIA_TYPE_JPG, new File(imagePath)));

        // Without a query the split leaves the URL whole, so it is used as is.
        String urlString = uploadUrl.split("\\?")[0];
        if (uploadUrl.contains("?")) {
            // with a query the full URL is kept and its pairs are also sent as form fields
            urlString = uploadUrl;
            String query = uploadUrl.split("\\?")[1];
            if (query != null) {
                String[] pairs = query.split("&");
                for (String pair : pairs) {
                    String[] field = pair.split("=");
                    builder.addFormDataPart(field[0], field.length > 1 ? field[1] : "");
                }
            }
        }
        MultipartBody requestBody = builder.build();
        // The call runs asynchronously. OkHttp calls the callback on a background thread, so the
        // page refresh is posted to the pager to run on the main thread.
        client.newCall(new Request.Builder().url(urlString).post(requestBody).build()).enqueue(new Callback() {
            // Reloads baseUrl, with the push token, in the current page, but only if that page is
            // a WebFragment that has finished loading.
            private void refreshWebFragment() {
                Fragment fragment = (Fragment) viewPager.getAdapter().instantiateItem(viewPager, viewPager.getCurrentItem());
                if (fragment instanceof WebFragment) {
                    WebFragment w = (WebFragment) fragment;
                    if (w.isLoaded()) {
                        w.loadUrl(appendPushToken(baseUrl));
                    }
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                dialog.dismiss();
                LogUtils.log(" IOException e ", e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                // Any status code counts as done: the code is only logged, the response is closed
                // to free the connection, and the refresh is scheduled half a second later.
                dialog.dismiss();
                LogUtils.log("statusCode ", response.code());
                response.close();
                viewPager.postDelayed(this::refreshWebFragment, 500);
            }
        });
    }

    /**
     * Used for every image source in onActivityResult; asks for confirmation before uploading.
     */
    private final ImagePicker.Callback uploadCallback = new ImagePicker.Callback() {
        private void onUploadConfirmed(DialogInterface d, int w) {
            // Without an upload address nothing is sent and only a log line is written.
            if (uploadUrl != null) {
                uploadImage();
            } else {
                LogUtils.log("NULL UPLOAD URL: ", "");
            }
        }

        private static void onUploadCancelled(DialogInterface d, int w) {
            // Nothing
        }

        public void onImageResult(@Nullable Bitmap result, Object data) {
            try {
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                builder.setTitle(getString(R.string.upload_confirm));
                builder.setPositiveButton(getString(R.string.ok_text),
                        (d, w) -> {
                            onUploadConfirmed(d, w);
                        });
                builder.setNegativeButton(getString(R.string.cancel_text),
                        (d, w) -> {
                            onUploadCancelled(d, w);
                        });
                builder.show();
            } catch (Exception e) {
                LogUtils.log("Error On Camera", e);
            }
        }

    };

    @Override
    public void onActivityResult(int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Each result must come back with RESULT_OK. The camera, gallery and file handlers then
        // pass the image to uploadCallback, and a scanned QR URL opens in the overlay with the
        // push token.
        if (requestCode == ImageHelper.REQUEST_CAMERA && resultCode == RESULT_OK) {
            uploadHelper.handleCameraResult(uploadCallback);
        } else if (requestCode == ImageHelper.REQUEST_GALLERY && resultCode == RESULT_OK) {
            uploadHelper.handleGalleryResult(data, uploadCallback);
        } else if (requestCode == ImageHelper.REQUEST_FILE && resultCode == RESULT_OK) {
            uploadHelper.handleFileResult(uploadCallback);
        } else if (requestCode == ImageHelper.REQUEST_QR_CODE && resultCode == RESULT_OK) {
            switchFragment(WebFragment.class, appendPushToken(data.getStringExtra("QR_CODE_URL")));
        }
    }

    /**
     * Back first walks the current page's own history: a WebFragment, or a PageLifecycle page,
     * that can go back consumes the press. Otherwise the exit dialog appears instead of the
     * activity closing.
     */
    public void onBackPressed() {
        Fragment fragment = (Fragment) viewPager.getAdapter().instantiateItem(viewPager, viewPager.getCurrentItem());
        if (fragment instanceof WebFragment) {
            WebFragment wf = (WebFragment) fragment;
            if (wf.canGoBack()) {
                wf.goBack();
                return;
            }
        } else if (fragment instanceof PageLifecycle) {
            PageLifecycle pl = (PageLifecycle) fragment;
            if (pl.canGoBack()) {
                pl.goBack();
                return;
            }
        }
        showExitDialog();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(this, NetworkConnectListener.class);
        // Bound here and unbound in onDestroy; BIND_AUTO_CREATE keeps the service created for as
        // long as the binding lasts.
        bindService(intent, networkConnection, Context.BIND_AUTO_CREATE);
        // The application object is expected to be an ApplicationHelper; otherwise the cast throws
        // ClassCastException.
        appHelper = (ApplicationHelper) this.getApplicationContext();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefs.getBoolean("IsShortCutExists", false);

        // A stored "national_id" leads to a session restore before the views are built.
        if (appHelper.getValue("national_id") != null) {
            SessionHelper.restoreSession(this);
        }
        uploadHelper = new ImageHelper(this);
        // Must follow the appHelper assignment, because building the tab pages reads the push
        // token from it.
        setupViews();
        initPushService();
    }

    @Override
    protected void onDestroy() {
        unbindService(networkConnection);
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stored so the delayed launch check sees the newest intent.
        launchIntent = intent;
        openLinkFromIntent(intent);
    }

    /**
     * Throws with a message naming the setting when value is null.
     */
    private void requireConfig(Object value, String name) {
        if (value == null) {
            throw new NullPointerException(getString(R.string.error_config, name));
        }
    }

    /**
     * The URL gets the push token, and shouldReloadUrl is stored as "REFRESH_SESSION" for
     * onPageSelected to read.
     */
    public Bundle createWebArgs(String url, boolean shouldReloadUrl) {
        Bundle bundle = new Bundle();
        bundle.putString("WEBVIEW_URL", appendPushToken(url));
        bundle.putBoolean("REFRESH_SESSION", shouldReloadUrl);
        return bundle;
    }

    /**
     * The key is read back in EmptyFragment.onCreate.
     */
    public Bundle createEmptyArgs(int val) {
        Bundle bundle = new Bundle();
        bundle.putInt("EMPTY_BUNDLE_KEY", val);
        return bundle;
    }

    public String appendPushToken(String url) {
        return appHelper.getValue("push_id") != null && !url.contains(appHelper.getValue("push_id")) ? url + (url.contains("?") ? "&" : "?") + "appToken=" + appHelper.getValue("push_id") : url;
    }

    public void setUploadUrl(String url) {
        uploadUrl = !url.startsWith("http") ? "https://" + url : url;
    }

    public void setBaseUrl(String url) {
        baseUrl = !url.startsWith("http") ? "https://" + url : url;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public ImageHelper getUploadHelper() {
        return uploadHelper;
    }

    public void setImagePath(String path) {
        this.imagePath = path;
    }
}
