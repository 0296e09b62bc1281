package com.zenbetro.slbgconductor;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import in.galaxyofandroid.spinerdialog.OnSpinerItemClick;
import in.galaxyofandroid.spinerdialog.SpinnerDialog;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Main ticketing screen. The user picks IN and OUT sections and enters full and half quantities,
 * and the total, cash paid and balance are kept in step as they type. It also brings up the
 * Bluetooth printer connection and checks that sections and prices are set up. At the end of
 * onCreate the instance is stored in Configuration.basePanel.
 */
public class BasePanel extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Implicit intents matched by action string. They are static, so one instance of each is
     * shared by every BasePanel.
     */
    static Intent printerSettingsIntent = new Intent("com.zenbetro.tsms.PrinterSettings");
    static Intent smsConnectionSettingsIntent = new Intent("com.zenbetro.tsms.SMSConnectionSettings");
    static Intent sectionsIntent = new Intent("com.zenbetro.tsms.Sections");
    static Intent priceGeneralIntent = new Intent("com.zenbetro.slbgconductor.PriceList");
    static Intent serviceTypeIntent = new Intent("com.zenbetro.slbgconductor.ServiceType");
    static Intent mainIntent = new Intent("com.zenbetro.tsms.BasePanel");
    static Intent issuedTicketListIntent = new Intent("com.zenbetro.slbgconductor.IssuedTickets");
    static Intent settingsIntent = new Intent("com.zenbetro.slbgconductor.SettingsPanel");

    ArrayList<String> itemsFrom = new ArrayList<>();
    ArrayList<String> itemsTo = new ArrayList<>();
    SpinnerDialog spinnerDialogFrom;
    SpinnerDialog spinnerDialogTo;
    Button submitMainButton;
    Button submitSecondryButton;
    TextView showPrinterStatus;
    EditText selectIN;
    EditText selectOUT;
    EditText fullQtyField;
    EditText halfQtyField;
    EditText totalField;
    EditText cashPaidField;
    EditText balanceField;
    Vibrator systemVibrator;
    /**
     * Length of the button vibration in milliseconds.
     */
    private final int vibrationTimeOut = 60;//in mili second
    //
    // Database (Passenger ticket Data)
    DatabaseConnection databaseConnection;

    /**
     * Set by the first back press and cleared 1500 ms later. A back press while it is true exits
     * the app.
     */
    private boolean onceClickedToExit = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base_panel);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Snackbar.make(view, "Replace with your own action", Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
            }
        });

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        submitMainButton = (Button) findViewById(R.id.button_submit_main);
        submitSecondryButton = (Button) findViewById(R.id.button_submit_secondry);
        submitMainButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The null check covers a device that gives no vibrator service. The vibrator
                // field is also assigned further down in onCreate.
                if (systemVibrator != null && Configuration.isMainPanelButtonVibrationEnabled()) {
                    systemVibrator.vibrate(vibrationTimeOut);
                }
                // The main button submits with cash paid and balance left at 0, as a due ticket.
                validateAndSubmit(true);
            }
        });
        submitSecondryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (systemVibrator != null && Configuration.isMainPanelButtonVibrationEnabled()) {
                    systemVibrator.vibrate(vibrationTimeOut);
                }
                // The secondary button needs a cash paid that covers the total, and the cash paid
                // watcher enables it only then.
                validateAndSubmit(false);
            }
        });

        showPrinterStatus = (TextView) findViewById(R.id.text_view_printer_status);
        selectIN = (EditText) findViewById(R.id.select_section_IN);
        selectOUT = (EditText) findViewById(R.id.select_section_OUT);
        fullQtyField = (EditText) findViewById(R.id.qty_full);
        halfQtyField = (EditText) findViewById(R.id.qty_half);
        totalField = (EditText) findViewById(R.id.total);
        cashPaidField = (EditText) findViewById(R.id.cash_paid);
        balanceField = (EditText) findViewById(R.id.balance);

        // the secondary submit stays disabled until the cash paid is valid
        submitSecondryButton.setEnabled(false);

        // start the realtime input validator
        realTimeInputValidator();

        // now again enable the bluetooth printing device.
        // First Check if the device's bluetooth port is enabled or not
        if (!BluetoothConnection.getInstance().isBluetoothTurnedOn()) {
            // bluetooth port is not active so we active it again.
            BluetoothConnection.getInstance().bluetoothTurnOn();
            showToastsMessage("Enabling Bluetooth...", Toast.LENGTH_SHORT);
        }
        // first check the printer connection is alive or not
        if (!BluetoothConnection.getInstance().isPrinterConnected()) {
            // only try to connect when printer is not connnected
            BluetoothConnection.getInstance().tryToConnectDefaultDevice();
            // now again update the showPrinterStatus Field
            if (BluetoothConnection.getInstance().isPrinterConnected()) {
                // An empty status text stands for a connected printer, so the label shows only
                // when the printer is disconnected.
                showPrinterStatus.setText("");
                showToastsMessage("Printer connected", Toast.LENGTH_SHORT);
            } else {
                showPrinterStatus.setText("Printer not connected");
            }
        } else {
            showPrinterStatus.setText("");
            showToastsMessage("Printer connected", Toast.LENGTH_SHORT);
        }
        // vibrator init
        systemVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

        spinnerDialogFrom  = new SpinnerDialog(this, itemsFrom, "Select or Search City");// With No Animation
        // Only this second dialog is kept, because it overwrites the first assignment. The click
        // handlers below build their own dialog on each open anyway.
        spinnerDialogFrom = new SpinnerDialog(this, itemsFrom, "Select or Search City", R.style.DialogAnimations_SmileWindow);// With 	Animation
        spinnerDialogTo  = new SpinnerDialog(this, itemsTo, "Select or Search City");// With No Animation
        spinnerDialogTo = new SpinnerDialog(this, itemsTo, "Select or Search City", R.style.DialogAnimations_SmileWindow);// With 	Animation

        OnSpinerItemClick listnerForFromList = new OnSpinerItemClick() {
            @Override
            public void onClick(String s, int i) {
                // i is the position in the arranged IN list shown by the dialog, and
                // ProcessOnMainPanel maps it back to a section.
                ProcessOnMainPanel.getInstance().setLastSelectedINArrayIndex(i);
                if (ProcessOnMainPanel.getInstance().getLastSelectedSectionIN() != null) {
                    selectIN.setText(ProcessOnMainPanel.getInstance().getLastSelectedSectionIN().name);
                    // clear the OUT selection when it lies before the newly selected IN
                    if (ProcessOnMainPanel.getInstance().getLastSelectedSectionOUT() != null &&
                            ProcessOnMainPanel.getInstance().getLastSelectedSectionIN().id >
                                    ProcessOnMainPanel.getInstance().getLastSelectedSectionOUT().id) {
                        selectOUT.setText("");
                        clearInputFields();
                    }

                } else {
                    selectIN.setText("");
                }
                // Runs even when the selection came back null, so the total is recalculated
                // against whatever charge ProcessOnMainPanel now reports.
                changeValueInputWithSectionSelection();
            }
        };
        OnSpinerItemClick listnerForToList = new OnSpinerItemClick() {
            @Override
            public void onClick(String s, int i) {
                ProcessOnMainPanel.getInstance().setLastSelectedOUTArrayIndex(i);
                if (ProcessOnMainPanel.getInstance().getLastSelectedSectionOUT() != null) {
                    selectOUT.setText(ProcessOnMainPanel.getInstance().getLastSelectedSectionOUT().name);
                } else {
                    selectOUT.setText("");
                }
                changeValueInputWithSectionSelection();
            }
        };

        selectIN.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The list is fetched again on every open, so the dialog shows the list as it
                // stands at that moment.
                itemsFrom = ProcessOnMainPanel.getInstance().getArrangedSectionListIN();
                spinnerDialogFrom  = new SpinnerDialog(BasePanel.this, itemsFrom, "Select or Search City");// With No Animation
                spinnerDialogFrom = new SpinnerDialog(BasePanel.this, itemsFrom, "Select or Search City", R.style.DialogAnimations_SmileWindow);// With 	Animation
                spinnerDialogFrom.bindOnSpinerListener(listnerForFromList);
                spinnerDialogFrom.showSpinerDialog();

            }
        });
        selectOUT.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The OUT list is fetched fresh on every open as well.
                itemsTo = ProcessOnMainPanel.getInstance().getArrangedSectionListOUT();
                spinnerDialogTo  = new SpinnerDialog(BasePanel.this, itemsTo, "Select or Search City");// With No Animation
                spinnerDialogTo = new SpinnerDialog(BasePanel.this, itemsTo, "Select or Search City", R.style.DialogAnimations_SmileWindow);// With 	Animation
                spinnerDialogTo.bindOnSpinerListener(listnerForToList);
                spinnerDialogTo.showSpinerDialog();
            }
        });

        databaseConnection = new DatabaseConnection(this);

        // first validate all data
        if (Configuration.getSectionPriceMap().size() == 0) {
            // Setup checks run in order: no prices, no sections, then more sections than prices.
            // Any failure opens the matching screen and leaves both submit buttons disabled. Only
            // a full pass enables the main button, and the secondary button stays off until cash
            // paid is valid.
            showMessageDialog("", "Please fill the section price list");
            startActivity(priceGeneralIntent);
            submitMainButton.setEnabled(false);
            submitSecondryButton.setEnabled(false);
        } else if (Configuration.getSectionList().size() == 0) {
            showMessageDialog("", "Please fill the section list");
            startActivity(sectionsIntent);
            submitMainButton.setEnabled(false);
            submitSecondryButton.setEnabled(false);
        } else if (Configuration.getSectionList().size() > Configuration.getSectionPriceMap().size()) {
            showMessageDialog("", "Please fill the section price list");
            startActivity(priceGeneralIntent);
            submitMainButton.setEnabled(false);
            submitSecondryButton.setEnabled(false);
        } else {
            // now enable the main submit button
            submitMainButton.setEnabled(true);
        }


        // save the instances in configuration class
        Configuration.basePanel = this;
    }

    @Override
    public void onBackPressed() {
        // first turn off the bluetooth
        if (onceClickedToExit) {
            // On the second press, Bluetooth is switched off and the values are saved before the
            // activity goes away.
            BluetoothConnection.getInstance().bluetoothTurnOff();

            // save all values before exit
            LoadValuesOnStart loadValuesOnStart = new LoadValuesOnStart(this);
            loadValuesOnStart.saveValuesOnExit();


            DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
            if (drawer.isDrawerOpen(GravityCompat.START)) {
                drawer.closeDrawer(GravityCompat.START);
            } else {
                super.onBackPressed();
            }
            try {
                BluetoothConnection.getInstance().closeConnectedConnection();
            } catch (IOException e) {

            }


            // finishAffinity runs on this path even when the press only closed the drawer, so the
            // whole task closes either way.
            finishAffinity();
        } else {
            // The first press only arms the exit, and the Handler below disarms it after 1500 ms,
            // so the two presses must fall inside that window.
            onceClickedToExit = true;
            Toast toast = Toast.makeText(this, "Press again to exit", Toast.LENGTH_SHORT);
            toast.show();

            // Handler() binds to the looper of the calling thread, here the UI thread, so the
            // reset runs on the same thread that reads the flag.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // reset the onceClickedToExit value
                    onceClickedToExit = false;
                }
            }, 1500);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.base_panel, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        if (id == R.id.action_refresh) {
            // when refresh item is clicked, then reset all the inputs
            clearInputFields();
        } else if (id == R.id.action_change_root_direction) {
            // now change the root direction in the list
            ProcessOnMainPanel.getInstance().changeRouteOrder();
            // again update the IN and OUT name.
            selectIN.setText(Configuration.getAccessableSectionList().get(0).name);
            // Both texts are read from the accessible list after the route order is flipped: the
            // first entry becomes IN and the last becomes OUT. The list must not be empty, or
            // get(0) throws.
            selectOUT.setText(Configuration.getAccessableSectionList().get(Configuration.getAccessableSectionList().size() - 1).name);
            clearInputFields();
            // show a toast message
            showToastsMessage("Route order is changed!", Toast.LENGTH_SHORT);
        } else if (id == R.id.action_print_again) {
            // this item is clicked to print again for previous ticket
            ArrayList<Ticket> tempTicketList = databaseConnection.getAllTicketData(Long.toString(databaseConnection.getLastTicketID()));
            if (tempTicketList != null && !tempTicketList.isEmpty()) {
                Ticket lastTicket = tempTicketList.get(0);
                // The last printTicket argument is true when no payment details are printed, as in
                // the luggage "print as due" branch and the main submit. A stored ticket counts as
                // paid when its cash paid covers its total, as the secondary submit requires.
                boolean cashPaidFullfilled = true;
                if (lastTicket.cashPaid >= lastTicket.total) {
                    cashPaidFullfilled = false;
                }
                try {
                    ProcessOnMainPanel.getInstance().printTicket(
                            ProcessOnMainPanel.TicketType.PASSANGER,
                            lastTicket.ticketId,
                            lastTicket.sectionFrom,
                            lastTicket.sectionTo,
                            lastTicket.qtyFull,
                            lastTicket.qtyHalf,
                            lastTicket.total,
                            lastTicket.cashPaid,
                            lastTicket.cashPaid - lastTicket.total,
                            cashPaidFullfilled
                    );
                } catch (Exception e) {
                    // show a message dialog
                    showMessageDialog("Printer Error!", "Printer cant proceed! \n Please check bluetooth connection.");
                }
            }
        } else if (id == R.id.action_luggage_ticket_print) {
            // first check total and cashPaid is fulfilled or not

            if (!totalField.getText().toString().equals("")) {
                // Luggage tickets use only the total and cash paid fields. A non-numeric field ends
                // in the catches below without any message; a print failure shows the printer error.
                try {
                    int total = Integer.parseInt(totalField.getText().toString());
                    if (!cashPaidField.getText().toString().equals("")) {
                        int cashPaid = Integer.parseInt(cashPaidField.getText().toString());
                        // A cash paid below the total is refused. A blank cash paid prints as due,
                        // with zero cash and zero balance.
                        if (cashPaid >= total) {
                            // print the ticket
                            ProcessOnMainPanel.getInstance().printTicket(ProcessOnMainPanel.TicketType.LAGUAGE,
                                    0,
                                    0,
                                    total,
                                    cashPaid,
                                    cashPaid - total,
                                    false);
                        } else {
                            showMessageDialog("Error", "Error of entered values!");
                        }
                    } else {
                        // print as due
                        ProcessOnMainPanel.getInstance().printTicket(ProcessOnMainPanel.TicketType.LAGUAGE,
                                0,
                                0,
                                total,
                                0,
                                0,
                                true);
                    }
                } catch (NumberFormatException err) {
                    // do nothing

                } catch (Exception err) {
                    showMessageDialog("Printer Error!", "Printer cant proceed! \n Please check bluetooth connection.");
                }
            } else {
                // show a message dialog pop-up
                showMessageDialog("Error", "Please enter the total.");
            }
        }

        // Every branch falls through to the superclass handler.
        return super.onOptionsItemSelected(item);
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        // nav_communication below opens nothing, but the drawer still closes.
        if (id == R.id.nav_main) {
            startActivity(mainIntent);

        } else if (id == R.id.nav_service_type) {
            startActivity(serviceTypeIntent);

        } else if (id == R.id.nav_sections) {
            startActivity(sectionsIntent);

        } else if (id == R.id.nav_price) {
            startActivity(priceGeneralIntent);
        } else if (id == R.id.nav_issued_ticket_list) {
            startActivity(issuedTicketListIntent);

        } else if (id == R.id.nav_printer) {
            startActivity(printerSettingsIntent);


        } else if (id == R.id.nav_communication) {

        } else if (id == R.id.nav_settings) {
            startActivity(settingsIntent);
        }

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }


    private void realTimeInputValidator() {
        // first realtime validator for Quantity Full
        fullQtyField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // check if the current focus is this text box or not
                if (getCurrentFocus() == fullQtyField) {
                    // The focus test limits recalculation to edits the user makes in this field.
                    // The handlers call setText on the other fields, which fires those watchers
                    // too, and without the test they would recompute each other in turn.
                    onQtyFullChange();
                }
            }
        });

        // now realtime input validator for qty half
        halfQtyField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // now since the input value has been changed
                // check if the current focus is this text box or not
                if (getCurrentFocus() == halfQtyField) {
                    onQtyHalfChange();
                }
            }
        });

        // now realtime validator for cash paid field
        cashPaidField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // now since the input value has been changed
                // check if the current focus is this text box or not
                if (getCurrentFocus() == cashPaidField) {
                    // only validate if the total and cash paid are filled. if not then ignore this
                    if (!totalField.getText().toString().equals("") &&
                            !cashPaidField.getText().toString().equals("")) {
                        try {
                            int totalValue = Integer.parseInt(totalField.getText().toString());
                            int cashPaidValue = Integer.parseInt(cashPaidField.getText().toString());
                            // A cash paid equal to the total is accepted with a balance of 0.
                            if (cashPaidValue >= totalValue) {
                                balanceField.setText(Integer.toString(cashPaidValue - totalValue));
                                submitSecondryButton.setEnabled(true);
                            } else {
                                // just clear the balance field
                                balanceField.setText("");
                                // and disable the confirm option button
                                submitSecondryButton.setEnabled(false);
                            }

                        } catch (NumberFormatException err) {
                            // clear the cash paid field
                            cashPaidField.setText("");
                            // Setting cash paid to "" re-enters this watcher with an empty field.
                            // That lands in the else branch, which keeps the button disabled.
                            balanceField.setText("");
                            submitSecondryButton.setEnabled(false);
                        }
                    } else {
                        // disable the confirm option button
                        submitSecondryButton.setEnabled(false);
                        // just clear the balance field
                        balanceField.setText("");
                    }
                }
            }
        });

        // now realtime validator for total field
        totalField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // now since the input value has been changed
                // check if the current focus is this text box or not
                if (getCurrentFocus() == totalField) {
                    onTotalValueChange();
                }
            }
        });
    }

    /**
     * Recomputes the total after an IN or OUT selection, using the charge for the pair now
     * selected and the quantities already typed. Empty quantity fields count as 0.
     */
    private void changeValueInputWithSectionSelection() {
        int singlePersonCharge = ProcessOnMainPanel.getInstance().getChargePerOnePerson();
        int qtyFull = 0;
        int qtyHalf = 0;
        if (!fullQtyField.getText().toString().equals("")) {
            qtyFull = Integer.parseInt(fullQtyField.getText().toString());
        }
        if (!halfQtyField.getText().toString().equals("")) {
            qtyHalf = Integer.parseInt(halfQtyField.getText().toString());
        }
        // Full passengers pay the per-person charge and half passengers pay half of it, rounded
        // up. With charge 25, 2 full and 1 half give 50 + 13 = 63. The same formula is in both
        // quantity handlers and in validateAndSubmit, so keep all four equal.
        int total = (singlePersonCharge * qtyFull) + (int) Math.ceil(singlePersonCharge * qtyHalf / 2.0);
        totalField.setText(Integer.toString(total));
        // again check if the cash paid is already filled or not
        if (!cashPaidField.getText().toString().equals("")) {
            int cashPaid = Integer.parseInt(cashPaidField.getText().toString());
            int balance = cashPaid - total;
            // A negative balance means the paid amount no longer covers the new total, so cash
            // paid is cleared.
            if (balance >= 0) {
                balanceField.setText(Integer.toString(balance));
            } else {
                cashPaidField.setText("");
                balanceField.setText("");
            }
        }
    }

    /**
     * Recomputes total and balance after a full-quantity edit, with empty quantity fields counted
     * as 0. It mirrors onQtyHalfChange line for line, so change both together. If both fields are
     * empty, the total and balance are cleared and the secondary button is disabled. Non-numeric
     * quantities are ignored.
     */
    private void onQtyFullChange() {
        if (!halfQtyField.getText().toString().equals("") ||
                !fullQtyField.getText().toString().equals("")) {
            // now validate input when text is entered in this
            try {
                int singlePersonCharge = ProcessOnMainPanel.getInstance().getChargePerOnePerson();
                // check for halfQtyField value
                int qtyFull = 0;
                int qtyHalf = 0;
                if (!fullQtyField.getText().toString().equals("")) {
                    qtyFull = Integer.parseInt(fullQtyField.getText().toString());
                }
                if (!halfQtyField.getText().toString().equals("")) {
                    qtyHalf = Integer.parseInt(halfQtyField.getText().toString());
                }
                int total = singlePersonCharge * qtyFull + (int) Math.ceil(singlePersonCharge * qtyHalf / 2.0);
                // A total of 0 leaves the total field as it was.
                if (total > 0) {
                    totalField.setText(Integer.toString(total));
                }
                // again check if the cash paid is already filled or not
                if (!cashPaidField.getText().toString().equals("")) {
                    int paidValue = Integer.parseInt(cashPaidField.getText().toString());
                    // A cash paid that no longer covers the new total is cleared together with the
                    // balance.
                    if (paidValue >= total) {
                        balanceField.setText(Integer.toString(paidValue - total));
                    } else {
                        // clear the field for balance
                        balanceField.setText("");
                        cashPaidField.setText("");
                    }
                }

            } catch (NumberFormatException err) {
                // do nothing
            }
        } else {
            // clear totalField, balance field and disable the secondary submit button
            totalField.setText("");
            balanceField.setText("");
            submitSecondryButton.setEnabled(false);
        }
    }

    /**
     * Same steps as onQtyFullChange, triggered by the half quantity field.
     */
    private void onQtyHalfChange() {
        if (!halfQtyField.getText().toString().equals("") ||
                !fullQtyField.getText().toString().equals("")) {
            // now validate input when text is entered in this
            try {
                int singlePersonCharge = ProcessOnMainPanel.getInstance().getChargePerOnePerson();
                // check for halfQtyField value
                int qtyFull = 0;
                int qtyHalf = 0;
                if (!fullQtyField.getText().toString().equals("")) {
                    qtyFull = Integer.parseInt(fullQtyField.getText().toString());
                }
                if (!halfQtyField.getText().toString().equals("")) {
                    qtyHalf = Integer.parseInt(halfQtyField.getText().toString());
                }
                int total = singlePersonCharge * qtyFull + (int) Math.ceil(singlePersonCharge * qtyHalf / 2.0);
                if (total > 0) {
                    totalField.setText(Integer.toString(total));
                }

                // again check if the cash paid is already filled or not
                if (!cashPaidField.getText().toString().equals("")) {
                    int paidValue = Integer.parseInt(cashPaidField.getText().toString());
                    if (paidValue >= total) {
                        balanceField.setText(Integer.toString(paidValue - total));
                    } else {
                        // clear the field for balance
                        balanceField.setText("");
                        cashPaidField.setText("");
                    }
                }
            } catch (NumberFormatException err) {
                // do nothing
            }
        } else {
            // clear totalField, balance field and disable the secondary submit button
            totalField.setText("");
            balanceField.setText("");
            submitSecondryButton.setEnabled(false);
        }
    }

    /**
     * This is a reverse lookup: a typed total is matched to an OUT section through
     * performCalculationRealCharge. On a match the form is set to one full passenger and the OUT
     * text follows the new selection. Without a match nothing changes.
     */
    private void onTotalValueChange() {
        if (!totalField.getText().toString().equals("")) {
            int approxCharge;
            try {
                approxCharge = Integer.parseInt(totalField.getText().toString());
            } catch (NumberFormatException err) {
                // a total too large for an int matches no section
                return;
            }
            // proceed only when a section matching the entered total is found
            if (ProcessOnMainPanel.getInstance().performCalculationRealCharge(approxCharge)) {
                // autofil qty full
                fullQtyField.setText("1");
                // Filling the quantities here does not make their watchers recalculate, because
                // focus stays on the total field.
                halfQtyField.setText("");

                // update the OUT section also
                selectOUT.setText(ProcessOnMainPanel.getInstance().getLastSelectedSectionOUT().name);

                // again check if the cash paid is already filled or not
                if (!cashPaidField.getText().toString().equals("")) {
                    int paidValue = Integer.parseInt(cashPaidField.getText().toString());
                    // With one full passenger the total equals the per-person charge, so the
                    // balance is taken against that charge. A cash paid below it is cleared.
                    if (paidValue >= ProcessOnMainPanel.getInstance().getChargePerOnePerson()) {
                        balanceField.setText(Integer.toString(paidValue - ProcessOnMainPanel.getInstance().getChargePerOnePerson()));
                    } else {
                        // clear the field for balance
                        balanceField.setText("");
                        cashPaidField.setText("");
                    }

                }
            }
        } else {
            // disable the balance field
            balanceField.setEnabled(false);
        }
    }

    /**
     * Returns true only when a ticket was submitted and the form cleared. normalSubmit true is the
     * due path: cash paid and balance are not read and stay 0. The false path needs both fields to
     * parse and requires balance == cashPaid - total. With charge 40, 1 full and 1 half give a
     * total of 60, and a cash paid of 100 needs a balance of 40.
     */
    private boolean validateAndSubmit(boolean normalSubmit) {
        // here first validate the whole input and then submit the input
        // first validate all
        int qtyFull = 0;
        int qtyHalf = 0;
        int total;
        int cashPaid = 0;
        int balance = 0;
        try {
            if (!fullQtyField.getText().toString().equals("")) {
                qtyFull = Integer.parseInt(fullQtyField.getText().toString());
            }
            if (!halfQtyField.getText().toString().equals("")) {
                qtyHalf = Integer.parseInt(halfQtyField.getText().toString());
            }
            // An empty total fails to parse and is reported as an input error.
            total = Integer.parseInt(totalField.getText().toString());
            // also get the Cash paid value for validation
            if (!normalSubmit) {
                // only when cash paid is not due
                cashPaid = Integer.parseInt(cashPaidField.getText().toString());
                balance = Integer.parseInt(balanceField.getText().toString());
            }
        } catch (NumberFormatException err) {
            // show message
            showMessageDialog("ERROR", "Error of entered values");
            return false;
        }
        // now validate the total amount with standard charge
        int sinlgePersonCharge = ProcessOnMainPanel.getInstance().getChargePerOnePerson();
        // This must use the same fare formula that fills the total field, or every ticket is
        // rejected as a mismatch. The left side is a double because of Math.ceil, so the
        // comparison is done in floating point.
        if ((qtyFull * sinlgePersonCharge) + Math.ceil(qtyHalf * sinlgePersonCharge / 2.0) == total) {
            // if normal submit then no cash paid validation is needed
            if (normalSubmit) {
                boolean res = ProcessOnMainPanel.getInstance()
                        .submitTicket(qtyFull, qtyHalf, total, cashPaid, balance, true);
                if (!res) {
                    // show message
                    showMessageDialog("Printer Error!", "Printer cant proceed! \n Please check bluetooth connection.");
                    return false;
                } else {
                    // now clear all populated fields for next instance
                    clearInputFields();
                    return true;
                }
            } else {
                // check that cash paid and balance are consistent
                if ((cashPaid - total) == balance) {
                    boolean res = ProcessOnMainPanel.getInstance().
                            submitTicket(qtyFull, qtyHalf, total, cashPaid, balance, false);
                    if (!res) {
                        // show message
                        showMessageDialog("Printer Error!", "Printer cant proceed! \n Please check bluetooth connection.");
                        return false;
                    } else {
                        // now clear all populated fields for next instance
                        clearInputFields();
                        return true;
                    }
                }
            }
        }
        // show error message
        showMessageDialog("Error", "Invalid Calculation\n Missmatch of IN, OUT & Price");
        // Reached when the total differs from the fare formula, and also when the balance is not
        // cash paid minus total.
        return false;
    }

    /**
     * Resets the amount fields and disables the secondary button, while the IN and OUT selections
     * stay. It is public, and the activity is reachable through Configuration.basePanel.
     */
    public void clearInputFields() {
        fullQtyField.setText("");
        halfQtyField.setText("");
        totalField.setText("");
        cashPaidField.setText("");
        balanceField.setText("");
        submitSecondryButton.setEnabled(false);
    }

    /**
     * Uses the same status rule as onCreate: empty text means connected, and a toast is shown each
     * time the printer is found connected.
     */
    public void updatePrinterStatus() {
        if (BluetoothConnection.getInstance().isPrinterConnected()) {
            showPrinterStatus.setText("");
            showToastsMessage("Printer connected", Toast.LENGTH_SHORT);
        } else {
            showPrinterStatus.setText("Printer not connected");
        }
    }

    public void showMessageDialog(String title, String message) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setCancelable(true);
        alertDialog.setTitle(title);
        alertDialog.setMessage(message);
        alertDialog.show();
    }

    public void showToastsMessage(String message, int duration) {
        Toast toast = Toast.makeText(this, message, duration);
        toast.show();
    }

    /**
     * One stored ticket row. The balance is not kept; the reprint derives it as cashPaid - total.
     */
    public static class Ticket {
        public long ticketId;
        public String dateTime;
        public String sectionFrom;
        public String sectionTo;
        public int qtyFull;
        public int qtyHalf;
        public int total;
        public int cashPaid;

        public Ticket(long ticketId, String dateTime, String sectionFrom, String sectionTo, int qtyFull, int qtyHalf,
                int total, int cashPaid) {
            this.ticketId = ticketId;
            this.dateTime = dateTime;
            this.sectionFrom = sectionFrom;
            this.sectionTo = sectionTo;
            this.qtyFull = qtyFull;
            this.qtyHalf = qtyHalf;
            this.total = total;
            this.cashPaid = cashPaid;
        }
    }
}
