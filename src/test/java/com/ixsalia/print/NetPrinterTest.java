/*
 * Robolectric tests for a network receipt printer shown in the printer list of the printing
 * settings page. A PosScreen.Printer on a local port acts as the device. option long-presses its
 * row and picks from the option dialog: position 2 opens the IP change screen and position 1 opens
 * the diagnosis. The first test changes the address, checks the command bytes received and the
 * stored printer, then diagnoses it while a socket listens on the new address and again after the
 * socket closes. The second test checks which typed addresses enable the modify button.
 */
package com.ixsalia.print;

import static com.ixsalia.main.PosScreen.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ixsalia.main.PosScreen;
import com.ixsalia.print.model.PrinterInfo;
import com.ixsalia.print.type.net.ChangeNetPrinterIpActivity;
import com.ixsalia.print.type.net.NetPrinterDiagnoseActivity;
import com.ixsalia.print.usage.PrintersProvider;
import com.ixsalia.rhodolite.R;
import com.ixsalia.rhodolite.Screens;
import com.ixsalia.rhodolite.Session;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;

/** A net printer from the printer list: its IP changed by a command it receives, then diagnosed reachable and unreachable. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NetPrinterTest {
    Session session;

    @Before
    public void logIn() throws Exception {
        session = Session.logIn();
    }

    @After
    public void close() {
        session.close();
    }

    // long press the only printer in the list, then pick an option
    private static void option(PrinterSettingsActivity printers, int position) {
        ListView list = printers.findViewById(R.id.printer_list);
        // The long-press listener is called directly for row 0, because each test adds a single
        // printer.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(0, null, list), 0, 0);
        PrinterPage.pick(position);
    }

    private static String portStep(NetPrinterDiagnoseActivity diagnose) throws Exception {
        TextView status = diagnose.findViewById(R.id.layout_step5).findViewById(R.id.tv_step_status);
        // Waits until the status shows one of its two final texts before reading the message.
        waitFor(() -> status.getText().toString().matches("通过|未通过"));
        return status.getText() + " " + ((TextView) diagnose.findViewById(R.id.layout_step5).findViewById(R.id.tv_step_message)).getText();
    }

    @Test
    public void changingTheIpSendsTheCommandAndTheDiagnosisReportsThePort() throws Exception {
        try (PosScreen.Printer printer = new PosScreen.Printer("收银台", PrinterInfo.USAGE_RECEIPT)) {
            // The port is kept so that the socket below can listen on the same port at the new
            // address.
            int port = printer.port();
            PrinterSettingsActivity printers = PrinterPage.row(PrinterPage.open(session), R.id.printers);
            option(printers, 2);
            ChangeNetPrinterIpActivity change = Screens.follow(printers);
            assertEquals("127.0.0.1", ((EditText) change.findViewById(R.id.et_old_ip)).getText().toString());
            ((EditText) change.findViewById(R.id.et_new_ip)).setText("127.0.0.2");
            change.findViewById(R.id.btn_modify).performClick();
            TextView result = change.findViewById(R.id.tv_error_info);
            // The result text is set asynchronously, so the test polls until it is non-empty.
            waitFor(() -> result.getText().length() > 0);
            Screens.shot(change, "net-printer-change-ip");
            assertEquals("修改成功，打印机正按新 IP 重启", result.getText().toString());
            // Waits for at least 11 bytes, then compares only the last 11, so anything received
            // before the command doesn't affect the check.
            waitFor(() -> printer.bytes().length >= 11);
            byte[] received = printer.bytes();
            assertArrayEquals(new byte[]{0x1F, 0x1B, 0x1F, (byte) 0x91, 0x00, 'I', 'P', 127, 0, 0, 2},
                    Arrays.copyOfRange(received, received.length - 11, received.length));
            // The stored printer is now found under the new address.
            assertNotNull(PrintersProvider.getInstance(RuntimeEnvironment.getApplication()).findNetPrinter("127.0.0.2"));

            // the printer answers on its new address, then stops answering
            try (ServerSocket restarted = new ServerSocket(port, 5, InetAddress.getByName("127.0.0.2"))) {
                // Calling onResume by reflection refreshes the printer screen before the row is
                // long-pressed again.
                ReflectionHelpers.callInstanceMethod(printers, "onResume");
                option(printers, 1);
                NetPrinterDiagnoseActivity diagnose = Screens.follow(printers);
                assertEquals("通过 127.0.0.2:" + port + " 可以连接", portStep(diagnose));
                Screens.shot(diagnose, "net-printer-diagnose");
            }
            // The socket is closed by now, so the same step reports a failure.
            option(printers, 1);
            assertEquals("未通过 127.0.0.2:" + port + " 连接不上", portStep(Screens.follow(printers)));
        }
    }

    @Test
    public void modifyingNeedsTwoValidAddresses() throws Exception {
        try (PosScreen.Printer printer = new PosScreen.Printer("收银台", PrinterInfo.USAGE_RECEIPT)) {
            PrinterSettingsActivity printers = PrinterPage.row(PrinterPage.open(session), R.id.printers);
            option(printers, 2);
            ChangeNetPrinterIpActivity change = Screens.follow(printers);
            EditText newIp = change.findViewById(R.id.et_new_ip);
            // An empty string, three parts, a part above 255 and letters each leave the button
            // disabled.
            for (String invalid : new String[]{"", "192.168.1", "192.168.1.256", "a.b.c.d"}) {
                newIp.setText(invalid);
                assertFalse(invalid, change.findViewById(R.id.btn_modify).isEnabled());
            }
            // Four parts, each in range, enable the button.
            newIp.setText("192.168.1.250");
            assertTrue(change.findViewById(R.id.btn_modify).isEnabled());
        }
    }
}
