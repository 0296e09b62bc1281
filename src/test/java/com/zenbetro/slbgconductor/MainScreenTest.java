/*
 * Drives the main screen (BasePanel) under Robolectric, with a paired Bluetooth printer simulated
 * through shadows. The tests cover the set-up check at start, fares for each service category,
 * printing and storing tickets, refusal when the total does not match or the printer is gone, the
 * options menu, the drawer, and saving settings on exit. Each test starts after TestApp.reset()
 * with a fresh DatabaseConnection. Most then store a route, pair a printer and only then launch,
 * because the screen reads what is stored when it starts. Printer output comes through a
 * PipedInputStream taken after launch, and printed(paper) is read as the text printed since the
 * previous read.
 */
package com.zenbetro.slbgconductor;

import static com.zenbetro.slbgconductor.TestApp.dialogMessage;
import static com.zenbetro.slbgconductor.TestApp.pick;
import static com.zenbetro.slbgconductor.TestApp.printed;
import static com.zenbetro.slbgconductor.TestApp.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.ParcelUuid;
import android.support.design.widget.NavigationView;
import android.view.Menu;

import com.zenbetro.datamodels.PriceDataModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.PipedInputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The main screen, from the launcher, with the printer played by the shadows. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * Application context shared by the database handle and by startedScreen's activity lookup.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Direct handle on the app database: used to seed rows before a launch and to check what the
     * screen stored.
     */
    private DatabaseConnection db;
    /**
     * Set by openMainScreen or a direct launch; text, click and startedScreen all act on it, so
     * they need a launch first.
     */
    private BasePanel panel;

    @Before
    public void setUp() throws Exception {
        // Each test, and each relaunch inside a test, begins from TestApp's reset state; db is
        // opened after the reset.
        TestApp.reset();
        db = new DatabaseConnection(context);
    }

    private void openMainScreen() throws Exception {
        // The first count is sections and the second prices: the set-up check test shows
        // storeRoute(0, 5) opening Sections and storeRoute(6, 0) opening PriceList. With six of
        // each, Colombo to Kadawatha spans 2 sections and Colombo to Nittambuwa spans 3.
        TestApp.storeRoute(6, 6);
        TestApp.pairPrinter("DPP-250");
        panel = TestApp.launchMainScreen();
    }

    /** Opens the main screen with its printer and picks Colombo to Kadawatha: 2 sections, 20 a person. */
    private PipedInputStream openColomboToKadawatha() throws Exception {
        openMainScreen();
        // Taken after launch, once the screen has connected to the paired DPP-250.
        PipedInputStream paper = TestApp.printerPaper();
        pick(panel, R.id.select_section_IN, "Colombo");
        pick(panel, R.id.select_section_OUT, "Kadawatha");
        return paper;
    }

    private String text(int id) {
        return TestApp.text(panel, id);
    }

    private String startedScreen() {
        // Pops the next started intent, so each call sees the next screen started, and null once
        // none is left.
        Intent started = shadowOf(panel).getNextStartedActivity();
        return started == null ? null : context.getPackageManager().resolveActivity(started, 0).activityInfo.name;
    }

    private void click(int id) {
        TestApp.click(panel, id);
    }

    @Test
    public void setUpCheckOpensWhatIsMissingAndConnectsThePrinter() throws Exception {
        // With nothing stored, the price list is checked first. Both submit buttons stay disabled,
        // and with no printer paired the status reads not connected.
        panel = TestApp.launchMainScreen();
        assertEquals("Please fill the section price list", dialogMessage());
        assertEquals(PriceList.class.getName(), startedScreen());
        assertFalse(panel.findViewById(R.id.button_submit_main).isEnabled());
        assertFalse(panel.findViewById(R.id.button_submit_secondry).isEnabled());
        assertEquals("Printer not connected", text(R.id.text_view_printer_status));

        TestApp.reset();
        TestApp.storeRoute(0, 5);
        panel = TestApp.launchMainScreen();
        assertEquals("Please fill the section list", dialogMessage());
        assertEquals(Sections.class.getName(), startedScreen());

        TestApp.reset();
        TestApp.storeRoute(6, 0);
        panel = TestApp.launchMainScreen();
        assertEquals(PriceList.class.getName(), startedScreen());
        assertFalse(panel.findViewById(R.id.button_submit_main).isEnabled());

        TestApp.reset();
        // One price row and no stored sections still pass the check: no screen is started and
        // submit is enabled. With the DPP-250 paired, the status text is empty and Bluetooth is
        // left on.
        db.insertPriceData(new PriceDataModel(6, 60, 90, 120));
        TestApp.pairPrinter("DPP-250");
        panel = TestApp.launchMainScreen();
        assertNull(startedScreen());
        assertTrue(panel.findViewById(R.id.button_submit_main).isEnabled());
        assertEquals("", text(R.id.text_view_printer_status));
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());

        // a paired printer that lists no services, none cached (null) or none at all, is not connected
        for (ParcelUuid[] services : new ParcelUuid[][]{null, {}}) {
            TestApp.reset();
            TestApp.pairPrinter("DPP-250");
            // setUuids acts on the only bonded device, the one just paired.
            shadowOf(BluetoothAdapter.getDefaultAdapter().getBondedDevices().iterator().next()).setUuids(services);
            panel = TestApp.launchMainScreen();
            assertEquals("Printer not connected", text(R.id.text_view_printer_status));
        }
    }

    @Test
    public void fareFollowsSectionsQuantitiesAndServiceCategory() throws Exception {
        openMainScreen();
        PipedInputStream paper = TestApp.printerPaper();
        pick(panel, R.id.select_section_IN, "Colombo");
        pick(panel, R.id.select_section_OUT, "Nittambuwa");
        assertEquals("Nittambuwa", text(R.id.select_section_OUT));
        type(panel, R.id.qty_full, "2");
        type(panel, R.id.qty_half, "1");
        assertEquals("75", text(R.id.total)); // 3 sections: 2 x 30 + 15

        // After each category change a quantity is typed again, and that edit is what makes the
        // screen recompute the total here.
        Configuration.setServiceCategory(ServiceType.ServiceCategory.SEMI_LUXURY);
        type(panel, R.id.qty_full, "2");
        assertEquals("113", text(R.id.total)); // 2 x 45 + 23: half of an odd fare rounds up
        // Submitting clears the form, which is why the half quantity is typed again before the A/C
        // check.
        click(R.id.button_submit_main);
        assertTrue(printed(paper).contains("Half : 1 x 23.00"));
        type(panel, R.id.qty_half, "1");
        Configuration.setServiceCategory(ServiceType.ServiceCategory.AC);
        type(panel, R.id.qty_full, "2");
        // A/C on 3 sections: 2 x 60 + 30 = 150.
        assertEquals("150", text(R.id.total));

        // the expressway from Kelaniya to Kadawatha costs 100 and counts as one section
        Configuration.setServiceCategory(ServiceType.ServiceCategory.HIGHWAY);
        // Indexes 1 and 2 are the second and third sections, Kelaniya and Kadawatha, counting from
        // 0.
        Configuration.setHighwayIn(1);
        Configuration.setHighwayOut(2);
        Configuration.setHighwayTicketPrice(100);
        type(panel, R.id.qty_full, "2");
        assertEquals("350", text(R.id.total)); // 100 + A/C for the 2 others = 140 a person
        pick(panel, R.id.select_section_IN, "Kelaniya");
        pick(panel, R.id.select_section_OUT, "Kadawatha");
        // 2 x 100 + half of 100 = 250.
        assertEquals("250", text(R.id.total)); // only the expressway

        // Cash below the total, 200 against 250, leaves the balance blank and keeps the paid
        // submit disabled. At 300 the balance is 300 - 250 = 50.
        type(panel, R.id.cash_paid, "200");
        assertEquals("", text(R.id.balance));
        assertFalse(panel.findViewById(R.id.button_submit_secondry).isEnabled());
        type(panel, R.id.cash_paid, "300");
        assertEquals("50", text(R.id.balance));
        assertTrue(panel.findViewById(R.id.button_submit_secondry).isEnabled());
    }

    @Test
    public void typedTotalFindsTheOutSectionInTheStoredCategory() throws Exception {
        // The category comes from the stored app data read at start, not from a Configuration
        // call.
        db.insertNewAppData("app_service_type", "AC");
        openMainScreen();
        pick(panel, R.id.select_section_IN, "Kelaniya");
        // Typing a total of 60 with the IN set makes the screen look for the OUT section whose A/C
        // fare for one person is 60. It sets that section and a full quantity of 1.
        type(panel, R.id.total, "60");
        assertEquals("Warakapola", text(R.id.select_section_OUT)); // 3 sections at A/C 20 each
        assertEquals("1", text(R.id.qty_full));
    }

    @Test
    public void ticketsArePrintedStoredAndTheFormCleared() throws Exception {
        PipedInputStream paper = openColomboToKadawatha();
        type(panel, R.id.qty_full, "2");
        // Colombo to Kadawatha at 20 a person: 2 x 20 + 10 = 50.
        type(panel, R.id.qty_half, "1");
        click(R.id.button_submit_main);

        String due = printed(paper);
        // The header carries the route number, category and route ends, then the ticket id
        // zero-padded to 8 digits and the print time. A plain submit prints no Balance line.
        assertTrue(due, due.contains("Route Number : 03 - Normal\nColombo - Kegalle\n00000001 - "));
        assertTrue(due, due.contains("Colombo\nKadawatha\n"));
        assertTrue(due, due.contains("Full : 2 x 20.00"));
        assertTrue(due, due.contains("Half : 1 x 10.00"));
        assertTrue(due, due.contains("TOTAL: "));
        assertTrue(due, due.contains("Rs.50.00"));
        assertFalse(due, due.contains("Balance"));
        ArrayList<BasePanel.Ticket> tickets = db.getAllTicketData();
        assertEquals(1, tickets.get(0).ticketId);
        assertEquals(50, tickets.get(0).total);
        assertTrue(tickets.get(0).dateTime, tickets.get(0).dateTime.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        assertEquals("", text(R.id.total));
        assertEquals("", text(R.id.qty_full));

        // Waits over a second, so the two print times compared at the end cannot fall within the
        // same second.
        Thread.sleep(1100);
        type(panel, R.id.qty_full, "1");
        // One full fare of 20 against 50 cash gives a balance of 30. The paid submit prints the
        // cash, fare and balance block and stores cashPaid.
        type(panel, R.id.cash_paid, "50");
        assertEquals("30", text(R.id.balance));
        click(R.id.button_submit_secondry);

        String paid = printed(paper);
        assertTrue(paid, paid.contains("00000002 - "));
        assertTrue(paid, paid.contains(" Cash Paid : Rs. 50.00\n Total Fare: Rs. 20.00\n BALANCE   : Rs. 30.00\n"));
        assertEquals(50, db.getAllTicketData().get(1).cashPaid);
        assertFalse("each ticket prints its own time", printedTime(due).equals(printedTime(paid)));
    }

    private static String printedTime(String ticket) {
        // Takes the text after the 8-digit id and " - " up to the end of that line, which is the
        // printed time.
        Matcher m = Pattern.compile("\\d{8} - (.*)\n").matcher(ticket);
        assertTrue(ticket, m.find());
        return m.group(1);
    }

    @Test
    public void mismatchOrPrinterFailureRefusesTheTicket() throws Exception {
        PipedInputStream paper = openColomboToKadawatha();
        type(panel, R.id.qty_full, "1");
        // A typed total of 25 against one full fare of 20 is refused before anything reaches the
        // paper.
        type(panel, R.id.total, "25");
        click(R.id.button_submit_main);
        assertEquals("Invalid Calculation\n Missmatch of IN, OUT & Price", dialogMessage());
        assertEquals("", printed(paper));

        // With the shared connection closed, even a matching total is refused, and no ticket row
        // is written.
        BluetoothConnection.getInstance().closeConnectedConnection();
        type(panel, R.id.total, "20");
        click(R.id.button_submit_main);
        assertEquals("Printer cant proceed! \n Please check bluetooth connection.", dialogMessage());
        assertTrue(db.getAllTicketData().isEmpty());
    }

    @Test
    public void menuClearsReversesReprintsAndPrintsLuggage() throws Exception {
        PipedInputStream paper = openColomboToKadawatha();
        type(panel, R.id.qty_full, "1");
        click(R.id.button_submit_main);
        // Drains the first ticket, so the next read holds only the reprint.
        printed(paper);

        shadowOf(panel).clickMenuItem(R.id.action_print_again);
        String again = printed(paper);
        assertTrue(again, again.contains("00000001 - "));
        assertTrue(again, again.contains("Colombo\nKadawatha\n"));
        assertTrue(again, again.contains("Rs.20.00"));
        assertFalse(again, again.contains("Balance"));
        type(panel, R.id.qty_full, "1");
        // Cash equal to the fare, a balance of 0, still makes the reprint show the paid block.
        type(panel, R.id.cash_paid, "20");
        click(R.id.button_submit_secondry);
        printed(paper);
        shadowOf(panel).clickMenuItem(R.id.action_print_again);
        assertTrue("a ticket paid exactly reprints as paid", printed(paper).contains(" Cash Paid : Rs. 20.00\n"));

        shadowOf(panel).clickMenuItem(R.id.action_luggage_ticket_print);
        assertEquals("Please enter the total.", dialogMessage());
        // Luggage total 100 against 150 cash prints a balance of 50.
        type(panel, R.id.total, "100");
        type(panel, R.id.cash_paid, "150");
        shadowOf(panel).clickMenuItem(R.id.action_luggage_ticket_print);
        String luggage = printed(paper);
        assertTrue(luggage, luggage.contains("LAGUAGE BILL TOTAL: \n"));
        assertTrue(luggage, luggage.contains("BALANCE   : Rs. 50.00"));

        shadowOf(panel).clickMenuItem(R.id.action_refresh);
        assertEquals("", text(R.id.total));
        assertEquals("", text(R.id.cash_paid));

        shadowOf(panel).clickMenuItem(R.id.action_change_root_direction);
        // Reversing the direction swaps the route ends, so Kegalle becomes the first IN section
        // and Colombo the OUT.
        assertEquals("Kegalle", text(R.id.select_section_IN));
        assertEquals("Colombo", text(R.id.select_section_OUT));

        // the next start finds no printer paired: a reprint shows the printer error, a luggage ticket does not crash
        TestApp.reset();
        // No printer names pairs no printer.
        TestApp.pairPrinter();
        panel = TestApp.launchMainScreen();
        shadowOf(panel).clickMenuItem(R.id.action_print_again);
        assertEquals("Printer cant proceed! \n Please check bluetooth connection.", dialogMessage());
        type(panel, R.id.total, "100");
        shadowOf(panel).clickMenuItem(R.id.action_luggage_ticket_print);
    }

    @Test
    public void drawerOpensEachScreen() throws Exception {
        openMainScreen();
        Menu drawer = ((NavigationView) panel.findViewById(R.id.nav_view)).getMenu();
        // items and screens are paired by index. The main item starts BasePanel again.
        int[] items = {R.id.nav_main, R.id.nav_service_type, R.id.nav_sections, R.id.nav_price,
                R.id.nav_issued_ticket_list, R.id.nav_printer, R.id.nav_settings};
        Class<?>[] screens = {BasePanel.class, ServiceType.class, Sections.class, PriceList.class,
                IssuedTickets.class, PrinterSettings.class, SettingsPanel.class};
        for (int i = 0; i < items.length; i++) {
            drawer.performIdentifierAction(items[i], 0);
            assertEquals(screens[i].getName(), startedScreen());
        }
        drawer.performIdentifierAction(R.id.nav_communication, 0);
        // The communication item starts no screen.
        assertNull(startedScreen());
    }

    @Test
    public void backTwiceSavesTheSettingsAndTheNextStartRestoresThem() throws Exception {
        openMainScreen();
        shadowOf(panel).clickMenuItem(R.id.action_change_root_direction);
        Configuration.setServiceCategory(ServiceType.ServiceCategory.AC);
        Configuration.setPrintTitle("City Bus");

        panel.onBackPressed();
        // Idling 1600 ms lets the first press lapse, since the exit window is 1.5 s. The press
        // that follows only re-arms it, and the next one finishes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        panel.onBackPressed();
        assertFalse("a second press after 1.5 s only arms the exit again", panel.isFinishing());
        panel.onBackPressed();
        assertTrue(panel.isFinishing());
        // Finishing turns Bluetooth off, closes the printer connection and writes route order,
        // service type and print title to the app data keys below.
        assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());
        assertFalse(BluetoothConnection.getInstance().isPrinterConnected());
        HashMap<String, String> saved = db.getAllAppData();
        assertEquals("false", saved.get("app_is_Route_foward_order"));
        assertEquals("AC", saved.get("app_service_type"));
        assertEquals("City Bus", saved.get("app_printer_title"));

        TestApp.reset();
        // The relaunch reads those keys back. With the order reversed, the accessible section list
        // begins at Kegalle.
        TestApp.launchMainScreen();
        assertFalse(Configuration.isRouteFowardOrder());
        assertEquals("Kegalle", Configuration.getAccessableSectionList().get(0).name);
        assertEquals(ServiceType.ServiceCategory.AC, Configuration.getServiceCategory());
        assertEquals("City Bus", Configuration.getPrintTitle());
    }
}
