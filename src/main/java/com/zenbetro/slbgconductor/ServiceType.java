/*
 * An activity for choosing the service category, plus the route number. For the highway category
 * it also takes an expressway entry section, exit section and ticket price. onCreate wires the
 * radio group, two searchable section pickers and the save button, then calls loadData to fill
 * every control from Configuration. A radio change sets selectedCategory and shows or hides the
 * expressway fields. A picker choice records the section's zero-based index and shows its name.
 * saveData writes everything back to Configuration, ordering entry before exit.
 */
package com.zenbetro.slbgconductor;

import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import in.galaxyofandroid.spinerdialog.OnSpinerItemClick;
import in.galaxyofandroid.spinerdialog.SpinnerDialog;

import java.util.ArrayList;

public class ServiceType extends AppCompatActivity {

    private RadioGroup radioGroup;
    private RadioButton radioButton;
    private TextView routeFromTo;
    private Button save;
    private Button cancel;
    private TextInputLayout textInputLayoutWrapper;
    /**
     * These are zero-based section indices, set from a section's id minus one or restored from
     * Configuration in loadData.
     */
    private int selectedHWFromValue = 0;
    private int selectedHWToValue = 0;
    private EditText routeNo;
    private EditText expresswayPrice;
    private TextView expresswayIn;
    private TextView expresswayOut;
    private TextView expressWay;
    private ServiceCategory selectedCategory;
    SpinnerDialog spinnerDialogHWFrom, spinnerDialogHWTo;


    public enum ServiceCategory {

        NORMAL,
        SEMI_LUXURY,
        AC,
        HIGHWAY,
        OTHER;

        /**
         * Returns the constant's own name, and OTHER gives "OTHER". getCategory reads these
         * strings back.
         */
        public static String getCategoryString(ServiceCategory c) {

            String s = "";

            switch (c) {
                case NORMAL:
                    s = "NORMAL";
                    break;
                case SEMI_LUXURY:
                    s = "SEMI_LUXURY";
                    break;
                case AC:
                    s = "AC";
                    break;
                case HIGHWAY:
                    s = "HIGHWAY";
                    break;
                case OTHER:
                    s = "OTHER";
                    break;
            }
            return s;
        }

        /**
         * Returns the label for display, with "Expressway Luxury" for HIGHWAY and an empty string
         * for OTHER.
         */
        public static String getCategoryPrintString(ServiceCategory c) {

            String s = "";

            switch (c) {
                case NORMAL:
                    s = "Normal";
                    break;
                case SEMI_LUXURY:
                    s = "Semi Luxury";
                    break;
                case AC:
                    s = "A/C";
                    break;
                case HIGHWAY:
                    s = "Expressway Luxury";
                    break;
                case OTHER:
                    s = "";
                    break;
            }
            return s;
        }

        /**
         * Parses the strings from getCategoryString, and any other string gives NORMAL. A null
         * string throws NullPointerException from the switch.
         */
        public static ServiceCategory getCategory(String s) {

            ServiceCategory c = ServiceCategory.NORMAL;

            switch (s) {
                case "NORMAL":
                    c = ServiceCategory.NORMAL;
                    break;
                case "SEMI_LUXURY":
                    c = ServiceCategory.SEMI_LUXURY;
                    break;
                case "HIGHWAY":
                    c = ServiceCategory.HIGHWAY;
                    break;
                case "AC":
                    c = ServiceCategory.AC;
                    break;
                case "OTHER":
                    c = ServiceCategory.OTHER;
                    break;
            }
            return  c;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_service_type);

        this.routeNo = (EditText) findViewById(R.id.editText_route_number);
        this.expresswayPrice= (EditText) findViewById(R.id.textView_route_expressway_price);
        this.routeFromTo = (TextView) findViewById(R.id.textView_route_from_to);
        this.expressWay = (TextView) findViewById(R.id.textView_expressway);
        this.expresswayIn = (TextView) findViewById(R.id.textView_route_expressway_in);
        this.expresswayOut = (TextView) findViewById(R.id.textView_route_expressway_out);
        this.save = (Button) findViewById(R.id.button_route_save);
        this.cancel = (Button) findViewById(R.id.button_route_cancel);
        this.radioGroup = (RadioGroup) findViewById(R.id.radio_service_type);
        this.textInputLayoutWrapper = (TextInputLayout) findViewById(R.id.text_wrapper_route_expressway_price);


        // radioGroup.check in loadData also reaches this listener. A checked id outside the four
        // radios hides the expressway fields but leaves selectedCategory unchanged.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, final int checkedId) {
                if (checkedId == R.id.radio_highway) {
                    showHighwaySpecificData(true);
                    selectedCategory = ServiceCategory.HIGHWAY;
                } else {
                    showHighwaySpecificData(false);
                    if (checkedId == R.id.radio_normal) {
                        selectedCategory = ServiceCategory.NORMAL;
                    } else if (checkedId == R.id.radio_semi) {
                        selectedCategory =ServiceCategory.SEMI_LUXURY;
                    } else if (checkedId == R.id.radio_ac) {
                        selectedCategory = ServiceCategory.AC;
                    }
                }
            }
        });

        // The picker items follow the order of Configuration's section list, and the pickers look
        // up the chosen section by position in that list.
        ArrayList<String> lst = new ArrayList<>();

        for (Sections.Section s: Configuration.getSectionList()) {
            lst.add(s.name);
        }

        spinnerDialogHWFrom = new SpinnerDialog(ServiceType.this, lst,"Select or Search City");
        // This second construction, with an animation style, replaces the one above, and it is the
        // dialog the listeners are bound to.
        spinnerDialogHWFrom = new SpinnerDialog(ServiceType.this, lst,"Select or Search City",R.style.DialogAnimations_SmileWindow);// "Custom Animation"

        spinnerDialogHWTo = new SpinnerDialog(ServiceType.this, lst,"Select or Search City");
        spinnerDialogHWTo = new SpinnerDialog(ServiceType.this, lst,"Select or Search City",R.style.DialogAnimations_SmileWindow);// "Custom Animation"

        expresswayIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupSectionSelector();
            }
        });

        expresswayOut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupSectionSelector();
            }
        });

        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveData();
            }
        });

        spinnerDialogHWFrom.bindOnSpinerListener(new OnSpinerItemClick() {
            @Override
            public void onClick(String item, int position) {
                try {
                    Sections.Section s = Configuration.getSectionList().get(position);
                    // Section ids are kept as position plus one, so id minus one is the zero-based
                    // index. For example, a third section with id 3 gives 2.
                    selectedHWFromValue = s.id - 1;
                    expresswayIn.setText(s.name);
                } catch (ArrayIndexOutOfBoundsException e) {

                }
            }
        });

        spinnerDialogHWTo.bindOnSpinerListener(new OnSpinerItemClick() {
            @Override
            public void onClick(String item, int position) {
                try {
                    Sections.Section s = Configuration.getSectionList().get(position);
                    selectedHWToValue = s.id - 1;
                    expresswayOut.setText(s.name);
                } catch (ArrayIndexOutOfBoundsException e) {

                }
            }
        });

        // Setting a click listener again replaces the one set earlier, so tapping the entry field
        // opens the entry picker.
        expresswayIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                spinnerDialogHWFrom.showSpinerDialog();
            }
        });

        expresswayOut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                spinnerDialogHWTo.showSpinerDialog();
            }
        });

        loadData();
    }

    private void loadPopup() {

    }

    /**
     * INVISIBLE hides the fields but keeps their space in the layout, so the controls below do not
     * move when the category changes.
     */
    private void showHighwaySpecificData(boolean b){
        if(b){
            expressWay.setVisibility(View.VISIBLE);
            expresswayIn.setVisibility(View.VISIBLE);
            expresswayOut.setVisibility(View.VISIBLE);
            expresswayPrice.setVisibility(View.VISIBLE);
            textInputLayoutWrapper.setVisibility(View.VISIBLE);
        }else{
            expressWay.setVisibility(View.INVISIBLE);
            expresswayIn.setVisibility(View.INVISIBLE);
            expresswayOut.setVisibility(View.INVISIBLE);
            expresswayPrice.setVisibility(View.INVISIBLE);
            textInputLayoutWrapper.setVisibility(View.INVISIBLE);
        }
    }

    private void popupSectionSelector() {
    }

    private void saveData() {
        // The price is read first, so an empty or non-numeric price, even in the hidden field,
        // stores nothing.
        int highwayPrice;
        try {
            highwayPrice = Integer.parseInt(expresswayPrice.getText().toString());
        } catch (NumberFormatException e) {
            showToastsMessage("Please enter the expressway price", Toast.LENGTH_SHORT);
            return;
        }
        Configuration.setServiceCategory(selectedCategory);
        Configuration.setRouteNumber(routeNo.getText().toString());
        // min and max ensure entry is never after exit whichever order was picked. For example,
        // from 7 and to 2 stores entry 2 and exit 7.
        Configuration.setHighwayIn(Math.min(selectedHWFromValue, selectedHWToValue));
        Configuration.setHighwayOut(Math.max(selectedHWFromValue, selectedHWToValue));
        Configuration.setHighwayTicketPrice(highwayPrice);

        showToastsMessage("Saved", Toast.LENGTH_SHORT);
    }

    private void cancel() {

    }

    public void loadData() {

        // OTHER falls to default, so no radio is checked and the expressway fields keep the
        // visibility set in the layout.
        switch (Configuration.getServiceCategory()) {
            case NORMAL:
                radioGroup.check(R.id.radio_normal);
                showHighwaySpecificData(false);
                break;
            case SEMI_LUXURY:
                radioGroup.check(R.id.radio_semi);
                showHighwaySpecificData(false);
                break;
            case AC:
                radioGroup.check(R.id.radio_ac);
                showHighwaySpecificData(false);
                break;
            case HIGHWAY:
                radioGroup.check(R.id.radio_highway);
                showHighwaySpecificData(true);
                break;
            default:
        }

        // The route label joins the first and last section names, as "first - last", and it is
        // skipped when there are no sections.
        if ( Configuration.getSectionList() != null && Configuration.getSectionList().size() != 0) {
            routeFromTo.setText(Configuration.getSectionList().get(0).name + " - " + Configuration.getSectionList().get(Configuration.getSectionList().size() - 1).name );
        }

        routeNo.setText(Configuration.getRouteNumber());
        expresswayIn.setText(Configuration.getHighwayIn());
        expresswayOut.setText(Configuration.getHighwayOut());
        expresswayPrice.setText(Integer.toString(Configuration.getHighwayTicketPrice()));
        // The stored indices are restored so that saving without reopening the pickers keeps the
        // earlier entry and exit.
        selectedHWFromValue = Configuration.getHighwayInArrayIndex();
        selectedHWToValue = Configuration.getHighwayOutArrayIndex();
        selectedCategory = Configuration.getServiceCategory();
    }

    private void showToastsMessage(String message, int duration) {
        Toast toast = Toast.makeText(this, message, duration);
        toast.show();
    }
}
