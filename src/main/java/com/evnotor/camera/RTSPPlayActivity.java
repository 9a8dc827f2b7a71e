/*
 * Plays an RTSP stream from the intent's URL onto a TextureView through a Vitamio MediaPlayer, and
 * lets the user save snapshots and record through RtspClass. Background java.util.Timer tasks
 * never touch views themselves; they post numbered messages to the main-thread handler: 1 for
 * connected, 2 for connection timeout, 3 for a recording tick and 4 to hide the buttons. The flow
 * is as follows. onCreate wires the views, builds RtspClass and starts a 100 ms connection watch.
 * The surface callback calls playVideo, which prepares the player asynchronously. onPrepared then
 * leads to startVideoPlayback, which sizes the view, starts playback, hides the progress bar and
 * sets isPlay, which enables recording.
 */
package com.evnotor.camera;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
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
import com.evnotor.camera.record.RtspClass;
import com.evnotor.camera.util.Util;

import io.vov.vitamio.MediaPlayer;
import io.vov.vitamio.Vitamio;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Registered as its own surface listener and as the player's prepared, completion and buffering
 * listener, so every playback and surface callback arrives in this class.
 */
public class RTSPPlayActivity extends BaseActivity implements  MediaPlayer
        .OnBufferingUpdateListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, TextureView.SurfaceTextureListener {
    public static final String INTENT_EXTRA_URL = "INTENT_EXTRA_URL";
    public static final String INTENT_EXTRA_NAME = "INTENT_EXTRA_NAME";

    /**
     * Static, so it is reachable from other classes as RTSPPlayActivity.bt_recorder; each onCreate
     * reassigns it to the current layout's button.
     */
    public static ImageButton bt_recorder;

    /**
     * Relative media folder handed to the RtspClass constructor, which uses it for snapshots and
     * recordings.
     */
    private final String mediaPath = "/WiFi-Evnotor/";
    private final String videopath = Environment
            .getExternalStorageDirectory().getPath()
            + "/WiFi-Evnotor/video/";
    int height, width;

    TextView recordTime;
    ImageView recordDot;

    Button btn_increase;
    Button btn_decrease;

    /**
     * Elapsed recording time in milliseconds despite its name: reset to 0 when recording starts,
     * raised by 500 on each tick, and formatted by transTime.
     */
    int record_second = 0;

    public static final String TAG = "Media---Player---TestPlay";
    private TextureView mTextureView;
    private MediaPlayer mMediaPlayer;
    private Surface surf;
    private String path;
    private String camera_name;
    private ImageButton bt_photo;
    private RelativeLayout bt_wrap;
    public Timer Pbtimer;
    /**
     * Connection watch timer from onCreate; it cancels itself once the progress bar disappears or
     * after 99 runs.
     */
    private Timer timer;
    /**
     * Ticks every 500 ms while recording; it is cancelled in video_cancel and onDestroy.
     */
    public Timer recorderTimer;
    /**
     * Created with the activity and only cancelled in onDestroy; no task is scheduled on it in
     * this class.
     */
    public Timer checkWifiTimer = new Timer();
    /**
     * Auto-hide timer; a fresh one replaces this reference on each HideTimerStart call.
     */
    public Timer hide_timer;
    private ProgressBar pb;

    ImageView imgNoaudio;
    ImageView imgHasaudio;
    LinearLayout record_wrap;
    /**
     * Doubles as the recording toggle. It is false until playback starts; then true means the next
     * recorder click starts recording, and false means a recording is in progress.
     */
    private boolean isPlay;
    /**
     * Read from the "hasAudio" extra, defaulting to false. It is passed to RtspClass and chooses
     * which audio icon is shown and blinked.
     */
    private boolean hasAudio;

    private RtspClass rtspClass;
    private RelativeLayout relativeLayout;
    private FrameLayout frameLayout;
    SharedPreferences camera_list;

    //画面旋转角度 0 90 180 270
    private int rotation = 0;
    // Media Player
    private int mVideoWidth;
    private int mVideoHeight;
    private boolean mIsVideoSizeKnown = false;
    /**
     * Set in onPrepared and cleared by doCleanUp before each new player and on pause.
     */
    private boolean mIsVideoReadyToBePlayed = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // One try spans the whole setup, so any failure only prints a stack trace and leaves the
        // activity with whatever was wired up before it.
        try {
            Vitamio.isInitialized(getApplicationContext());
            setContentView(R.layout.activity_rtspplay);
            sendAppViewTracker("RTSPlayActivity");
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            initLanguage();
            pb = (ProgressBar) findViewById(R.id.progressBar);
            imgNoaudio = (ImageView) findViewById(R.id.noaudio);
            imgHasaudio = (ImageView) findViewById(R.id.hasaudio);

            camera_list = getSharedPreferences("cameras_list", MODE_PRIVATE);

            bt_photo = (ImageButton) findViewById(R.id.photo);
            bt_recorder = (ImageButton) findViewById(R.id.recorder);

            mTextureView = (TextureView) findViewById(R.id.surface);
            mTextureView.setSurfaceTextureListener(this);

            record_wrap = (LinearLayout) findViewById(R.id.record_wrap);
            relativeLayout = (RelativeLayout) findViewById(R.id.relativeLayout);
            // Drawable alpha runs from 0 to 255, so 210 leaves the overlay background slightly
            // see-through over the video.
            relativeLayout.getBackground().setAlpha(210);
            bt_wrap = (RelativeLayout) findViewById(R.id.bt_wrap);
            isPlay = false;
            rotation = 0;
            recordTime = (TextView) findViewById(R.id.record_time);
            recordDot = (ImageView) findViewById(R.id.record_dot);
            RelativeLayout recordLayout = (RelativeLayout) findViewById(R.id.recorderLayout);
            frameLayout = (FrameLayout) findViewById(R.id.frameLayout);
            // Puts the control overlay above the TextureView inside the frame layout so the video
            // does not cover it.
            frameLayout.bringChildToFront(relativeLayout);


            Intent intent = getIntent();
            // Both extras are required. Without them, path and rtspClass stay null and the
            // auto-hide timer is not started, so the snapshot and record handlers throw into their
            // own catch blocks.
            if ((intent != null) && intent.hasExtra(INTENT_EXTRA_URL)
                    && intent.hasExtra(INTENT_EXTRA_NAME)) {
                HideTimerStart();
                path = intent.getStringExtra(INTENT_EXTRA_URL);
                camera_name = intent.getStringExtra(INTENT_EXTRA_NAME);
                hasAudio = intent.getBooleanExtra("hasAudio", false);

                String language = intent.getStringExtra("language");
                // Called after initLanguage, so a language passed in the intent overrides the
                // stored default.
                Util.setLanguage(this, language);
                rtspClass = new RtspClass(mediaPath, hasAudio);

            }

            OnClickListener photo_Click = new OnClickListener() {
                public void onClick(View v) {
                    try {
                        // Grabs the frame currently drawn on the TextureView and hands it to
                        // RtspClass. The returned code picks the toast: 1 shows save_successful, 3
                        // shows save_pic_no_cdcard, and any other value shows wait.
                        rtspClass.setBm(mTextureView.getBitmap());
                        final int result = rtspClass.GetScreenShot();
                        switch (result) {
                            case 1:
                                Toast.makeText(getApplicationContext(),
                                        R.string.save_successful,
                                        Toast.LENGTH_SHORT).show();
                                break;
                            case 3:
                                Toast.makeText(getApplicationContext(),
                                        R.string.save_pic_no_cdcard,
                                        Toast.LENGTH_SHORT).show();
                                break;
                            default:
                                Toast.makeText(getApplicationContext(),
                                        R.string.wait,
                                        Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        Log.e(TAG, e.getMessage());
                        e.printStackTrace();
                    }
                }
            };
            bt_photo.setOnClickListener(photo_Click);


            // Shared by the recorder button and the whole recorder layout. It acts only while the
            // player reports playing; otherwise it shows the Novideo toast.
            OnClickListener recorder_Click = new OnClickListener() {
                private TimerTask task;

                public void onClick(View v) {
                    try {
                        if (mMediaPlayer.isPlaying()) {
                            if (isPlay) {//开始录制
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
                                        R.string.start_record, Toast.LENGTH_SHORT).show();

                                // The first run comes 500 ms after start. At that point
                                // record_second is 500 and transTime shows "00:00". After 21 ticks
                                // (10.5 s) it is 10500 and the label reads "00:10".
                                task = new TimerTask() {
                                    public void run() {//计时器开启
                                        record_second += 500;
                                        Message message = new Message();
                                        message.what = 3;
                                        handler.sendMessage(message);
                                    }
                                };
                                recorderTimer = new Timer();
                                recorderTimer.schedule(task, 500, 500);
                                // Stops auto-hiding so the buttons stay visible for the whole
                                // recording. HideTimerStart starts a new hide timer when recording
                                // stops.
                                hide_timer.cancel();
                                bt_wrap.setVisibility(View.VISIBLE);
                                rtspClass.RecordStart(path);
                                isPlay = false;
                            } else {//结束录制
                                // Restores the start state first, so the next click starts a new
                                // recording. The button is also made unclickable while the file is
                                // being finished.
                                isPlay = true;
                                bt_recorder.setClickable(false);
                                video_cancel();//停止录制
                                record_wrap.setVisibility(View.GONE);
                                recordTime.setText("00:00");
                                HideTimerStart();
                                Toast.makeText(getApplicationContext(),
                                        R.string.video_create, Toast.LENGTH_LONG).show();
                                // After 3.5 s this shows the end toast and forces the recorder
                                // button visible, since the last tick may have left it invisible
                                // mid-blink.
                                new Handler().postDelayed(new Runnable() {
                                    public void run() {
                                        Toast.makeText(getApplicationContext(), R.string.end_record, 1000)
                                                .show();
                                        bt_recorder.setVisibility(View.VISIBLE);
                                    }
                                }, 3500);
                            }
                        } else {
                            Toast.makeText(getApplicationContext(), getString(R.string.Novideo), Toast.LENGTH_LONG)
                                    .show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
            bt_recorder.setOnClickListener(recorder_Click);
            recordLayout.setOnClickListener(recorder_Click);


            height = Util.SCREENWIDTH;
            width = Util.SCREENHEIGHT;

            btn_increase = (Button) findViewById(R.id.btn_increase);
            btn_decrease = (Button) findViewById(R.id.btn_decrease);


            // 判断是否成功连接摄像头
            TimerTask task = new TimerTask() {
                int count = 0;

                @Override
                public void run() {
                    count++;
                    Message message = new Message();
                    if (!pb.isShown()) {
                        timer.cancel();
                        message.what = 1;
                        handler.sendMessage(message);
                    }
                    if (count == 99) {
                        Log.e("RTSP_camer", "cancel");
                        timer.cancel();
                        message.what = 2;
                        handler.sendMessage(message);
                    }
                }
            };
            timer = new Timer();
            timer.schedule(task, 0, 100);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Any touch-down reveals the button panel again; the hide timer's next 10 s tick hides it.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            bt_wrap.setVisibility(View.VISIBLE);
        }
        return super.onTouchEvent(event);
    }


    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Applies the stored language; when "default_l_name" was never saved, an empty string is
     * passed to Util.setLanguage.
     */
    private void initLanguage() {
        SharedPreferences languageSP = getSharedPreferences("language_sp", MODE_PRIVATE);

        String default_l_name = languageSP.getString("default_l_name", "");
        Util.setLanguage(this, default_l_name);


    }

    /**
     * Each call makes a new Timer whose task first runs after 10 s and then every 10 s, posting 4
     * so the handler hides bt_wrap. It is called in onCreate and again when recording stops; the
     * earlier timer was cancelled at record start.
     */
    private void HideTimerStart() {
        hide_timer = new Timer();
        TimerTask tk = new TimerTask() {
            @Override
            public void run() {
                Message msg = new Message();
                msg.what = 4;
                handler.sendMessage(msg);
            }
        };
        hide_timer.schedule(tk, 10000, 10000);
    }

    /**
     * Ends the RtspClass recording before stopping the tick timer. Any exception is only logged,
     * and an exception from EndrtspRecord skips the timer cancel.
     */
    public void video_cancel() {
        try {
            rtspClass.EndrtspRecord();
            recorderTimer.cancel();
        } catch (Exception e) {
            Log.i(TAG, "video_cancel_error");
            Log.i(TAG, e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Back always finishes this screen and opens MainActivity. The method returns false for every
     * key without calling super.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent intent = new Intent();
            intent.setClass(RTSPPlayActivity.this, MainActivity.class);
            finish();
            startActivity(intent);
        }
        return false;
    }

    /**
     * Releases the player and stops every timer this activity may have started. hide_timer and
     * recorderTimer are null-checked because either may never have been created.
     */
    @Override
    public void onDestroy() {
        Log.e("Camera", "onDestroy");
        super.onDestroy();
        releaseMediaPlayer();
        doCleanUp();
        timer.cancel();
        checkWifiTimer.cancel();
        if (hide_timer != null) hide_timer.cancel();
        if (recorderTimer != null) recorderTimer.cancel();
    }

    @Override
    protected void onPause() {
        Log.e("Camera", "onPause");
        super.onPause();
        // The player is released on pause as well as on destroy. releaseMediaPlayer nulls the
        // field, so the second call does nothing, and onResume makes a new one.
        releaseMediaPlayer();
        doCleanUp();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The surface outlives a pause, so no new onSurfaceTextureAvailable comes to play again.
        if (mMediaPlayer == null && mTextureView != null && mTextureView.isAvailable())
            playVideo(mTextureView.getSurfaceTexture());
    }

    @Override
    public void onStop() {
        Log.e("Camera", "onStop");
        super.onStop();
    }

    /**
     * Turns milliseconds into an "MM:SS"-style label, padding minutes below 10 and seconds below
     * 10 with a zero. For example, 7500 gives "00:07", 45000 gives "00:45", 125000 gives minutes 2
     * and remainder 5000, so "02:05", and 754000 gives "12:34".
     */
    private String transTime(int time) {
        int minutes = time / (1000 * 60);

        if (time < 10000) {
            return "00:" + "0" + time / 1000;
        } else if (time < 1000 * 60) {
            return "00:" + time / 1000;
        } else if (time < 1000 * 60 * 10) {
            int s = time - minutes * 60 * 1000;
            if (s < 1000 * 10)
                return "0" + minutes + ":" + "0" + (time - minutes * 60 * 1000)
                        / 1000;
            else
                return "0" + minutes + ":" + (time - minutes * 60 * 1000) / 1000;
        } else {
            int s = time - minutes * 60 * 1000;
            if (s < 1000 * 10)
                return minutes + ":" + "0" + (time - minutes * 60 * 1000) / 1000;
            return minutes + ":" + (time - minutes * 60 * 1000) / 1000;
        }
    }

    /**
     * Created on the main thread with the activity, so handleMessage runs there; that is why timer
     * threads post here instead of changing views directly.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    break;
                case 2:
                    // The OK button leaves for MainActivity the same way the back key does.
                    AlertDialog.Builder builder = new AlertDialog.Builder(RTSPPlayActivity.this)
                            .setTitle(R.string.error)
                            .setMessage(R.string.not_connect_wifi_camera);
                    builder.setPositiveButton(R.string.ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    final Intent intent = new Intent();
                                    intent.setClass(RTSPPlayActivity.this,
                                            MainActivity.class);
                                    finish();
                                    startActivity(intent);
                                }
                            }).create();
                    builder.show();
                    break;
                case 3://计时器
                    recordTime.setText(transTime(record_second));

                    // Each tick flips the dot and the matching audio icon. With ticks every 500
                    // ms, they blink on a one-second cycle.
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

                    // The recorder button blinks in step with the dot while recording.
                    if (bt_recorder.isShown()) {
                        bt_recorder.setVisibility(View.INVISIBLE);
                    } else {
                        bt_recorder.setVisibility(View.VISIBLE);
                    }
                    break;
                case 4:
                    bt_wrap.setVisibility(View.INVISIBLE);
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };



    /**
     * Resets the size and ready flags, then builds the player. An empty path shows a toast and
     * returns without a player. Exceptions are only logged, which leaves the progress bar up, so
     * the connection watch eventually shows the error dialog.
     */
    private void playVideo(final SurfaceTexture surface) {
        doCleanUp();
        try {
            if ("".equals(path)) {
                // Tell the user to provide a media file URL.
                Toast.makeText(
                                getApplicationContext(),
                                "Please edit MediaPlayerDemo_setSurface Activity, "
                                        + "and set the path variable to your media file path."
                                        + " Your media file must be stored on sdcard.", Toast.LENGTH_LONG)
                        .show();

                return;
            }

            // Create a new media player and set the listeners
            mMediaPlayer = new MediaPlayer(this, true);
            mMediaPlayer.setDataSource(path);
            // The Surface is built from the first SurfaceTexture and reused. After a pause,
            // onResume plays again on the same surface.
            if (surf == null)
                surf = new Surface(surface);
            mMediaPlayer.setSurface(surf);
            // Preparation is asynchronous; onPrepared, registered just after, continues to
            // startVideoPlayback.
            mMediaPlayer.prepareAsync();
            mMediaPlayer.setOnBufferingUpdateListener(this);
            mMediaPlayer.setOnCompletionListener(this);
            mMediaPlayer.setOnPreparedListener(this);
            setVolumeControlStream(AudioManager.STREAM_MUSIC);
        } catch (Exception e) {
            Log.e(TAG, "error: " + e.getMessage(), e);
        }
    }

    public void onBufferingUpdate(MediaPlayer mediaplayer, int percent) {

    }

    public void onCompletion(MediaPlayer mediaplayer) {
        Log.d(TAG, "onCompletion called");

    }

    /**
     * Marks the player ready and starts playback right away.
     */
    public void onPrepared(MediaPlayer mediaplayer) {
        Log.d(TAG, "onPrepared called");

        mIsVideoReadyToBePlayed = true;
        if (mIsVideoReadyToBePlayed) {
            startVideoPlayback();
        }


    }


    /**
     * Null-safe and nulls the field, so calling it from both onPause and onDestroy releases the
     * player only once.
     */
    private void releaseMediaPlayer() {
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    private void doCleanUp() {
        mVideoWidth = 0;
        mVideoHeight = 0;
        mIsVideoReadyToBePlayed = false;
        mIsVideoSizeKnown = false;
    }

    /**
     * The view is scaled to the video size before start. Hiding the progress bar is the signal the
     * connection watch polls for. isPlay becomes true only if the player reports playing, and that
     * is what enables recording.
     */
    private void startVideoPlayback() {
        Log.v(TAG, "startVideoPlayback");
        adjustAspectRatio(mMediaPlayer.getVideoWidth(), mMediaPlayer.getVideoHeight());
        mMediaPlayer.start();
        pb.setVisibility(View.GONE);
        if(mMediaPlayer.isPlaying()) isPlay = true;
    }

    /**
     * Letterboxes the video inside the view while keeping its shape. For example, with a 1920x1080
     * view and 640x480 video, the ratio is 0.75 and 1920*0.75=1440 is not below 1080. So the
     * height is kept at 1080, the width becomes 1080/0.75=1440, and the offsets are 240 and 0.
     */
    private void adjustAspectRatio(int videoWidth, int videoHeight) {
        int viewWidth = mTextureView.getWidth();
        int viewHeight = mTextureView.getHeight();
        double aspectRatio = (double) videoHeight / videoWidth;

        int newWidth, newHeight;
        if (viewHeight > (int) (viewWidth * aspectRatio)) {
            // limited by narrow width; restrict height
            newWidth = viewWidth;
            newHeight = (int) (viewWidth * aspectRatio);
        } else {
            // limited by short height; restrict width
            newHeight = viewHeight;
            newWidth = (int) (viewHeight / aspectRatio);
        }
        int xoff = (viewWidth - newWidth) / 2;
        int yoff = (viewHeight - newHeight) / 2;
        Log.v(TAG, "video=" + videoWidth + "x" + videoHeight +
                " view=" + viewWidth + "x" + viewHeight +
                " newView=" + newWidth + "x" + newHeight +
                " off=" + xoff + "," + yoff);

        Matrix txform = new Matrix();
        mTextureView.getTransform(txform);
        // setScale replaces whatever getTransform loaded. The scale is applied about the origin,
        // and the translate then centres the shrunken frame; for the example above, x is scaled by
        // 0.75 and shifted 240 px.
        txform.setScale((float) newWidth / viewWidth, (float) newHeight / viewHeight);
        txform.postTranslate(xoff, yoff);
        mTextureView.setTransform(txform);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        playVideo(surface);
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    /**
     * Returning false tells TextureView not to release the SurfaceTexture itself when its surface
     * is destroyed.
     */
    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        return false;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    /**
     * Steps the view rotation through 0, 90, 180 and 270 and back to 0. It rotates the whole
     * TextureView about its pivot and does not rerun adjustAspectRatio.
     */
    public void rotate(View v) {
        rotation += 90;
        if (rotation == 360) rotation = 0;
        mTextureView.setRotation(rotation);
    }
}
