/*
 * Builds the settings page shown as the last tab: an audio switch, FAQ, about, feedback email,
 * language choice and a license page. It shares the "language_sp" preferences with MainActivity,
 * storing hasAudio, default_l_key and default_l_name. Choosing a language saves it and restarts
 * the hosting activity with is_from_language=1, so MainActivity applies the new language and
 * reopens this tab. The feedback dialog is kept in a field so that returning results can dismiss
 * it, and both dialog fields are cleared in onDestroy.
 */
package com.evnotor.camera;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.evnotor.camera.base.BaseFragment;
import com.evnotor.camera.util.Util;
import com.evnotor.camera.widget.CustomDialog;
import com.evnotor.camera.widget.CustomSwitchButton;
import com.evnotor.camera.widget.DialogListener;

import io.grus.ffmpeg.FFmpegCmd;
import io.vov.vitamio.utils.Log;

public class MoreFragment extends BaseFragment{
    private LinearLayout faq;
    private CustomSwitchButton toggle;
    private CustomDialog addFeedbackDialog;
    private CustomDialog setLanguageDialog;

    /**
     * 传递参数（也就是实现Fragment间的参数传递）
     * @param hello
     */
    static MoreFragment newInstance(String hello) {
        // Arguments set through setArguments are kept by the fragment manager when the fragment is
        // recreated.
        MoreFragment newFragment = new MoreFragment();
        Bundle bundle = new Bundle();
        bundle.putString("hello",hello);
        newFragment.setArguments(bundle);
        return newFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sendAppViewTracker("MoreFragment");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_more, container, false);

        LinearLayout about_us = (LinearLayout) view.findViewById(R.id.more_about);
        toggle = (CustomSwitchButton) view.findViewById(R.id.toggle);
        // Defaults to false when nothing is stored yet.
        boolean hasAudio = getActivity().getSharedPreferences("language_sp", Activity.MODE_PRIVATE).getBoolean("hasAudio",false);
        // The stored state is applied before the listener is attached, so this setChecked does not
        // write back.
        toggle.setChecked(hasAudio);
        toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                SharedPreferences.Editor editor = getActivity().getSharedPreferences("language_sp", Activity.MODE_PRIVATE).edit();
                editor.putBoolean("hasAudio",isChecked);
                // commit writes synchronously, so the new value is saved before the callback
                // returns.
                editor.commit();
            }
        });
        faq = (LinearLayout)view.findViewById(R.id.faq);
        faq.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent data = new Intent(getActivity(),FaqActivity.class);
                // Request code 1 lands in this fragment's onActivityResult, which dismisses any
                // open feedback dialog.
                startActivityForResult(data, 1);
            }
        });

        about_us.setOnTouchListener(Util.TouchDark);
        about_us.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                String path = Environment.getExternalStorageDirectory().getPath()+"/"+"ScopeCamera";
                Log.d("FFMPEG","PATH: "+path);
                // The command string is split on spaces into the argument array {"ffmpeg", "-h"}.
                // The path above is only logged.
                FFmpegCmd.exec(String.format("ffmpeg -h").split(" "));


                Intent data = new Intent(getActivity(),AboutActivity.class);
                startActivityForResult(data, 1);
            }
        });

        LinearLayout more_feedback=(LinearLayout)view.findViewById(R.id.more_feedback);
        more_feedback.setOnTouchListener(Util.TouchDark);
        final DialogListener sendFeedbackListener = new DialogListener() {
            public void showDialog(Object result) {
                String email = (String) result;
                // Same rule as the device feedback in MainActivity: an empty string shows a toast
                // and nothing is sent. This subject omits the device-info field.
                if (email != null && email.equals("")) {
                    Toast.makeText(getActivity(), R.string.feedback_empty, Toast.LENGTH_SHORT).show();
                    return;
                }
                Intent data = new Intent(Intent.ACTION_SEND);
                data.setType("message/rfc822");
                data.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@evnotor.example"});
                try {
                    data.putExtra(Intent.EXTRA_SUBJECT,
                            "Feedback-[" + getActivity().getString(R.string.app_name) + " " + Util.getVersionName(getActivity()) + "]" + "-" +
                                    "[Android " + android.os.Build.VERSION.RELEASE + "]-" + "[" + android.os.Build.MODEL + "]");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                data.putExtra(Intent.EXTRA_TEXT, email);
                startActivityForResult(Intent.createChooser(data, getResources().getString(R.string.feedback_send)), 1);
            }
        };
        more_feedback.setOnClickListener(new OnClickListener()
        {
            public void onClick(View v)
            {
                addFeedbackDialog = CustomDialog.createAddFeedbackDialog(getActivity(), sendFeedbackListener);
                addFeedbackDialog.show();
            }
        });
        final SharedPreferences language_sp = getActivity().getSharedPreferences("language_sp", Activity.MODE_PRIVATE);


        DialogListener Listener = new DialogListener() {
            @Override
            public void showDialog(Object result) {
                Intent data = new Intent(getActivity(),SplashActivity.class);
                data.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(data);
                getActivity().finish();
            }


        };

        final DialogListener setLanguageListener = new DialogListener() {
            public void showDialog(Object result) {
                // The dialog result is read as "key,name": element 0 is the key and element 1 is
                // the display name.
                String lan = (String) result;
                String[] language = lan.split(",");
                SharedPreferences.Editor editor = language_sp.edit();
                editor.putString("default_l_key",language[0]);
                // MainActivity.initLanguage reads default_l_name on start. default_l_key
                // preselects the entry the next time the dialog opens.
                editor.putString("default_l_name",language[1]);
                editor.commit();
                android.util.Log.e("Camera","language="+language[0]+";"+language[1]);
                // Reusing the activity's own launch intent keeps its extras, such as camera_name,
                // across the restart.
                Intent data = getActivity().getIntent();


                // 无动画重启当前页面
                data.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                // Tells MainActivity to open on page 3 after the restart.
                data.putExtra("is_from_language",1);
                getActivity().finish();
                startActivity(data);
            }
        };
        LinearLayout setLanguage= (LinearLayout)view.findViewById(R.id.more_language);
        setLanguage.setOnTouchListener(Util.TouchDark);
        setLanguage.setOnClickListener(new OnClickListener()
        {
            public void onClick(View v)
            {

                // Passes the current key, or "" when none has been saved, so the dialog can mark
                // the selection.
                setLanguageDialog = CustomDialog.createSetLanguageDialog(getActivity(), setLanguageListener,language_sp.getString("default_l_key",""));
                setLanguageDialog.show();
            }
        });

        LinearLayout ffmpeg = (LinearLayout)view.findViewById(R.id.more_ffmpeg);
        ffmpeg.setOnTouchListener(Util.TouchDark);
        ffmpeg.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent data = new Intent(getActivity(),LicenseActivity.class);
                // Request code 10 is returned from early in onActivityResult, so coming back from
                // the license page leaves the feedback dialog alone.
                startActivityForResult(data, 10);

            }
        });
        return view;
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == 10){
            return ;
        }

        // The dialog exists only after the feedback row has been tapped, so the field may still be
        // null here.
        if(addFeedbackDialog != null)
        {
            addFeedbackDialog.dismiss();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dropping the dialog references lets them be collected together with this fragment.
        addFeedbackDialog = null;
        setLanguageDialog = null;
    }


}
