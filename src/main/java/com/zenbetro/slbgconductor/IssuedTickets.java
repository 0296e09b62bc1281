/*
 * Lists issued tickets from a local database, either within a from/to date-time range or by
 * reference id, and builds a printable summary of the listed tickets. The selected bounds are kept
 * in day, month, year, hour and minute fields. Each picker callback writes them, refreshes the
 * labels through updateUIDateTime and reloads the list through displayTicketList. The search box
 * instead reloads by id on every edit. getSummery totals whatever list was loaded last,
 * popupOptionDialog shows that text, and printSummery sends it to a Bluetooth printer between
 * title, subtitle and footer lines.
 */
package com.zenbetro.slbgconductor;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class IssuedTickets extends AppCompatActivity {

    TextView dateFromField;
    TextView dateToField;

    TextView timeFromField;
    TextView timeToField;

    Button printSummeryButton;
    ListView listView;
    EditText searchByRefId;

    /**
     * Months here are one-based (1 to 12), unlike Calendar and DatePickerDialog. onCreate replaces
     * these starting values with today's date before anything reads them.
     */
    int selectedDateFromMM = 1;
    int selectedDateFromDD = 1;
    int selectedDateFromYY = 2017;
    int selectedDateToMM = 1;
    int selectedDateToDD = 1;
    int selectedDateToYY = 2017;

    /**
     * The defaults 0:00 and 23:59 make the first query cover the whole selected day.
     */
    int selectedFromHour = 0;
    int selectedFromMinuts = 0;
    int selectedToHour = 23;
    int selectedToMinuts = 59;

    DatabaseConnection db;

    /**
     * Replaced on every reload rather than cleared. Both the adapter and getSummery read it, so
     * the summary always matches the list that was loaded last.
     */
    ArrayList<BasePanel.Ticket> tickets;

    // ESC/POS printer control sequences
    byte[] fontNormal = {0x1B, 0x21, 0x00};
    byte[] fontSmall = {0x1B, 0x21, 0x01};
    byte[] fontNormalSize = {0x1B, 0x21, 0x00};
    byte[] fontBold = {0x1B, 0x21, 0x08};
    byte[] fontBoldMedium = {0x1B, 0x21, 0x20};
    final byte[] leftAlignment = {0x1B, 0x61, 0};
    byte[] centerAlignment = {0x1B, 0x61, 1};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_issued_tickets);

        dateFromField = (TextView)findViewById(R.id.date_from);
        dateToField = (TextView)findViewById(R.id.date_to);

        timeFromField = (TextView)findViewById(R.id.time_from);
        timeToField = (TextView)findViewById(R.id.time_to);

        printSummeryButton = (Button)findViewById(R.id.print_summery_button);
        searchByRefId = (EditText)findViewById(R.id.issued_ticket_search_by_id);

        // Calendar.MONTH is zero-based, hence the +1 below; for example, March comes back as 2 and
        // is stored as 3.
        final Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);

        selectedDateFromDD = day;
        selectedDateToDD = day;
        selectedDateFromMM = month + 1;
        selectedDateToMM = month + 1;
        selectedDateFromYY = year;
        selectedDateToYY = year;

        listView = (ListView) findViewById(R.id.issued_ticket_list_view);
        tickets = new ArrayList<BasePanel.Ticket>();

        db = new DatabaseConnection(this);

        // The summary is built at click time, so it reflects the current list and bounds.
        printSummeryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String s = getSummery();
                popupOptionDialog(s);
            }
        });

        searchByRefId.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // This runs after each edit, so every keystroke starts a new id query. The empty
                // date strings are ignored because searchByID is true.
                displayTicketList("", "", s.toString(), true);
            }
        });

        // The from and to labels also act as buttons: tapping one opens the matching picker, set
        // to the current value of that bound.
        dateFromField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addDatePickerFrom(dateFromField, selectedDateFromDD, selectedDateFromMM, selectedDateFromYY);
            }
        });

        dateToField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addDatePickerTo(dateToField, selectedDateToDD, selectedDateToMM, selectedDateToYY);
            }
        });

        timeFromField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addTimePickerFrom(timeFromField, selectedFromHour, selectedFromMinuts);
            }
        });

        timeToField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addTimePickerTo(timeToField, selectedToHour, selectedToMinuts);
            }
        });

        // Shows today's bounds and loads today's tickets from 00:00:00 to 23:59:00 as the starting
        // view.
        updateUIDateTime();
        displayTicketList(getSelectedFromDateTimeDBFormat(), getSelectedToDateTimeDBFormat(), "", false);
    }

    /**
     * Builds "YYYY-MM-DD HH:MM:00", padding month, day, hour and minute to two digits and fixing
     * seconds at zero; for example, 7 March 2017 at 9:05 gives "2017-03-07 09:05:00". The year is
     * not padded.
     */
    private String getSelectedFromDateTimeDBFormat(){
        String s = "" + selectedDateFromYY + "-";
        if(selectedDateFromMM < 10){
            s += "0" + selectedDateFromMM;
        }else{
            s += selectedDateFromMM;
        }

        s += "-";
        if(selectedDateFromDD < 10){
            s += "0" + selectedDateFromDD;
        }else{
            s += selectedDateFromDD;
        }

        s += " ";
        if(selectedFromHour < 10){
            s += "0" + selectedFromHour;
        }else{
            s += selectedFromHour;
        }

        s += ":";
        if(selectedFromMinuts < 10){
            s += "0" + selectedFromMinuts;
        }else{
            s += selectedFromMinuts;
        }

        s += ":" + "00";

        return s;
    }

    /**
     * Uses the same layout for the "to" bound. With the default 23:59 this gives, for example,
     * "2017-03-07 23:59:00", so the seconds within that last minute are not part of the string.
     */
    private String getSelectedToDateTimeDBFormat(){
        String s = "" + selectedDateToYY + "-";
        if(selectedDateToMM < 10){
            s += "0" + selectedDateToMM;
        }else{
            s += selectedDateToMM;
        }

        s += "-";
        if(selectedDateToDD < 10){
            s += "0" + selectedDateToDD;
        }else{
            s += selectedDateToDD;
        }

        s += " ";
        if(selectedToHour < 10){
            s += "0" + selectedToHour;
        }else{
            s += selectedToHour;
        }

        s += ":";
        if(selectedToMinuts < 10){
            s += "0" + selectedToMinuts;
        }else{
            s += selectedToMinuts;
        }

        s += ":" + "00";

        return s;
    }

    /**
     * The display format differs from the query format: only minutes are padded, so 7 March 2017
     * at 9:05 shows as "7/3/2017" and "9:05".
     */
    private void updateUIDateTime(){
        dateFromField.setText(selectedDateFromDD + "/" + selectedDateFromMM + "/" + selectedDateFromYY);
        dateToField.setText(selectedDateToDD + "/" + selectedDateToMM + "/" + selectedDateToYY);
        timeFromField.setText(selectedFromHour + ":" + (selectedFromMinuts < 10 ? "0" + selectedFromMinuts : "" + selectedFromMinuts));
        timeToField.setText(selectedToHour + ":" + (selectedToMinuts < 10 ? "0" + selectedToMinuts : "" + selectedToMinuts));
    }


    /**
     * Opens a time picker that starts at the hour and minute passed here.
     */
    private void addTimePickerFrom(TextView editText, int selectedHour, int selectedMinuts){
        // The 12- or 24-hour style follows the device setting. Choosing a time reloads by date
        // range, which replaces any list shown from an id search, although the search box keeps
        // its text.
        TimePickerDialog td = new TimePickerDialog(IssuedTickets.this, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                selectedFromHour = hourOfDay;
                selectedFromMinuts = minute;
                updateUIDateTime();
                displayTicketList(getSelectedFromDateTimeDBFormat(), getSelectedToDateTimeDBFormat(), "", false);

            }
        }, selectedHour, selectedMinuts, DateFormat.is24HourFormat(IssuedTickets.this));
        td.show();
    }

    /**
     * Opens a date picker that starts at the day, one-based month and year passed here.
     */
    private void addDatePickerFrom(TextView editText, int day, int month, int year){
        DatePickerDialog dd = new DatePickerDialog(IssuedTickets.this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                selectedDateFromYY = year;
                // The dialog reports a zero-based month, so it is shifted back to the one-based
                // form that the fields keep.
                selectedDateFromMM = monthOfYear + 1;
                selectedDateFromDD = dayOfMonth;
                updateUIDateTime();
                displayTicketList(getSelectedFromDateTimeDBFormat(), getSelectedToDateTimeDBFormat(), "", false);
            }
        }, year, month-1, day); // the dialog expects a zero-based month
        dd.show();
    }

    /**
     * Same picker as addTimePickerFrom, but the chosen time goes to the "to" bound.
     */
    private void addTimePickerTo(TextView editText, int selectedHour, int selectedMinuts){
        TimePickerDialog td = new TimePickerDialog(IssuedTickets.this, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                selectedToHour = hourOfDay;
                selectedToMinuts = minute;
                updateUIDateTime();
                displayTicketList(getSelectedFromDateTimeDBFormat(), getSelectedToDateTimeDBFormat(), "", false);
            }
        }, selectedHour, selectedMinuts, DateFormat.is24HourFormat(IssuedTickets.this));
        td.show();
    }


    /**
     * Same picker as addDatePickerFrom, but the chosen date goes to the "to" bound.
     */
    private void addDatePickerTo(TextView editText, int day, int month, int year){
        DatePickerDialog dd = new DatePickerDialog(IssuedTickets.this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // As with the from picker, this reloads by date range and shifts the month from
                // zero-based to one-based; for example, a dialog month of 11 is stored as 12.
                selectedDateToYY = year;
                selectedDateToMM = monthOfYear + 1;
                selectedDateToDD = dayOfMonth;

                updateUIDateTime();
                displayTicketList(getSelectedFromDateTimeDBFormat(), getSelectedToDateTimeDBFormat(), "", false);
            }
        }, year, month-1, day); // the dialog expects a zero-based month
        dd.show();
    }

    /**
     * When searchByID is false and either date string is empty, every ticket is loaded. The
     * adapter is rebuilt on each call, and tickets always holds the last loaded list.
     */
    private void displayTicketList(String dateF, String dateT, String id, boolean searchByID) {
        // Id search takes priority: when searchByID is true, the date strings are not read at all.
        if(searchByID){
            tickets = db.getAllTicketData(id);
        }else{
            // Empty strings select the unfiltered query. The callers in this activity always pass
            // both strings filled when searching by date.
            if(dateF.equals("") || dateT.equals("")) {
                tickets = db.getAllTicketData();
            }else{
                tickets = db.getAllTicketData(dateF, dateT);
            }
        }

        // Each call sets a new adapter over the new list instead of updating the old one, so the
        // list view always shows exactly what tickets holds.
        TicketAdapter ticketAdapter = new TicketAdapter(tickets, IssuedTickets.this);
        listView.setAdapter(ticketAdapter);
    }

    /**
     * The totals are taken from whatever tickets holds at this point. After an id search, that is
     * the search result, not the date range shown in the header. Minutes are not padded here, so
     * 9:05 prints as "9:5". The income is a whole number with ".00" appended, so 150 prints as
     * "Rs. 150.00".
     */
    private String getSummery() {

        // Counts and income are int sums over every loaded ticket; an empty list gives zeros and a
        // ticket count of 0.
        int full = 0, half = 0, totalIncome = 0;
        for (BasePanel.Ticket t : tickets) {
            full += t.qtyFull;
            half += t.qtyHalf;
            totalIncome += t.total;
        }

        String s = "";
        s += "Date From: " + selectedDateFromDD + "/" + selectedDateFromMM + "/" + selectedDateFromYY + "  -  " + selectedFromHour + ":" + selectedFromMinuts + "\n";
        s += "Date To: " + selectedDateToDD + "/" + selectedDateToMM + "/" + selectedDateToYY + "  -  " + selectedToHour + ":" + selectedToMinuts + "\n\n";
        // The ticket count is the list size, while the full and half counts sum quantities. So one
        // ticket with 2 full and 1 half adds 1 to the ticket count, 2 to the full count and 1 to
        // the half count.
        s += "No of Issued Tickets = " + tickets.size() + "\n";
        s += "Total Full Count = " + full + "\n";
        s += "Total Half Count = " + half + "\n";
        s += "----------------------------\n";
        s += "TOTAL INCOME = " + "Rs. " + totalIncome + ".00" + "\n";
        return s;
    }

    private void popupOptionDialog(final String displayText){
        // The summary itself is the first list item, so its index is 0, "Print" is 1 and "Cancel"
        // is 2.
        final CharSequence[] options = { displayText, "Print", "Cancel" };
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Summery");
        builder.setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only index 1 prints; tapping the summary text or Cancel just closes the dialog.
                if (which == 1) {
                    printSummery(displayText);
                }
                dialog.dismiss();
            }
        });
        builder.show();
    }

    private void printSummery(final String textContent){
        // When no printer is connected, the method returns without printing or showing any
        // message.
        if(BluetoothConnection.getInstance().isPrinterConnected()){
            try {
                // Each control sequence is sent before the text it should shape: the title goes
                // out centered and bold, the subtitle in the normal font, and the summary body
                // left-aligned.
                BluetoothConnection.getInstance().printData(centerAlignment);
                BluetoothConnection.getInstance().printData(fontBold);
                BluetoothConnection.getInstance().printData(Configuration.getPrintTitle() + "\n");

                BluetoothConnection.getInstance().printData(fontNormal);
                BluetoothConnection.getInstance().printData(Configuration.getPrintSubTitle() + "\n");

                BluetoothConnection.getInstance().printData(leftAlignment);
                BluetoothConnection.getInstance().printData(textContent);

                BluetoothConnection.getInstance().printData("----------------------------\n");
                // Centering is sent again here because the body switched alignment to left.
                BluetoothConnection.getInstance().printData(centerAlignment);
                BluetoothConnection.getInstance().printData("~ www.ticketing.example ~\n");
                BluetoothConnection.getInstance().printData(" Sample Software Company\n");
                BluetoothConnection.getInstance().printBottomFreeLines();
            } catch (IOException e) {
                // An IOException from any write stops the remaining writes, so part of the slip
                // may already be printed when this alert appears.
                AlertDialog.Builder alert = new AlertDialog.Builder(this);
                alert.setTitle("Printer Error!");
                alert.setMessage("Printer cant proceed! \n Please check bluetooth connection.");
                alert.show();
            }
        }
    }

    /**
     * Builds list rows from the same list object the activity passed in, laid out from
     * one_issued_ticket_view_item.
     */
    public class TicketAdapter extends ArrayAdapter<BasePanel.Ticket> {
        private IssuedTickets context;
        private List<BasePanel.Ticket> ticketList;

        public TicketAdapter(List<BasePanel.Ticket> ticketList, IssuedTickets context) {
            super(context, R.layout.one_issued_ticket_view_item, ticketList);
            this.ticketList = ticketList;
            this.context = context;
        }

        @Override
        @NonNull
        public View getView(final int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            View itemView = convertView;
            // A new holder is made on every call and never stored on the row, so the nine view
            // lookups below run for each row shown, recycled or not.
            final TicketHolder holder = new TicketHolder();

            // A recycled row view is reused as it is. Only when none is supplied is a new one
            // inflated, without attaching it to the parent, since the list view attaches it
            // itself.
            if (convertView == null) {
                LayoutInflater inflater = context.getLayoutInflater();
                itemView = inflater.inflate(R.layout.one_issued_ticket_view_item, parent, false);

            }

            holder.idView = (TextView) itemView.findViewById(R.id.ticket_reference);
            holder.dateView = (TextView) itemView.findViewById(R.id.ticket_date);
            holder.fromView = (TextView) itemView.findViewById(R.id.ticket_from);
            holder.toView = (TextView) itemView.findViewById(R.id.ticket_to);
            holder.qtyFullView = (TextView) itemView.findViewById(R.id.ticket_qty_full);
            holder.qtyHalfView = (TextView) itemView.findViewById(R.id.ticket_qty_half);
            holder.totalView = (TextView) itemView.findViewById(R.id.ticket_total);
            holder.cashPaidView = (TextView) itemView.findViewById(R.id.ticket_cash_paid);
            holder.balanceView = (TextView) itemView.findViewById(R.id.ticket_balance);

            // Numeric fields are turned into text first, because setText with an int would be read
            // as a string resource id.
            BasePanel.Ticket p = ticketList.get(position);
            holder.idView.setText(Long.toString(p.ticketId));
            holder.dateView.setText(p.dateTime);
            holder.fromView.setText(p.sectionFrom);
            holder.toView.setText(p.sectionTo);
            holder.qtyFullView.setText(Integer.toString(p.qtyFull));
            holder.qtyHalfView.setText(Integer.toString(p.qtyHalf));
            holder.totalView.setText(Integer.toString(p.total));

            // Cash paid and balance are shown only when the passenger paid more than the total.
            // For example, a total of 120 with 200 paid shows 200 and a balance of 80, while
            // exactly 120 paid leaves both blank.
            if(p.cashPaid > p.total){
                holder.cashPaidView.setText(Integer.toString(p.cashPaid));
                holder.balanceView.setText(Integer.toString(p.cashPaid - p.total));
            }else{
                // Blanking is needed because a recycled row may still hold the cash and balance of
                // the ticket it showed before.
                holder.cashPaidView.setText("");
                holder.balanceView.setText("");
            }

            return itemView;
        }

        /**
         * Holds the row's text views; it lives only for one getView call.
         */
        private class TicketHolder {
            public TextView idView;
            public TextView dateView;
            public TextView fromView;
            public TextView toView;
            public TextView qtyFullView;
            public TextView qtyHalfView;
            public TextView totalView;

            public TextView cashPaidView;
            public TextView balanceView;
        }
    }
}
