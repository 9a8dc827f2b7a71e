/*
 * Lists the cameras stored in the database and opens a live preview for the one the user taps.
 * Rows come from getCamera into mList, which the CameraAdapter shares, and row taps branch by
 * position and url scheme. A tap on row 1 goes to the USB preview, an http url is probed on a
 * worker thread by JudgeURL before PlayActivity opens, and an rtsp url opens RTSPPlayActivity
 * directly. The USBMonitor is created in onCreateView, registered in onStart and unregistered in
 * onDestroy. Its attach callback runs updateDevices, which fills mUsbList, deviceFilterLX,
 * mDevice, CameraOnline, isDevice and typeInput, and the tap handlers and the row edit button
 * later read those fields.
 */
package com.evnotor.camera;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.hardware.usb.UsbDevice;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.evnotor.camera.app.EvnotorApp;
import com.evnotor.camera.base.BaseFragment;
import com.evnotor.camera.bean.Constants;
import com.evnotor.camera.bean.DeviceFilterLX;
import com.evnotor.camera.db.Camera;
import com.evnotor.camera.util.Mylog;
import com.evnotor.camera.util.UsbDeviceFilter;
import com.evnotor.camera.util.Util;
import com.evnotor.camera.util.WifiAdmin;
import com.evnotor.camera.widget.CustomDialog;
import com.evnotor.camera.widget.DialogListener;
import com.evnotor.camera.widget.RectLayout;
import com.serenegiant.usb.DeviceFilter;
import com.serenegiant.usb.USBMonitor;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;

public class CameraFragment extends BaseFragment {
    /**
     * Static, so the name read from the arguments in onCreateView is shared by every instance of
     * this fragment.
     */
    static String from_camera_name;
    /**
     * Replaced on every getCamera call with the same list object the adapter holds, so a ListView
     * position indexes both.
     */
    List<Camera> mList = new ArrayList<Camera>();
    private CustomDialog addCameraDialog;
    private CustomDialog sharephotoDialog;
    private CustomDialog connectDialog;
    private CustomDialog defaultResolutionDialog;
    private ListView lvCameras;
    private Button addButton;
    /**
     * Quick taps still needed on the time view before debug mode flips; testTime resets it to 5.
     */
    private int countTime;
    /**
     * Time in milliseconds of the last tap on the time view; a gap over 2000 ms restarts the tap
     * count.
     */
    private long exitTime = 0;
    public WifiAdmin m_wiFiAdmin;
    WifiConfiguration localWifiConfiguration;
    WifiInfo wifiInfo;
    WifiManager wifiManager;
    private WifiManager mWifiManager;
    private Spinner mSpinner;
    private CameraAdapter camerasAdapter;
    private ProgressBar pb;
    private View view;
    private ImageView IVCamera;
    private Camera usbCamera;
    private String default_camera_name;
    private SharedPreferences language_sp;
    private SharedPreferences camera_sp;
    /**
     * Handler() binds to the looper of the thread that builds the fragment, so messages posted
     * from worker threads run there. Code 0 redraws the list, 1 and 2 show validation toasts, and
     * 3 closes the add dialog and reloads rows.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    camerasAdapter.notifyDataSetChanged();
                    break;
                case 1:
                    Toast.makeText(getActivity(), R.string.name_not_empty, Toast.LENGTH_SHORT).show();
                    break;
                case 2:
                    Toast.makeText(getActivity(), R.string.url_not_empty, Toast.LENGTH_SHORT).show();
                    break;
                // Sent by addFeedbackListener after a dialog reports a result, so added or edited
                // cameras show up at once.
                case 3:
                    if (addCameraDialog.isShowing())
                        addCameraDialog.dismiss();
                    getCamera();
                    break;
            }
        }
    };
    private Timer wifiTimer;
    private AlertDialog.Builder dialog;
    private final static String FileName = "camera.txt";

    private String language = "";
    private boolean hasAudio = false;

    private DialogListener addFeedbackListener;

    /**
     * Keys under which the stream url and display name go into the play intents built in this
     * fragment.
     */
    public final static String INTENT_EXTRA_URL = "INTENT_EXTRA_URL";
    public final static String INTENT_EXTRA_NAME = "INTENT_EXTRA_NAME";

    private ViewGroup mContainer;
    /**
     * USBMonitor
     */
    private USBMonitor mUSBMonitor;
    private UsbDevice mDevice;
    private List<UsbDevice> mUsbList;
    //是否在线
    private boolean CameraOnline;
    private List<DeviceFilter> filter;

    /**
     * Every result is handled the same way, whatever its request code. The picked image's file
     * path is read from the MediaStore DATA column and shown in CustomDialog's static image view.
     * The path is also kept in CustomDialog.path for the open dialog. A cancelled pick with null
     * data throws, and the catch swallows it.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            Uri selectedImage = data.getData();
            String[] filePathColumn = { MediaStore.Images.Media.DATA };
            Cursor cursor = getActivity().getContentResolver().query(selectedImage, filePathColumn, null, null, null);
            cursor.moveToFirst();
            String picturePath = cursor.getString(cursor.getColumnIndex(filePathColumn[0]));
            cursor.close();
            File file = new File(picturePath);
            if (file.exists()) {
                Glide.with(getActivity()).load(picturePath).into(CustomDialog.iv);
                CustomDialog.path = picturePath;
            }
        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sendAppViewTracker("CameraFragment");
    }

    private int notice;
    private int isDevice;
    private int typeInput;
    @Override
    public void onDestroy() {
        super.onDestroy();
        mUSBMonitor.unregister();
        addCameraDialog = null;
        sharephotoDialog = null;
        connectDialog = null;
        defaultResolutionDialog = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is cached, so a second call reuses it with its listeners and list
        // instead of building them again.
        if (view != null) {
            return view;
        }
        try {
            view = inflater.inflate(R.layout.fragment_camera, container, false);
            mContainer = container;
            // Starts offline until the USB attach callback runs updateDevices.
            CameraOnline = false;
            countTime = 5;
            default_camera_name = getActivity().getResources().getString(R.string.default_camera_name);
            addButton = (Button) view.findViewById(R.id.btnAdd);
            addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // addFeedbackListener is assigned further down in this method, but a click can
                    // only come after the method returns, so it is set by then.
                    addCameraDialog = CustomDialog.createAddCameraDialog(getActivity(), addFeedbackListener);
                    addCameraDialog.show();
                }
            });
            TextView time = (TextView) view.findViewById(R.id.time);
            time.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    testTime(getActivity());
                }
            });

            lvCameras = (ListView) view.findViewById(R.id.listCameras);
            // Created here and registered in onStart, which the fragment lifecycle runs after
            // onCreateView.
            mUSBMonitor = new USBMonitor(getActivity(), mOnDeviceConnectListener);
            // Needs lvCameras from the line above, because getCamera sets the adapter on it.
            getCamera();
            // Posts code 3 to mHandler from a new thread, so the dialog closes and the rows reload
            // on the handler's thread, not inside the dialog callback.
            addFeedbackListener = new DialogListener() {

                @Override
                public void showDialog(Object result) {
                    new Thread() {
                        @Override
                        public void run() {
                            Message m = mHandler.obtainMessage();
                            m.what = 3;
                            mHandler.sendMessage(m);
                        }
                    }.start();

                }
            };

            Bundle args = getArguments();
            from_camera_name = args.getString("camera_name");
            notice = args.getInt("notice", 0);
            // dialog is only built by setupDialog; while it is still null, notice 1 shows nothing.
            if (notice == 1 && dialog != null) {
                dialog.show();
            }
            Log.e("Camera", "from_camera_name=" + from_camera_name);
            if (!from_camera_name.equals("") && !from_camera_name.equals("null")) {
                for (int i = 0; i < mList.size(); i++) {
                    mList.get(i).getName().equals(from_camera_name);
                }
            }
            lvCameras.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    // Read at each tap, so a change of the audio switch on the More page counts.
                    hasAudio = language_sp.getBoolean("hasAudio", false);
                    // Position 1 always goes to the USB preview, whatever the row holds. The 1500
                    // ms delay lets an attach callback that arrives in the meantime fill mUsbList
                    // before openUSB reads it.
                    if (position == 1) {
                        showLoadingDialog("Loading...");
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                openUSB(true);
                            }
                        }, 1500);
                    } else {
                        isNotice = 0;
                        String url = mList.get(position).getUrl();
                        // On Wi-Fi, an http url is probed before playing, and an rtsp url starts
                        // RTSPPlayActivity directly. A url with any other start opens nothing.
                        if (Util.isWifi(getActivity())) {
                            if (url.substring(0, 4).equals("http")) {
                                Util.ModeStyleToast(getActivity(),"inWifi");
                                JudgeURL(position);
                            } else if (url.startsWith("rtsp")) {
                                Intent i = new Intent(getActivity(), RTSPPlayActivity.class);
                                i.putExtra(INTENT_EXTRA_URL, url);
                                i.putExtra(INTENT_EXTRA_NAME, mList.get(position).getName());
                                i.putExtra("language", language);
                                i.putExtra("hasAudio", hasAudio);
                                startActivity(i);
                            }
                        } else {
                            Util.ModeStyleToast(getActivity(),"WifiIsColse");
                            ShowDialog(getResources().getString(R.string.not_connect_wifi_camera_errornotice));
                        }
                    }
                }
                // Uses the first device in mUsbList. If a stored filter matched, its default
                // resolution is used; otherwise 640x480. On an empty list, has_retry allows one
                // more try after 3000 ms, so the user waits up to 1500 + 3000 ms before the
                // no-device toast.
                private void openUSB(boolean has_retry) {
                    hideLoadingDialog();
                    if (mUsbList != null && mUsbList.size() > 0) {
                        Log.d("USB_PREVIEW", String.format("mUsbList size:%d", mUsbList.size()));
                        UsbDevice usbDevice = mUsbList.get(0);
                        if (usbDevice instanceof UsbDevice) {
                            if (CameraOnline) {
                                try {
                                    // The filter is looked up again for this device, because
                                    // updateDevices may have matched a different device in the
                                    // list.
                                    deviceFilterLX = getUsbFilter(usbDevice);
                                    if (deviceFilterLX != null) {
                                        mDevice = usbDevice;
                                        setResolution(deviceFilterLX.getmDefaultR());
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }


                            } else {

                                // Fallback size used when the device matched no stored filter.
                                dewidth = 640;
                                deheight = 480;
                            }
                            Util.ModeStyleToast(getActivity(),"pid:" + usbDevice.getProductId() + "vid:" + usbDevice.getVendorId() + "isDevice:" + isDevice);
                            Log.d("USB_PREVIEW", String.format("Device pid:%4x, vid:%4x, isDevice:%b", usbDevice.getProductId(), usbDevice.getVendorId(), isDevice));

                            Intent intent;
                            // API 18 and up gets USBPlayActivityFor18; older versions get
                            // USBPlayActivity.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                                intent = new Intent(getActivity(), USBPlayActivityFor18.class);
                            } else
                                intent = new Intent(getActivity(), USBPlayActivity.class);
                            intent.putExtra("language", language);
                            intent.putExtra("hasAudio", hasAudio);

                            intent.putExtra("width", dewidth);
                            intent.putExtra("height", deheight);
                            // isDevice is 1 only when updateDevices matched a stored filter, and 0
                            // otherwise.
                            intent.putExtra("isCompanyC", isDevice);
                            intent.putExtra("Type", typeInput);
                            Log.d("USB_PREVIEW", String.format("language:%s, hasAudio:%b, dewidth:%d, deheight:%d, typeInput:%d", language, hasAudio, dewidth, deheight, typeInput));
                            startActivity(intent);
                            // Closes the host activity once the preview starts, so back does not
                            // return to this list.
                            MainActivity.mContext.finish();
                        } else
                            Toast.makeText(getActivity(), getString(R.string.deviceNotCamera), Toast.LENGTH_SHORT).show();
                    } else {
                        if (has_retry) {
                            showLoadingDialog("Loading...");
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    openUSB(false);
                                }
                            }, 3000);
                        } else {
                            hideLoadingDialog();
                            Toast.makeText(getActivity(), getString(R.string.noddeviceNotice), Toast.LENGTH_LONG).show();
                        }
                    }
                }

                // Picks the comma-separated resolution entry at index defaultR and maps it by
                // substring, testing 320, 480, 1280 and 1920 in that order. For
                // "320x240,640x480,1280x720" with defaultR 1, "640x480" contains "480" and gives
                // 640x480. If no test matches, the previous size stays. A bad index throws into
                // openUSB's catch.
                private void setResolution(int defaultR) {
                    List<String> strings = Arrays.asList(deviceFilterLX.getmResolution().split(","));
                    if (strings.get(defaultR).contains("320")) {
                        dewidth = 320;
                        deheight = 240;
                    } else if (strings.get(defaultR).contains("480")) {
                        dewidth = 640;
                        deheight = 480;
                    } else if (strings.get(defaultR).contains("1280")) {
                        dewidth = 1280;
                        deheight = 720;
                    } else if (strings.get(defaultR).contains("1920")) {
                        dewidth = 1920;
                        deheight = 1080;
                    }
                }

            });

        } catch (Exception e) {
            e.printStackTrace();

        }
        return view;
    }
    /**
     * Preview size handed to the USB play activity; 0 until openUSB or setResolution sets it.
     */
    int deheight;
    int dewidth;



    /**
     * Reads the kernel input device list through a shell cat and joins the trimmed lines. It
     * returns true if the fixed device name appears anywhere in that text. deviceInfo starts as
     * null, so Java string concatenation puts "null" at the front, which does not affect indexOf.
     * Any failure returns false.
     */
    public boolean deviceName() {
        boolean isincurrent = false;
        try {
            Process process = Runtime.getRuntime().exec("cat /proc/bus/input/devices");
            BufferedReader br = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String text;
            String deviceInfo = null;
            while ((text = br.readLine()) != null) {
                text = text.trim();
                deviceInfo = deviceInfo + text;
            }
            br.close();
            process.destroy();
            Mylog.i("deviceInfo", deviceInfo);
            if (deviceInfo.indexOf("HD Evnotor Camera") != -1) {
                isincurrent = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isincurrent;
    }

    /**
     * Caches a row's child views in the row's tag, so findViewById runs once per inflated row, not
     * once per bind.
     */
    static class ViewHolder {
        TextView camera_name;
        ImageView img_edit;
        RectLayout rect;
        ImageView arrow;
    }

    /**
     * Holds the same list object as mList, so positions from the ListView index mList too.
     */
    public class CameraAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        List<Camera> mData;
        private Context context;
        private DialogListener editbackListener;

        public CameraAdapter(Context context, List<Camera> cameras) {
            this.context = context;
            this.mInflater = LayoutInflater.from(context);
            mData = cameras;
        }

        @Override
        public int getCount() {
            return mData.size();
        }

        @Override
        public Object getItem(int i) {
            return mData.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Row ids are positions, not database ids; the edit button reads the database id from
            // the Camera itself.
            return i;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup viewGroup) {
            ViewHolder viewHolder;
            if (null == convertView) {
                convertView = View.inflate(context, R.layout.cameras_list_item, null);
                viewHolder = new ViewHolder();
                viewHolder.camera_name = (TextView) convertView.findViewById(R.id.camera_name);
                viewHolder.img_edit = (ImageView) convertView.findViewById(R.id.img_edit);
                viewHolder.arrow = (ImageView) convertView.findViewById(R.id.arrow);
                viewHolder.rect = (RectLayout) convertView.findViewById(R.id.cameraimg);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            Log.i("camera", mData.get(position).path);


            String path = mData.get(position).path;
            // An empty path means no picture was saved, so the image view keeps its current
            // content.
            if (!"".equals(path)) {
                Glide.with(context).load(path).into(viewHolder.rect);
            }
            viewHolder.camera_name.setText(mData.get(position).getName());
            if (mData.get(position).getIs_default() == 1) {
                viewHolder.arrow.setVisibility(View.VISIBLE);
                Glide.with(context).load(R.drawable.arrow_right).into(viewHolder.arrow);
            } else if (mData.get(position).getIs_default() == 3) {
                viewHolder.arrow.setVisibility(View.GONE);
                // The placeholder is loaded first and then replaced when the saved file exists.
                // Rows without a file show the placeholder.
                Glide.with(context).load(R.drawable.usbpic).into(viewHolder.rect);
                File file = new File(path);
                if (file.exists()) {
                    Glide.with(context).load(path).into(viewHolder.rect);
                } else {
                    Glide.with(context).load(R.drawable.usbpic).into(viewHolder.rect);
                }

            }
            // The listener is set again on each bind, so it captures this bind's position, not the
            // position the recycled view first had.
            viewHolder.img_edit.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    try {
                        // Network rows (1) open the edit dialog keyed by the database id. USB rows
                        // (3) open the resolution dialog. That dialog gets the vendor and product
                        // ids only while a matched device is online, and 0, 0 otherwise.
                        if (mData.get(position).getIs_default() == 1) {
                            final int camera_id = mData.get(position).getId();
                            addCameraDialog = CustomDialog.editCameraDialog(context, camera_id, addFeedbackListener);
                            addCameraDialog.show();
                            Log.i("camera_id", camera_id + "");
                        } else if (mData.get(position).getIs_default() == 3) {
                            // mList and mData are the same list, so this is the tapped row's
                            // Camera. Its picture path is handed to the dialog through
                            // CustomDialog.path.
                            usbCamera = mList.get(position);
                            CustomDialog.path = usbCamera.path;
                            if (CameraOnline && deviceFilterLX != null) {
                                addCameraDialog = CustomDialog.createResolutionDialog(context, deviceFilterLX.getmVendorId(), deviceFilterLX.getmProductId(), addFeedbackListener, CameraOnline, deviceFilterLX, mDevice);
                            } else {
                                addCameraDialog = CustomDialog.createResolutionDialog(context, 0, 0, addFeedbackListener, CameraOnline, deviceFilterLX, mDevice);
                            }
                            addCameraDialog.show();
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            });
            return convertView;

        }
    }

    /**
     * Registers the monitor on each start, then loads the language and audio settings. On first
     * run no language is saved yet, so one is derived from the system locale and stored. Any
     * Throwable from this part is dropped silently.
     */
    public void onStart() {
        super.onStart();
        mUSBMonitor.register();
        try {
            language_sp = getActivity().getSharedPreferences("language_sp", Context.MODE_PRIVATE);

            String default_ln_name = language_sp.getString("default_l_name", "");
            hasAudio = language_sp.getBoolean("hasAudio", false);
            if (default_ln_name.equals("")) {
                default_ln_name = Util.ConvertLanguage(getResources().getConfiguration().locale.getLanguage());
                SharedPreferences.Editor editor = language_sp.edit();
                editor.putString("default_l_name", default_ln_name);
                // commit writes synchronously, so the stored language is on disk before
                // Util.setLanguage runs.
                editor.commit();
            }
            language = default_ln_name;
            Util.setLanguage(getActivity(), default_ln_name);
        } catch (Throwable e) {
        }

    }

    /**
     * Arguments are read back in onCreateView. The camera_name must be present there, and notice 1
     * shows the dialog that setupDialog prepared, if one was.
     */
    static CameraFragment newInstance(String camera_name, int notice) {
        CameraFragment fragment = new CameraFragment();
        Bundle args = new Bundle();
        args.putString("camera_name", camera_name);
        args.putInt("notice", notice);
        fragment.setArguments(args);
        return fragment;
    }

    private int isNotice;
    public void onResume() {
        super.onResume();
    }

    public void onPause() {
        super.onPause();
    }

    /**
     * The connection info reports the SSID wrapped in double quotes, and the substring strips the
     * first and last characters. For example "\"Cam_1\"" becomes Cam_1.
     */
    public String getWifiName() {
        String ssid = null;
        WifiManager mWifiManager = (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        mWifiManager.getWifiState();
        WifiInfo info = mWifiManager.getConnectionInfo();
        if (info != null)
            ssid = info.getSSID();
        else
            ssid = null;
        String name = ssid.substring(1, ssid.length() - 1);
        Log.i("code_name", name);
        return name;
    }

    /**
     * Probes the fixed Constants.CAMERA_URL, not the row's url, on a worker thread with a 1000 ms
     * connect timeout. A 200 whose content type is not exactly text/html posts code 1, which
     * plays. A text/html reply, any other status, or any exception posts code 2, which warns. The
     * comparison is exact, so "text/html; charset=UTF-8" takes the play path.
     */
    protected void JudgeURL(final int position) {
        new Thread() {
            public void run() {
                Log.i("code", "start");
                String url = Constants.CAMERA_URL;
                try {

                    int timeoutConnection = 1000;

                    DefaultHttpClient dhc = new DefaultHttpClient();
                    dhc.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, timeoutConnection);

                    HttpGet hg = new HttpGet(Constants.CAMERA_URL);

                    HttpResponse response = dhc.execute(hg);
                    int code = response.getStatusLine().getStatusCode();
                    Log.i("code", code + "");
                    if (code == 200) {
                        Log.i("code_url", url);
                        URL url_1 = new URL(Constants.CAMERA_URL);
                        // A second connection is opened only to read the Content-Type header; a
                        // null type throws and lands in the catch as code 2.
                        URLConnection conn = url_1.openConnection();
                        String type = conn.getContentType();
                        Log.i("server-type", type);
                        if (type.equals("text/html")) {
                            // The row position travels as msg.obj, an autoboxed Integer, which
                            // handler unboxes in case 1.
                            Message msg = Message.obtain(handler, 2, position);
                            msg.sendToTarget();
                        } else {
                            Message msg = Message.obtain(handler, 1, position);
                            msg.sendToTarget();
                        }
                    } else {
                        Message msg = Message.obtain(handler, 2, position);
                        msg.sendToTarget();
                    }

                } catch (Exception e) {
                    Log.i("code", "false");
                    Message msg = Message.obtain(handler, 2, position);
                    msg.sendToTarget();
                }
            }
        }.start();
    }

    /**
     * Only prepares the builder; onCreateView shows it when the arguments carry notice 1.
     */
    private void setupDialog(String hintString) {

        dialog = new AlertDialog.Builder(getActivity());
        dialog.setMessage(hintString);
        dialog.setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                dialog.dismiss();
            }
        });
    }

    /**
     * Receives the outcomes of JudgeURL. Code 1 starts PlayActivity for the row in msg.obj, and
     * codes 2 and 5 show warnings. Code 5 shows only while the fragment is attached, so a late
     * message does not need the resources of a detached fragment.
     */
    Handler handler = new Handler() {

        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case 1:
                    Util.ModeStyleToast(getActivity(),"URLIsOk");
                    isNotice = 0;
                    int position = (Integer) msg.obj;
                    String url = mList.get(position).getUrl();
                    String name = mList.get(position).getName();
                    Intent i = new Intent(getActivity(), PlayActivity.class);
                    i.putExtra(INTENT_EXTRA_URL, url);
                    i.putExtra(INTENT_EXTRA_NAME, name);
                    i.putExtra("language", language);
                    i.putExtra("hasAudio", hasAudio);
                    // finish only schedules the activity's end, so getActivity() is still usable
                    // for the startActivity call that follows.
                    getActivity().finish();
                    startActivity(i);

                    break;

                case 2:
                    try {
                        ShowDialog(getResources().getString(R.string.not_connect_wifi_camera));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    break;
                case 5:
                    try {
                        if (isAdded()) {
                            ShowDialog(getResources().getString(R.string.not_connect));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    break;

                default:
                    break;
            }
        }
    };
    private void ShowDialog(String hintString) {

        // Full-width characters are turned into ASCII first, then the remaining symbols are
        // swapped or removed before the text is shown.
        CustomDialog.showWarningDialog(getActivity(), stringFilter(ToDBC(hintString))).show();

    }

    /**
     * Char 12288 becomes a plain space. Chars 65281 to 65374 are shifted down by 65248 onto 33 to
     * 126, the printable ASCII range. For example 65313 becomes 65313 - 65248 = 65, which is 'A'.
     * All other chars are left as they are.
     */
    public static String ToDBC(String input) {
        char[] c = input.toCharArray();
        for (int i = 0; i < c.length; i++) {
            if (c[i] == 12288) {
                c[i] = (char) 32;
                continue;
            }
            if (c[i] > 65280 && c[i] < 65375)
                c[i] = (char) (c[i] - 65248);
        }
        return new String(c);
    }

    public static String stringFilter(String str) {
        // 【 and 】 lie outside ToDBC's shifted range, so this step is what turns them into ASCII
        // brackets.
        str = str.replaceAll("【", "[").replaceAll("】", "]").replaceAll("！", "!").replaceAll("：", ":");// 替换中文标号
        String regEx = "[『』]"; // 清除掉特殊字符
        Pattern p = Pattern.compile(regEx);
        Matcher m = p.matcher(str);
        return m.replaceAll("").trim();
    }

    /**
     * Only attach and detach change state: attach rescans devices, and detach clears the device
     * list and the online flag. It also cancels an open add or resolution dialog, since that
     * dialog may refer to the device just removed. The other callbacks only show a toast.
     */
    public final USBMonitor.OnDeviceConnectListener mOnDeviceConnectListener = new USBMonitor.OnDeviceConnectListener() {
        @Override
        public void onAttach(UsbDevice device) {
            Util.ModeStyleToast(getActivity(),"Home->onAttach");
            updateDevices();
        }

        @Override
        public void onConnect(UsbDevice device, USBMonitor.UsbControlBlock ctrlBlock, boolean createNew) {
            Util.ModeStyleToast(getActivity(),"Home->onConnect");
        }

        @Override
        public void onDisconnect(UsbDevice device, USBMonitor.UsbControlBlock ctrlBlock) {
            Util.ModeStyleToast(getActivity(),"Home->onDisconnect");
        }

        @Override
        public void onCancel(UsbDevice device) {
            Util.ModeStyleToast(getActivity(),"onCancel");
        }

        @Override
        public void onDettach(UsbDevice device) {
            Util.ModeStyleToast(getActivity(),"Home->onDettach");
            try {
                mUsbList.clear();
                CameraOnline = false;
                if (addCameraDialog != null) {
                    if (addCameraDialog.isShowing()) {
                        addCameraDialog.cancel();
                        mUsbList.clear();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    /**
     * Filter entry of the last matched device. Detach leaves it set, but the edit button reads its
     * ids only while CameraOnline is true.
     */
    private DeviceFilterLX deviceFilterLX = null;

    /**
     * Reloads the library filter from R.xml.device_filter and lists the devices it admits.
     * isDevice, typeInput and CameraOnline are reset first, so a scan with no match leaves 0, 1
     * and false. The first device that also matches a stored filter sets mDevice, the online flag
     * and its type, and the loop stops there.
     */
    public void updateDevices() {
        try {
            mUsbList = new ArrayList<>();
            filter = DeviceFilter.getDeviceFilters(getActivity(), R.xml.device_filter);
            mUSBMonitor.setDeviceFilter(filter);

            mUsbList = mUSBMonitor.getDeviceList(filter);
            isDevice = 0;
            typeInput = 1;
            CameraOnline = false;
            for (int i = 0; i < mUsbList.size(); i++) {
                UsbDevice usbDevice = mUsbList.get(i);
                if (usbDevice instanceof UsbDevice) {
                    deviceFilterLX = getUsbFilter(usbDevice);
                    if (deviceFilterLX != null) {
                        mDevice = usbDevice;
                        CameraOnline = true;
                        isDevice = 1;
                        typeInput = deviceFilterLX.getmType();
                        break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when the device matches no stored filter entry or when reading them fails.
     * Callers treat null as "not one of our cameras".
     */
    private DeviceFilterLX getUsbFilter(final UsbDevice device) {
        try {
            return UsbDeviceFilter.matchesStoredFilter(device);
        } catch (final Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Every row is listed, the seeded USB row (empty url) included. The adapter is rebuilt on each
     * call, so mList and the adapter's data stay the same list.
     */
    public void getCamera() {
        try {
            // If the query throws, the catch leaves the previous mList and adapter in place.
            mList = EvnotorApp.dbManager.selector(Camera.class).findAll();
            Log.i("===wifi===", mList.toString());
            camerasAdapter = new CameraAdapter(getActivity(), mList);
            lvCameras.setAdapter(camerasAdapter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A hidden switch for debug mode. A tap more than 2000 ms after the previous one resets the
     * count to 5. Each quicker tap counts down, shows a toast at 3, 2 and 1, and flips the stored
     * ModeStyle flag at 0. For example, taps at 0, 0.5, 1.0, 1.5, 2.0 and 2.5 s give 5, 4, 3, 2,
     * 1, 0, so six quick taps flip it.
     */
    public void testTime(Context context) {
        long currentTime = System.currentTimeMillis();
        ModeStyle = setting_sp.getBoolean("ModeStyle", false);
        if ((currentTime - exitTime) > 2000) {
            countTime = 5;
            exitTime = currentTime;
        } else {
            exitTime = currentTime;
            countTime--;

            if (countTime <= 3 && countTime > 0) {
                if (ModeStyle) {
                    Toast.makeText(context, "" + context.getString(R.string.DebugModeToast1) + countTime + context.getString(R.string.DebugModeColseToast), Toast.LENGTH_SHORT).show();

                } else {
                    Toast.makeText(context, "" + context.getString(R.string.DebugModeToast1) + countTime + context.getString(R.string.DebugModeOpenToast), Toast.LENGTH_SHORT).show();

                }
            } else if (0 == countTime) {
                if (ModeStyle) {
                    Toast.makeText(context, context.getString(R.string.CloseDebugMode), Toast.LENGTH_SHORT).show();
                    setting_sp.edit().putBoolean("ModeStyle", false).commit();
                } else {
                    Toast.makeText(context, context.getString(R.string.OpenDebugMode), Toast.LENGTH_SHORT).show();
                    setting_sp.edit().putBoolean("ModeStyle", true).commit();
                }

                // Restarting at 5 means a further burst of six quick taps flips the mode back.
                countTime = 5;
            }
        }
    }

    /**
     * Builds the network configuration and adds it on a worker thread. The configuration is also
     * kept in localWifiConfiguration, and exceptions are only printed.
     */
    public void connectWifi(final String ssids, final String password) {
        try {
            new Thread() {
                public void run() {
                    try {
                        WifiAdmin wifiAdmin = WifiAdmin.getInstance(getActivity());
                        localWifiConfiguration = wifiAdmin.createWifiInfo(ssids, password, 3, "wt");
                        Log.e("Camera", "ssids=" + ssids);
                        wifiAdmin.addNetwork(localWifiConfiguration);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
