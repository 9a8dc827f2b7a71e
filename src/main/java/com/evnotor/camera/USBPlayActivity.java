/*
 * Shows the live picture of a USB video camera full screen and lets the user take stills, record
 * clips, zoom and rotate the view. A USB monitor reports attach, connect and detach events. On
 * connect the camera is opened on a pool thread, its preview is drawn onto the texture view, and
 * each frame is copied into one shared bitmap that the first-frame timer, the photo button and the
 * recording push timer all hand to the recorder object. Several timers post numbered codes to one
 * main-thread handler, which clears the loading views, blinks the recording indicator, hides the
 * buttons, or returns to the main activity when no frame or no device appears in time.
 */
package com.evnotor.camera;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.hardware.usb.UsbDevice;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evnotor.camera.base.BaseActivity;
import com.evnotor.camera.record.USBVideoClass;
import com.evnotor.camera.util.Util;
import com.evnotor.camera.widget.UVCCameraTextureView;
import com.serenegiant.usb.DeviceFilter;
import com.serenegiant.usb.IFrameCallback;
import com.serenegiant.usb.USBMonitor;
import com.serenegiant.usb.UVCCamera;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class USBPlayActivity extends BaseActivity
{
    private static final int CORE_POOL_SIZE = 1;
    private static final int MAX_POOL_SIZE = 4;
    private static final int KEEP_ALIVE_TIME = 10;
    /**
     * Static, so all instances share it: one core thread, at most four, and extra threads end
     * after ten idle seconds. Because the queue is unbounded, the pool never grows past the core
     * thread, so camera opens queued here run one after another.
     */
    protected static final ThreadPoolExecutor EXECUTER
            = new ThreadPoolExecutor(CORE_POOL_SIZE, MAX_POOL_SIZE, KEEP_ALIVE_TIME, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

    private ImageView imgNoaudio;
    private ImageView imgHasaudio;
    private ImageButton bt_photo;
    private ImageButton bt_recorder;
    private USBVideoClass videoClass;

    private Bitmap bitmap;
    private GestureDetector detector;
    private UsbDevice device;
    private List<DeviceFilter> filter;
    /**
     * Set on the library's frame thread and polled by the first-frame timer on its own thread.
     */
    private boolean frameArrived;
    private USBMonitor mUSBMonitor;
    private UVCCamera mUVCCamera;

    private TextView recordTime;
    private ImageView recordDot;
    public static final String INTENT_EXTRA_NAME = "INTENT_EXTRA_NAME";
    private TextView bgBlack;
    private RelativeLayout bt_wrap;

    /**
     * timer polls for the first frame, hide_timer hides the button bar, timerCancel gives up when
     * no device comes, timerPB clears the loading views; each java.util.Timer runs its tasks on
     * its own thread.
     */
    private Timer timer;
    private Timer hide_timer;
    public Timer recorderTimer;
    private Timer timerCancel;
    private Timer timerPB;
    private Surface mPreviewSurface;
    private UsbDevice mDevice;
    private UVCCameraTextureView mUVCCameraView;
    private View pb;
    int width, height;
    Button btn_increase, btn_decrease;
    private LinearLayout record_wrap;
    /**
     * Read from the isCompanyC extra; only the value 0 starts the no-device timeout in onCreate.
     */
    private int isDevice;
    private boolean hasAudio;
    private Context otherAppsContext;
    /**
     * Passed to the recorder's constructor together with hasAudio.
     */
    private final String mediaPath = "/WiFi-Evnotor/";
    /*for record*/
    int record_second = 0;

    private int mType;
    /**
     * Pinch and twist state: touchbool stays true until the first two-finger move stores prelength
     * and predegree as the baseline, and becomes true again when a second pointer lifts.
     */
    private boolean touchbool = true;
    private float prelength;
    private float length;
    private double ndegree;
    private double predegree;
    private int rotation = 0;
    /**
     * Created inside PushBtThread when a recording starts and cancelled by video_cancel.
     */
    public Timer Pbtimer;
    /**
     * Created on the main thread, so every view change the timers request through these codes runs
     * there. Codes 1 and 6 clear the loading views, 2 and 5 return to the main activity, 3 ticks
     * the recording display and 4 hides the button bar.
     */
    private Handler handler = new Handler()
    {
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case 1:
                    pb.setVisibility(View.GONE);
                    bgBlack.setVisibility(View.GONE);
                    break;
                // The first frame failed or never came: stop the no-device timer so it cannot
                // start a second return, then leave for the main activity.
                case 2:
                    Toast.makeText(getApplicationContext(), R.string.Novideo, Toast.LENGTH_LONG).show();
                    if (timerCancel != null)
                    {
                        timerCancel.cancel();
                        timerCancel = null;
                    }
                    Intent intent = new Intent(USBPlayActivity.this,
                            MainActivity.class);
                    finish();
                    startActivity(intent);
                    break;
                // Posted every 500 ms while recording, so the dot, the audio icon and the record
                // button each flip on every tick and blink together, while the clock shows
                // record_second through transTime.
                case 3:
                    recordTime.setText(transTime(record_second));
                    if (recordDot.isShown())
                    {
                        recordDot.setVisibility(View.INVISIBLE);
                        if (hasAudio)
                            imgHasaudio.setVisibility(View.INVISIBLE);
                        else
                            imgNoaudio.setVisibility(View.INVISIBLE);

                    } else
                    {
                        recordDot.setVisibility(View.VISIBLE);
                        if (hasAudio)
                            imgHasaudio.setVisibility(View.VISIBLE);
                        else
                            imgNoaudio.setVisibility(View.VISIBLE);
                    }
                    if (bt_recorder.isShown())
                    {
                        bt_recorder.setVisibility(View.INVISIBLE);
                    } else
                    {
                        bt_recorder.setVisibility(View.VISIBLE);
                    }

                    break;
                // Posted by hide_timer every ten seconds; a touch down in onTouchEvent shows the
                // bar again.
                case 4:

                    bt_wrap.setVisibility(View.INVISIBLE);
                    break;
                // No device within the timeout: return to the main activity with isNotDevice set
                // to 1 and the vendor and product ids of the last connected device, or null
                // placeholders. The catch repeats the start with placeholders so the screen is
                // left even if building the first intent fails.
                case 5:

                    try
                    {
                        if (timerCancel != null)
                        {
                            timerCancel.cancel();
                            timerCancel = null;
                        }
                        Intent noDeviceIntent = new Intent(USBPlayActivity.this,
                                MainActivity.class);
                        noDeviceIntent.putExtra("isNotDevice", 1);
                        if (mDevice != null)
                        {
                            noDeviceIntent.putExtra("deviceInfo", "vid:" + mDevice.getVendorId() + "pid:" + mDevice.getProductId());
                        } else
                        {
                            noDeviceIntent.putExtra("deviceInfo", "vid:null--pid:null");
                        }
                        startActivity(noDeviceIntent);
                        finish();
                    } catch (Exception e)
                    {

                        e.printStackTrace();
                        Intent noDeviceIntent = new Intent(USBPlayActivity.this,
                                MainActivity.class);
                        noDeviceIntent.putExtra("isNotDevice", 1);
                        noDeviceIntent.putExtra("deviceInfo", "vid:null--pid:null");
                        startActivity(noDeviceIntent);
                        finish();
                    }
                    break;
                // Sent by timerPB on its third tick and by the first-frame timer at its 60th tick,
                // so the loading views clear even when no frame has arrived.
                case 6:
                    pb.setVisibility(View.GONE);
                    bgBlack.setVisibility(View.GONE);
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };
    private final USBMonitor.OnDeviceConnectListener mDeviceConnectListener = new USBMonitor.OnDeviceConnectListener()
    {
        @Override
        public void onAttach(final UsbDevice device)
        {
            // A newly attached device gets a fresh filter and permission request through
            // updateDevices.
            updateDevices();
        }

        @Override
        public void onConnect(final UsbDevice device, final USBMonitor.UsbControlBlock ctrlBlock, final boolean createNew)
        {
            try
            {
                // A camera left from an earlier connection is destroyed before the field is
                // replaced, so only one camera object is held.
                if (mUVCCamera != null)
                    mUVCCamera.destroy();

                mUVCCamera = new UVCCamera();
                // Opening and configuring run on the pool thread while this callback returns at
                // once; timerPB and mDevice are set before the open has finished.
                EXECUTER.execute(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        mUVCCamera.open(ctrlBlock);
                        try
                        {
                            // Asks for 640x480 with frame format 1 first and falls back to format
                            // 0. If both throw, the camera is destroyed and no preview starts, so
                            // no frame arrives and the first-frame timer later returns to the main
                            // activity.
                            mUVCCamera.setPreviewSize(640, 480, 1);
                        } catch (final IllegalArgumentException e)
                        {
                            try
                            {
                                mUVCCamera.setPreviewSize(640, 480, 0);
                            } catch (final IllegalArgumentException e1)
                            {
                                mUVCCamera.destroy();
                                return;
                            }
                        }
                        // Releases the surface of any earlier connection before wrapping the
                        // view's current texture; if the texture is not available yet, the preview
                        // display is set to null.
                        if (mPreviewSurface != null)
                        {
                            mPreviewSurface.release();
                            mPreviewSurface = null;

                        }
                        if (mUVCCamera != null)
                        {
                            final SurfaceTexture st = mUVCCameraView.getSurfaceTexture();
                            if (st != null)
                            {
                                mPreviewSurface = new Surface(st);
                            }
                            mUVCCamera.setPreviewDisplay(mPreviewSurface);
                            // Frames come back through mIFrameCallback in the pixel format the
                            // second argument selects; copyPixelsFromBuffer there needs at least
                            // as many bytes as the bitmap holds.
                            mUVCCamera.setFrameCallback(mIFrameCallback, 5);
                            mUVCCamera.startPreview();
                        }
                    }
                });
                // The task runs at once and then every second, so count reaches 3 about two
                // seconds after connect, when the timer stops itself and posts code 6.
                timerPB = new Timer();
                TimerTask task = new TimerTask()
                {
                    //超时次数
                    int count = 0;

                    @Override
                    public void run()
                    {
                        count++;
                        if (count == 3)
                        {
                            timerPB.cancel();
                            Util.handlerMessage(handler, 6);
                        }
                    }
                };
                timerPB.schedule(task, 0, 1000);
                // Kept so that code 5 can report its vendor and product ids.
                mDevice = device;
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        @Override
        public void onDisconnect(final UsbDevice device, final USBMonitor.UsbControlBlock ctrlBlock)
        {
            Util.ModeStyleToast(USBPlayActivity.this, "onDisconnect");
            // Closes the camera but keeps the object, which the next onConnect destroys before
            // creating a new one; the surface is released so that connect can wrap a fresh one.
            if (mUVCCamera != null)
            {
                mUVCCamera.close();
                if (mPreviewSurface != null)
                {
                    mPreviewSurface.release();
                    mPreviewSurface = null;
                }
            }

        }

        // Unplugging the camera stops the no-device timeout and returns to the main activity.
        @Override
        public void onDettach(final UsbDevice device)
        {
            Util.ModeStyleToast(USBPlayActivity.this, "onDettach");
            if (timerCancel != null)
            {
                timerCancel.cancel();
                timerCancel = null;
            }
            Intent intent = new Intent(USBPlayActivity.this,
                    MainActivity.class);
            finish();
            startActivity(intent);
        }

        @Override
        public void onCancel(final UsbDevice device)
        {

        }
    };

    /**
     * Called on a library thread for every frame while the preview runs.
     */
    private final IFrameCallback mIFrameCallback = new IFrameCallback()
    {
        @Override
        public void onFrame(ByteBuffer frame)
        {

            // Only the first frame changes the flag; the first-frame timer waits for it.
            if (!frameArrived)
            {
                frameArrived = true;
            }
            // clear sets position to zero and limit to capacity without erasing data, so the copy
            // reads the whole frame from the start.
            frame.clear();
            synchronized (bitmap)
            {
                bitmap.copyPixelsFromBuffer(frame);
            }
        }
    };

    /**
     * Builds the screen: monitor, views, the frame bitmap, a permission request for a camera
     * already plugged in, the gesture detector, the timers and the button listeners. Order
     * matters: mUSBMonitor must exist before updateDevices and mUVCCameraView before
     * setResolution. Everything sits in one try, so an exception part way leaves the later fields
     * unset.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_usbplay);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        Log.d("USB_PREVIEW", "Goto Preview page in USBPlayActivity");
        try
        {
            initLanguage();
            mUSBMonitor = new USBMonitor(this, mDeviceConnectListener);
            imgNoaudio = (ImageView) findViewById(R.id.noaudio);
            imgHasaudio = (ImageView) findViewById(R.id.hasaudio);
            bt_photo = (ImageButton) findViewById(R.id.photo);
            bt_recorder = (ImageButton) findViewById(R.id.recorder);
            pb = findViewById(R.id.progressBar);
            bgBlack = (TextView) findViewById(R.id.bgBlack);
            bgBlack.setVisibility(View.VISIBLE);
            record_wrap = (LinearLayout) findViewById(R.id.record_wrap);
            bt_wrap = (RelativeLayout) findViewById(R.id.bt_wrap);
            mUVCCameraView = (UVCCameraTextureView) findViewById(R.id.surface);
            frameArrived = false;
            // Bitmap size, 640 by 480 when the caller gives none; height also picks the aspect
            // ratio in setResolution.
            width = getIntent().getIntExtra("width", 640);
            height = getIntent().getIntExtra("height", 480);
            // One frame as the camera sends it: with the defaults a 640x480 RGB_565 bitmap of
            // 640*480*2 = 614400 bytes (a bitmap of swapped sides shears the rows). onFrame locks
            // on this object, so it must exist before any frame arrives and must not be
            // reassigned while frames are running.
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
            setResolution();
            isDevice = getIntent().getIntExtra("isCompanyC", 0);
            mType = getIntent().getIntExtra("Type", -1);
            // Uses mUSBMonitor created above; the monitor itself is registered only later, in
            // onResume.
            updateDevices();
            recordTime = (TextView) findViewById(R.id.record_time);
            recordDot = (ImageView) findViewById(R.id.record_dot);

            RelativeLayout recorderLayout = (RelativeLayout) findViewById(R.id.recorderLayout);
            // A fling faster than 200 px/s on either axis turns the view: a move of more than 100
            // px right or down gives 90, more than 100 px left or up gives -90. For example a
            // swipe from x 100 to x 300 at 500 px/s sets 90.
            detector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener()
            {
                @Override
                public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
                {
                    if (Math.abs(velocityX) > 200 || Math.abs(velocityY) > 200)
                    {
                        if (e2.getX(0) - e1.getX(0) > 100 || e2.getY(0) - e1.getY(0) > 100)
                        {
                            mUVCCameraView.setRotation(90);
                        } else if (e2.getX(0) - e1.getX(0) < -100 || e2.getY(0) - e1.getY(0) < -100)
                        {
                            mUVCCameraView.setRotation(-90);
                        }
                    }
                    return super.onFling(e1, e2, velocityX, velocityY);
                }
            });

            // Only when the isCompanyC extra was 0 or absent.
            if (isDevice == 0)
            {

                try
                {
                    // Ticks at once and then every second; the tenth tick, about nine seconds in,
                    // cancels the timer and posts code 5. Case 2, onDettach, the back key and case
                    // 5 cancel and null it first.
                    timerCancel = new Timer();
                    TimerTask noDeviceTask = new TimerTask()
                    {
                        //超时次数
                        int count = 0;

                        @Override
                        public void run()
                        {
                            count++;
                            if (count == 10)
                            {
                                timerCancel.cancel();
                                timerCancel = null;
                                Util.handlerMessage(handler, 5);
                            }
                        }
                    };
                    timerCancel.schedule(noDeviceTask, 0, 1000);
                } catch (Exception e)
                {

                    e.printStackTrace();
                }

            }

            Intent intent = getIntent();
            if (intent != null)
            {
                // hasAudio picks which audio icon shows and is passed to the recorder; the
                // language extra is applied after the saved one from initLanguage.
                hasAudio = intent.getBooleanExtra("hasAudio", false);
                Util.setLanguage(this, intent.getStringExtra("language"));

                videoClass = new USBVideoClass(mediaPath, hasAudio);
                // Starts hiding the button bar every ten seconds.
                HideTimerStart();
                timer = new Timer();
                // Polls every 100 ms. Once a frame has arrived, the bitmap goes to the recorder,
                // code 1 clears the loading views and polling stops; if that throws, code 2 leaves
                // the screen. Tick 60, about six seconds in, posts code 6 anyway, and tick 90,
                // about nine seconds in, posts code 2 to return to the main activity.
                TimerTask firstFrameTask = new TimerTask()
                {

                    int count = 0;

                    @Override
                    public void run()
                    {
                        count++;
                        try
                        {
                            if (frameArrived)
                            {
                                videoClass.FirsGetBm(bitmap);
                                Util.handlerMessage(handler, 1);
                                timer.cancel();
                            }
                        } catch (Exception e)
                        {
                            timer.cancel();
                            Util.handlerMessage(handler, 2);
                            e.printStackTrace();
                        }
                        if (count == 60)
                        {
                            Util.handlerMessage(handler, 6);
                        }
                        if (count == 90)
                        {
                            timer.cancel();
                            Util.handlerMessage(handler, 2);
                        }
                    }
                };
                timer.schedule(firstFrameTask, 0, 100);
            }

            //Photo button's function
            android.view.View.OnClickListener listenerPhoto = new android.view.View.OnClickListener()
            {
                @Override
                public void onClick(android.view.View v)
                {
                    // Hands the latest frame to the recorder; a result of 1 shows save_successful,
                    // 3 shows save_pic_no_cdcard and any other value the wait message.
                    videoClass.setBm(bitmap);
                    int result = videoClass.GetScreenShot();
                    switch (result)
                    {// not on sdcard
                        case 3:
                            Toast.makeText(getApplicationContext(), R.string.save_pic_no_cdcard, Toast.LENGTH_SHORT).show();
                            break;
                        case 1:
                            Toast.makeText(getApplicationContext(), R.string.save_successful, Toast.LENGTH_SHORT).show();
                            break;
                        default:
                            Toast.makeText(getApplicationContext(), R.string.wait, Toast.LENGTH_SHORT).show();
                            break;
                    }
                }
            };
            bt_photo.setOnClickListener(listenerPhoto);

            //Recorder button's function
            android.view.View.OnClickListener listenerRecr = new android.view.View.OnClickListener()
            {
                // The same listener serves the record button and the whole recorderLayout, so a
                // tap on either toggles recording.
                private TimerTask recorderTask;

                @Override
                public void onClick(android.view.View v)
                {

                    // record_status decides the direction: false starts a recording, true stops
                    // it.
                    boolean status = videoClass.record_status();
                    if (!status)
                    {
                        int result = videoClass.RecordStart();
                        switch (result)
                        {
                            // 4 means recording began: the clock resets, the matching audio icon
                            // shows, and a timer adds 500 to record_second and posts code 3 every
                            // 500 ms. After six ticks record_second is 3000 and the clock reads
                            // 00:03. Button hiding stops and the bar stays visible while
                            // recording.
                            case 4:
                                record_second = 0;
                                record_wrap.setVisibility(View.VISIBLE);
                                if (hasAudio)
                                {
                                    imgHasaudio.setVisibility(View.VISIBLE);
                                    imgNoaudio.setVisibility(View.GONE);
                                } else
                                {
                                    imgHasaudio.setVisibility(View.GONE);
                                    imgNoaudio.setVisibility(View.VISIBLE);
                                }
                                Toast.makeText(getApplicationContext(), R.string.start_record,
                                        Toast.LENGTH_SHORT).show();
                                recorderTask = new TimerTask()
                                {
                                    @Override
                                    public void run()
                                    {
                                        record_second += 500;
                                        Util.handlerMessage(handler, 3);

                                    }
                                };
                                recorderTimer = new Timer();
                                recorderTimer.schedule(recorderTask, 500, 500);
                                hide_timer.cancel();
                                bt_wrap.setVisibility(View.VISIBLE);
                                // Starts feeding frames to the recorder at its own rate.
                                PushBtThread Pushbt = new PushBtThread();// 开启推送自定义视频数据线程
                                Pushbt.start();
                                break;
                            // 6 shows save_video_no_cdcard; other codes show the wait message and
                            // leave the recording state unchanged.
                            case 6:
                                Toast.makeText(getApplicationContext(),
                                        R.string.save_video_no_cdcard, Toast.LENGTH_SHORT).show();
                                break;
                            default:
                                Toast.makeText(getApplicationContext(), R.string.wait, Toast.LENGTH_SHORT).show();
                                break;
                        }
                    } else
                    {
                        // Stops the tick, hide and push timers and ends the recording, then hides
                        // the indicator, resets the clock and restarts button hiding.
                        video_cancel();
                        record_wrap.setVisibility(View.GONE);
                        recordTime.setText("00:00");
                        HideTimerStart();

                        Toast.makeText(getApplicationContext(), R.string.video_create,
                                Toast.LENGTH_SHORT).show();

                        // A new main-thread Handler, shadowing the field, shows the end message
                        // after 3.5 s and makes the record button visible again, since the
                        // blinking of code 3 may have left it hidden.
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable()
                        {

                            @Override
                            public void run()
                            {
                                Toast.makeText(getApplicationContext(), R.string.end_record, Toast.LENGTH_SHORT).show();
                                bt_recorder.setVisibility(View.VISIBLE);

                            }
                        }, 3500);
                    }
                }
            };
            bt_recorder.setOnClickListener(listenerRecr);
            recorderLayout.setOnClickListener(listenerRecr);

            //Scale button's function
            btn_increase = ((Button) findViewById(R.id.btn_increase));
            btn_decrease = ((Button) findViewById(R.id.btn_decrease));
        } catch (Exception e)
        {
            e.printStackTrace();
        }

    }

    // aspect ratio of the preview view, chosen by the preview height
    private void setResolution()
    {
        // Heights 320 and 640 give 1.0 and 1280 gives 2.0; any other height, including the default
        // 480, leaves the view's ratio unchanged.
        if (height == 320)
        {
            mUVCCameraView.setAspectRatio(1.0);
        } else if (height == 640)
        {
            mUVCCameraView.setAspectRatio(1.0);
        } else if (height == 1280)
        {
            mUVCCameraView.setAspectRatio(2.0);
        }
    }

    /**
     * Public with a View argument so a layout can bind it; btn_decrease passes 1.2 and
     * btn_increase 0.8 to setScalerate.
     */
    public void scale(View v)
    {
        switch (v.getId())
        {
            case R.id.btn_decrease:
                mUVCCameraView.setScalerate(1.2f);
                break;
            case R.id.btn_increase:
                mUVCCameraView.setScalerate(0.8f);
                break;
            default:
                break;
        }

    }

    /**
     * Applies the language name saved under default_l_name in the private language_sp preferences.
     */
    private void initLanguage()
    {
        SharedPreferences preferences = getSharedPreferences(
                "language_sp", Context.MODE_PRIVATE);
        Util.setLanguage(this,
                preferences.getString("default_l_name", ""));
    }

    /**
     * Posts code 4 after ten seconds and then every ten seconds. Each call replaces hide_timer
     * with a new Timer, so the previous one must already be cancelled or it keeps running without
     * a reference.
     */
    private void HideTimerStart()
    {
        hide_timer = new Timer();

        TimerTask hideTask = new TimerTask()
        {
            @Override
            public void run()
            {
                Util.handlerMessage(handler, 4);
            }
        };
        hide_timer.schedule(hideTask, 10000, 10000);
    }

    /**
     * Turns milliseconds into mm:ss, padding seconds below ten and minutes below ten; from ten
     * minutes the minutes show unpadded. For example 75500 gives minute 1, second 15500 and
     * "01:15"; 605000 gives "10:05"; 9500 gives "00:09".
     */
    private String transTime(int time)
    {
        String transtime = null;
        if (time < 10000)
        {
            transtime = "00:0" + time / 1000;
        } else if (time < 60000)
        {
            transtime = "00:" + time / 1000;
        } else if (time < 600000)
        {
            int minute = time / 60000;
            int second = time - minute * 60 * 1000;
            if (second < 10000)
            {
                transtime = "0" + minute + ":0" + second / 1000;
            } else
            {
                transtime = "0" + minute + ":" + second / 1000;
            }
        } else
        {
            int minute = time / 60000;
            int second = time - minute * 60 * 1000;
            if (second < 10000)
            {
                transtime = minute + ":0" + second / 1000;
            } else
            {
                transtime = minute + ":" + second / 1000;
            }
        }
        return transtime;
    }

    /**
     * Two-finger gestures are handled here; every event also goes to the fling detector, whose
     * answer is returned.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {

        // A touch down reveals the button bar that code 4 hides.
        if (event.getAction() == MotionEvent.ACTION_DOWN)
        {
            bt_wrap.setVisibility(View.VISIBLE);
        }
        // getAction keeps the pointer index, so these two constants cover the first and the second
        // pointer lifting; either one ends the gesture so the next two-finger move takes a new
        // baseline.
        if (event.getAction() == MotionEvent.ACTION_POINTER_UP || event.getAction() == MotionEvent.ACTION_POINTER_2_UP)
        {
            touchbool = true;
        }
        if (event.getPointerCount() >= 2)
        {
            if (event.getAction() == MotionEvent.ACTION_MOVE)
            {
                if (touchbool)
                {
                    prelength = spacing(event);
                    predegree = atan(event);
                    touchbool = false;
                }
                // The scale factor is 1 plus a tenth of the change relative to the current
                // spacing: with a baseline of 200 px and fingers now 250 px apart,
                // (250-200)/250*0.1+1 = 1.02. The baseline stays fixed until a pointer lifts.
                length = spacing(event);
                ndegree = atan(event);
                if (length - prelength != 0)
                {
                    mUVCCameraView.setScalerate((length - prelength) / length * 0.1f + 1f);
                }
                // A turn of more than 30 degrees from the baseline rotates the view and moves the
                // baseline to the new angle. Because atan folds angles into 0 to 90, going from 10
                // to 50 degrees gives +40 and sets 90.
                if (Math.abs(ndegree - predegree) > 30)
                {
                    if (ndegree - predegree > 0.0)
                    {
                        mUVCCameraView.setRotation(90);
                    } else
                    {
                        mUVCCameraView.setRotation(-90);
                    }
                    predegree = ndegree;
                }
            }
        }
        return detector.onTouchEvent(event);
    }

    // 触碰两点间距离
    private float spacing(MotionEvent event)
    {
        // Reads pointers 0 and 1, so it is called only when at least two pointers are down.
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * Angle in degrees between the x axis and the line through the first two pointers, folded into
     * 0 to 90 by abs; equal x returns 90 without dividing. For example dx 100 and dy 100 give 45.
     */
    private double atan(MotionEvent event)
    {
        if (event.getX(0) == event.getX(1))
        {
            return 90;
        }
        return Math.atan(Math.abs((event.getY(0) - event.getY(1)) / (event.getX(0) - event.getX(1)))) * 180 / Math.PI;
    }

    /**
     * Steps through 90, 180, 270 and back to 0 on each call; this field is separate from the fling
     * and twist rotations, which set 90 or -90 without touching it.
     */
    public void rotate(View v)
    {
        rotation += 90;
        if (rotation == 360)
            rotation = 0;
        mUVCCameraView.setRotation(rotation);
    }

    //cancel recorder
    public void video_cancel()
    {
        recorderTimer.cancel();
        hide_timer.cancel();
        Pbtimer.cancel();
        videoClass.RecordEnd();
    }

    /**
     * Reloads the device_filter XML on every call, from onCreate and on each attach, and applies
     * it to the monitor.
     */
    public void updateDevices()
    {
        filter = DeviceFilter.getDeviceFilters(this, R.xml.device_filter);
        mUSBMonitor.setDeviceFilter(filter);
        // Permission is requested only for the first matching device. With no match, nothing is
        // requested until a camera is attached.
        List<UsbDevice> devices = mUSBMonitor.getDeviceList(filter);
        if (!devices.isEmpty())
            mUSBMonitor.requestPermission(devices.get(0));
    }

    /**
     * Registering lets the monitor deliver its callbacks; a camera stopped in onPause restarts its
     * preview.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        mUSBMonitor.register();
        if (mUVCCamera != null)
        {
            mUVCCamera.startPreview();
        }
    }

    /**
     * Stops the preview and unregisters before the base pause; a recording in progress is ended
     * with video_cancel, so leaving the screen does not keep recording.
     */
    @Override
    public void onPause()
    {
        if (mUVCCamera != null)
        {
            mUVCCamera.stopPreview();
        }
        mUSBMonitor.unregister();
        if (videoClass.record_status())
        {
            video_cancel();
        }
        super.onPause();
    }

    /**
     * Ends any recording that record_status still reports as running after the base stop.
     */
    @Override
    public void onStop()
    {
        Log.e("Camera", "onStop");
        super.onStop();
        if (videoClass.record_status())
        {
            video_cancel();
        }
    }

    /**
     * Releases camera and monitor and drops the view reference; a recording still running is ended
     * with AbruptExit instead of RecordEnd. Cancelling the first-frame and hide timers again is
     * harmless, since Timer.cancel has no effect on a cancelled timer.
     */
    @Override
    public void onDestroy()
    {
        if (mUVCCamera != null)
        {
            mUVCCamera.destroy();
            mUVCCamera = null;
        }

        if (mUSBMonitor != null)
        {
            mUSBMonitor.destroy();
            mUSBMonitor = null;
        }
        mUVCCameraView = null;
        //if is recording,end recording
        boolean status = videoClass.record_status();
        if (status)
        {
            videoClass.AbruptExit();
        }
        timer.cancel();
        hide_timer.cancel();

        super.onDestroy();
    }

    /**
     * No key is marked handled; back stops the first-frame and no-device timers and then goes to
     * the main activity.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            try
            {
                timer.cancel();
                if (timerCancel != null)
                {
                    timerCancel.cancel();
                    timerCancel = null;
                }
                Intent intent = new Intent(this,
                        MainActivity.class);
                finish();
                startActivity(intent);
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * The thread only creates and schedules the timer and then ends; frames are pushed from the
     * Timer's own thread. The period is 1000 / GetZhen() ms in integer division, so 25 gives 40 ms
     * with the first push after 50 ms; 0 throws ArithmeticException and values above 1000 give
     * period 0, which schedule rejects.
     */
    public class PushBtThread extends Thread
    {


        @Override
        public void run()
        {
            Pbtimer = new Timer();
            TimerTask task = new TimerTask()
            {

                @Override
                public void run()
                {
                    try
                    {
                        // Each push passes the same shared bitmap that the frame callback keeps
                        // overwriting.
                        videoClass.setBm(bitmap); //push bt to java
                    } catch (Exception e)
                    {

                        e.printStackTrace();
                    }

                }
            };
            Pbtimer.schedule(task, 50, 1000 / videoClass.GetZhen());
        }
    }
}
