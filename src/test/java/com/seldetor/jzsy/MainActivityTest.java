package com.seldetor.jzsy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.Color;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.seldetor.jzsy.util.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void firstLaunchShowsConsentDialogOverBackground() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.rl_bg_image).getVisibility());
        assertEquals(Color.parseColor("#24201D"), activity.getWindow().getStatusBarColor());
        assertEquals(3, activity.getWindow().getAttributes().layoutInDisplayCutoutMode);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(text(dialog, R.id.text_1).contains("《隐私政策》《用户协议》"));
        assertEquals("同意", text(dialog, R.id.tv_consent));
        assertEquals("不同意", text(dialog, R.id.tv_refuse));
    }

    @Test
    public void consentLinksOpenTheirDocuments() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView links = ShadowDialog.getLatestDialog().findViewById(R.id.text_1);
        Spanned text = (Spanned) links.getText();
        String[][] documents = {{"《隐私政策》", "yszc.txt", "隐私政策"}, {"《用户协议》", "yhxy.txt", "用户协议"}};
        for (String[] document : documents) {
            int start = text.toString().indexOf(document[0]);
            ClickableSpan[] spans = text.getSpans(start, start + 1, ClickableSpan.class);
            assertEquals(1, spans.length);
            assertEquals(start + document[0].length(), text.getSpanEnd(spans[0]));
            spans[0].onClick(links);

            Dialog dialog = ShadowDialog.getLatestDialog();
            assertEquals(document[2], text(dialog, R.id.tv_title));
            assertEquals(AppUtils.readText(activity, document[1]), text(dialog, R.id.tv_content));
            assertFalse(text(dialog, R.id.tv_content).isEmpty());
            assertEquals("确认", text(dialog, R.id.tv_consent));
            dialog.findViewById(R.id.tv_consent).performClick();
            assertFalse(dialog.isShowing());
        }
    }
}
