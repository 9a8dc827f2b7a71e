/*
 * Shows a fixed license notice for a bundled library and opens a legal web page in an outside
 * viewer when the link view is tapped. The back key closes the screen.
 */
package com.evnotor.camera;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.evnotor.camera.base.BaseActivity;

public class LicenseActivity extends BaseActivity {

    private TextView licese_txt;
    private TextView ffmpeg_url;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sendAppViewTracker("LiceseActivity");
        setContentView(R.layout.activity_license);
        licese_txt = findViewById(R.id.license);
        // The "\n \n" pairs split the notice into paragraphs inside the single TextView. The text
        // ends with a "More information:" label, and the link itself is the separate view wired
        // below.
        String license_txt = "This library is free software; you can redistribute it and/or " +
                "modify it under the terms of the GNU Lesser General Public \n \n" +
                "License as published by the Free Software Foundation; either " +
                "version 2.1 of the License, or (at your option) any later version. \n \n" +
                "This library is distributed in the hope that it will be useful, " +
                "but WITHOUT ANY WARRANTY; without even the implied warranty of " +
                "MERCHANTABILITY or FITNESS FOR A PARTICULAR PURPOSE.  \n \n " +
                "See the GNU " +
                "Lesser General Public License for more details " +
                "You should have received a copy of the GNU Lesser General Public " +
                "License along with this library; if not, write to the Free Software \n \n" +
                "Foundation, Inc., 51 Franklin Street, Fifth Floor, Boston, MA  02110-1301  USA  \n" +
                " \n \n More information:";
        licese_txt.setText(license_txt);
        ffmpeg_url = findViewById(R.id.ffmpeg_url);
        ffmpeg_url.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An ACTION_VIEW intent with an http Uri lets the system choose which installed
                // app shows the page.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("http://www.ffmpeg.org/legal.html"));
                startActivity(intent);

            }
        });

    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes the screen directly. Returning false for every key reports it as not
        // consumed, so other keys keep their default handling.
        if( keyCode == KeyEvent.KEYCODE_BACK ) {
            finish();
        }
        return false;
    }

    public void openUrl(View view) {

        Log.e("Himi","Lulull");
    }
}
