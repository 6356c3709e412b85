/*
 * Builds ChangeDnsActivity twice and reads what DnsSettings.INSTANCE.load returns after each save:
 * its first value is the active server, its second the stored list of servers.
 */
package com.ixsalia.setting.dns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.RadioGroup;

import com.ixsalia.rhodolite.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Collections;

/**
 * The DNS screen adds a server typed by the user, selects it and saves it as the active server;
 * choosing the system default and saving turns the custom server off.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class ChangeDnsActivityTest {

    @Test
    public void addsAndSavesTheActiveServer() {
        ChangeDnsActivity activity = Robolectric.buildActivity(ChangeDnsActivity.class).setup().get();
        RadioGroup servers = activity.findViewById(R.id.rg_dns_servers);
        // Before anything is added, the group holds only its first entry, which the end of the
        // test treats as the system default.
        assertEquals(1, servers.getChildCount());

        ((EditText) activity.findViewById(R.id.et_dns_server)).setText("300.1.1.1");
        activity.findViewById(R.id.btn_dns_add).performClick();
        // 300 is over 255, so the address is refused and no entry is added.
        assertEquals(1, servers.getChildCount());

        ((EditText) activity.findViewById(R.id.et_dns_server)).setText("223.5.5.5");
        activity.findViewById(R.id.btn_dns_add).performClick();
        assertEquals(2, servers.getChildCount());
        activity.findViewById(R.id.btn_dns_save).performClick();
        assertTrue(activity.isFinishing());
        assertEquals("223.5.5.5", DnsSettings.INSTANCE.load(activity).getFirst());
        // Only the added server is stored, not the default entry.
        assertEquals(Collections.singletonList("223.5.5.5"), DnsSettings.INSTANCE.load(activity).getSecond());

        ChangeDnsActivity again = Robolectric.buildActivity(ChangeDnsActivity.class).setup().get();
        RadioGroup list = again.findViewById(R.id.rg_dns_servers);
        // The reopened screen selects the saved server, which is the second child.
        assertEquals(list.getChildAt(1).getId(), list.getCheckedRadioButtonId());
        list.check(list.getChildAt(0).getId());
        again.findViewById(R.id.btn_dns_save).performClick();
        // Saving with the first entry selected leaves no active server, so the first value is
        // null.
        assertNull(DnsSettings.INSTANCE.load(again).getFirst());
    }
}
