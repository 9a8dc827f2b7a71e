/*
 * Runs the launch screen: it prepares stored settings and data, then hands off to the main screen.
 * onCreate refreshes the USB filter table when the stored app version differs, seeds default
 * cameras and preferences on first run, fixes the UI language, records the screen size and copies
 * the bundled ffmpeg binary into app storage before scheduling the hand-off. Navigation goes
 * through mHandler, whose message codes pick the next activity. TestConnect and connectionWifi
 * work off the main thread and report back only through mHandler messages. The timer field is
 * cancelled by TestConnect on success and in onDestroy; wifiTimer is cancelled by message 1000.
 */
package com.evnotor.camera;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.evnotor.camera.app.EvnotorApp;
import com.evnotor.camera.base.BaseActivity;
import com.evnotor.camera.bean.Constants;
import com.evnotor.camera.bean.DeviceFilterLX;
import com.evnotor.camera.db.Camera;
import com.evnotor.camera.record.FileMover;
import com.evnotor.camera.util.UsbDeviceFilter;
import com.evnotor.camera.util.Util;
import com.evnotor.camera.util.WifiAdmin;
import com.evnotor.camera.widget.CustomDialog;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;

public class SplashActivity extends BaseActivity {

	/**
	 * Intent extra key that MainActivity receives with value 1 when message 3 opens it.
	 */
	public static final String SPLASH_HASAUDIO = "SPLASH_HASAUDIO";

	private final String CAMERA_URL = Constants.CAMERA_URL;
	private final int SPLASH_DISPLAY_LENGHT = 5000;

	private final String[] libraryAssets = { "ffmpeg" };

	private TextView tx_version, power_link, getyear, company_link;

	private SharedPreferences setting_sp, cameras_sp, Resolution_sp, language_sp;
	private String CAMERA_NAME;

	private CustomDialog connectDialog;

	private WifiManager mWifiManager;
	/**
	 * Gate for connectionWifi: its Wi-Fi setup runs only while this is true, and the setup clears
	 * it, so repeated calls start at most one polling timer.
	 */
	private boolean isOne;
	public WifiAdmin m_wiFiAdmin;
	/**
	 * Holds the last copy target path, even when that copy failed.
	 */
	private String ffmpeg_path;

	/**
	 * Read from language_sp key "hasAudio" (default false) and forwarded to PlayActivity by
	 * message 1.
	 */
	boolean hasAudio;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 推送事件
		sendAppViewTracker("SplashActivity");

		CAMERA_NAME = getString(R.string.default_camera_name);
		setContentView(R.layout.activity_splash);

		new Util(this);

		initView();
		language_sp = getSharedPreferences("language_sp", MODE_PRIVATE);

		String l_name, language;
		l_name = language_sp.getString("default_l_name", "");
		hasAudio = language_sp.getBoolean("hasAudio", false);
		cameras_sp = getSharedPreferences("cameras_list", MODE_PRIVATE);
		setting_sp = getSharedPreferences("setting", MODE_PRIVATE);
		Resolution_sp = getSharedPreferences("Resolution", MODE_PRIVATE);

		String camera_ssid = cameras_sp.getString(CAMERA_NAME + "_ssid", "");
		String is_first = setting_sp.getString("app_is_first", "");
		String is_first_camera = setting_sp.getString("app_camera_first", "");

		// Reload the USB device filter table once per app version
		if (!is_first_camera.equals("")
				&& is_first_camera.equals(Util.getVersion(getApplicationContext()))) {
			Util.ModeStyleToast(getApplicationContext(), "USB-DviceFilter-NOinit");
			Log.d("USB-DviceFilter-init", is_first_camera + "USB-DviceFilter-NOinit"
					+ Util.getVersion(getApplicationContext()));
		} else {
			// An empty stored value (first launch) or a different version (upgrade) lands here.
			// Any exception from dropping, storing or loading is only printed, so start-up
			// continues.
			try {
				EvnotorApp.dbManager.dropTable(DeviceFilterLX.class);
				setting_sp.edit()
						.putString("app_camera_first", Util.getVersion(getApplicationContext()))
						.commit();
				UsbDeviceFilter.GetUsbDeviceXML(getApplicationContext(), R.xml.teslong_filter);
				Util.ModeStyleToast(getApplicationContext(), is_first_camera
						+ "USB-DeviceFilter-init" + Util.getVersion(getApplicationContext()));
				Log.d("USB-DeviceFilter-init", is_first_camera + "USB-DeviceFilter-init"
						+ Util.getVersion(getApplicationContext()));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// Seeds defaults when the first-run flag was never set or the default camera's ssid key is
		// empty; existing Camera rows are dropped first so the seeded rows do not sit beside old
		// ones.
		if (is_first.equals("") || camera_ssid.equals("")) {
			try {
				Camera storedCamera = EvnotorApp.dbManager.findFirst(Camera.class);
				if (storedCamera != null) {
					EvnotorApp.dbManager.dropTable(Camera.class);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			Log.e("Camera", "first");
			SharedPreferences.Editor setting_edit = setting_sp.edit();
			// Both this flag and the ssid key are committed regardless of whether the database
			// saves below succeed, so this block is skipped on the next launch either way.
			setting_edit.putString("app_is_first", "1");
			setting_edit.putString("default_camera_name", CAMERA_NAME);
			setting_edit.commit();
			SharedPreferences.Editor cameras_edit = cameras_sp.edit();
			cameras_edit.putString(CAMERA_NAME, CAMERA_URL);
			cameras_edit.putString(CAMERA_NAME + "_ssid", "WiFi_Evnotor");
			cameras_edit.putString(CAMERA_NAME + "_password", "00000000");
			cameras_edit.commit();

			SharedPreferences.Editor Resolution_edit = Resolution_sp.edit();
			Resolution_edit.putInt("Resolution", 1);
			Resolution_edit.commit();

			// Two rows are saved: the Wi-Fi camera flagged is_default 1, with the same name, URL
			// and credentials just written to the preferences, and a USB entry flagged 3 with
			// empty connection fields.
			Camera wifiCamera = new Camera();
			wifiCamera.setIs_default(1);
			wifiCamera.setName(CAMERA_NAME);
			wifiCamera.setUrl(CAMERA_URL);
			wifiCamera.setSsid("WiFi_Evnotor");
			wifiCamera.setPassword("00000000");

			Camera usbCamera = new Camera();
			usbCamera.setIs_default(3);
			usbCamera.setName("USB Evnotor");
			usbCamera.setUrl("");
			usbCamera.setSsid("");
			usbCamera.setPassword("");
			usbCamera.setPath("");
			try {
				EvnotorApp.dbManager.save(wifiCamera);
				EvnotorApp.dbManager.save(usbCamera);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// Only a launch with no stored name derives the language; later launches reuse the stored
		// display name, so a later system locale change has no effect here.
		if (l_name.equals("")) {
			language = getResources().getConfiguration().locale.getLanguage();
			language = ConvertLanguage(language);
			SharedPreferences.Editor edit = language_sp.edit();
			edit.putString("default_l_name", language);
			edit.commit();
		} else {
			language = l_name;
		}

		// This field copy is what message 1 passes to PlayActivity as the "language" extra.
		this.language = language;
		Util.setLanguage(this, language);
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int widthPixels = dm.widthPixels;// 屏幕宽
		int heightPixels = dm.heightPixels;// 屏幕高
		// Published through Util's static fields; the pixel sizes are those of the default display
		// at launch.
		Util.SCREENHEIGHT = heightPixels;
		Util.SCREENWIDTH = widthPixels;

		Log.d("Package Path", getFilesDir().getParent());
		// Each asset is copied to the parent of the files directory, e.g. "ffmpeg" goes to
		// <parent>/ffmpeg. Constants.FFMPEGPATH is set only after the copy and the executable flag
		// succeed.
		for (String asset : libraryAssets) {
			ffmpeg_path = getFilesDir().getParent() + "/" + asset;
			try {
				InputStream in = getAssets().open(asset);
				new FileMover(in, ffmpeg_path).moveIt();
				in.close();
				// The execute bit lets the copied binary be launched as a program.
				new File(ffmpeg_path).setExecutable(true);
				Constants.FFMPEGPATH = ffmpeg_path;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// After 3000 ms, message 2 opens MainActivity with no extras and finishes the splash.
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				mHandler.sendEmptyMessageDelayed(2, 0); // 进入下一页
			}
		}, 3000L);
	}

	/**
	 * Maps a locale language code to the display name stored in language_sp: "zh" gives 简体中文, "de"
	 * gives Deutsch, and anything else, e.g. "fr", gives English.
	 */
	private String ConvertLanguage(String language_str) {
		Log.e("Camera", "language=" + language_str);
		if (language_str.equals("zh")) {
			return "简体中文";
		} else if (language_str.equals("de")) {
			return "Deutsch";
		} else {
			return "English";
		}
	}

	/**
	 * Created on the main thread together with the activity, so its messages run there even when
	 * sent from TestConnect's thread or the Wi-Fi timer thread. Codes: 1 opens PlayActivity after
	 * 500 ms, 2 and 3 open MainActivity, and 1000 stops Wi-Fi polling.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				new Handler().postDelayed(new Runnable() {

					@Override
					public void run() {
						// PlayActivity gets the camera URL, name, language and audio flag; finish
						// removes the splash from the back stack.
						Intent mainIntent = new Intent(SplashActivity.this, PlayActivity.class);
						mainIntent.putExtra("INTENT_EXTRA_URL", CAMERA_URL);
						mainIntent.putExtra("INTENT_EXTRA_NAME", CAMERA_NAME);
						mainIntent.putExtra("language", language);
						mainIntent.putExtra("hasAudio", hasAudio);
						connectDialog.dismiss();
						SplashActivity.this.startActivity(mainIntent);
						finish();
					}
				}, 500);
				break;
			case 2:
				Intent mainIntent = new Intent(SplashActivity.this, MainActivity.class);
				SplashActivity.this.startActivity(mainIntent);
				finish();
				break;
			case 3:
				Intent mainIntent_new = new Intent(SplashActivity.this, MainActivity.class);
				// Besides dismissing the dialog, this extra is the only difference from case 2.
				mainIntent_new.putExtra(SPLASH_HASAUDIO, 1);
				connectDialog.dismiss();
				SplashActivity.this.startActivity(mainIntent_new);
				finish();
				break;
			case 1000:
				// After the cancel, control falls into default's break, so nothing else happens.
				wifiTimer.cancel();
			default:
				break;
			}
		}
	};

	Timer wifiTimer;

	/**
	 * Probes the camera URL with a 1000 ms connect timeout on a new thread. Only a 200 response
	 * whose content type is not "text/html" counts as reaching the camera and posts message 1; a
	 * non-200 status, an HTML page or any exception calls connectionWifi instead.
	 */
	private void TestConnect() {
		new Thread() {
			public void run() {
				try {
					HttpClient httpClient = new DefaultHttpClient();
					httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 1000);
					HttpGet httpRequest = new HttpGet(CAMERA_URL);
					HttpResponse httpResponse = httpClient.execute(httpRequest);
					if (httpResponse.getStatusLine().getStatusCode() == 200) {
						// A second connection is opened only to read the content type; if that is
						// null, equals throws and the catch block calls connectionWifi.
						URL url = new URL(CAMERA_URL);
						URLConnection conn = url.openConnection();
						String content_type = conn.getContentType();
						Log.i("server-type", content_type);
						if (content_type.equals("text/html")) {
							Log.i("code", "nottext");
							connectionWifi();
						} else {
							Log.i("code", "text/html");
							// The shared timer is also cancelled in onDestroy; a repeated
							// Timer.cancel has no further effect.
							timer.cancel();
							Message msg = new Message();
							msg.what = 1;
							mHandler.sendMessage(msg);
						}
					} else {
						Log.i("code", "nottext2");
						connectionWifi();
					}

				} catch (Exception e) {
					e.printStackTrace();
					connectionWifi();
				}
			}
		}.start();
	}

	Timer timer = new Timer();

	/**
	 * Turns Wi-Fi on if needed, then polls every 300 ms, starting at once, until it reports
	 * enabled.
	 */
	public void connectionWifi() {
		if (isOne) {
			mWifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			if (!mWifiManager.isWifiEnabled()) {
				mWifiManager.setWifiEnabled(true);
			}
			m_wiFiAdmin = WifiAdmin.getInstance(getApplicationContext());
			wifiTimer = new Timer();
			TimerTask timerTask = new TimerTask() {

				@Override
				public void run() {
					// Runs on the timer's own thread, so the result goes through mHandler. Several
					// 1000 messages may be posted before the main thread cancels wifiTimer; the
					// extra cancels do nothing more.
					if (mWifiManager.isWifiEnabled()) {
						Message msg = mHandler.obtainMessage();
						msg.what = 1000;
						mHandler.sendMessage(msg);
					}
				}
			};
			wifiTimer.schedule(timerTask, 0, 300);
			isOne = false;
		}
	}

	String language;

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		timer.cancel();
	}


	private void initView() {
		tx_version = (TextView) findViewById(R.id.version);
		try {
			// If the version name cannot be read, the error is printed and the TextView keeps its
			// layout text.
			tx_version.setText("Version:" + Util.getVersionName(SplashActivity.this));
		} catch (Exception e) {
			e.printStackTrace();
		}

		power_link = (TextView) findViewById(R.id.power_link);
		power_link.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent mainIntent = new Intent(SplashActivity.this, WebActivity.class);
				mainIntent.putExtra("url", "https://studio.example/");
		        startActivity(mainIntent);
			}
		});

		getyear = (TextView) findViewById(R.id.getyear);
		// The start year is fixed; the end year comes from Util.getYear().
		getyear.setText("Copyright © 2013 - " + Util.getYear() + " ");

		company_link = (TextView) findViewById(R.id.company_link);

		company_link
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// 這段代碼不用經過使用者選擇，可直接打開瀏覽器瀏覽。
						Uri uri = Uri.parse("http://www.vendor.example/");
						Intent it = new Intent(Intent.ACTION_VIEW, uri);
						it.setClassName("com.android.browser",
								"com.android.browser.BrowserActivity");
						try {
							startActivity(it);
						} catch (ActivityNotFoundException e) {
							// Without the stock browser, whichever browser the system picks opens it.
							startActivity(new Intent(Intent.ACTION_VIEW, uri));
						}
					}
				});

	}
}
