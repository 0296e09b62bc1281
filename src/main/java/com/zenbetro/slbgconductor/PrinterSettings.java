/*
 * Lets the user pick a Bluetooth printer and edit the texts printed at the top and bottom of each
 * ticket. onCreate finds the views and wires the device picker and the Save and Test Print
 * buttons. It then fills the fields from Configuration through loadValuesOnCreate. Picking a
 * device opens the connection through the shared BluetoothConnection and refreshes the main
 * panel's printer status. Save writes the fields back into Configuration, and Test Print sends a
 * sample ticket through ProcessOnMainPanel without storing it.
 */
package com.zenbetro.slbgconductor;

import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import in.galaxyofandroid.spinerdialog.OnSpinerItemClick;
import in.galaxyofandroid.spinerdialog.SpinnerDialog;

import java.io.IOException;

public class PrinterSettings extends AppCompatActivity {

    SpinnerDialog spinnerDialog;
    Button buttonAvailableDevices;
    Button saveBtn;
    Button testPrintBtn;
    EditText titleTxtField;
    EditText subTitleTxtField;
    EditText bottom1TxtField;
    EditText bottom2TxtField;
    EditText freeLinesField;
    CheckBox printInCapitalCheckBox;

    String connectionStatus = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_printer_settings);

        buttonAvailableDevices = (Button) findViewById(R.id.available_printers);
        spinnerDialog = new SpinnerDialog(this, BluetoothConnection.getInstance().getAllAvailableBluetoothDeviceNames(), "Select or Search Printer");
        spinnerDialog = new SpinnerDialog(this, BluetoothConnection.getInstance().getAllAvailableBluetoothDeviceNames(), "Select or Search Printer", R.style.DialogAnimations_SmileWindow);

        // position is passed as is to setDevice, so it is used as an index into the device list
        // that BluetoothConnection returned.
        spinnerDialog.bindOnSpinerListener(new OnSpinerItemClick() {
            @Override
            public void onClick(String item, int position) {
                // An ArrayIndexOutOfBoundsException raised anywhere in this block is caught and
                // ignored, which leaves the label and the connection as they were.
                try
                {
                    if(BluetoothConnection.getInstance().getAllAvailableBluetoothDeviceNames().size()>=position)
                    {
                        BluetoothConnection.getInstance().setDevice(position);
                        try {
                            BluetoothConnection.getInstance().openBluetoothPrinter();
                            // The label changes only after a confirmed connection. After a failed
                            // open (IOException) no printer counts as connected, so the main
                            // panel's status follows and the printer error shows.
                            if(BluetoothConnection.getInstance().isPrinterConnected()){
                                showToastsMessage("Printer Connected",Toast.LENGTH_SHORT);
                                buttonAvailableDevices.setText(BluetoothConnection.getInstance().getConnectedDeviceDisplayName());
                                Configuration.basePanel.updatePrinterStatus();
                            }
                        } catch (IOException e) {
                            Configuration.basePanel.updatePrinterStatus();
                            showMessageDialog("Printer Error!","Printer cant proceed! \n Please check bluetooth connection.");
                        }
                    }
                }
                catch (ArrayIndexOutOfBoundsException e)
                {}

            }
        });

        buttonAvailableDevices.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                spinnerDialog.showSpinerDialog();
            }
        });


        saveBtn = (Button) findViewById(R.id.button_save_settings);
        testPrintBtn = (Button) findViewById(R.id.button_test_print);

        titleTxtField = (EditText) findViewById(R.id.edit_text_title);
        subTitleTxtField = (EditText) findViewById(R.id.edit_text_subtitle);
        bottom1TxtField = (EditText) findViewById(R.id.edit_text_bottom_line1);
        bottom2TxtField = (EditText) findViewById(R.id.edit_text_bottom_line2);
        freeLinesField = (EditText) findViewById(R.id.edit_text_Print_free_line);
        printInCapitalCheckBox = (CheckBox) findViewById(R.id.print_section_in_capital_check_box);


        // Configuration changes only when Save is tapped, so edits made on this screen are lost if
        // the user leaves without saving.
        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Texts are stored exactly as typed. An empty field makes printTicket skip that
                // line on every ticket.
                Configuration.setPrintTitle(titleTxtField.getText().toString());
                Configuration.setPrintSubTitle(subTitleTxtField.getText().toString());
                Configuration.setPrintBottomLine1(bottom1TxtField.getText().toString());
                Configuration.setPrintBottomLine2(bottom2TxtField.getText().toString());
                Configuration.setPrintSectionInCapital(printInCapitalCheckBox.isChecked());

                try {
                    // Empty or non-numeric input throws NumberFormatException, which is ignored:
                    // the old blank-line count is kept and "Saved!" still shows. A negative number
                    // is stored, and then printTicket's trailing loop never runs.
                    int value  = Integer.parseInt(freeLinesField.getText().toString());
                    Configuration.setBlankLineBottom(value);
                }catch (NumberFormatException e){}

                showToastsMessage("Saved!",Toast.LENGTH_SHORT);
            }
        });

        testPrintBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Prints a fake passenger ticket with reference 1, one full and one half fare
                    // at the current selection's charge, a total of 0 and no balance block.
                    // Nothing is written to the database.
                    ProcessOnMainPanel.getInstance().printTicket(ProcessOnMainPanel.TicketType.PASSANGER,1,
                            "Test-colombo",
                            "Test-embilipitiya",1,1,
                            0,0,0,true);
                }catch (Exception e){
                    showMessageDialog("Printer Error!","Printer cant proceed! \n Please check bluetooth connection.");
                }

            }
        });

        // This must run after every findViewById above, because it writes into those views.
        loadValuesOnCreate();

    }

    /**
     * Shows the connected device's name on the picker button if a printer is connected, otherwise
     * a prompt. It then copies the stored print settings into the fields, so the screen always
     * opens with the values last saved.
     */
    private void loadValuesOnCreate()
    {
        if(BluetoothConnection.getInstance().isPrinterConnected())
        {
          buttonAvailableDevices.setText(BluetoothConnection.getInstance().getConnectedDeviceDisplayName());
        }else {
            buttonAvailableDevices.setText("Tap To Connect Device");
        }

        titleTxtField.setText(Configuration.getPrintTitle());
        subTitleTxtField.setText(Configuration.getPrintSubTitle());
        bottom1TxtField.setText(Configuration.getPrintBottomLine1());
        bottom2TxtField.setText(Configuration.getPrintBottomLine2());
        freeLinesField.setText(Integer.toString(Configuration.getBlankLineBottom()));
        printInCapitalCheckBox.setChecked(Configuration.isPrintSectionInCapital());

    }

    public void saveSettings()
    {

    }

    public void testPrint()
    {

    }

    public void connectPrinter()
    {

    }

    public void disconnectPrinter()
    {

    }

    public String printStringFormat()
    {
           String format = "";
        return format;
    }


    public void showToastsMessage(String message, int DURATION)
    {

        Toast toast = Toast.makeText(this, message, DURATION);
        toast.show();
    }

    public void showMessageDialog(String title, String message){

        // The dialog is cancelable and has no buttons, so the user closes it with back.
        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert.setCancelable(true);
        alert.setTitle(title);
        alert.setMessage(message);


        alert.show();
    }
}
