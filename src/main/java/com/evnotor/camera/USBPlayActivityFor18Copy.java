/*
 * Shows the live preview of a USB camera and lets the user rotate it, zoom it by pinching, take
 * stills and record video. On any failure it returns to MainActivity: when no device answers, when
 * the device cannot be opened, or when it goes away. onCreate reads the frame size and audio flag
 * from the intent, builds a UVCCameraHandler over the camera view and asks USBMonitor for
 * permission on the first matching device. The listener's onConnect then opens the handler and
 * starts preview. Timers and delayed runnables pass numbered codes through Util.handlerMessage to
 * the one Handler, which does the view work. A bus event sets cameraOpen, which the cover and
 * watchdog logic read.
 */
package com.evnotor.camera;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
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
import com.evnotor.camera.util.Util;
import com.evnotor.camera.widget.OpenCameraCallBackEvent;
import com.serenegiant.common.BaseActivity;
import com.serenegiant.usb.DeviceFilter;
import com.serenegiant.usb.USBMonitor;
import com.serenegiant.usbcameracommon.UVCCameraHandler;
import com.serenegiant.utils.PermissionCheck;
import com.serenegiant.widget.CameraViewInterface;
import com.squareup.otto.Subscribe;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class USBPlayActivityFor18Copy extends BaseActivity {

    private static final boolean DEBUG = true;
    private static final String TAG = "USB18";

    private static final int PREVIEW_MODE = 1;
    private USBMonitor mUSBMonitor;
    private List<DeviceFilter> filter;
    private AndroidBus mBus;
    /**
     * Static, so shared by every instance; onCreate fills width from the "height" extra and height
     * from the "width" extra.
     */
    static int width, height;
    /**
     * Set only by the bus subscriber and never reset; also read by the 10-second watchdog queued
     * in onCreate.
     */
    private boolean cameraOpen; //6讯息后若相机开启成功则关闭黑幕
    private GestureDetector detector;
    private UVCCameraHandler mCameraHandler;
    private CameraViewInterface mUVCCameraView;
    private Surface mSurface;
    /**
     * flingRotation accumulates fling steps of ±90; isDevice holds the "isCompanyC" extra, and 0
     * arms the 10-second jump to message 5.
     */
    private int isDevice,flingRotation;
    private TimerTask recorderTask;
    public Timer recorderTimer;
    /**
     * Static; decides which of the two audio icons blinks during recording.
     */
    private static boolean hasAudio;
    private Timer hide_timer;
    @BindView(R.id.hasaudio) ImageView imgHasaudio;
    @BindView(R.id.noaudio) ImageView imgNoaudio;
    @BindView(R.id.bgBlackF) TextView bgBlack;
    @BindView(R.id.progr) View pb;
    @BindView(R.id.record_wrap) LinearLayout record_wrap;
    @BindView(R.id.record_time) TextView recordTime;
    @BindView(R.id.record_dot) ImageView recordDot;
    @BindView(R.id.bt_wrap) RelativeLayout bt_wrap;
    @BindView(R.id.relativeLayout) RelativeLayout relativeLayout;
    @BindView(R.id.rotate) ImageButton rotate;
    @BindView(R.id.photo) ImageButton bt_photo;
    @BindView(R.id.recorder) ImageButton bt_recorder;
    private String language;
    private int rotation = 0;
    /**
     * Called by message 6 only when cameraOpen is set, and by message 7 unconditionally.
     */
    private void removeBlack() {
        pb.setVisibility(View.GONE);
        bgBlack.setVisibility(View.GONE);
    }

    /**
     * Elapsed recording time in milliseconds: the recorder task adds 500 per tick and transTime
     * divides by 1000.
     */
    int record_second = 0;
    /**
     * Built during field initialisation, so messages are handled on the looper of the thread that
     * creates the activity. Codes: 2 no camera in time, 4 hide controls, 5 leave with device info,
     * 3 recording tick, 6 and 7 lift the black cover.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 2: // 无设备
                    startActivity(new Intent(USBPlayActivityFor18Copy.this,MainActivity.class).putExtra("isNotDevice",2));
                    finish();
                    break;
                case 4: // 隐藏底部控制鈕
                    bt_wrap.setVisibility(View.INVISIBLE);
                    break;
                case 5:
                    try {
                        // mDevice is set only in onConnect; with vendor 1234 and product 42 this
                        // gives "vid:1234pid:42", with no separator, unlike the null text.
                        startActivity(new Intent(USBPlayActivityFor18Copy.this,MainActivity.class).putExtra("isNotDevice",1).putExtra("deviceInfo", mDevice != null ? "vid:" + mDevice.getVendorId() + "pid:" + mDevice.getProductId() : "vid:null--pid:null"));
                        finish();
                    } catch (Exception e) {
                        // Fallback if building the first intent throws; it sends only the null
                        // device text.
                        startActivity(new Intent(USBPlayActivityFor18Copy.this,MainActivity.class).putExtra("isNotDevice",1).putExtra("deviceInfo","vid:null--pid:null"));
                        finish();
                    }
                    break;
                case 3:
                    // One tick per 500 ms, so e.g. record_second 1500 shows "00:01".
                    recordTime.setText(transTime(record_second));
                    // Toggling on every 500 ms tick makes the dot and the audio icon blink with a
                    // one-second period.
                    if (recordDot.isShown()) {
                        recordDot.setVisibility(View.INVISIBLE);
                        if (hasAudio)
                            imgHasaudio.setVisibility(View.INVISIBLE);
                        else
                            imgNoaudio.setVisibility(View.INVISIBLE);
                    } else {
                        recordDot.setVisibility(View.VISIBLE);
                        if (hasAudio)
                            imgHasaudio.setVisibility(View.VISIBLE);
                        else
                            imgNoaudio.setVisibility(View.VISIBLE);
                    }
                    // The record button blinks in step with the dot; the stop branch makes it
                    // visible again later.
                    if (bt_recorder.isShown()) {
                        bt_recorder.setVisibility(View.INVISIBLE);
                    } else {
                        bt_recorder.setVisibility(View.VISIBLE);
                    }
                    break;
                case 6:
                    // Posted 1.5 s after onConnect; the cover stays if the open event has not
                    // arrived yet.
                    if (cameraOpen)
                        removeBlack();
                    break;
                case 7:
                    // Posted 3 s after onConnect; lifts the cover whether or not the open event
                    // came.
                    removeBlack();

                    break;
            }
            super.handleMessage(msg);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout and ButterKnife binding must come first, since the handler and listeners
        // touch bound views.
        setContentView(R.layout.activity_usbplayfor18);
        ButterKnife.bind(this);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        mBus = EvnotorApp.get(this).mBus;
        // Registered here and unregistered in onDestroy; the bus delivers OpenCameraCallBackEvent
        // to OpenCameraCallBack.
        mBus.register(this);
        // Any exception inside skips all later setup, so fields such as mCameraHandler or detector
        // can stay null.
        try {
            initLanguage();
            // The monitor must exist before updateDevices, which sets its filter and requests
            // permission through it.
            mUSBMonitor = new USBMonitor(this, mDeviceConnectListener);
            updateDevices();
            // With no extras, width becomes 640 and height 480, giving an aspect ratio of 640/480
            // ≈ 1.33.
            height = getIntent().getIntExtra("width", 480);
            width = getIntent().getIntExtra("height", 640);
            final View view = findViewById(R.id.camera_view);
            hasAudio = getIntent().getBooleanExtra("hasAudio", false);
            mUVCCameraView = (CameraViewInterface) view;
            mUVCCameraView.setAspectRatio((float) width / height);
            mCameraHandler = UVCCameraHandler.createHandler(this, mUVCCameraView, 2, width, height, PREVIEW_MODE);
            mCameraHandler.setBus(mBus);
            mCameraHandler.setAudio(hasAudio);
            isDevice = getIntent().getIntExtra("isCompanyC", 0);

            flingRotation = 0;
            // Flings rotate the view in 90-degree steps; onTouchEvent feeds every event to this
            // detector.
            detector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {

                public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,

                                       float velocityY) {
                    // Flings slower than 200 px/s on both axes are ignored.
                    if ((Math.abs(velocityX) > 200 || Math.abs(velocityY) > 200)) {

                        try {
                            // Resets to 0 at 360 or at 0 and below. For example, 270 plus a right
                            // swipe gives 360 and a +90 step, and the next fling starts again from
                            // 0.
                            if (flingRotation >= 360 || flingRotation <= 0) {
                                flingRotation = 0;
                            }
                            final int before = flingRotation;
                            // The right/down test runs first, so a diagonal with x +150 and y −150
                            // counts as +90.
                            if (e2.getX(0) - e1.getX(0) > 100
                                    || e2.getY(0) - e1.getY(0) > 100) { //向右滑或下滑
                                flingRotation = flingRotation + 90;
                            } else if (e2.getX(0) - e1.getX(0) < -100
                                    || e2.getY(0) - e1.getY(0) < -100) { //向左滑或上滑
                                flingRotation = flingRotation - 90;
                            }
                            // When neither axis moved more than 100 px, the difference is 0.
                            mUVCCameraView.Rotation(flingRotation - before); // the step: Rotation adds

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                    return super.onFling(e1, e2, velocityX, velocityY);
                }

            });
            // When the extra is absent or 0, message 5 is queued for 10 s later whatever happens
            // to the connection.
            if (isDevice == 0) {
                queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        Util.handlerMessage(handler, 5);
                    }
                }, 10000);
            }

            // The intent's language is applied after initLanguage, so it overrides the stored
            // preference.
            language = getIntent().getStringExtra("language");
            Util.setLanguage(this, language);
            HideTimerStart();
            // Watchdog: if no open event has set cameraOpen by then, message 2 sends the user back
            // to device selection.
            queueEvent(new Runnable() {
                @Override
                public void run() {
                    if (!cameraOpen)
                        Util.handlerMessage(handler, 2);//10秒没回应要求回到选择设备页
                }
            }, 10000);//10秒没回应要求回到选择设备页
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
    /**
     * The only writer of cameraOpen.
     */
    @Subscribe
    public void OpenCameraCallBack(OpenCameraCallBackEvent event) {
        cameraOpen = true;
    }


    @Override
    protected void onStart() {
        super.onStart();
        // Paired with unregister in onStop, so device callbacks arrive only while the activity is
        // started.
        mUSBMonitor.register();
        if (mUVCCameraView != null)
            mUVCCameraView.onResume();
    }

    @Override
    public void onStop() {
        Log.e(TAG, "onStop");
        // The close is queued with delay 0, while the view pause and monitor unregister below run
        // at once.
        queueEvent(new Runnable() {
            @Override
            public void run() {
                mCameraHandler.close();
            }
        }, 0);
        if (mUVCCameraView != null)
            mUVCCameraView.onPause();
        mUSBMonitor.unregister();
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Each resource is nulled after release so a second call skips it; the bus unregister
        // matches the register in onCreate.
        if (mCameraHandler != null) {
            mCameraHandler.release();
            mCameraHandler = null;
        }
        if (mUSBMonitor != null) {
            mUSBMonitor.destroy();
            mUSBMonitor = null;
        }
        mUVCCameraView = null;
        if (mSurface != null)
            mSurface.release();
        if (hide_timer != null)
            hide_timer.cancel();
        if (recorderTimer != null)
            recorderTimer.cancel();
        mBus.unregister(this);
        super.onDestroy();
    }

    /**
     * Releases any earlier Surface before wrapping the view's current SurfaceTexture, so a
     * reconnect does not keep two. onDestroy releases the last one.
     */
    private void startPreview() {
        final SurfaceTexture st = mUVCCameraView.getSurfaceTexture();
        if (mSurface != null)
            mSurface.release();
        mSurface = new Surface(st);
        mCameraHandler.startPreview(mSurface);
    }

    private void initLanguage() {
        String name = getSharedPreferences("language_sp", Context.MODE_PRIVATE).getString("default_l_name", "");
        Util.setLanguage(this, name);
    }

    /**
     * 每10秒隐藏底部控制鈕
     */
    private void HideTimerStart() {
        hide_timer = new Timer();
        TimerTask hideTask = new TimerTask() {
            @Override
            public void run() {
                Util.handlerMessage(handler, 4);
            }
        };
        hide_timer.schedule(hideTask, 10000, 10000);
    }

    /**
     * Takes milliseconds and returns mm:ss with whole seconds. 9,500 → "00:09", 65,000 → minute 1,
     * second 5,000 → "01:05", 725,000 → "12:05".
     */
    private String transTime(int time) {
        String strRecordTime = "";
        int minute, second;
        if (time < 10 * 1000) {
            strRecordTime = "00:0" + time / 1000;
        } else if (time < 60 * 1000) {
            strRecordTime = "00:" + time / 1000;
        } else if (time < 600 * 1000) {
            minute = time / (60 * 1000);
            second = time - (minute * 60 * 1000);
            if (second < 10 * 1000) {
                strRecordTime = "0" + minute + ":0" + second / 1000;
            } else {
                strRecordTime = "0" + minute + ":" + second / 1000;
            }
        } else {
            // From 600,000 ms the minutes have two or more digits, so no leading zero is added.
            minute = time / (60 * 1000);
            second = time - (minute * 60 * 1000);
            if (second < 10 * 1000) {
                strRecordTime = minute + ":0" + second / 1000;
            } else {
                strRecordTime = minute + ":" + second / 1000;
            }
        }

        return strRecordTime;

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        //获得手指触屏的行为


        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // Any touch brings back the controls that message 4 hides.
            bt_wrap.setVisibility(View.VISIBLE);
        }
        // getAction() keeps the pointer index in its high byte, so ACTION_POINTER_UP alone matches
        // only the first finger; ACTION_POINTER_2_UP is ACTION_POINTER_UP with index 1 (6 | 1 << 8), so lifting
        // either finger re-arms the baseline.
        if (event.getAction() == MotionEvent.ACTION_POINTER_UP || event.getAction() == MotionEvent.ACTION_POINTER_2_UP) {
            // Marks that the two-finger baseline must be taken again on the next move.
            touchbool = true;
        }
        // Two-finger move: pinch scales and twisting past 30 degrees rotates by 90.
        if (event.getPointerCount() >= 2 && event.getAction() == MotionEvent.ACTION_MOVE) { //多点触摸
            // Baseline taken once per gesture: at the first move, or after a finger lifts.
            if (touchbool) {
                prelength = spacing(event);
                predegree = atan(event);
                touchbool = false;
            }

            length = spacing(event);
            ndegree = atan(event);
            if (length - prelength != 0) {
                // prelength is not updated here, so each move compares against the baseline; 200 →
                // 250 px gives (50/250)·0.1+1 = 1.02.
                mUVCCameraView.setScalerate(((length - prelength) / length) * 0.1f + 1);
            }

            // predegree moves to the new angle after each step, so another 30 degrees is needed
            // for the next 90-degree turn.
            if (Math.abs(ndegree - predegree) > 30) {
                if (ndegree - predegree > 0) {
                    mUVCCameraView.Rotation(90);
                } else {
                    mUVCCameraView.Rotation(-90);
                }
                predegree = ndegree;
            }
        }
        // The return value comes from the fling detector, not from the pinch handling.
        return detector.onTouchEvent(event); //将手指触屏的行为派发给 detector
    }

    private float length, prelength;
    private boolean touchbool = true;
    private double predegree, ndegree;

    /**
     * 得到触摸两点距离
     *
     * @return 距离
     */
    private float spacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y); //计算两个触屏点之间的距离
    }

    /**
     * 两点旋转角度
     */
    private double atan(MotionEvent event) {
        double dx = event.getX(0) - event.getX(1);
        double dy = event.getY(0) - event.getY(1);
        if (event.getX(0) == event.getX(1)) {
            return 90;
        } else {
            return Math
                    .abs(Math.atan(Math.abs(dy / dx)) * 180 / Math.PI);
        }
    }


    /**
     * Loads the filters from device_filter.xml and requests permission for the first matching
     * device. With an empty list, get(0) throws, the catch prints it, and nothing is requested.
     */
    public void updateDevices() {
        try {
            filter = DeviceFilter
                    .getDeviceFilters(USBPlayActivityFor18Copy.this, R.xml.device_filter);
            mUSBMonitor.setDeviceFilter(filter);
            List<UsbDevice> list = mUSBMonitor.getDeviceList(filter);
            mUSBMonitor.requestPermission(list.get(0));

        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back always goes to MainActivity; false is returned for every key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            try {
                startActivity(new Intent(USBPlayActivityFor18Copy.this,MainActivity.class));
                finish();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        return false;
    }

    /**
     * Read by message 5 to report vendor and product ids.
     */
    private UsbDevice mDevice = null;
    private final USBMonitor.OnDeviceConnectListener mDeviceConnectListener = new USBMonitor.OnDeviceConnectListener() {
        @Override
        public void onAttach(final UsbDevice device) {

            try {
                // A newly attached device makes the activity re-run filtering and permission
                // request.
                updateDevices();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        @Override
        public void onConnect(final UsbDevice device, final USBMonitor.UsbControlBlock ctrlBlock, final boolean createNew) {
            try {
                // Opens the handler and starts preview, then queues the cover messages at 1.5 s
                // and 3 s.
                mCameraHandler.open(ctrlBlock);
                startPreview();
                queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        Util.handlerMessage(handler, 6);
                    }
                }, 1500);
                queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        Util.handlerMessage(handler, 7);
                    }
                }, 3000);
                // Assigned last, so if opening or preview throws, mDevice keeps its earlier value.
                mDevice = device;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        @Override
        public void onDisconnect(final UsbDevice device, final USBMonitor.UsbControlBlock ctrlBlock) {
            Log.v(TAG, "onDisconnect:");
            Util.ModeStyleToast(USBPlayActivityFor18Copy.this, "onDisconnect");
            Intent intent = new Intent(USBPlayActivityFor18Copy.this, MainActivity.class);
            startActivity(intent);
            finish();
            if (mCameraHandler != null) {
                mCameraHandler.close();
            }
        }

        @Override
        public void onDettach(final UsbDevice device) {
            Util.ModeStyleToast(USBPlayActivityFor18Copy.this, "onDettach");
            Intent intent = new Intent(USBPlayActivityFor18Copy.this, MainActivity.class);
            startActivity(intent);
            finish();
        }

        @Override
        public void onCancel(final UsbDevice device) {
        }
    };

    /**
     * True only for ORIENTATION_PORTRAIT; undefined or landscape gives false.
     */
    public static boolean isScreenOriatationPortrait(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    @OnClick({R.id.rotate, R.id.photo, R.id.recorder})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.rotate:
                // Cycles 0, 90, 180, 270, back to 0.
                rotation += 90;
                if (rotation == 360) {
                    rotation = 0;
                }
                mUVCCameraView.Rotation(90); // Rotation adds to the view's angle: one step a tap

                break;
            case R.id.photo:
                try {
                    // A photo needs mounted external storage and write permission; otherwise a
                    // toast or the settings dialog is shown.
                    if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                        Toast.makeText(getApplicationContext(), R.string.save_pic_no_cdcard, Toast.LENGTH_SHORT).show();
                    } else {
                        if (!PermissionCheck.hasWriteExternalStorage(this)) {
                            checkPermission(getString(R.string.PermissionWrite));
                        } else {
                            // Capture is skipped silently when the camera is not open.
                            if (mCameraHandler.isOpened()) {
                                mCameraHandler.captureStill();

                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                break;
            case R.id.recorder:
                // Recording requires an open camera, then write and audio permission, checked even
                // when hasAudio is false.
                if (mCameraHandler.isOpened()) {
                    if (!PermissionCheck.hasWriteExternalStorage(this)) {
                        checkPermission(getString(R.string.PermissionWrite));
                    } else if (!PermissionCheck.hasAudio(this)) {
                        checkPermission(getString(R.string.PermissionAudio));
                    } else {

                        if (!mCameraHandler.isRecording()) {
                            mCameraHandler.startRecording();
                            record_second = 0;
                            record_wrap.setVisibility(View.VISIBLE);
                            if (hasAudio) {
                                imgHasaudio.setVisibility(View.VISIBLE);
                                imgNoaudio.setVisibility(View.GONE);
                            } else {
                                imgHasaudio.setVisibility(View.GONE);
                                imgNoaudio.setVisibility(View.VISIBLE);
                            }
                            Toast.makeText(getApplicationContext(), R.string.start_record, Toast.LENGTH_SHORT).show();
                            // The first tick comes after 500 ms, then every 500 ms, each adding
                            // 500 to record_second.
                            recorderTask = new TimerTask() {
                                @Override
                                public void run() {
                                    record_second += 500;
                                    Util.handlerMessage(handler, 3);
                                }
                            };
                            recorderTimer = new Timer();
                            recorderTimer.schedule(recorderTask, 500, 500);
                            // Cancelling the hide timer keeps the controls visible for the whole
                            // recording.
                            hide_timer.cancel();
                            bt_wrap.setVisibility(View.VISIBLE);
                        } else {
                            mCameraHandler.stopRecording();
                            recorderTimer.cancel();
                            hide_timer.cancel();
                            record_wrap.setVisibility(View.GONE);
                            recordTime.setText("00:00");
                            // A fresh hide timer starts, since a cancelled Timer cannot be
                            // scheduled again.
                            HideTimerStart();
                            Toast.makeText(getApplicationContext(), R.string.video_create, Toast.LENGTH_SHORT).show();
                            // After 3.5 s the button is made visible, since the blinking may have
                            // left it hidden.
                            new Handler().postDelayed(new Runnable() {
                                public void run() {
                                    Toast.makeText(getApplicationContext(), R.string.end_record, Toast.LENGTH_SHORT).show();
                                    bt_recorder.setVisibility(View.VISIBLE);
                                }
                            }, 3500);
                        }
                    }
                }
                break;
        }
    }

    public void checkPermission(String text) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.PermissionTitle);
        builder.setMessage(text);
        // The btn_yes text sits on the negative button and opens system settings; the cancel text
        // on the positive button only dismisses.
        builder.setNegativeButton(R.string.btn_yes,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Intent intent = new Intent(android.provider.Settings.ACTION_SETTINGS);
                        startActivity(intent);
                    }
                });
        builder.setPositiveButton(R.string.cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.show();
    }
}
