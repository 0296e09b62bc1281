/*
 * Opens each settings screen from the main screen's drawer with openFromDrawer. Each test checks
 * what the screen stores in Configuration or the database, what it prints, and how the main screen
 * follows. setUp stores the six-section route. Each test then calls openMainScreenWithPrinter,
 * which pairs the named printers and launches, so panel is null until that call. The screens
 * covered are service type with expressway fares, the issued-ticket filter, summary and search,
 * printer choice, texts and test print, and vibration and the login password. The last test ends
 * at the launcher screen asking for the password.
 */
package com.zenbetro.slbgconductor;

import static com.zenbetro.slbgconductor.TestApp.chooseItem;
import static com.zenbetro.slbgconductor.TestApp.click;
import static com.zenbetro.slbgconductor.TestApp.dialogMessage;
import static com.zenbetro.slbgconductor.TestApp.openFromDrawer;
import static com.zenbetro.slbgconductor.TestApp.pick;
import static com.zenbetro.slbgconductor.TestApp.printed;
import static com.zenbetro.slbgconductor.TestApp.text;
import static com.zenbetro.slbgconductor.TestApp.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Vibrator;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.PipedInputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/** Service type, issued tickets, printer settings and settings, opened from the drawer. */
@RunWith(RobolectricTestRunner.class)
public class SettingScreensTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private DatabaseConnection db;
    private BasePanel panel;

    @Before
    public void setUp() throws Exception {
        TestApp.reset();
        db = new DatabaseConnection(context);
        // Six sections and six prices, so the set-up check opens no screen at launch.
        TestApp.storeRoute(6, 6);
    }

    private void openMainScreenWithPrinter(String... printers) throws Exception {
        // Pairs each name given; with none, no printer is paired.
        TestApp.pairPrinter(printers);
        panel = TestApp.launchMainScreen();
    }

    @Test
    public void serviceTypeIsSavedAndTheMainScreenFaresFollow() throws Exception {
        openMainScreenWithPrinter("DPP-250");
        Activity serviceType = openFromDrawer(panel, R.id.nav_service_type);
        assertEquals("Colombo - Kegalle", text(serviceType, R.id.textView_route_from_to));
        // A/C hides the expressway fields and highway shows them.
        click(serviceType, R.id.radio_ac);
        assertEquals(View.INVISIBLE, serviceType.findViewById(R.id.textView_route_expressway_in).getVisibility());
        click(serviceType, R.id.radio_highway);
        assertEquals(View.VISIBLE, serviceType.findViewById(R.id.textView_route_expressway_in).getVisibility());
        pick(serviceType, R.id.textView_route_expressway_out, "Kelaniya");
        pick(serviceType, R.id.textView_route_expressway_in, "Kadawatha");
        // An empty expressway price is refused with a toast, and the category stays NORMAL.
        type(serviceType, R.id.textView_route_expressway_price, "");
        click(serviceType, R.id.button_route_save);
        assertEquals("Please enter the expressway price", ShadowToast.getTextOfLatestToast());
        assertEquals("nothing is stored", ServiceType.ServiceCategory.NORMAL, Configuration.getServiceCategory());
        type(serviceType, R.id.textView_route_expressway_price, "100");
        type(serviceType, R.id.editText_route_number, "138");
        click(serviceType, R.id.button_route_save);

        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        assertEquals(ServiceType.ServiceCategory.HIGHWAY, Configuration.getServiceCategory());
        assertEquals("138", Configuration.getRouteNumber());
        // The stored indexes 1 and 2 are Kelaniya's and Kadawatha's places in the section list,
        // counted from 0. One full fare between them is then the expressway price of 100.
        assertEquals(1, Configuration.getHighwayInArrayIndex());
        assertEquals(2, Configuration.getHighwayOutArrayIndex());
        pick(panel, R.id.select_section_IN, "Kelaniya");
        pick(panel, R.id.select_section_OUT, "Kadawatha");
        type(panel, R.id.qty_full, "1");
        assertEquals("100", text(panel, R.id.total));
    }

    private static String dayBefore(int days) {
        // Gives the date that many days back as yyyy-MM-dd, the form that starts each stored
        // dateTime.
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, -days);
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(day.getTime());
    }

    @Test
    public void issuedTicketsAreListedSearchedSummedAndPrinted() throws Exception {
        openMainScreenWithPrinter("DPP-250");
        PipedInputStream paper = TestApp.printerPaper();
        db.insertTicketData(new BasePanel.Ticket(1, dayBefore(3) + " 10:00:00", "Colombo", "Kelaniya", 1, 0, 20, 0));
        db.insertTicketData(new BasePanel.Ticket(2, dayBefore(0) + " 08:15:00", "Colombo", "Kadawatha", 2, 1, 50, 100));
        db.insertTicketData(new BasePanel.Ticket(3, dayBefore(0) + " 13:30:00", "Kelaniya", "Nittambuwa", 1, 0, 40, 0));
        db.insertTicketData(new BasePanel.Ticket(12, dayBefore(0) + " 17:45:00", "Kegalle", "Colombo", 0, 2, 50, 0));
        Activity issued = openFromDrawer(panel, R.id.nav_issued_ticket_list);
        ListView list = issued.findViewById(R.id.issued_ticket_list_view);
        // Only tickets 2, 3 and 12 are from today, so the list opens on today.
        assertEquals("today's tickets", 3, list.getCount());

        // one tap on a date or time opens its picker at the value the field shows
        click(issued, R.id.date_from);
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar threeDaysAgo = Calendar.getInstance();
        threeDaysAgo.add(Calendar.DAY_OF_MONTH, -3);
        // Moves the start date back three days to take in ticket 1.
        date.updateDate(threeDaysAgo.get(Calendar.YEAR), threeDaysAgo.get(Calendar.MONTH), threeDaysAgo.get(Calendar.DAY_OF_MONTH));
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.idle();
        click(issued, R.id.date_to);
        assertEquals(Calendar.getInstance().get(Calendar.DAY_OF_MONTH),
                ((DatePickerDialog) ShadowDialog.getLatestDialog()).getDatePicker().getDayOfMonth());
        click(issued, R.id.time_from);
        assertEquals(0, shadowOf((TimePickerDialog) ShadowDialog.getLatestDialog()).getHourOfDay());
        click(issued, R.id.time_to);
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // An end of 14:00 today leaves out ticket 12 at 17:45, which keeps tickets 1, 2 and 3.
        time.updateTime(14, 0);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.idle();
        assertEquals(3, list.getCount());
        assertEquals(1, ((BasePanel.Ticket) list.getItemAtPosition(0)).ticketId);

        click(issued, R.id.print_summery_button);
        String summary = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getItemAtPosition(0).toString();
        // Full counts 1 + 2 + 1 = 4, half counts 0 + 1 + 0 = 1, and income 20 + 50 + 40 = 110.
        assertTrue(summary, summary.contains("No of Issued Tickets = 3\nTotal Full Count = 4\nTotal Half Count = 1\n"));
        assertTrue(summary, summary.contains("TOTAL INCOME = Rs. 110.00"));
        // The second item prints the summary text shown in the dialog.
        chooseItem(1);
        assertTrue(printed(paper).contains(summary));

        // Searching by id lists ticket 12, which the time filter had left out.
        type(issued, R.id.issued_ticket_search_by_id, "12");
        assertEquals(1, list.getCount());
        assertEquals(12, ((BasePanel.Ticket) list.getItemAtPosition(0)).ticketId);
    }

    @Test
    public void summaryPrintSendsNothingWithoutAPrinter() throws Exception {
        openMainScreenWithPrinter();
        Activity issued = openFromDrawer(panel, R.id.nav_issued_ticket_list);
        click(issued, R.id.print_summery_button);
        chooseItem(1);
        // Choosing print leaves no connection open when no printer is paired.
        assertFalse(BluetoothConnection.getInstance().isPrinterConnected());
    }

    @Test
    public void printerIsPickedAndItsTextsSavedAndTestPrinted() throws Exception {
        // Neither paired name is DPP-250, so the main screen starts not connected.
        openMainScreenWithPrinter("RPP-300", "MPT-II");
        assertEquals("Printer not connected", text(panel, R.id.text_view_printer_status));
        Activity printer = openFromDrawer(panel, R.id.nav_printer);
        assertEquals("Tap To Connect Device", text(printer, R.id.available_printers));
        click(printer, R.id.button_test_print);
        assertEquals("no DPP-250 is paired", "Printer cant proceed! \n Please check bluetooth connection.", dialogMessage());
        // Picking MPT-II stores it as the default printer and connects it, which clears the main
        // screen's status text.
        pick(printer, R.id.available_printers, "MPT-II");
        assertEquals("MPT-II", text(printer, R.id.available_printers));
        assertEquals("MPT-II", Configuration.getDefaultPrinterName());
        assertEquals("", text(panel, R.id.text_view_printer_status));

        type(printer, R.id.edit_text_title, "City Bus");
        type(printer, R.id.edit_text_subtitle, "Route 138");
        type(printer, R.id.edit_text_bottom_line1, "Thank you");
        type(printer, R.id.edit_text_bottom_line2, "Keep the ticket");
        type(printer, R.id.edit_text_Print_free_line, "many");
        click(printer, R.id.button_save_settings);
        assertEquals("Saved!", ShadowToast.getTextOfLatestToast());
        assertEquals("City Bus", Configuration.getPrintTitle());
        assertEquals("Keep the ticket", Configuration.getPrintBottomLine2());
        // The blank-line count is left at 2 because "many" is not a number.
        assertEquals("a count that is no number keeps the old one", 2, Configuration.getBlankLineBottom());
        type(printer, R.id.edit_text_Print_free_line, "4");
        // The capital-letters box makes the test print show its sample sections in upper case.
        click(printer, R.id.print_section_in_capital_check_box);
        click(printer, R.id.button_save_settings);
        assertEquals(4, Configuration.getBlankLineBottom());

        PipedInputStream paper = TestApp.printerPaper();
        click(printer, R.id.button_test_print);
        String test = printed(paper);
        assertTrue(test, test.contains("City Bus\n"));
        assertTrue(test, test.contains("Route 138\n"));
        assertTrue(test, test.contains("TEST-COLOMBO\nTEST-EMBILIPITIYA\n"));
        assertTrue(test, test.contains("Thank you\n"));
        // Four trailing newlines follow the new blank-line count of 4.
        assertTrue(test, test.endsWith("\n\n\n\n"));
    }

    @Test
    public void settingsSwitchVibrationAndSetTheLoginPassword() throws Exception {
        openMainScreenWithPrinter("DPP-250");
        Activity settings = openFromDrawer(panel, R.id.nav_settings);
        CheckBox vibrate = settings.findViewById(R.id.submit_vibrate_check_box);
        // Vibration starts on.
        assertTrue(vibrate.isChecked());
        vibrate.performClick();
        // Submit is pressed here with an empty form; the vibrator state is all that is checked.
        panel.findViewById(R.id.button_submit_main).performClick();
        Vibrator vibrator = (Vibrator) panel.getSystemService(Context.VIBRATOR_SERVICE);
        assertFalse(shadowOf(vibrator).isVibrating());
        vibrate.performClick();
        panel.findViewById(R.id.button_submit_main).performClick();
        assertTrue(shadowOf(vibrator).isVibrating());

        CheckBox password = settings.findViewById(R.id.set_login_pwd_check_box);
        click(settings, R.id.set_login_pwd_check_box);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Types the password into the dialog's only EditText found by TestApp.find.
        TestApp.find(dialog.getWindow().getDecorView(), EditText.class).setText("4321");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.idle();
        assertEquals("4321", Configuration.getApplicationPassword());
        // A second tap unchecks the box at once and opens a dialog. Its Cancel checks the box
        // again.
        click(settings, R.id.set_login_pwd_check_box);
        assertFalse(password.isChecked());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestApp.idle();
        assertTrue("Cancel puts the box back", password.isChecked());

        panel.onBackPressed();
        // Two presses in a row finish the main screen within the exit window.
        panel.onBackPressed();
        TestApp.reset();
        // launch starts the app at its launcher screen. With a password stored, it stays open and
        // shows the password field instead of moving on.
        Activity login = TestApp.launch();
        assertFalse("the next start asks for the password", login.isFinishing());
        assertNotNull(login.findViewById(R.id.login_password));
    }
}
