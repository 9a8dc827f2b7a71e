/*
 * Hosts a four-page tab screen (camera, photo, video, more) in a ViewPager, with a colored bar
 * under the tab icons that slides to the selected page. onCreate first applies the stored
 * language, then reads the launch extras (camera name, audio flag, device-check result,
 * language-restart flag). It sizes the sliding bar, wires the tab clicks and builds the pages, in
 * that order. It then keeps the permission state in a static flag that other classes read through
 * hasPermission(). The static mContext reference is used by the feedback dialog callbacks, and
 * activity results with request code 109 are passed on to the camera page.
 */
package com.evnotor.camera;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.evnotor.camera.adapter.MyFragmentPagerAdapter;
import com.evnotor.camera.base.BaseActivity;
import com.evnotor.camera.util.Util;
import com.evnotor.camera.widget.CustomDialog;
import com.evnotor.camera.widget.DeviceDialogListener;

import java.util.ArrayList;

public class MainActivity extends BaseActivity {

    private ImageView tabCamera;
    private ImageView tabPhoto;
    private ImageView tabVideo;
    private ImageView tabMore;
    private ViewPager mPager;// 页卡内容
    private ArrayList<Fragment> fragmentsList;// Tab页面列表
    private View selectBg;// 选中的图片
    private LinearLayout layoutSelect;// 滚动条布局对象
    /**
     * Computed once in initWidth; it is the left margin that centers a bar of bottomLineWidth
     * inside one tab slot.
     */
    private int offset = 0;// 滚动条偏移量
    /**
     * Never assigned in this class, so it stays 0 and the bar fills its whole slot.
     */
    private int bottomLineWidth;// 滚动条图片长度
    /**
     * Page index where the sliding bar currently sits; each animation starts from here.
     */
    private int currIndex = 0;// 当前中间图标
    /**
     * Taken from the SPLASH_HASAUDIO extra (0 when absent) and handed to the camera page.
     */
    private int camera_audio;//摄像头是否有声音
    String camera_name;
    private CustomDialog addFeedbackDialog;
    private SharedPreferences language_sp;
    int is_from_language = 0;

    /**
     * Static so it can be read without an instance; set in onCreate and updated whenever a request
     * with code 0 returns.
     */
    private static boolean mHasPermission;
    /**
     * Assigned in onCreate after initData, and read by the dialog callbacks and
     * sendFeedbackListener.
     */
    public static MainActivity mContext;

    private Fragment cameraFragment;
    public static boolean hasPermission()
    {
        return mHasPermission;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, otherwise Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Before setContentView, so the tab labels are also in the stored language.
        initLanguage();
        setContentView(R.layout.activity_main);
        initData();
        initWidth();
        initTextView();
        initViewPager();
        mContext = this;
        mHasPermission = checkPermission();
        if (!mHasPermission)
            requestPermission();
        // MoreFragment restarts this activity with is_from_language=1 after a language change, so
        // the user lands back on page 3, the More tab.
        if(is_from_language==1)
            mPager.setCurrentItem(3);


    }
    @Override
    protected void onStop() {
        super.onStop();
    }
    private void initData(){
        Intent intent = getIntent();
        camera_name= intent.getStringExtra("camera_name");
        camera_audio= intent.getIntExtra("SPLASH_HASAUDIO",0);
        is_from_language = intent.getIntExtra("is_from_language",0);
        // 1 asks whether to send device feedback, 2 shows a no-video notice, and any other value,
        // including the default 0, shows nothing.
        int IsNotOurDevice = intent.getIntExtra("isNotDevice", 0);
        final String DeviceInfo =  intent.getStringExtra("deviceInfo");
        if (IsNotOurDevice == 1){
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getResources().getString(R.string.IsOurcamera));
            // The positive button carries the cancel label and only dismisses. The negative button
            // carries the yes label and opens the feedback dialog.
            builder.setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.dismiss();
                }
            });
            builder.setNegativeButton(R.string.btn_yes, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {

                    // The click runs after onCreate has returned, so mContext is already set.
                    // DeviceInfo is captured as a final local for the dialog.
                    addFeedbackDialog = CustomDialog.createDeviceFeedbackDialog(mContext, sendFeedbackListener,DeviceInfo);
                    addFeedbackDialog.show();
                    dialog.dismiss();
                }
            });
            builder.show();
        }else if (IsNotOurDevice == 2){
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getResources().getString(R.string.Novideo));
            builder.setNegativeButton(R.string.btn_yes, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.dismiss();
                }
            });
            builder.show();
        }
    }
    private void initLanguage(){
        language_sp = getSharedPreferences("language_sp",MODE_PRIVATE);
        // Returns "" when no language has been stored yet; MoreFragment writes this key.
        String default_l_name = language_sp.getString("default_l_name","");
        Util.setLanguage(this, default_l_name);
    }

    /**
     * 初始化标签
     */
    private void initTextView() {
        tabCamera = findViewById(R.id.tabCamera);
        tabPhoto = findViewById(R.id.tabPhoto);
        tabVideo = findViewById(R.id.tabVideo);
        tabMore = findViewById(R.id.tabMore);

        // Each listener holds the index of its page, matching the add order in initViewPager.
        tabCamera.setOnClickListener(new MyOnClickListener(0));
        tabPhoto.setOnClickListener(new MyOnClickListener(1));
        tabVideo.setOnClickListener(new MyOnClickListener(2));
        tabMore.setOnClickListener(new MyOnClickListener(3));

    }


    /**
     * 初始化ViewPager
     */
    private void initViewPager() {
        mPager = findViewById(R.id.vPager);
        fragmentsList = new ArrayList<Fragment>();
        // Concatenating with "" turns a missing extra into the text "null", so the fragment always
        // receives a non-null name.
        cameraFragment = CameraFragment.newInstance("" + camera_name,camera_audio);
        PhotoFragment photoFragment = PhotoFragment.newInstance("Hello Group.");
        VideoFragment videoFragment = VideoFragment.newInstance("Hello Friends.");
        MoreFragment moreFragment = MoreFragment.newInstance("Hello Chat.");

        // The add order fixes the page indices 0–3 that the tab listeners, onPageSelected and the
        // language jump to page 3 rely on.
        fragmentsList.add(cameraFragment);
        fragmentsList.add(photoFragment);
        fragmentsList.add(videoFragment);
        fragmentsList.add(moreFragment);

        mPager.setAdapter(new MyFragmentPagerAdapter(getSupportFragmentManager(),fragmentsList));

        mPager.setCurrentItem(0);
        // ViewPager页面左右滑动监听事件
        mPager.setOnPageChangeListener(new MyOnPageChangeListener());
    }

    /**
     * 初始化iamgeview，获取滚动条的长度
     */
    private void initWidth() {
        layoutSelect = (LinearLayout) findViewById(R.id.layoutSelect);
        selectBg = new View(this);
        selectBg.setBackgroundColor(0xff6ea30d);
        int screenWidth = Util.SCREENWIDTH;
        // One slot per tab: a quarter of the screen width, filling the full height of
        // layoutSelect.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(screenWidth/4, LinearLayout.LayoutParams.MATCH_PARENT);
        layoutSelect.addView(selectBg,params);
        // Example: with a width of 1080 and bottomLineWidth 0, offset = (270 − 0) / 2 = 135.
        offset = (int) ((screenWidth / 4.0 - bottomLineWidth) / 2.0);
    }

    /**
     * 为标签设置监听事件
     */
    public class MyOnClickListener implements View.OnClickListener {
        private int index = 0;

        public MyOnClickListener(int i) {
            index = i;
        }

        @Override
        public void onClick(View v) {
            mPager.setCurrentItem(index);
        }
    }

    /**
     * ViewPager页面左右滑动监听事件
     */
    public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {

        /**
         * Evaluated when the listener is built in initViewPager, after initWidth has set offset.
         * With the numbers above, one = 135·2 + 0 = 270, exactly one tab width.
         */
        private int one = offset * 2 + bottomLineWidth;// 页面滚动条偏移量

        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            // Both ends are multiples of one, measured from the bar's laid-out position at tab 0.
            // For example, moving from page 0 to page 2 animates from 0 to 540 px.
            Animation animation = new TranslateAnimation(one*currIndex, one*position, 0, 0);
            // Updated right away so the next selection starts where this animation ends.
            currIndex = position;
            // Without fill-after, the bar would jump back to tab 0 once the animation finished.
            animation.setFillAfter(true);// 动画结束后保持在结束位置
            animation.setDuration(300);// 设置动画的持续时间，毫秒为单位
            selectBg.startAnimation(animation);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        // Results without data stop here, so a 109 result with no data never reaches the camera
        // page.
        if (data == null)
            return;
        if(requestCode == 109){
            cameraFragment.onActivityResult(requestCode,resultCode,data);
        }



    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first event of a press opens the exit dialog, so holding the key does not stack
        // dialogs.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0){
            CustomDialog.createExitDialog(this).show();
        }
        return false;
    }

    @Override
    public void onConfigurationChanged (Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.e("Camera","rotate");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // Only request code 0 changes the flag; other codes leave it untouched.
            case 0:
                boolean result = true;
                // Any single denial makes the result false. An empty grantResults array leaves
                // result true.
                for (int r : grantResults)
                    if (r != PackageManager.PERMISSION_GRANTED) {
                        result = false;
                        break;
                    }
                if (result)
                    mHasPermission = true;
                else {
                    mHasPermission = false;
                }
                break;
        }
    }
    final DeviceDialogListener sendFeedbackListener= new DeviceDialogListener()
    {
        @Override
        public void showDialog(Object result, String DeviceInfo)
        {
            // An empty string shows a toast and stops. A null result passes the check and is sent
            // as empty text.
            String email = (String)result;
            if(email != null && email.equals(""))
            {
                Toast.makeText(mContext, R.string.feedback_empty,Toast.LENGTH_SHORT).show();
                return;
            }
            Intent data = new Intent(Intent.ACTION_SEND);
            // The message/rfc822 type steers the chooser toward email apps.
            data.setType("message/rfc822");
            data.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@evnotor.example"});
            try {
                // The subject packs the app name, app version, Android release, device model and
                // the device info into bracketed fields. An exception while building it is caught,
                // so the mail still goes out without a subject.
                data.putExtra(Intent.EXTRA_SUBJECT,
                        "Feedback-[" + mContext.getString(R.string.app_name) + " " + Util.getVersionName(mContext) + "]" + "-" +
                                "[Android " + android.os.Build.VERSION.RELEASE + "]-" + "[" + android.os.Build.MODEL + "]["+DeviceInfo + "]");
            } catch (Exception e) {
                e.printStackTrace();
            }
            data.putExtra(Intent.EXTRA_TEXT, email);
            // Request code 1 is ignored by this activity's onActivityResult, which acts only on
            // 109.
            startActivityForResult(Intent.createChooser(data, getResources().getString(R.string.feedback_send)), 1);
        }
    };

}
