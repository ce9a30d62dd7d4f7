/*
 * Gates the game behind a privacy-consent dialog and a one-time permission request, then starts a
 * MicroClientManager and shows its progress on a launch screen. onCreate binds the views and calls
 * privacyCheck. Consent is stored with the app version code and leads to checkPermissionXX, and
 * each answer to the permission request calls init. init starts the manager, registers with
 * EventBus and initializes the X5 browser core, the ad SDK and GameCache. Manager status codes
 * drive the title, the looping progress bar and the delayed start-game button, while EventBus
 * download events update the percentage or pass a finished file to the manager.
 */
package com.prinetro.fire233;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.hjq.permissions.OnPermission;
import com.hjq.permissions.XXPermissions;
import com.qq.gdt.action.GDTAction;
import com.tencent.smtt.sdk.QbSdk;
import com.prinetro.fire233.download.DownloadBaseInfo;
import com.prinetro.fire233.download.DownloadService;
import com.prinetro.fire233.privacy.AppUtil;
import com.prinetro.fire233.privacy.PrivacyDialog;
import com.prinetro.fire233.privacy.SPUtil;
import com.prinetro.fire233.sdk.GameBaseActivity;
import com.prinetro.fire233.sdk.browser.cache.GameCache;
import com.prinetro.fire233.sdk.util.MsaOaidUtils;
import com.prinetro.fire233.sdk.util.ThirdDataReport;
import com.prinetro.fire233.utils.NetworkUtils;
import com.prinetro.fire233.view.RoundCornerProgressBar;

import de.greenrobot.event.EventBus;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * Serves as the MicroClientManager status listener; init registers this instance with the manager,
 * so status callbacks arrive only after privacy consent and the permission step.
 */
public class MainActivity extends GameBaseActivity implements MicroClientManager.MicroClientStatusChangeListener{
    /**
     * Channel value, read from the sdk_channel meta-data, that turns on GDTAction initialization
     * and start-of-app reporting.
     */
    public static final String SDK_CHANNEL_MARKET_APP_SDK = "marketappsdk";

    private MicroClientManager mMicroClientManager;

    private ImageView mImageScreenView;
    private RelativeLayout mProgressInfoView;
    private RoundCornerProgressBar mProgressInfoProgress;
    private TextView mProgressInfoTitle;
    private TextView mProgressInfoMessage;
    private TextView mStartGameButton;
    /**
     * Holds the running progress-loop timer so stopProgressLoop and onDestroy can cancel it.
     */
    private Subscription mSubscription;
    /**
     * Static, so the channel set by initAppSdk is visible to getSdkChannel from any instance; it
     * stays empty until init runs.
     */
    private static String sdkChannel = "";

    /**
     * Message code handled by mHandle to reveal the start-game button after a delay.
     */
    private static int SHOW_START_GAME = 1;
    private String mGameUrl;


    /**
     * Set once the start-game button is pressed; from then on DownloadBaseInfo events no longer
     * start the xwalk task.
     */
    private boolean escXwalkDownload = false;

    /**
     * Built on the main thread during construction, so its messages are handled there and may
     * touch views; onDestroy clears pending ones.
     */
    protected Handler mHandle = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == SHOW_START_GAME){
                showStartGameButton();
            }
        }
    };

    /**
     * versionCode is the app version stored when consent was last answered; currentVersionCode is
     * the running app's version, and a mismatch shows the dialog again.
     */
    private long versionCode;
    private long currentVersionCode;
    /**
     * Preference keys for the consent answer, the version it applied to, and whether the
     * permission request has already been made.
     */
    private String SP_PRIVACY = "sp_privacy";
    private String SP_VERSION_CODE = "sp_version_code";
    private String SP_PERMISSION_FLAG = "sp_permission_flag";
    private boolean isCheckPrivacy = false;

    /**
     * Skips the dialog only when consent was accepted for this exact version code; e.g. a stored
     * 12 with a running 13 shows the dialog again even though it was accepted before.
     */
    private void privacyCheck() {
        currentVersionCode = AppUtil.getAppVersionCode(this);

        versionCode = (Long) SPUtil.get(this,SP_VERSION_CODE,0L);
        isCheckPrivacy = (boolean) SPUtil.get(this,SP_PRIVACY,false);

        if(isCheckPrivacy && versionCode == currentVersionCode){
            MsaOaidUtils.initOaidSetting(this);
            checkPermissionXX(this);
        }else{
            showPrivacy();
        }
    }

    private void showPrivacy() {
        final PrivacyDialog dialog = new PrivacyDialog(this);
        TextView tvTips = dialog.findViewById(R.id.tv_privacy_tips);
        TextView exit = dialog.findViewById(R.id.btn_exit);
        TextView enter = dialog.findViewById(R.id.btn_enter);
        dialog.show();

        String tips = getResources().getString(R.string.privacy_tips);
        String key1 = getResources().getString(R.string.privacy_tips_key1);
        String key2 = getResources().getString(R.string.privacy_tips_key2);
        // Both keys must occur in tips, because an index of -1 would hand setSpan an invalid range
        // below.
        int start1 = tips.indexOf(key1);
        int start2 = tips.indexOf(key2);

        SpannableString spannableString = new SpannableString(tips);

        // Each key phrase gets yellow color, 16dp text and a click handler, all over the same
        // range from its start to start plus its length.
        spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.yellow)), start1,
                start1 + key1.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.yellow)), start2,
                start2 + key2.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        spannableString.setSpan(new AbsoluteSizeSpan(16, true), start1,
                start1 + key1.length(),Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        spannableString.setSpan(new AbsoluteSizeSpan(16, true), start2,
                start2 + key2.length(),Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

        // Uses the application context, so FLAG_ACTIVITY_NEW_TASK is needed to start the web page
        // activity with its title and URL extras.
        spannableString.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View view) {

                Intent intent = new Intent(getApplicationContext(), WebInstructionsActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("name", getResources().getString(R.string.opt_terms));
                intent.putExtra("url", "https://cdn.example/landpages/template/yhxy.html");
                getApplicationContext().startActivity(intent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setUnderlineText(false);//去掉下划线
            }
        }, start1, start1 + key1.length(),Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

        spannableString.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View view) {

                Intent intent = new Intent(getApplicationContext(), WebInstructionsActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("name", getResources().getString(R.string.opt_privacy));
                intent.putExtra("url", "https://cdn.example/landpages/template/yszc.html");
                getApplicationContext().startActivity(intent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setUnderlineText(false);//去掉下划线
            }
        }, start2, start2 + key2.length(),Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

        // LinkMovementMethod makes the clickable spans respond to taps, and the transparent
        // highlight color hides the tap highlight.
        tvTips.setHighlightColor(Color.TRANSPARENT);
        tvTips.setMovementMethod(LinkMovementMethod.getInstance());
        tvTips.setText(spannableString);

        // Sizes the dialog to 80% of the screen width, e.g. 864 px on a 1080 px wide display.
        Display d = getWindowManager().getDefaultDisplay();
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        params.width = (int) (d.getWidth() * 0.8);
        dialog.getWindow().setAttributes(params);

        // Declining still stores the current version, so the dialog reappears on the next launch
        // only because SP_PRIVACY is false; the activity closes without calling init.
        exit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                //得记录当前的版本,判断隐私协议是否有更新
                SPUtil.put(MainActivity.this,SP_VERSION_CODE,currentVersionCode);
                SPUtil.put(MainActivity.this,SP_PRIVACY,false);
                finish();
            }
        });
        // Accepting stores consent for this version and continues to OAID setup and the permission
        // step, the same path privacyCheck takes when consent is already stored.
        enter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                //得记录当前的版本,判断隐私协议是否有更新
                SPUtil.put(MainActivity.this,SP_VERSION_CODE,currentVersionCode);
                SPUtil.put(MainActivity.this,SP_PRIVACY,true);
                MsaOaidUtils.initOaidSetting(MainActivity.this);
                checkPermissionXX(MainActivity.this);
            }
        });
    }

    /**
     * Returns empty instead of null, since getString yields null when the meta-data key is absent.
     */
    public static String getSdkChannel(){
        return sdkChannel == null ? "" :sdkChannel;
    }

    /**
     * Reads channel, app id and secret from the application meta-data; any failure, such as absent
     * meta-data, is caught and printed, and reporting then stays off unless the channel was
     * already set.
     */
    private void initAppSdk(){
        try{
            ApplicationInfo appInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            sdkChannel = appInfo.metaData.getString("sdk_channel");
            String sdkAppId = appInfo.metaData.getString("sdk_app_id");
            // A numeric meta-data value is not returned by getString, so the id falls back to
            // getInt; an absent key then becomes "0".
            if(sdkAppId == null){
                sdkAppId = "" + appInfo.metaData.getInt("sdk_app_id");
            }

            String sdkAppSecret = appInfo.metaData.getString("sdk_app_secret");
            Log.d("GDTAction", "sdkAppId" + sdkAppId);
            // Only the marketappsdk channel initializes GDTAction and hands the id and secret to
            // ThirdDataReport.
            if(sdkChannel != null && sdkChannel.equals(SDK_CHANNEL_MARKET_APP_SDK)){
                InitGdtAppSdk(sdkAppId, sdkAppSecret);
                ThirdDataReport.report_appid = sdkAppId;
                ThirdDataReport.report_appkey = sdkAppSecret;
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private void InitGdtAppSdk(String sdkAppId, String sdkAppSecret) {
        Log.i("GDTLOG", "init GDT SDK" + sdkAppId);
        GDTAction.init(this, sdkAppId, sdkAppSecret, SDK_CHANNEL_MARKET_APP_SDK);
        Log.i("GDTLOG", "init GDT SDK Finish");
        Log.d("GDTAction", "v:1.8.1");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 去掉标题栏
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // 全屏
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // The no-title feature and fullscreen flags must be set before the content view is
        // inflated, because requestFeature throws once content has been added.
        setContentView(R.layout.main);
        initMainScreenViews();
        // Views are bound first because the privacy and permission path may reach init, whose
        // manager callbacks update them.
        privacyCheck();

        //添加快捷方式
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            // Dynamic shortcuts need API 25; this one opens WebUninstallActivity with a custom
            // action.
            Intent intent = new Intent(getPackageName());
            intent.setAction("android.intent.action.uninstall");
            intent.setClassName(getPackageName(), "com.prinetro.fire233.WebUninstallActivity");

            Log.i("sss", "channelDatasend:intent:"+getPackageName());

            // 获取ShortcutManager对象
            ShortcutManager shortcutManager = getSystemService(ShortcutManager.class);
            ShortcutInfo shortcutInfo = new ShortcutInfo.Builder(this, "uninstall")
                    // 快捷方式名称
                    .setShortLabel("卸载")
                    // 快捷方式长名称
                    .setLongLabel("卸载")
                    // 快捷方式图标
                    .setIcon(Icon.createWithResource(this, R.drawable.u_uninstall))
                    // 快捷方式跳转
                    .setIntent(intent)
                    .build();
            // 还没有动态快捷方式时才设置
            if (shortcutManager.getDynamicShortcuts() == null || shortcutManager.getDynamicShortcuts().size() == 0) {
                // Set only when no dynamic shortcuts exist, so an existing list is never replaced.
                shortcutManager.setDynamicShortcuts(Arrays.asList(shortcutInfo));
            }
        }
    }

    /**
     * The stored flag is written after any answer to the request, so the system prompt runs only
     * while the flag is unset; later launches call init directly and set GameCache.hasPermission
     * to true.
     */
    private void checkPermissionXX(final MainActivity activity) {
        boolean havePermission = (boolean) SPUtil.get(activity, SP_PERMISSION_FLAG, false);

        if (havePermission) {
            init(activity);
            GameCache.hasPermission = true;
        } else {
            XXPermissions.with(this)
                    .permission("android.permission.READ_PHONE_STATE","android.permission.WRITE_EXTERNAL_STORAGE")
                    .request(new OnPermission() {
                        @Override
                        public void hasPermission(List<String> granted, boolean isAll) {
                            // A partial grant still calls init but records GameCache.hasPermission
                            // as false.
                            SPUtil.put(MainActivity.this, SP_PERMISSION_FLAG, true);
                            if (isAll) {
                                init(activity);
                                GameCache.hasPermission = true;
                            } else {
                                init(activity);
                                GameCache.hasPermission = false;
                            }
                        }

                        @Override
                        public void noPermission(List<String> denied, boolean quick) {
                            // A denial also sets the flag and calls init; only a quick denial sets
                            // hasPermission to false, otherwise its value is left as it was.
                            SPUtil.put(MainActivity.this, SP_PERMISSION_FLAG, true);
                            if (quick) {
                                init(activity);
                                GameCache.hasPermission = false;
                            } else {
                                init(activity);
                            }
                        }
                    });
        }
    }

    private void toast(String msg){
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }

    /**
     * Forwards every permission result, including the code 1024 request from
     * checkAndRequestPermission, to GameCache.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        GameCache.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Reached from each permission outcome; registering with EventBus here is what lets the
     * onEventMainThread handlers receive download events. initAppSdk must run before
     * reportAppStart so the channel is known when reporting.
     */
    private void init(MainActivity activity) {
        mMicroClientManager = new MicroClientManager(activity);
        mMicroClientManager.setMicroClientStatusChangeListener(activity);
        mMicroClientManager.startMicroClient();

        EventBus.getDefault().register(this);

        QbSdk.PreInitCallback callback = new QbSdk.PreInitCallback() {
            @Override
            public void onViewInitFinished(boolean isX5Core) {
            }

            @Override
            public void onCoreInitFinished() {
            }
        };
        QbSdk.initX5Environment(getApplicationContext(), callback);

        initAppSdk();
        // 初始化
        GameCache.init(activity);
        reportAppStart();
    }

    /**
     * Unregisters from EventBus, cancels the progress loop and drops any pending delayed
     * start-game message so it cannot fire after destruction.
     */
    @Override
    protected void onDestroy(){
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        stopProgressLoop();
        mHandle.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onPause(){
        super.onPause();
    }

    /**
     * Reports a start on every resume, gated like the report in init by the stored permission
     * flag.
     */
    @Override
    protected void onResume(){
        super.onResume();
        reportAppStart();
    }

    /**
     * Reporting waits for the permission flag, so nothing is logged before the permission step has
     * been answered once.
     */
    private void reportAppStart() {
        boolean havePermission = (boolean) SPUtil.get(this, SP_PERMISSION_FLAG, false);

        if (havePermission) {
            logAppStart();
        }
    }

    /**
     * Requests READ_PHONE_STATE only if it is missing and logs the start at once when it is
     * already granted; the result arrives in onRequestPermissionsResult.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void checkAndRequestPermission(){
        List<String> lackedPermission = new ArrayList<String>();
        if (!(checkSelfPermission("android.permission.READ_PHONE_STATE") == PackageManager.PERMISSION_GRANTED)) {
            lackedPermission.add("android.permission.READ_PHONE_STATE");
        }

        // 权限都已经有了，那么直接调用SDK
        if (lackedPermission.size() == 0) {
            logAppStart();
        } else {
            // 请求所缺少的权限
            String[] requestPermissions = new String[lackedPermission.size()];
            lackedPermission.toArray(requestPermissions);
            requestPermissions(requestPermissions, 1024);
        }
    }

    /**
     * Only the marketappsdk channel reports; the empty default from getSdkChannel keeps equals
     * from failing before initAppSdk has run.
     */
    private void logAppStart() {
        if(getSdkChannel().equals(SDK_CHANNEL_MARKET_APP_SDK)){
            logMarketAppSdkStart();
        }
    }

    /**
     * Sends one START_APP with claim parameters on the first launch that falls on a different
     * calendar day from the stored start time, and a plain START_APP otherwise. E.g. the first
     * launch stores t0 and logs plain, a second launch that day logs plain, and the first launch
     * on any later day sends the claim and sets is_send_param_log, after which every start is
     * plain.
     */
    private void logMarketAppSdkStart() {
        SharedPreferences sharedPreferences = getSharedPreferences("market_app_sdk", Context.MODE_PRIVATE);
        String lastStartTimeStr =  sharedPreferences.getString("last_start_time", "");
        boolean isSendClaimParamLog =sharedPreferences.getBoolean("is_send_param_log", false);
        Log.d("GDTAction", "lastStartTime" + lastStartTimeStr);
        if(!isSendClaimParamLog){
            String nowTimeStr = getTime();
            // An empty stored time means the first launch, so the time is recorded and a plain
            // start is logged.
            if(lastStartTimeStr.equals("")){
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("last_start_time", nowTimeStr);
                editor.commit();
                GDTAction.logAction("START_APP");
                Log.d("GDTAction", "start app 11");
            }else if(!isSameDate(getTime(), lastStartTimeStr)){
                // A different day from the recorded start: the claim is logged, and the flag is
                // saved even if building the JSON failed.
                try {
                    JSONObject userInfo = new JSONObject();
                    userInfo.put("length_of_stay", 1);
                    userInfo.put("claim_type", 4);
                    GDTAction.logAction("START_APP", userInfo);
                    Log.d("GDTAction", "start app claim");
                }catch (Exception e){
                    e.printStackTrace();
                }
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putBoolean("is_send_param_log", true);
                editor.putString("last_start_time", nowTimeStr);
                editor.commit();
            }else{
                // Same day as the stored time; the stored time is not updated, so it keeps the
                // first launch.
                Log.d("GDTAction", "start app 22");
                GDTAction.logAction("START_APP");
            }
        }else{
            Log.d("GDTAction", "start app 33");
            GDTAction.logAction("START_APP");
        }
    }

    /**
     * Current time as whole seconds since the epoch in decimal text, the form isSameDate expects.
     */
    public static String getTime(){
        return String.valueOf(System.currentTimeMillis() / 1000);
    }

    /**
     * Both arguments are second timestamps as decimal strings; they are turned into milliseconds,
     * formatted and reparsed in the default time zone, then compared by era, year and day of year.
     * E.g. 10:00 and 23:59 local on one date give true, 23:59 and 00:01 the next day give false,
     * and non-numeric input reaches the catch and returns false.
     */
    public static boolean isSameDate(String nowTime , String history){
        try {
            Calendar nowCal = Calendar.getInstance();
            Calendar historyCal = Calendar.getInstance();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd  HH:mm:ss");
            // 时间戳以秒为单位，格式化需要毫秒
            Long nowLong = new Long(nowTime) * 1000L;
            Long historyLong = new Long(history) * 1000L;
            // The format-and-parse round trip keeps each value to whole seconds in local time
            // before the calendars are set.
            String nowTime1 = sdf.format(nowLong);
            String historyTime1 = sdf.format(historyLong);
            Date today = sdf.parse(nowTime1);
            Date beforeDay = sdf.parse(historyTime1);
            nowCal.setTime(today);
            historyCal.setTime(beforeDay);
            return isSameDay(nowCal , historyCal);
        }catch (Exception e){
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Null for either calendar returns false rather than throwing.
     */
    public static boolean isSameDay(Calendar cal1, Calendar cal2) {
        if (cal1 != null && cal2 != null) {
            return cal1.get(Calendar.ERA) == cal2.get(Calendar.ERA) && cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) && cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR);
        } else {
            return false;
        }
    }

    /*
     * 初始化开始页的控件
     */
    private void initMainScreenViews() {
        // Binds the launch views and starts with the progress panel and start button hidden and
        // cleared.
        mImageScreenView = findViewById(R.id.welcome_screen_image);
        mProgressInfoView = findViewById(R.id.progress_info_view);
        mProgressInfoTitle = findViewById(R.id.info_text_title);
        mProgressInfoMessage = findViewById(R.id.info_text_message);
        mProgressInfoProgress = findViewById(R.id.info_text_progress_bar);
        mStartGameButton = findViewById(R.id.start_game);

        mProgressInfoView.setVisibility(View.GONE);
        mProgressInfoTitle.setText("");
        mProgressInfoMessage.setText("");
        mProgressInfoProgress.setProgress(0);
        mStartGameButton.setVisibility(View.GONE);

        // The splash image is scaled only on API 16 and up.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
            scaleImage(this, mImageScreenView, R.drawable.load_page);
        }
    }

    /**
     * @param view 待显示的控件
     * @param imageResId 待转换等比例的图片
     */
    private void scaleImage(final Activity activity, final View view, int imageResId) {
        // Screen size in pixels; only its width is used to scale the image.
        final Point picSize = new Point();
        // 获取屏幕的分辨率
        activity.getWindow().getWindowManager().getDefaultDisplay().getSize(picSize);

        Bitmap mBitmap = BitmapFactory.decodeResource(activity.getResources(), imageResId);//解码图片
        if (mBitmap == null) {
            return;
        }

        // Keeps the aspect ratio at screen width, e.g. a 1080x1920 image on a 720 px wide screen
        // gives round(1920*720/1080) = 1280.
        final int actualHeight = Math.round(mBitmap.getHeight() * picSize.x * 1.0f / mBitmap.getWidth());//Math.round 返回int类型
        final Bitmap scaledBitmap = Bitmap.createScaledBitmap(mBitmap, picSize.x, actualHeight, false);//boolean filter 表示颜色值过滤器是否为true

        // Cropping waits for the pre-draw pass, when the view's measured height is known; the
        // listener is never removed, so it runs before each draw.
        view.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // Once the scaled bitmap has been recycled, later passes leave the background as
                // it was set.
                if(scaledBitmap.isRecycled()){
                    return true;
                }
                int targetH = view.getMeasuredHeight();
                // Crops equally from top and bottom to fit the view, e.g. 1280 high into 1200
                // gives dyvalue 40 and keeps rows 40 to 1239; a shorter bitmap is kept whole with
                // dyvalue 0.
                int dyvalue = (scaledBitmap.getHeight() - targetH)/2;
                if(dyvalue < 0){
                    dyvalue = 0;
                }
                Log.i("sss", scaledBitmap.getHeight() + " " + targetH);
                Bitmap bitmap = Bitmap.createBitmap(scaledBitmap, 0, dyvalue, scaledBitmap.getWidth(), scaledBitmap.getHeight() - dyvalue * 2);
                // createBitmap may return the source itself when the crop covers all of it, so the
                // scaled bitmap is recycled only when a distinct copy came back.
                if(!bitmap.equals(scaledBitmap)){
                    scaledBitmap.recycle();
                    System.gc();
                }
                // Returning true lets the draw pass continue with the new background.
                view.setBackgroundDrawable(new BitmapDrawable(activity.getResources(), bitmap));
                return true;
            }
        });

    }

    /*
     *开始Progress闪动的线程
     */
    private void startProgressLoop() {
        // Emits a tick every 500 ms, starting at once on a new thread, and updates the bar on the
        // main thread; take(100) stops it after 100 ticks, about 50 seconds.
        mProgressInfoProgress.setVisibility(View.VISIBLE);
        mSubscription = Observable.timer(0, 500, TimeUnit.MILLISECONDS)
                .map(new Func1<Long, Integer>() {
                    @Override
                    public Integer call(Long aLong) {
                        // Tick n maps to n*10 wrapped below 100, e.g. tick 9 gives 90, tick 10
                        // gives 0 and tick 23 gives 30, so the bar sweeps ten times.
                        int progress = (int) (aLong * 10);
                        if (progress >= 100) {
                            progress = progress % 100;
                        }
                        return progress;
                    }
                })
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .take(100)
                .subscribe(new Action1<Integer>() {
                    @Override
                    public void call(Integer progress) {
                        mProgressInfoProgress.setProgress(progress);
                    }
                });
    }

    /*
     * 停止Progress闪动的线程
     */
    private void stopProgressLoop(){
        // Cancels only an active subscription; the bar is hidden with INVISIBLE, so it keeps its
        // layout space.
        if (mSubscription != null && !mSubscription.isUnsubscribed()){
            mSubscription.unsubscribe();
        }
        mProgressInfoProgress.setVisibility(View.INVISIBLE);
    }

    /*
     * 开始下载提示
     */
    private void onStartDownloadProgress(float progress, float maxProgress, String extra) {
        // Shows the whole panel and sets progress before max; the message is extra followed by the
        // whole-number percent, e.g. 0 gives "0  %  ".
        mProgressInfoView.setVisibility(View.VISIBLE);
        mProgressInfoProgress.setVisibility(View.VISIBLE);
        mProgressInfoMessage.setVisibility(View.VISIBLE);
        mProgressInfoProgress.setProgress(progress);
        mProgressInfoProgress.setMax(maxProgress);
        String messageText = extra+String.valueOf((int)progress)+"  %  ";
        mProgressInfoMessage.setText(messageText);
    }

    /*
     * 更新下载提示
     */
    private void onUpdateDownloadProgressTitle(float progress, long totalSize){
        mProgressInfoMessage.setVisibility(View.VISIBLE);
        // The cast applies to totalSize before the division, so the size shows in whole decimal
        // megabytes, e.g. 52,428,800 bytes gives 52M.
        String messageText = String.valueOf((int)progress) + " %  ("+String.valueOf((int)totalSize/1000000)+"M)";

        mProgressInfoMessage.setText(messageText);
        mProgressInfoProgress.setProgress(progress);
    }

    /*
     * 显示“打开游戏”按钮
     */
    private void showStartGameButton(){
        // The click handler is attached each time the button is shown and removed when it is
        // dismissed.
        mStartGameButton.setVisibility(View.VISIBLE);
        mStartGameButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stops the DownloadBaseInfo handler from starting its task, then queues tasks 16,
                // 6 and 8 in that order.
                escXwalkDownload = true;
                MicroClientManager.Task taskStopDownload = new MicroClientManager.Task(16);
                mMicroClientManager.startTask(taskStopDownload);

                MicroClientManager.Task taskQuitXwalk = new MicroClientManager.Task(6);
                mMicroClientManager.startTask(taskQuitXwalk);

                MicroClientManager.Task taskOpenGame = new MicroClientManager.Task(8);
                mMicroClientManager.startTask(taskOpenGame);
            }
        });
    }

    /*
     * 延迟显示“打开游戏”按钮
     */
    private void showStartGameButtonWithDelay(long delay){
        // The delayed message reaches mHandle, which calls showStartGameButton on the main thread.
        mHandle.sendEmptyMessageDelayed(SHOW_START_GAME, delay);
    }

    /*
     * 隐藏“打开游戏”按钮
     */
    private void dismissStartGameButton(){
        // Clearing the listener stops a hidden button from starting tasks.
        mStartGameButton.setVisibility(View.GONE);
        mStartGameButton.setOnClickListener(null);
    }

    /**
     * Status codes from MicroClientManager set the panel title. Code 3 resets the bar to 0 of 100;
     * code 8 starts the looping bar and on Wi-Fi schedules the start button after 5 s; code 5
     * stops the loop and hides the button; code 9 schedules the button after 6 s; any other code
     * is ignored.
     */
    @Override
    public void onMicroClientStatusChange(int status) {
        switch (status){
            case 1:
                onChangeTitle("正在初始化");
                break;
            case 2:
                onChangeTitle("请求版本更新");
                break;
            case 3:
                onChangeTitle("下载最新版本");
                onStartDownloadProgress(0f, 100f, "");
                break;
            case 4:
                onChangeTitle("开始安装游戏");
                break;
            case 7:
                onChangeTitle("请求游戏");
                break;
            case 8:
                onChangeTitle("游戏加载中");
                startProgressLoop();
                if (NetworkUtils.isConnectedWithWifi(this)) {
                    showStartGameButtonWithDelay(5000);
                }
                break;
            case 5:
                stopProgressLoop();
                onChangeTitle("打开游戏");
                dismissStartGameButton();
                break;
            case 9:
                showStartGameButtonWithDelay(6000);
                break;
        }
    }

    /**
     * EventBus calls this on the main thread for each download progress event; the message shows
     * the percent and currentSize in megabytes.
     */
    public void onEventMainThread(DownloadService.DownloadProgressInfo event){
        if (event != null){
            onUpdateDownloadProgressTitle(event.progressPercent, event.currentSize);
        }
    }


    /**
     * A finished base file goes to the manager as task 5 with its full path and "xwalk", unless
     * the start button was pressed; baseFilePath must end with a separator because the two parts
     * are joined directly.
     */
    public void onEventMainThread(DownloadBaseInfo event){
        if (event != null && !escXwalkDownload) {
            String path = event.baseFilePath + event.baseFileName;
            MicroClientManager.Task task =
                    new MicroClientManager.Task(5, path, "xwalk");
            mMicroClientManager.startTask(task);
        }
    }

    /**
     * Every status update makes the progress panel visible.
     */
    private void onChangeTitle(String title){
        mProgressInfoView.setVisibility(View.VISIBLE);
        mProgressInfoTitle.setText(title);
    }


}
