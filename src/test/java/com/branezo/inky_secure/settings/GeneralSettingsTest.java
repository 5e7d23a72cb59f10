package com.branezo.inky_secure.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;
import android.widget.TextView;

import com.branezo.inky_secure.AppDriver;
import com.branezo.inky_secure.InboxPage;
import com.branezo.inky_secure.R;
import com.branezo.inky_secure.helper.DialogActivity;
import com.branezo.inky_secure.helper.WebViewEditor;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** General settings (sounds, Wi-Fi only, months kept, remote content, default signature) saved to the core (the login password row: ChangePasswordTest). */
@RunWith(RobolectricTestRunner.class)
public class GeneralSettingsTest {
    private final AppDriver app = new AppDriver();

    @After
    public void stop() {
        app.shutDown();
    }

    @Test
    public void generalSettingsReachTheCore() throws Exception {
        InboxPage inbox = app.startLoggedIn();
        Steps.drawerTap(app, "Settings");
        app.click(R.id.settings_general_row);
        // Sounds start on, so one click turns new_mail_sound off.
        assertTrue(((CheckBox) inbox.findViewById(R.id.general_sounds_check)).isChecked());
        app.click(R.id.general_sounds_box);
        // Wi-Fi only maps to allow_metered_bandwidth, which is checked below as false.
        app.click(R.id.general_wifi_box);
        app.click(R.id.general_months_box);
        app.runUntilFront(DialogActivity.class, 3000);
        app.type(R.id.dialog_editor, "6");
        app.click(R.id.dialog_positive);
        app.runUntilFront(InboxPage.class, 3000);
        // Remote content starts unchecked, and clicking it clears
        // ask_before_displaying_remote_images.
        assertFalse(((CheckBox) inbox.findViewById(R.id.general_remote_check)).isChecked());
        app.click(R.id.general_remote_box);
        app.click(R.id.general_signature_box);
        DialogActivity web = app.runUntilFront(DialogActivity.class, 3000);
        // The signature editor opens with the current default signature as its WebViewText extra.
        assertEquals("<div>-- <br>Alex Reed</div>", web.getIntent().getStringExtra("WebViewText"));
        app.click(R.id.dialog_positive);
        ((WebViewEditor) web.findViewById(R.id.webEditText)).sendHtmlAndTextToHost("<div>Alex</div>", "Alex");   // the page's answer
        app.runUntilFront(InboxPage.class, 3000);
        JSONObject general = Steps.<JSONObject>core(app, "box", "prefs").getJSONObject("general");
        assertFalse(general.getJSONObject("message_display").getBoolean("ask_before_displaying_remote_images"));
        assertEquals("<div>Alex</div>", general.getJSONObject("signature").getJSONArray("predefined").getJSONObject(0).getString("html"));
        JSONObject device = Steps.<JSONObject>core(app, "box", "prefs").getJSONObject("device");
        assertFalse(device.getBoolean("new_mail_sound"));
        assertFalse(device.getBoolean("allow_metered_bandwidth"));
        assertEquals(6, device.getInt("storage_limit"));
        assertEquals("6", ((TextView) inbox.findViewById(R.id.general_months_value)).getText().toString());

        app.click(R.id.general_months_box);   // a months number past int keeps the limit
        app.runUntilFront(DialogActivity.class, 3000);
        // 24000000000 is above Integer.MAX_VALUE (2147483647).
        app.type(R.id.dialog_editor, "24000000000");
        app.click(R.id.dialog_positive);
        app.runUntilFront(InboxPage.class, 3000);
        assertEquals("6", ((TextView) inbox.findViewById(R.id.general_months_value)).getText().toString());
    }
}
