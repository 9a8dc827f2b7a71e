/*
 * Plays a camera's MJPEG stream in a full-screen view and overlays snapshot, recording, zoom and
 * rotation controls on it. onCreate reads the stream URL and camera name from the intent, points
 * the MjpegView at the URL, and polls every 100 ms for a first frame to hand to VideoClass. Timer
 * threads never touch views; they post codes to the UI-thread handler, which shows or hides views
 * and dialogs. A recording pairs a half-second clock timer with a frame-feeding timer that copies
 * the current bitmap into VideoClass, and video_cancel stops both. Flings and two-finger twists
 * rotate the view by 90 degrees, and pinches change its scale.
 */
package com.evnotor.camera;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evnotor.camera.base.BaseActivity;
import com.evnotor.camera.record.MjpegView;
import com.evnotor.camera.record.MjpegViewListener;
import com.evnotor.camera.record.VideoClass;
import com.evnotor.camera.util.Util;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Shows the live MJPEG stream of a camera and offers snapshot, recording, zoom and rotation.
 */
public class PlayActivity extends BaseActivity {
    /**
     * EXTRA: stream url and camera name passed into the intent.
     */
    public static final String INTENT_EXTRA_URL = "INTENT_EXTRA_URL";
    public static final String INTENT_EXTRA_NAME = "INTENT_EXTRA_NAME";
    private MjpegView mjpegView;                              //显示视频的view类
    private RelativeLayout relativeLayout;
    private RelativeLayout bt_wrap;
    private ImageButton bt_photo;
    private ImageButton bt_recorder;
    private FrameLayout frameLayout;
    private GestureDetector detector;
    /**
     * Finger distance in pixels for a pinch, now and at the pinch start; prelength is captured on
     * the first two-finger move after touchbool is set.
     */
    private float length;
    private float prelength;
    /**
     * Angle in degrees, from 0 to 90, of the line between the first two pointers, now and at the
     * last applied rotation.
     */
    private double ndegree;
    private double predegree;
    private VideoClass videoClass;
    /**
     * Polls for the first decoded frame; its own task cancels it once a frame arrives or after 99
     * polls.
     */
    private Timer timer;
    LinearLayout record_wrap;
    TextView recordTime;
    ImageView recordDot;
    /**
     * Recording clock: ticks every 500 ms while recording, advancing record_second and posting
     * message 3.
     */
    public Timer recorderTimer;
    /**
     * Copies frames into videoClass while recording; it is created on PushBtThread, not on the UI
     * thread.
     */
    public Timer Pbtimer;
    /**
     * Posts message 4 every 10 s to hide the button bar; each HideTimerStart call replaces it.
     */
    public Timer hide_timer;
    private MjpegViewListener listener;
    private PowerManager.WakeLock mWakeLock;                    //电源唤醒锁
    private String url;                                         //上端传来的url
    private ProgressBar pb;
    String camera_name;
    private String name;
    SharedPreferences camera_list;
    private final String mediaPath = "/WiFi-Evnotor/";
    String ssid;
    int width;
    int height;
    Process ffmpegProcess = null;
    Button btn_increase, btn_decrease;
    /**
     * Elapsed recording time in milliseconds, despite the name; it rises by 500 per tick and is
     * formatted by transTime.
     */
    int record_second = 0;
    ImageView imgNoaudio, imgHasaudio;
    public Timer checkWifiTimer = new Timer();
    /**
     * Set from the hasAudio extra; it picks which audio icon blinks and is passed to VideoClass.
     */
    private boolean hasAudio;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_play);
        sendAppViewTracker("PlayActivity");
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        initLanguage();
        // A fling faster than 200 px/s on either axis rotates +90 if it moves more than 100 px
        // right or down, else -90 if it moves more than 100 px left or up. The first test wins, so
        // a fling 150 px right and 150 px up rotates +90.
        detector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                                   float velocityY) {
                if (Math.abs(velocityX) > 200 || Math.abs(velocityY) > 200)
                    if ((e2.getX(0) - e1.getX(0)) > 100 || (e2.getY(0) - e1.getY(0)) > 100)
                        mjpegView.rotate(90);
                    else if ((e2.getX(0) - e1.getX(0)) < -100 || (e2.getY(0) - e1.getY(0)) < -100)
                        mjpegView.rotate(-90);
                return super.onFling(e1, e2, velocityX, velocityY);
            }
        });

        imgNoaudio = (ImageView) findViewById(R.id.noaudio);
        imgHasaudio = (ImageView) findViewById(R.id.hasaudio);
        camera_list = getSharedPreferences("cameras_list", Context.MODE_PRIVATE);
        bt_photo = (ImageButton) findViewById(R.id.photo);
        bt_recorder = (ImageButton) findViewById(R.id.recorder);
        pb = (ProgressBar) findViewById(R.id.progressBar);
        listener = new MjpegViewListener();   //创建mjpegView显示监听类
        mjpegView = new MjpegView(this, listener);
        mjpegView.setDisplayMode(MjpegView.SIZE_BEST_FIT);
        mjpegView.setOverlayBackgroundColor(Color.BLACK);
        record_wrap = (LinearLayout) findViewById(R.id.record_wrap);
        relativeLayout = (RelativeLayout) findViewById(R.id.relativeLayout);
        // Alpha 210 of 255 leaves the control panel background slightly see-through over the
        // video.
        relativeLayout.getBackground().setAlpha(210);
        bt_wrap = (RelativeLayout) findViewById(R.id.bt_wrap);
        recordTime = (TextView) findViewById(R.id.record_time);
        recordDot = (ImageView) findViewById(R.id.record_dot);
        RelativeLayout recordLayout = (RelativeLayout) findViewById(R.id.recorderLayout);
        frameLayout = (FrameLayout) findViewById(R.id.frameLayout);   //实例化FrameLayout
        frameLayout.addView(mjpegView); //添加mjpegView组件到fremeLayout的上一层
        // addView put the stream view last and so on top; without this the control panel would be
        // hidden behind the video.
        frameLayout.bringChildToFront(relativeLayout);  //将控制主窗口置于其父组件z轴顶层

        Intent intent = getIntent();  //获取跳转来的Intent内容
        // Streaming and the first-frame poll are set up only when both the URL and the name extras
        // are present.
        if (intent != null
                && intent.hasExtra(INTENT_EXTRA_URL)
                && intent.hasExtra(INTENT_EXTRA_NAME)) {
            url = intent.getStringExtra(INTENT_EXTRA_URL);   //获取上端传来的url
            camera_name = intent.getStringExtra(INTENT_EXTRA_NAME);
            // SSID saved for this camera under its name plus "_ssid" in cameras_list, or an empty
            // string when none is stored.
            ssid = camera_list.getString(camera_name + "_ssid", "");
            Log.e("Camera", "ssid=" + ssid);
            // Spaces become hyphens, e.g. "Front Cam" gives "Front-Cam".
            name = camera_name.replace(" ", "-");
            hasAudio = intent.getBooleanExtra("hasAudio", false);
            // The intent's language replaces the stored one that initLanguage applied earlier in
            // onCreate.
            String lang = intent.getStringExtra("language");
            Util.setLanguage(this,lang);
            videoClass = new VideoClass(mediaPath, hasAudio);
            mjpegView.setSource(url);             //传递url
            HideTimerStart();
            timer = new Timer();//new一个timer
            // Runs on the timer thread, so results reach views through handler. A frame seeds
            // VideoClass and sends 1. If the 99th poll, about 9.8 s after the first at time 0,
            // still finds none, the task sends 2 and stops.
            TimerTask task = new TimerTask() {
                // Poll count, kept in the task object across runs.
                int count = 0;

                @Override
                public void run() {
                    count = count + 1;
                    Message msg = new Message();
                    Bitmap bitmap = mjpegView.getBitmap();
                    if (bitmap != null) {
                        videoClass.FirsGetBm(bitmap);
                        timer.cancel();// 取消
                        msg.what = 1;
                        handler.sendMessage(msg);
                    } else if (count == 99) {
                        Log.e("Camera", "cancel");
                        timer.cancel();// 取消
                        msg.what = 2;
                        handler.sendMessage(msg);
                    }
                }
            };
            timer.schedule(task, 0, 100); // 每一百毫秒检查一次是否已收到图片
        }

        // The current frame is copied into videoClass before the screenshot is asked for. Results
        // 1 and 3 each get their own message, and any other value shows the wait message.
        OnClickListener photoListener = new OnClickListener() {
            public void onClick(View v) {
                videoClass.setBm(mjpegView.getBitmap());
                int result = videoClass.GetScreenShot();
                switch (result) {
                    case 1:
                        Toast.makeText(getApplicationContext(),
                                R.string.save_successful, Toast.LENGTH_SHORT).show();
                        break;
                    case 3:
                        Toast.makeText(getApplicationContext(), R.string.save_pic_no_cdcard,
                                Toast.LENGTH_SHORT).show();
                        break;
                    default:
                        Toast.makeText(getApplicationContext(), R.string.wait,
                                Toast.LENGTH_SHORT).show();
                        break;
                }
            }
        };
        bt_photo.setOnClickListener(photoListener);
        // One listener serves both the record button and the whole recorder layout: when not
        // recording it tries to start, otherwise it stops.
        OnClickListener recorderListener = new OnClickListener() {
            public void onClick(View v) {
                if (!videoClass.record_status()) {
                    int result = videoClass.RecordStart();
                    switch (result) {
                        // 4 means recording began: reset the clock, show the recording strip with
                        // the icon that matches hasAudio, and start the clock timer.
                        case 4:
                            record_second = 0;
                            record_wrap.setVisibility(View.VISIBLE);
                            if (hasAudio) {
                                imgHasaudio.setVisibility(View.VISIBLE);
                                imgNoaudio.setVisibility(View.GONE);
                            } else {
                                imgHasaudio.setVisibility(View.GONE);
                                imgNoaudio.setVisibility(View.VISIBLE);
                            }
                            Toast.makeText(getApplicationContext(),
                                    R.string.start_record, Toast.LENGTH_SHORT)
                                    .show();
                            TimerTask recorder_task = new TimerTask() {
                                @Override
                                public void run() {

                                    // Two ticks per second, so transTime's seconds advance once a
                                    // second while the dot blinks each tick.
                                    record_second = record_second + 500;
                                    Message msg = new Message();
                                    msg.what = 3;
                                    handler.sendMessage(msg);
                                }
                            };
                            recorderTimer = new Timer();
                            // The first tick comes after 500 ms, so the display first updates half
                            // a second in.
                            recorderTimer.schedule(recorder_task, 500, 500);
                            // Stopping auto-hide keeps the controls on screen while recording; the
                            // stop branch restarts it with HideTimerStart.
                            hide_timer.cancel();
                            bt_wrap.setVisibility(View.VISIBLE);
                            // Frame feeding starts on a separate thread, which creates Pbtimer.
                            new PushBtThread().start();
                            break;
                        case 6:
                            Toast.makeText(getApplicationContext(),
                                    R.string.save_video_no_cdcard,
                                    Toast.LENGTH_SHORT).show();
                            break;
                        default:
                            Toast.makeText(getApplicationContext(),
                                    R.string.wait, Toast.LENGTH_SHORT).show();
                            break;
                    }
                } else {
                    // video_cancel ends the timers and the recording; then the strip is reset and
                    // auto-hide starts again.
                    video_cancel();
                    record_wrap.setVisibility(View.GONE);
                    recordTime.setText("00:00");
                    HideTimerStart();
                    Toast.makeText(getApplicationContext(),
                            R.string.video_create, Toast.LENGTH_SHORT)
                            .show();

                    // Created on the UI thread, so the end-of-record toast and the button reveal
                    // run there 3.5 s later.
                    Handler mhandle = new Handler();
                    mhandle.postDelayed(new Runnable() {
                        public void run() {
                            Toast.makeText(getApplicationContext(),
                                    R.string.end_record, Toast.LENGTH_SHORT).show();
                            bt_recorder.setVisibility(View.VISIBLE);
                        }
                    }, 3500);
                }
            }
        };
        bt_recorder.setOnClickListener(recorderListener);
        recordLayout.setOnClickListener(recorderListener);

        // The names are crossed: height takes the screen width constant and width takes the screen
        // height.
        height = Util.SCREENWIDTH;
        width = Util.SCREENHEIGHT;
        btn_increase = (Button) findViewById(R.id.btn_increase);
        btn_decrease = (Button) findViewById(R.id.btn_decrease);
    }

    /**
     * Zoom button handler: increase passes 0.8 and decrease passes 1.2 to setScalerate, and any
     * other view id is ignored.
     */
    public void scale(View view) {
        switch (view.getId()) {
            case R.id.btn_increase:
                mjpegView.setScalerate(0.8f);
                break;
            case R.id.btn_decrease:
                mjpegView.setScalerate(1.2f);
                break;
        }
    }

    /**
     * Created on the main thread with the activity, so timer tasks post here to change views. 1
     * hides the spinner, 2 shows the no-frame dialog, 3 is a recording tick, 4 hides the buttons,
     * and 5 cancels checkWifiTimer and shows the same dialog.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    pb.setVisibility(View.INVISIBLE);
                    break;
                case 2:
                    AlertDialog.Builder bl;
                    bl = new AlertDialog.Builder(PlayActivity.this).setTitle(R.string.error).setMessage(R.string.not_connect_wifi_camera);
                    bl.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // finish is called before startActivity; the launch still goes out
                            // from the finishing activity.
                            Intent intent = new Intent(PlayActivity.this, MainActivity.class);
                            finish();
                            startActivity(intent);
                        }
                    }).create();
                    bl.show();
                    break;
                case 3:
                    recordTime.setText(transTime(record_second));

                    // Visibility flips every tick, so the dot and the audio icon blink with a
                    // one-second period.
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
                    // The record button blinks in step with the dot while recording.
                    if (bt_recorder.isShown()) {
                        bt_recorder.setVisibility(View.INVISIBLE);
                    } else {
                        bt_recorder.setVisibility(View.VISIBLE);
                    }
                    break;
                case 4:
                    bt_wrap.setVisibility(View.INVISIBLE);
                    break;
                case 5:
                    checkWifiTimer.cancel();
                    Log.e("Camera", "checkWifiTimer");
                    AlertDialog.Builder builder = new AlertDialog.Builder(PlayActivity.this).setTitle(R.string.error).setMessage(R.string.not_connect_wifi_camera);
                    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            timer.cancel();
                            Intent intent = new Intent(PlayActivity.this, MainActivity.class);
                            // Unlike the dialog in case 2, this path passes the camera name back
                            // to MainActivity.
                            intent.putExtra("camera_name", camera_name);
                            finish();
                            startActivity(intent);
                        }
                    }).create();
                    builder.show();
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Applies the language stored under default_l_name in language_sp, or an empty string when
     * none is stored.
     */
    private void initLanguage() {
        SharedPreferences languageSP = getSharedPreferences("language_sp", Context.MODE_PRIVATE);
        String language = languageSP.getString("default_l_name", "");
        Util.setLanguage(PlayActivity.this, language);
    }

    /**
     * A fresh Timer is built each call because a cancelled java.util.Timer cannot be scheduled
     * again. The first hide comes after 10 s, then every 10 s.
     */
    private void HideTimerStart() {
        hide_timer = new Timer();
        TimerTask hide_task = new TimerTask() {
            @Override
            public void run() {
                Message msg = new Message();
                msg.what = 4;
                handler.sendMessage(msg);
            }
        };
        hide_timer.schedule(hide_task, 10000, 10000);
    }

    /**
     * Stops the clock, auto-hide and frame-feeding timers, then ends the recording, so feeding is
     * halted before RecordEnd. It needs a recording to have been started, since recorderTimer and
     * Pbtimer are created then.
     */
    public void video_cancel() {
        recorderTimer.cancel();
        hide_timer.cancel();
        Pbtimer.cancel();
        videoClass.RecordEnd();
    }

    /**
     * The thread only schedules Pbtimer and exits. Frames are copied on the timer thread after 100
     * ms, then every 1000 / GetZhen() ms; for example, 10 gives a 100 ms period.
     */
    public class PushBtThread extends Thread {
        @Override
        public void run() {
            Pbtimer = new Timer();
            Pbtimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    videoClass.setBm(mjpegView.getBitmap());
                }
            }, 100, 1000 / videoClass.GetZhen());
        }
    }

    /**
     * Back cancels the first-frame poll and returns to MainActivity; other keys get no handling
     * here.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                timer.cancel();
                Intent intent = new Intent(PlayActivity.this, MainActivity.class);
                finish();
                startActivity(intent);
                break;
        }
        return false;
    }

    /**
     * True until a two-finger move captures the start distance and angle; a pointer-up sets it
     * again so the next pinch starts fresh.
     */
    private boolean touchbool = true;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Any touch-down shows the button bar again; the hide timer hides it later.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            bt_wrap.setVisibility(View.VISIBLE);
        }
        if (event.getAction() == MotionEvent.ACTION_POINTER_UP
                || event.getAction() == MotionEvent.ACTION_POINTER_2_UP) {
            touchbool = true;
        }
        if (event.getPointerCount() >= 2) {
            if (event.getAction() == MotionEvent.ACTION_MOVE) {
                if (touchbool) {
                    prelength = spacing(event);
                    predegree = atan(event);
                    touchbool = false;
                }
                length = spacing(event);
                ndegree = atan(event);
                if (length - prelength != 0) {
                    // The rate is 1 plus a tenth of the change relative to the pinch start, e.g.
                    // prelength 200 and length 250 give 1 + 0.1 * 50 / 250 = 1.02. prelength keeps
                    // its start value for the whole pinch.
                    mjpegView.setScalerate(1 + 0.1f * ((length - prelength) / length)); //缩放比例
                }
                // More than 30 degrees of change rotates by 90 and rebases predegree, so each
                // further 30-degree step can rotate again. atan gives only 0 to 90, so this
                // follows the slope of the finger line, not its full direction.
                if (Math.abs(ndegree - predegree) > 30) {
                    if ((ndegree - predegree) > 0) {
                        mjpegView.rotate(90);
                    } else {
                        mjpegView.rotate(-90);
                    }
                    predegree = ndegree;
                }
            }

        }
        // Every event also reaches the fling detector, and its result is returned.
        return detector.onTouchEvent(event);
    }


    /**
     * Straight-line distance between pointers 0 and 1; callers check first that at least two
     * pointers exist.
     */
    private float spacing(MotionEvent event) {

        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);

    }

    /**
     * Uses the absolute slope, so the result lies between 0 and 90 degrees against the horizontal,
     * e.g. dx 100 and dy 100 give 45.
     */
    private double atan(MotionEvent event) {
        if (event.getX(0) == event.getX(1)) {                  // 防止除数为0溢出
            return 90;
        }
        return Math.atan(Math.abs((event.getY(0) - event.getY(1)) / (event.getX(0) - event.getX(1)))) * 180 / Math.PI;
    }


    @Override
    public void onDestroy() {
        Log.e("Camera", "onDestroy");
        super.onDestroy();
        // A running recording is ended through AbruptExit rather than RecordEnd before the timers
        // are cancelled.
        if (videoClass.record_status())
            videoClass.AbruptExit();
        checkWifiTimer.cancel();
        timer.cancel();
        hide_timer.cancel();
    }

    @Override
    protected void onPause() {
        Log.e("Camera", "onPause");
        super.onPause();
        // Leaving the screen ends a running recording.
        if (videoClass.record_status()) {
            video_cancel();
            // The recording ends here, so its controls are put back as a stop tap does.
            record_wrap.setVisibility(View.GONE);
            recordTime.setText("00:00");
            bt_recorder.setVisibility(View.VISIBLE);
            // Restarted because video_cancel cancelled the hide timer.
            HideTimerStart();
        }
    }

    @Override
    public void onStop() {
        Log.e("Camera", "onStop");
        super.onStop();
        // Unlike onPause, this only stops the recording and leaves the recording controls as they
        // are.
        if (videoClass.record_status())
            video_cancel();
    }

    /**
     * Formats milliseconds as minutes:seconds, with the minute padded to two digits below ten
     * minutes and left unpadded above. E.g. 75500 gives minute 1, remainder 15500, so "01:15";
     * 605000 gives "10:05".
     */
    private String transTime(int time) {
        if (time < 10000) {
            return "00:0" + time / 1000;
        } else if (time < 60000) {
            return "00:" + time / 1000;
        } else if (time < 600000) {
            int minute = time / (60 * 1000);
            int second = time - (minute * 60 * 1000);
            if (second < 10000) {
                return "0" + minute + ":0" + second / 1000;
            } else {
                return "0" + minute + ":" + second / 1000;
            }
        } else {
            int minute = time / (60 * 1000);
            int second = time - (minute * 60 * 1000);
            if (second < 10000) {
                return minute + ":0" + second / 1000;
            } else {
                return minute + ":" + second / 1000;
            }
        }
    }

    /**
     * Direction button handler: up passes 180, down 0, left 90, right -90, and any other id 90,
     * each handed to MjpegView.rotate as is.
     */
    public void rotate(View view) {
        switch (view.getId()) {
            case R.id.btn_up:
                mjpegView.rotate(180);
                break;
            case R.id.btn_down:
                mjpegView.rotate(0);
                break;
            case R.id.btn_left:
                mjpegView.rotate(90);
                break;
            case R.id.btn_right:
                mjpegView.rotate(-90);
                break;
            default:
                mjpegView.rotate(90);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

}
