/*
 * Checks the modlet access point's network list and the network password screen against a server
 * that serves the list and stores the network config. Tests reach the list by reporting the phone
 * on the modlet's own network, tap a row to open the password screen, and read back through
 * apNetwork what the modlet stored. They cover the row icons, the loading dots and the retry
 * dialog when the access point is out of reach, and the rules for passwords, WEP keys, hidden
 * networks and channels. They also cover WEP auth surviving a pause, and the list parser's
 * handling of missing signal and upper-case tags.
 */
package com.selvevo.shared.commissioning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.selvevo.shared.R;
import com.selvevo.shared.communication.ModletApClient;
import com.selvevo.shared.controller.ApListAdapter;
import com.selvevo.shared.infrastructure.XmlParsing.ModletApListParser;
import com.selvevo.shared.model.ModletApXml.ModletApListItem;
import com.selvevo.shared.view.Dashboard.activity.ConfiguringModletActivity;
import com.selvevo.shared.view.GifViews.GifDecoderView;
import com.selvevo.shared.view.WifiModletAp.ApPasswordActivity;
import com.selvevo.shared.view.WifiModletAp.ModletApListActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Scanner;

/** The access point's network list and the network password screen, with their rules. */
public class ApNetworkTest extends SetupTestBase {

    private Activity apList() {
        // The phone is reported on the modlet's access point network, quoted as WifiInfo returns
        // it, before the list screen opens.
        wifi("\"modletBN-A0B1C2\"");
        Activity list = open(new Intent(RuntimeEnvironment.getApplication(), ModletApListActivity.class));
        // The list is fetched in the background, so this waits with the clock ticking until at
        // least one row arrives.
        waitTicking(() -> ((ListView) list.findViewById(R.id.ap_list_view)).getAdapter().getCount() > 0);
        return list;
    }

    private ApPasswordActivity passwordFor(String ssid) {
        tapApRow(apList(), ssid);
        return openNext();
    }

    private static String errorShown() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Null covers both no dialog at all and a dialog already dismissed, so an error a test has
        // dismissed does not count as a new one.
        return d == null || !d.isShowing() ? null : shadowOf(d).getMessage().toString();
    }

    private static String apNetwork() throws Exception {
        // The \\A delimiter makes next() return the whole response body as one string.
        return new Scanner(new URL(ModletApClient.modletApBaseUrl + "/gainspan/system/config/network").openStream())
                .useDelimiter("\\A").next();
    }

    @Test
    public void rowsShowSignalBarsAndLocks() {
        Activity list = apList();
        ListView lv = list.findViewById(R.id.ap_list_view);
        // Rows are HomeNet, CafeGuest, OldRouter, Neighbour5G and Other network…, strongest first.
        // Only CafeGuest hides its lock, and the Other network row shows full bars and a lock.
        int[] bars = {R.drawable.wifi3, R.drawable.wifi2, R.drawable.wifi2, R.drawable.wifi1, R.drawable.wifi3};
        int[] lock = {View.VISIBLE, View.INVISIBLE, View.VISIBLE, View.VISIBLE, View.VISIBLE};
        for (int i = 0; i < bars.length; i++) {
            View row = lv.getAdapter().getView(i, null, lv);
            // getCreatedFromResId gives the drawable resource the background came from, so the
            // bars are compared as resource ids, not pixels.
            assertEquals("row " + i, bars[i], shadowOf(row.findViewById(R.id.wireless_symbol).getBackground()).getCreatedFromResId());
            assertEquals("row " + i, lock[i], row.findViewById(R.id.lock_symbol).getVisibility());
        }
        assertEquals(View.VISIBLE, list.findViewById(R.id.ap_list_cancel_button).getVisibility());
    }

    @Test
    public void whileTheModletIsOutOfReachTheDotsPlayAndTheSixthFailureOffersTheSettings() {
        // The list's base URL is pointed at AP_OUT_OF_REACH, so every fetch fails.
        ModletApClient.modletApBaseUrl = AP_OUT_OF_REACH;
        Activity list = open(new Intent(RuntimeEnvironment.getApplication(), ModletApListActivity.class));
        GifDecoderView dots = list.findViewById(R.id.loading_dots_gif_view);
        assertEquals(View.VISIBLE, dots.getVisibility());
        android.graphics.Bitmap first = ((BitmapDrawable) dots.getDrawable()).getBitmap();
        // The first frame is 60 pixels wide; the pixel at (2, 8) is then compared across frames to
        // show the animation advances.
        assertEquals(60, first.getWidth());
        // Advancing 200 ms of scheduler time lets the GIF view move on to its next frame.
        tick(200);
        android.graphics.Bitmap second = ((BitmapDrawable) dots.getDrawable()).getBitmap();
        assertNotEquals(first.getPixel(2, 8), second.getPixel(2, 8)); // the dot has moved on

        // one request at once, five retries 2.5 s apart, then the dialog
        for (int failures = 0; failures < 6; failures++) {
            settleRealTime();
        }
        // The error dialog appears only after the sixth failure, and its positive button opens the
        // system settings.
        assertEquals(list.getString(R.string.unable_to_connect_to_modlet_ap_error), errorShown());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The system settings screen is identified by the intent's action, not by a component.
        assertEquals(android.provider.Settings.ACTION_SETTINGS, next().getAction());
    }

    @Test
    public void aPasswordNeedsFourCharactersAndShowHideKeepsTextInput() throws Exception {
        ApPasswordActivity pw = passwordFor("HomeNet");
        assertEquals("HomeNet", text(pw, R.id.nwk_name));
        // A listed network's name is filled in and locked; only the Other network row leaves the
        // name editable.
        assertFalse(pw.findViewById(R.id.nwk_name).isEnabled());
        assertEquals(View.GONE, pw.findViewById(R.id.wep_cont).getVisibility());
        assertEquals(View.GONE, pw.findViewById(R.id.ap_channel_ll).getVisibility());

        // Three characters is one short of the four-character minimum, so Next shows the error and
        // nothing is sent.
        type(pw, R.id.ap_password, "abc");
        pw.findViewById(R.id.next_button).performClick();
        assertEquals(pw.getString(R.string.invalid_ap_pwd), errorShown());
        // The modlet still reports access point mode, which shows the rejected password never
        // reached it.
        assertTrue(apNetwork().startsWith("<network><mode>ap</mode>"));

        EditText field = pw.findViewById(R.id.ap_password);
        // Show turns the password transformation off and relabels the button Hide. The input class
        // stays plain text both ways, so only the masking changes.
        pw.findViewById(R.id.show_pwd_button).performClick();
        assertEquals(pw.getString(R.string.hide_pwd_btn), text(pw, R.id.show_pwd_button));
        assertFalse(field.getTransformationMethod() instanceof PasswordTransformationMethod);
        assertEquals(InputType.TYPE_CLASS_TEXT, field.getInputType() & InputType.TYPE_MASK_CLASS);
        pw.findViewById(R.id.show_pwd_button).performClick();
        assertEquals(pw.getString(R.string.show_pwd_btn), text(pw, R.id.show_pwd_button));
        assertTrue(field.getTransformationMethod() instanceof PasswordTransformationMethod);
        assertEquals(InputType.TYPE_CLASS_TEXT, field.getInputType() & InputType.TYPE_MASK_CLASS);
    }

    @Test
    public void aWepKeyIsTenOrTwentySixHexDigitsSentWithItsIndexAndAuth() throws Exception {
        // OldRouter is a WEP network, so the WEP key index and auth options are shown.
        ApPasswordActivity pw = passwordFor("OldRouter");
        assertEquals(View.VISIBLE, pw.findViewById(R.id.wep_cont).getVisibility());
        // Five digits is neither ten nor twenty-six hex digits, so the key is rejected.
        type(pw, R.id.ap_password, "12345");
        pw.findViewById(R.id.next_button).performClick();
        assertEquals(pw.getString(R.string.invalid_wep_pwd), errorShown());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        type(pw, R.id.ap_password, "0123456789");
        pw.findViewById(R.id.wep_key_index2).performClick();
        pw.findViewById(R.id.wep_open).performClick();
        // The adapter is a static field of the password screen, read by reflection to check the
        // exact body it would post.
        ApListAdapter adapter = ReflectionHelpers.getStaticField(ApPasswordActivity.class, "_apListAdapter");
        // The key goes as index, colon, key; for example "2:0123456789" after picking key index 2,
        // sent with channel 1 and the open auth chosen.
        assertEquals("<network><client><wireless><ssid>OldRouter</ssid><password>2:0123456789</password>"
                        + "<channel>1</channel><security>WEP</security><wepauth>open</wepauth></wireless>"
                        + "<ip><ip_type>dhcp</ip_type></ip></client></network>",
                adapter.getApPostBodyString("2:0123456789"));
        pw.findViewById(R.id.next_button).performClick();
        assertEquals(ConfiguringModletActivity.class.getName(), next().getComponent().getClassName());
        String network = apNetwork();
        assertTrue(network, network.startsWith("<network><mode>client</mode>"));
        // The modlet's stored config lists security before channel, an order that differs from the
        // posted body.
        assertTrue(network, network.contains("<ssid>OldRouter</ssid><security>WEP</security><channel>1</channel><wepauth>open</wepauth>"));
    }

    @Test
    public void anOtherNetworkNeedsItsNameAndAChannelFromOneToFourteen() throws Exception {
        // Other network is the last row and is named by the app's own string resource.
        ApPasswordActivity pw = passwordFor(RuntimeEnvironment.getApplication().getString(R.string.other_nwk));
        assertTrue(pw.findViewById(R.id.nwk_name).isEnabled());
        assertEquals("", text(pw, R.id.nwk_name));
        assertEquals(View.VISIBLE, pw.findViewById(R.id.ap_channel_ll).getVisibility());
        type(pw, R.id.ap_password, "hidden-pass");
        pw.findViewById(R.id.next_button).performClick();
        assertEquals(pw.getString(R.string.invalid_ssid), errorShown());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        // XML special characters in the name are escaped when sent: < becomes &lt;, > becomes &gt;
        // and & becomes &amp;.
        type(pw, R.id.nwk_name, "Barn <2.4> & loft");
        // Channel 15 is outside the range 1 to 14, so it is rejected before anything is sent.
        type(pw, R.id.ap_channel, "15");
        pw.findViewById(R.id.next_button).performClick();
        assertEquals(pw.getString(R.string.invalid_channel), errorShown());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        type(pw, R.id.ap_channel, "11");
        pw.findViewById(R.id.next_button).performClick();
        assertEquals(ConfiguringModletActivity.class.getName(), next().getComponent().getClassName());
        // A typed network with a password goes as wpa-personal on the channel entered.
        assertTrue(apNetwork().contains("<ssid>Barn &lt;2.4&gt; &amp; loft</ssid><security>wpa-personal</security><channel>11</channel>"));
    }

    @Test
    public void aWepAuthChosenOutlastsAPauseOfThePasswordScreen() throws Exception {
        ApPasswordActivity pw = passwordFor("OldRouter");
        type(pw, R.id.ap_password, "0123456789");
        pw.findViewById(R.id.wep_open).performClick();
        // Pausing and resuming the screen must keep the WEP auth already chosen, so open is still
        // sent.
        screens.get(screens.size() - 1).pause().resume();
        pw.findViewById(R.id.next_button).performClick();
        assertEquals(ConfiguringModletActivity.class.getName(), next().getComponent().getClassName());
        String network = apNetwork();
        assertTrue(network, network.contains("<wepauth>open</wepauth>"));
    }

    @Test
    public void anEntryWithoutSignalOrWithUpperCaseTagsStillParses() throws Exception {
        // The first entry has no signal tag, and the second uses upper-case tags throughout.
        String xml = "<ap_list><ap><ssid>Attic</ssid><channel>3</channel></ap>"
                + "<ap><SSID>Porch</SSID><RSSI>55</RSSI><Channel>9</Channel></ap></ap_list>";
        List<?> list = new ModletApListParser().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        assertEquals(2, list.size());
        ModletApListItem attic = (ModletApListItem) list.get(0);
        assertEquals("Attic", attic.ssid);
        // A missing signal tag reads as 0.
        assertEquals(0, attic.rssi);
        ModletApListItem porch = (ModletApListItem) list.get(1);
        assertEquals("Porch", porch.ssid);
        assertEquals(55, porch.rssi);
        // The channel is kept as a string, not parsed to a number.
        assertEquals("9", porch.channel);
    }
}
