/*
 * Shows a full-screen live preview from a USB (UVC) camera and lets the user take photos, record
 * video, and rotate or zoom the picture. onCreate reads the size, audio flag, language and device
 * flag from the intent and builds the camera handler. The USBMonitor listener then requests
 * permission on attach. On connect it matches the device against a stored filter, may change the
 * size, opens the camera and starts the preview. Delayed tasks and Timer tasks only send message
 * codes to the main-thread handler, which makes every view change and leaves for MainActivity. The
 * camera-opened state arrives as an Otto bus event, and a detach, a disconnect or Back returns to
 * MainActivity.
 */
package com.evnotor.camera;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.XmlResourceParser;
import android.graphics.SurfaceTexture;
import android.hardware.usb.UsbDevice;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.evnotor.camera.app.AndroidBus;
import com.evnotor.camera.app.EvnotorApp;
import com.evnotor.camera.bean.DeviceFilterLX;
import com.evnotor.camera.util.UsbDeviceFilter;
import com.evnotor.camera.util.Util;
import com.evnotor.camera.widget.OpenCameraCallBackEvent;
import com.gyf.immersionbar.BarHide;
import com.gyf.immersionbar.ImmersionBar;
import com.serenegiant.common.BaseActivity;
import com.serenegiant.usb.DeviceFilter;
import com.serenegiant.usb.USBMonitor;
import com.serenegiant.usbcameracommon.UVCCameraHandler;
import com.serenegiant.utils.PermissionCheck;
import com.serenegiant.widget.CameraViewInterface;
import com.squareup.otto.Subscribe;

import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class USBPlayActivityFor18 extends BaseActivity {
    private static final boolean DEBUG = true;
    private static final String TAG = "USB18";
    /**
     * Passed as the last argument of UVCCameraHandler.createHandler in onCreate.
     */
    private static final int PREVIEW_MODE = 1;
    /**
     * Codes for handler's switch. Timer threads and queued tasks send only these codes, so each
     * view change runs in handleMessage on the thread that built handler, which is the main thread
     * here.
     */
    private static final int MSG_START_PREVIEW = 0;
    private static final int MSG_HIDE_PROGRESS = 1;
    private static final int MSG_BACK_TO_MAIN_PAGE = 2;
    private static final int MSG_TOGGLE_RECORDER = 3;
    private static final int MSG_HIDE_BUTTONS = 4;
    private static final int MSG_NOT_OUR_DEVICE = 5;
    private static final int MSG_REMOVE_BLACK_BG = 6;
    private static final int MSG_FORCE_REMOVE_BLACK_BG = 7;//强制移除黑色页面
    private static final int MSG_SET_ASPECTRATIO = 8;
    private AndroidBus mBus;
    private USBMonitor mUSBMonitor;
    private UVCCameraHandler mCameraHandler;// 相当于控制CameraView的操作人员
    private CameraViewInterface mUVCCameraView;// 显示Camera预览的View
    private Surface mSurface;
    @BindView(R.id.photo) ImageButton bt_photo;// 拍摄图片的按钮
    @BindView(R.id.recorder) ImageButton bt_recorder;// 录像的按钮
    @BindView(R.id.bt_wrap) RelativeLayout bt_wrap;// 包括拍摄of录像按钮的外层容器
    @BindView(R.id.relativeLayout) RelativeLayout relativeLayout;
    @BindView(R.id.rotate) ImageButton rotate;// 旋转的图标
    @BindView(R.id.record_wrap) LinearLayout record_wrap;
    @BindView(R.id.record_dot) ImageView recordDot;
    @BindView(R.id.record_time) TextView recordTime;
    @BindView(R.id.hasaudio) ImageView imgHasaudio;//有音频按钮
    @BindView(R.id.noaudio) ImageView imgNoaudio;//无音频按钮
    @BindView(R.id.progr) View pb;//黑色进度页
    @BindView(R.id.bgBlackF) TextView bgBlack;//黑色页面

    /**
     * Created anew at each recording start and cancelled at stop; its task fires every 500 ms.
     */
    public Timer recorderTimer;
    private TimerTask recorderTask;
    /**
     * Elapsed recording time in milliseconds: the recorder task adds 500 on each 500 ms tick, and
     * transTime divides by 1000.
     */
    int record_second = 0;
    private Timer hide_timer;

    /**
     * Angle stepped by the rotate button, kept in 0, 90, 180 and 270.
     */
    private int rotation = 0;
    private String language;
    /**
     * Set only by the bus event OpenCameraCallBack. It gates the 2 s overlay removal, the 6 s
     * watchdog and the detach and disconnect exits.
     */
    private boolean cameraOpen;
    private boolean hasAudio;
    /**
     * True from onCreate until the camera reports open or the 6 s watchdog gives up, so a detach
     * while still connecting also leaves the page.
     */
    private boolean isConnecting;
    /**
     * Starts from the isCompanyC intent extra and is overwritten to 0 or 1 in onConnect; the 10 s
     * check in onCreate reads it.
     */
    private int isDevice;
    /**
     * Running angle changed by flings in steps of 90; only the change made by each fling is passed
     * to the view.
     */
    private int flingRotation;
    private List<DeviceFilter> filter;

    private GestureDetector detector;
    /**
     * Finger distance and angle at the start of a two-finger move; length and ndegree hold the
     * current values.
     */
    private float prelength;
    private float length;
    private double predegree;
    private double ndegree;

    /**
     * Static, so the preview size is shared by every instance; setResolution may change it during
     * onConnect.
     */
    static int width;
    static int height;
    /**
     * Defaults used when the intent has no width or height. onCreate then sets them equal to the
     * intent size, so onConnect can tell whether setResolution changed it.
     */
    private int lastHeight = 480;
    private int lastWidth = 640;
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_START_PREVIEW:// 开始预览的消息
                    startPreview();
                    break;
                case MSG_REMOVE_BLACK_BG:
                    if (cameraOpen) {
                        removeBlack();
                    }
                    break;
                case MSG_FORCE_REMOVE_BLACK_BG:
                    removeBlack();
                    break;
                // Only logs the old and new size; the view's aspect ratio is set once, in
                // onCreate.
                case MSG_SET_ASPECTRATIO:
                    if (DEBUG) {
                        Log.d("USB_PREVIEW", String.format("Preview resize OPENING: %dx%d -> %dx%d",
                                lastWidth, lastHeight, width, height));
                    }
                    break;
                // Sent from the 10 s check when no filter match arrived. It hands MainActivity a
                // description of the stored device, or the null placeholder when onConnect never
                // stored one.
                case MSG_NOT_OUR_DEVICE:
                    Intent intent = new Intent(USBPlayActivityFor18.this, MainActivity.class);
                    intent.putExtra("isNotDevice", 1);
                    String deviceInfo = "vid:null--pid:null";
                    try {
                        if (mDevice != null) {
                            // Joins device id, product id, class and subclass with colons; any
                            // exception keeps the placeholder.
                            deviceInfo = mDevice.getDeviceId() + ":" + mDevice.getProductId() + ":" + mDevice.getDeviceClass() + ":" + mDevice.getDeviceSubclass();
                        }
                    } catch (Exception e) {
                        //ignore
                    }
                    intent.putExtra("deviceInfo", deviceInfo);
                    startActivity(intent);
                    finish();
                    break;
                case MSG_BACK_TO_MAIN_PAGE:
                    intent = new Intent(USBPlayActivityFor18.this, MainActivity.class);
                    intent.putExtra("language", language);
                    intent.putExtra("hasAudio", hasAudio);
                    //宽高对调传回
                    intent.putExtra("width",height);
                    intent.putExtra("height",width);
                    // 1 means the filter matched, 0 means it did not, and -1 is the default when
                    // the intent carried no value.
                    intent.putExtra("isCompanyC", isDevice);
                    startActivity(intent);
                    finish();
                    break;
                // Fires every 500 ms while recording, so the dot, the audio icon and the record
                // button blink with a one-second period while the time text updates.
                case MSG_TOGGLE_RECORDER:
                    recordTime.setText(transTime(record_second));
                    if (recordDot.isShown()) {
                        recordDot.setVisibility(View.INVISIBLE);
                        if (hasAudio) {
                            imgHasaudio.setVisibility(View.INVISIBLE);
                        } else {
                            imgNoaudio.setVisibility(View.INVISIBLE);
                        }
                    } else {
                        recordDot.setVisibility(View.VISIBLE);
                        if (hasAudio) {
                            imgHasaudio.setVisibility(View.VISIBLE);
                        } else {
                            imgNoaudio.setVisibility(View.VISIBLE);
                        }
                    }

                    if (bt_recorder.isShown()) {
                        bt_recorder.setVisibility(View.INVISIBLE);
                    } else {
                        bt_recorder.setVisibility(View.VISIBLE);
                    }
                    break;
                // Sent by the hide timer every 10 s; an ACTION_DOWN in onTouchEvent shows the
                // buttons again.
                case MSG_HIDE_BUTTONS:
                    bt_wrap.setVisibility(View.INVISIBLE);
                    break;
            }
            super.handleMessage(msg);
        }
    };
    private UsbDevice mDevice = null;

    private DeviceFilterLX deviceFilterLX = null;
    /**
     * Callbacks from mUSBMonitor, active between register in onStart and unregister in onStop.
     */
    private final USBMonitor.OnDeviceConnectListener mDeviceConnectListener = new USBMonitor.OnDeviceConnectListener() {
        @Override
        public void onAttach(final UsbDevice device) {
            // Permission is requested for each attached device, then updateDevices reloads the
            // filter list; any exception is only logged.
            try {
                mUSBMonitor.requestPermission(device);
                updateDevices();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onDettach(final UsbDevice device) {
            // Leaves for MainActivity only if a camera was open or still connecting; for any other
            // device this only shows the toast.
            Util.ModeStyleToast(USBPlayActivityFor18.this, "onDettach");
            if (cameraOpen || isConnecting) {
                Intent intent = new Intent(USBPlayActivityFor18.this, MainActivity.class);
                startActivity(intent);
                finish();
            }
        }

        @Override
        public void onConnect(final UsbDevice device, final USBMonitor.UsbControlBlock ctrlBlock, final boolean createNew) {
            try {
                // Matches against the stored filter on each connect; when matched, the device's
                // default resolution index picks the size before the camera is opened.
                deviceFilterLX = getUsbFilter(device);
                // A null match means the device is not in teslong_filter, so only a matched device
                // gets its default resolution. 1 marks our device, as CameraFragment's isCompanyC.
                isDevice = deviceFilterLX == null ? 0 : 1;
                if (isDevice == 1) {
                    setResolution(deviceFilterLX.getmDefaultR());
                }
                // Watchdog: after 6 s, if OpenCameraCallBack has not fired, it clears isConnecting
                // and starts the preview again; otherwise it only logs the size.
                queueEvent(new Runnable() {//超过一定时间,若没打开摄像头,则重新开始预览
                    @Override
                    public void run() {
                        if (!cameraOpen) {
                            Log.e("USB_PREVIEW", "Camera Open Failed");
                            isConnecting = false;
                            Util.handlerMessage(handler, MSG_START_PREVIEW);
                        } else {
                            Util.handlerMessage(handler, MSG_SET_ASPECTRATIO);
                        }
                    }
                }, 1000 * 6);
                if (DEBUG) {
                    Log.d("USB_PREVIEW", String.format("Device OPENING: %s(%dx%d:%dx%d)", device.getDeviceName(), width, height, lastWidth, lastHeight));
                }


                // Example: the intent gave 640x480 and the filter's default entry contains 1280,
                // so width and height become 1280x720 and the handler gets the new size before
                // open.
                if (width != lastWidth || height != lastHeight) {
                    Log.d("USB_PREVIEW", String.format("Device Resize: %dx%d ", width, height));
                    mCameraHandler.setWidth(width);
                    mCameraHandler.setHeight(height);
                }

                // The preview needs an opened camera, so open must come first.
                mCameraHandler.open(ctrlBlock);
                startPreview();
                Log.d("USB_PREVIEW", String.format("Device previewed"));
                // At 2 s the overlays are removed only if the camera reported open; at 4 s they
                // are removed regardless, so a slow open still ends with them gone.
                queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        Util.handlerMessage(handler, MSG_REMOVE_BLACK_BG);
                    }
                }, 2000);//移除黑色页面
                queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        Util.handlerMessage(handler, MSG_FORCE_REMOVE_BLACK_BG);
                    }
                }, 4000);
                // Stored only when every step above succeeded; MSG_NOT_OUR_DEVICE reads it for its
                // device text.
                mDevice = device;

            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        @Override
        public void onDisconnect(final UsbDevice device, final USBMonitor.UsbControlBlock ctrlBlock) {
            if (DEBUG) Log.v(TAG, "onDisconnect:");
            Util.ModeStyleToast(USBPlayActivityFor18.this, "onDisconnect");

            // Close runs after finish is requested; releasing the handler is left to onDestroy.
            if (cameraOpen || isConnecting) {
                Intent intent = new Intent(USBPlayActivityFor18.this, MainActivity.class);
                startActivity(intent);
                finish();
                if (mCameraHandler != null) {
                    mCameraHandler.close();

                }
            }
        }

        @Override
        public void onCancel(final UsbDevice device) {
        }
    };

    /**
     * True when the next two-finger move must take a new baseline distance and angle; a pointer
     * going up sets it again.
     */
    private boolean touchbool = true;

    /**
     * Hides the black progress view and the black cover so the preview shows.
     */
    private void removeBlack() {
        pb.setVisibility(View.GONE);
        bgBlack.setVisibility(View.GONE);
    }//去除黑色页面

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_usbplayfor18);

        ImmersionBar.with(this)
                .fullScreen(true)
                .hideBar(BarHide.FLAG_HIDE_BAR)
                .init();
        // ButterKnife.bind must follow setContentView, since it looks up the layout's views.
        ButterKnife.bind(this);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        mBus = EvnotorApp.get(this).mBus;
        // Registered so OpenCameraCallBack receives events; unregistered in onDestroy.
        mBus.register(this);
        try {
            // Set before the monitor exists, so a detach during connecting already counts.
            isConnecting = true;
            initLanguage();
            mUSBMonitor = new USBMonitor(this, mDeviceConnectListener);

            // The intent size defaults to 640x480; lastWidth and lastHeight then mirror it as the
            // baseline for onConnect's resize check.
            width = getIntent().getIntExtra("width", lastWidth);
            height = getIntent().getIntExtra("height", lastHeight);
            lastWidth = width;
            lastHeight = height;
            final View view = findViewById(R.id.camera_view);
            hasAudio = getIntent().getBooleanExtra("hasAudio", false);
            if (DEBUG) {
                Log.d("USB_PREVIEW", String.format("Preview Parameters: width:%d, height:%d, hasAudio:%b", width, height, hasAudio));
            }

            mUVCCameraView = (CameraViewInterface) view;
            // Example: 640x480 gives a ratio of 1.333.
            mUVCCameraView.setAspectRatio((float) width / height);
            mCameraHandler = UVCCameraHandler.createHandler(this, mUVCCameraView, 2, width, height, PREVIEW_MODE);
            // The bus and the audio flag are set on the handler before any device connects.
            mCameraHandler.setBus(mBus);
            mCameraHandler.setAudio(hasAudio);
            isDevice = getIntent().getIntExtra("isCompanyC", -1);
            flingRotation = 0;

            detector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                    // Only flings faster than 200 on either axis count, and the drag must then
                    // exceed 100 px on x or y.
                    if (Math.abs(velocityX) > 200 || Math.abs(velocityY) > 200
                            ) {
                        try {
                            // Resets to 0 once the angle reaches 360 or falls to zero or below, so
                            // each step starts from 0 to 270. Example: at 270 a right fling makes
                            // 360 and passes 90, and the next fling starts from 0.
                            if (flingRotation >= 360 || flingRotation <= 0) {
                                flingRotation = 0;
                            }
                            final int before = flingRotation;

                            // Right or down adds 90, and left or up subtracts 90. Both axes are
                            // tested in one condition, so a right-and-up drag adds; with neither,
                            // the view gets a step of 0.
                            if (e2.getX(0) - e1.getX(0) > 100 || e2.getY(0) - e1.getY(0) > 100) {
                                flingRotation = flingRotation + 90;

                            } else if (e2.getX(0) - e1.getX(0) < -100 || e2.getY(0) - e1.getY(0) < -100) {
                                flingRotation = flingRotation - 90;


                            }
                            mUVCCameraView.Rotation(flingRotation - before); // the step: Rotation adds
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }

                    return super.onFling(e1, e2, velocityX, velocityY);
                }
            });
            // This runs only when the intent passed isCompanyC 0. It fires if isDevice is still 0
            // after 10 s; onConnect sets it to 1 when the filter matches and leaves it 0 when it
            // does not.
            if (isDevice == 0) {
                queueEvent(new Runnable() {//10秒后isDevice仍为0,则发送MSG_NOT_OUR_DEVICE
                    @Override
                    public void run() {
                        if (isDevice == 0) {
                            Util.handlerMessage(handler, MSG_NOT_OUR_DEVICE);
                        }
                    }
                }, 1000 * 10);
            }
            //language
            String l_language = getIntent().getStringExtra("language");
            // An intent language overrides the stored one applied by initLanguage, and
            // MSG_BACK_TO_MAIN_PAGE passes it back to MainActivity.
            language = l_language;
            if (l_language != null) {
                Util.setLanguage(this, l_language);
            }

            // Starts the 10 s button-hide cycle.
            HideTimerStart();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Delivered over mBus, which the camera handler also holds through setBus. It ends connecting
     * and enables the overlay removal and the exits that depend on cameraOpen.
     */
    @Subscribe
    public void OpenCameraCallBack(OpenCameraCallBackEvent event) {
        cameraOpen = true;
        isConnecting = false;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registering starts the USB callbacks; it is paired with unregister in onStop.
        mUSBMonitor.register();
        if (mUVCCameraView != null)
            mUVCCameraView.onResume();
    }

    @Override
    public void onStop() {
        Log.e("USB_CAMERA", "onStop");
        // The close is queued with no delay, while the view pause and the monitor unregister run
        // at once.
        queueEvent(new Runnable() {
            @Override
            public void run() {

                if (mCameraHandler != null) {
                    mCameraHandler.close();
                }
            }
        }, 0);

        if (mUVCCameraView != null) {
            mUVCCameraView.onPause();
        }

        mUSBMonitor.unregister();

        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Releases the handler and destroys the monitor, then cancels both timers so neither keeps
        // firing after destruction.
        if (mCameraHandler != null) {
            try {
                mCameraHandler.release();
                mCameraHandler = null;
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        if (mUSBMonitor != null) {
            mUSBMonitor.destroy();
            mUSBMonitor = null;
        }
        mUVCCameraView = null;
        if (hide_timer != null)
            hide_timer.cancel();
        if (recorderTimer != null)
            recorderTimer.cancel();
        mBus.unregister(this);
        super.onDestroy();
    }

    private void startPreview() {
        // Each call wraps the view's current SurfaceTexture in a new Surface and releases the
        // previous one, so repeated calls from onConnect and the watchdog keep only one Surface.
        final SurfaceTexture st = mUVCCameraView.getSurfaceTexture();
        if (mSurface != null)
            mSurface.release();
        mSurface = new Surface(st);
        mCameraHandler.startPreview(mSurface);
    }

    /**
     * Reads the stored teslong_filter table on every connect. It returns null when nothing
     * matches or reading throws. On a null match the logging line throws, the catch swallows it,
     * and null is still returned.
     */
    private DeviceFilterLX getUsbFilter(UsbDevice device) {
        try {
            Log.d("USBDevice", device.toString());
            Log.d("USBDevice", UsbDeviceFilter.matchesStoredFilter(device).toString());
            // The matcher runs twice, once for the log and once for the result.
            return UsbDeviceFilter.matchesStoredFilter(device);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;

    }

    private void setResolution(int position) {
        // Splits the stored comma list and picks an entry by index; the first substring that
        // matches decides. Example: for "640x480,1280x720", position 1 gives 1280x720. An entry
        // with none of 320, 480, 1280 or 1920 leaves the size unchanged. A position past the list
        // throws, and onConnect's catch takes it before the camera is opened.
        List<String> list = Arrays.asList(deviceFilterLX.getmResolution().split(","));
        if (list.get(position).contains("320")) {
            width = 320;
            height = 240;
        } else if (list.get(position).contains("480")) {
            width = 640;
            height = 480;
        } else if (list.get(position).contains("1280")) {
            width = 1280;
            height = 720;
        } else if (list.get(position).contains("1920")) {
            width = 1920;
            height = 1080;

        }

    }

    //*********语言设置
    private void initLanguage() {
        // Applies the stored language name at start; onCreate may override it with the intent's
        // language.
        SharedPreferences preferences = getSharedPreferences("language_sp", Context.MODE_PRIVATE);
        String name = preferences.getString("default_l_name", "");
        Util.setLanguage(this, name);
    }

    private void HideTimerStart() {
        // Uses a new Timer on each start. After 10 s, and then every 10 s, it sends
        // MSG_HIDE_BUTTONS. Recording cancels it, and stopping calls this again.
        hide_timer = new Timer();
        TimerTask hideTask = new TimerTask() {
            @Override
            public void run() {
                Util.handlerMessage(handler, MSG_HIDE_BUTTONS);
            }
        };
        hide_timer.schedule(hideTask, 1000 * 10, 1000 * 10);
    }

    /**
     * Formats milliseconds as mm:ss, with two-digit minutes under 10 minutes. Examples: 5500 gives
     * 00:05, 12000 gives 00:12, 75500 gives 01:15, and 700000 gives 11:40.
     */
    private String transTime(int record_second) {
        String showTime = "00:00";
        if (record_second < 10000) { //  小于10秒
            showTime = "00:0" + record_second / 1000;
        } else if (record_second < 1000 * 60) { // 大于10秒小于1分钟
            showTime = "00:" + record_second / 1000;
        } else if (record_second < 1000 * 60 * 10) {// 大于1分钟小于10分钟
            int minute = record_second / (1000 * 60);
            int second = record_second - (minute * 60 * 1000);
            String sharp_min = "0" + minute;
            String sharp_sec;
            if (second < 10000) {
                sharp_sec = "0" + second / 1000;
            } else {
                sharp_sec = second / 1000 + "";
            }
            showTime = sharp_min + ":" + sharp_sec;
        } else { // 大于10分钟
            int minute = record_second / (1000 * 60);
            int second = record_second - (minute * 60 * 1000);
            String sharp_min = minute + "";
            String sharp_sec;
            if (second < 10000) {
                sharp_sec = "0" + second / 1000;
            } else {
                sharp_sec = second / 1000 + "";
            }
            showTime = sharp_min + ":" + sharp_sec;
        }
        return showTime;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Any touch brings the buttons back until the next hide tick.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {//显示按钮
            bt_wrap.setVisibility(View.VISIBLE);

        }
        // getAction keeps the pointer index bits, so these two constants match a pointer going up
        // as the first or the second finger.
        if (event.getAction() == MotionEvent.ACTION_POINTER_UP || event.getAction() == MotionEvent.ACTION_POINTER_2_UP) {
            touchbool = true;
        }
        //双指缩放及旋转
        if (event.getPointerCount() >= 2) {//多个触点
            if (event.getAction() == MotionEvent.ACTION_MOVE) {

                // The baseline is taken once per two-finger gesture, so the scale is measured from
                // the gesture's start.
                if (touchbool) {
                    prelength = spacing(event);
                    predegree = atan(event);//返回角度
                    touchbool = false;

                }
                length = spacing(event);
                ndegree = atan(event);
                if ((length - prelength) != 0.0f) {
                    // Example: a baseline of 200 px and a current 250 px give 1 + 50/250 * 0.1 =
                    // 1.02; pinching in gives less than 1.
                    mUVCCameraView.setScalerate(1 + (length - prelength) / length * 0.1f);

                }
                // A turn of more than 30 degrees from the baseline rotates the view 90 degrees
                // that way and makes the current angle the new baseline.
                if (Math.abs(ndegree - predegree) > 30) {
                    if (ndegree - predegree > 0) {
                        mUVCCameraView.Rotation(90);
                    } else {
                        mUVCCameraView.Rotation(-90);
                    }
                    predegree = ndegree;
                }


            }
        }
        // The detector sees every event, so flings rotate the view too; its result is returned.
        return detector.onTouchEvent(event);
    }

    //返回两个触屏的距离
    private float spacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }


    /**
     * Angle in degrees, from 0 to 90, of the line through the first two fingers against the x
     * axis, with direction ignored; equal x gives 90. Example: dx 100 and dy 100 give 45.
     */
    private double atan(MotionEvent event) {
        if (event.getX(0) == event.getX(1)) {
            return 90;
        } else {
            return Math.atan(Math.abs((event.getY(0) - event.getY(1)) / (event.getX(0) - event.getX(1)))) * 180 / Math.PI;
        }
    }

    /**
     * Loads the filter list from R.xml.device_filter and applies it to the monitor; a failure is
     * only logged.
     */
    public void updateDevices() {
        try {
            filter = DeviceFilter.getDeviceFilters(this, R.xml.device_filter);
            mUSBMonitor.setDeviceFilter(filter);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Returns false for every key, Back included, without calling super.
        if (keyCode == KeyEvent.KEYCODE_BACK) { // 监听按下键
            try {
                Intent intent = new Intent(USBPlayActivityFor18.this, MainActivity.class);
                startActivity(intent);
                finish();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return false;
    }

    //是否竖屏
    public static boolean isScreenOriatationPortrait(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    @OnClick({R.id.photo, R.id.recorder, R.id.rotate})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.photo:// 拍照的按钮
                try {
                    // A photo needs mounted external storage and write permission; otherwise a
                    // toast or the permission dialog stops it, and the capture runs only on an
                    // opened camera.
                    boolean sdCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);   //判断sd卡是否存在
                    if (!sdCardExist) {
                        Toast.makeText(getApplicationContext(), R.string.save_pic_no_cdcard, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (!PermissionCheck.hasWriteExternalStorage(this)) {
                        checkPermission(getString(R.string.PermissionWrite));
                        return;
                    }

                    if (mCameraHandler.isOpened()) {
                        mCameraHandler.captureStill();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                break;
            case R.id.recorder://录像的按钮
                // Nothing happens unless the camera is open; write and audio permission are both
                // required even when hasAudio is false.
                if (mCameraHandler.isOpened()) {
                    if (!PermissionCheck.hasWriteExternalStorage(this)) {
                        checkPermission(getString(R.string.PermissionWrite));
                        return;
                    }
                    if (!PermissionCheck.hasAudio(this)) {
                        checkPermission(getString(R.string.PermissionAudio));
                        return;
                    }
                    if (!mCameraHandler.isRecording()) {//开始录像
                        mCameraHandler.startRecording();
                        // Resets the counter and shows the icon matching hasAudio before the 500
                        // ms blink timer starts.
                        record_second = 0;
                        record_wrap.setVisibility(View.VISIBLE);//录像时显示录像标志
                        if (hasAudio) {
                            imgHasaudio.setVisibility(View.VISIBLE);
                            imgNoaudio.setVisibility(View.GONE);
                        } else {
                            imgHasaudio.setVisibility(View.GONE);
                            imgNoaudio.setVisibility(View.VISIBLE);
                        }
                        Toast.makeText(getApplicationContext(), R.string.start_record, Toast.LENGTH_SHORT).show();
                        recorderTask = new TimerTask() {
                            @Override
                            public void run() {
                                record_second += 500;
                                Util.handlerMessage(handler, MSG_TOGGLE_RECORDER);
                            }
                        };
                        recorderTimer = new Timer();
                        recorderTimer.schedule(recorderTask, 500, 500);
                        // The hide timer is stopped so the buttons stay visible while recording.
                        hide_timer.cancel();
                        bt_wrap.setVisibility(View.VISIBLE);//显示按钮
                    } else {//停止录像
                        mCameraHandler.stopRecording();
                        // Stopping cancels the blink timer, resets the time text and restarts the
                        // hide cycle.
                        recorderTimer.cancel();
                        hide_timer.cancel();
                        record_wrap.setVisibility(View.GONE);
                        recordTime.setText("00:00");
                        HideTimerStart();
                        Toast.makeText(getApplicationContext(), R.string.video_create, Toast.LENGTH_SHORT).show();
                        // After 3.5 s the record button is shown again, since the blinking may
                        // have left it invisible.
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                Toast.makeText(getApplicationContext(), R.string.end_record, Toast.LENGTH_SHORT).show();
                                //录制完毕视频了，才可以显示录制按钮
                                bt_recorder.setVisibility(View.VISIBLE);
                            }
                        }, 3500);

                    }
                }
                break;
            case R.id.rotate:
                // Cycles 0, 90, 180, 270. This is kept apart from the fling angle in flingRotation.
                int rota = rotation;
                rota = rota + 90;
                if (rota == 360) {
                    rota = 0;
                }
                rotation = rota;
                mUVCCameraView.Rotation(90); // Rotation adds to the view's angle: one step a tap
                break;
        }
    }

    /**
     * 提示缺少权限,可跳转到系统设置
     */
    public void checkPermission(String text) {
        // The negative button opens the system settings screen and the positive one only
        // dismisses; their labels come from btn_yes and cancel.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.PermissionTitle);
        builder.setMessage(text);
        builder.setNegativeButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                Intent intent = new Intent("android.settings.SETTINGS");
                startActivity(intent);
            }
        });
        builder.setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

}
