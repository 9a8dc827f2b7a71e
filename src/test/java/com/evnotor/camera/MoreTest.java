/*
 * Drives the More tab of MainActivity under Robolectric: the audio switch, FAQ, About, feedback
 * mail, licence link and language dialog, plus Util's language mapping. AppDriver starts the app
 * and idles the main looper. Each click's effect is read from the next started intent, the latest
 * dialog or toast, the "language_sp" preferences or the "FFmpegCmd" log tag. Started intents are
 * consumed one at a time in order, so each check must directly follow the click that produced it.
 */
package com.evnotor.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.evnotor.camera.app.EvnotorApp;
import com.evnotor.camera.db.Camera;
import com.evnotor.camera.util.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Locale;

/** The More tab from the app's start, and the language rules. */
@RunWith(RobolectricTestRunner.class)
public class MoreTest {

    @Test
    public void audioSwitchFaqAboutFeedbackAndLicence() throws Exception {
        AppDriver.grantPermissions();
        Intent next = AppDriver.splash();
        // An rtsp row opens its player without a probe: the switch must reach that player.
        Camera rtsp = new Camera();
        rtsp.setName("Pipe");
        rtsp.setUrl("rtsp://127.0.0.1:8554/live");
        EvnotorApp.dbManager.save(rtsp);
        // The rtsp row is saved before MainActivity is built, so the camera list loads it with the
        // other rows.
        MainActivity main = AppDriver.main(next);
        main.findViewById(R.id.tabMore).performClick();
        AppDriver.idle(1000);
        // The toggle writes hasAudio into "language_sp" right away, so the row tapped next reads
        // the new value.
        main.findViewById(R.id.toggle).performClick();
        assertTrue(main.getSharedPreferences("language_sp", Context.MODE_PRIVATE).getBoolean("hasAudio", false));
        // Row 2 is the rtsp camera saved above, and its player intent must carry the switch as the
        // hasAudio extra.
        WifiCameraTest.tapCamera(main, 2);
        Intent player = shadowOf(main).getNextStartedActivity();
        assertEquals(RTSPPlayActivity.class.getName(), player.getComponent().getClassName());
        assertTrue(player.getBooleanExtra("hasAudio", false));

        main.findViewById(R.id.faq).performClick();
        assertEquals(FaqActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.findViewById(R.id.more_about).performClick();
        List<ShadowLog.LogItem> ffmpeg = ShadowLog.getLogsForTag("FFmpegCmd");
        // Opening About runs ffmpeg with -h and logs the exit code and command under FFmpegCmd.
        // The newest entry is the one that click wrote.
        assertEquals("exit 0: [ffmpeg, -h]", ffmpeg.get(ffmpeg.size() - 1).msg);
        // Robolectric records started activities without launching them, so About is built from
        // the captured intent.
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals("Version:1.0", AppDriver.text(about.getWindow().getDecorView(), R.id.about_version));

        main.findViewById(R.id.more_feedback).performClick();
        Dialog feedback = ShadowDialog.getLatestDialog();
        // Sending with empty text shows feedback_empty and starts nothing. The null check proves
        // that no mail intent was queued.
        feedback.findViewById(R.id.feedback_btnYes).performClick();
        assertEquals(main.getString(R.string.feedback_empty), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());
        ((EditText) feedback.findViewById(R.id.feedback_content)).setText("Sharper picture please");
        feedback.findViewById(R.id.feedback_btnYes).performClick();
        // The started intent wraps the mail intent under EXTRA_INTENT, so the type and text are
        // read from that inner intent.
        Intent mail = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", mail.getType());
        assertEquals("Sharper picture please", mail.getStringExtra(Intent.EXTRA_TEXT));

        main.findViewById(R.id.more_ffmpeg).performClick();
        LicenseActivity licence = Robolectric.buildActivity(LicenseActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        licence.findViewById(R.id.ffmpeg_url).performClick();
        Intent link = shadowOf(licence).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("http://www.ffmpeg.org/legal.html", link.getDataString());
    }

    @Test
    public void languageDialogStoresIdAndLabelAndRestartsOnTheMorePageInThatLanguage() {
        MainActivity main = AppDriver.start();
        main.findViewById(R.id.tabMore).performClick();
        AppDriver.idle(1000);
        main.findViewById(R.id.more_language).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Picking German and confirming stores the radio button's id as a string along with its
        // label, then finishes MainActivity to restart it.
        dialog.findViewById(R.id.language_de).performClick();
        dialog.findViewById(R.id.l_btnYes).performClick();
        SharedPreferences prefs = main.getSharedPreferences("language_sp", Context.MODE_PRIVATE);
        assertEquals(String.valueOf(R.id.language_de), prefs.getString("default_l_key", ""));
        assertEquals("Deutsch", prefs.getString("default_l_name", ""));
        assertTrue(main.isFinishing());

        // The restarted activity opens on page 3, the More page, with German labels. The reopened
        // dialog checks the stored id.
        MainActivity restarted = AppDriver.main(shadowOf(main).getNextStartedActivity());
        assertEquals(3, ((ViewPager) restarted.findViewById(R.id.vPager)).getCurrentItem());
        assertEquals("Mehr", label(restarted.findViewById(R.id.tabMore)));
        assertEquals("Sprache", label(restarted.findViewById(R.id.more_language)));
        restarted.findViewById(R.id.more_language).performClick();
        RadioGroup group = ShadowDialog.getLatestDialog().findViewById(R.id.languageGroup);
        assertEquals(R.id.language_de, group.getCheckedRadioButtonId());
    }

    @Test
    public void languageCodesAndLabelsMapToLocales() {
        // Codes other than zh, tw and de fall back to English, as "fr" shows.
        assertEquals("简体中文", Util.ConvertLanguage("zh"));
        assertEquals("繁體中文", Util.ConvertLanguage("tw"));
        assertEquals("Deutsch", Util.ConvertLanguage("de"));
        assertEquals("English", Util.ConvertLanguage("fr"));
        Context context = RuntimeEnvironment.getApplication();
        // Each row holds a label, the expected Locale.toString and the translated more_language
        // string. An unknown label such as Français yields plain en.
        String[][] cases = {{"简体中文", "zh_CN", "语言"}, {"繁體中文", "zh_TW", "語言"}, {"Deutsch", "de_DE", "Sprache"},
                {"Français", "en", "Language"}};
        for (String[] c : cases) {
            // setLanguage changes the configuration of this context's resources, so the locale and
            // the string are read back through the same context.
            Util.setLanguage(context, c[0]);
            Locale locale = context.getResources().getConfiguration().locale;
            assertEquals(c[1], locale.toString());
            assertEquals(c[2], context.getString(R.string.more_language));
        }
    }

    /** The text shown beside or inside a tab or a More row. */
    private static String label(View view) {
        // A view that is itself a ViewGroup is searched directly; otherwise its parent is
        // searched. The first TextView child wins, and null is returned when there is none.
        ViewGroup group = view instanceof ViewGroup ? (ViewGroup) view : (ViewGroup) view.getParent();
        for (int i = 0; i < group.getChildCount(); i++) {
            if (group.getChildAt(i) instanceof TextView) return ((TextView) group.getChildAt(i)).getText().toString();
        }
        return null;
    }
}
