/*
 * Lets the user edit the section price table, one row per section with normal, semi-luxury and AC
 * columns. Rows are bound from the activity's prices list, and each price field writes its number
 * back into that list when focus leaves it. Save checks the column for the current service
 * category, replaces the stored price table, and updates Configuration's id-to-price map and price
 * list. Each row's button opens a dialog to insert a zero row after it or delete it, renumbering
 * ids from 1. A second button reloads the table through firstTimeArrangeAndInsertSectionPrice
 * after a warning.
 */
package com.zenbetro.slbgconductor;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenbetro.datamodels.PriceDataModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PriceList extends AppCompatActivity {

    ListView listView;
    /**
     * The list the rows are bound to and that Save reads; addItem replaces it with a new list,
     * while removeItem and the focus listeners change it in place.
     */
    ArrayList<PriceDataModel> prices;
    Button save;
    Button updateToDefaultBtn;
    DatabaseConnection db;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_price_list);

        listView = (ListView) findViewById(R.id.price_list_view);
        save = (Button) findViewById(R.id.button_save_changed_price);
        updateToDefaultBtn = (Button) findViewById(R.id.button_update_price_to_new);
        db = new DatabaseConnection(this);

        prices = new ArrayList<>();

        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A price still being typed reaches the list through its focus listener, so the
                // focus is cleared first.
                if (getCurrentFocus() != null) {
                    getCurrentFocus().clearFocus();
                }
                // An empty string means the list passed validation and was saved; any other text
                // is the error to show.
                String result = saveChangedData();
                if(result.equals(""))
                {
                    showToastsMessage("Records added!", Toast.LENGTH_SHORT);
                }
                else
                {
                    showMessageDialog("Error",result);
                }
            }
        });

        updateToDefaultBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // AlertDialog.show() returns at once, so the table is refreshed by the dialog's Ok.
                popupOptionDialogForUpdateToDefault();
            }
        });


        displayPriceList();
    }

    /**
     * Walks the rows in list order and checks only the current category's price column: each price
     * must be non-zero and not lower than the one before, starting from 0. For example, 20, 25,
     * 25, 22 fails at the fourth row with "Conflict values found!", and a 0 anywhere gives "Zero
     * values found !". A negative first price also fails, since it is below the starting 0. On
     * failure the row's id is returned and nothing is written.
     */
    public String saveChangedData()
    {
        int previousValue = 0;
        String result;
        for(PriceDataModel p:prices)
        {
            switch (Configuration.getServiceCategory())
            {
                case NORMAL:
                    if(p.getNormalPrice() == 0)
                    {
                        result = "Zero values found !\nRow: " +p.getId();
                        return result;
                    }
                    if(p.getNormalPrice() < previousValue)
                    {
                        result = "Conflict values found!\nRow: " +p.getId();
                        return result;
                    }
                    previousValue = p.getNormalPrice();
                    break;

                case SEMI_LUXURY:
                    if(p.getSemiLuxuryPrice() == 0)
                    {
                        result = "Zero values found !\nRow: " +p.getId();
                        return result;
                    }
                    if(p.getSemiLuxuryPrice() < previousValue)
                    {
                        result = "Conflict values found!\nRow: " +p.getId();
                        return result;
                    }
                    previousValue = p.getSemiLuxuryPrice();
                    break;

                // AC, HIGHWAY, OTHER and any other category use the AC column, both here and when
                // the map is built below.
                default:
                    if(p.getAcPrice() == 0)
                    {
                        result = "Zero values found !\nRow: " +p.getId();
                        return result;
                    }
                    if(p.getAcPrice() < previousValue)
                    {
                        result = "Conflict values found!\nRow: " +p.getId();
                        return result;
                    }
                    previousValue = p.getAcPrice();
                    break;
            }
        }


        HashMap<Integer,Integer> map = new HashMap<>();
        // The stored table is emptied only after every row has passed, then refilled in list
        // order; an empty list leaves both the table and the map empty.
        db.deleteAll(DatabaseConnection.Table.PRICE_LIST);
        for(PriceDataModel p:prices)
        {
            db.insertPriceData(p);
            int price;
            switch (Configuration.getServiceCategory())
            {
                case NORMAL:
                    price = p.getNormalPrice();
                    break;

                case SEMI_LUXURY:
                    price = p.getSemiLuxuryPrice();
                    break;

                default:
                    price = p.getAcPrice();
                    break;
            }

            map.put(p.getId(),price);
        }
        Configuration.setSectionPriceMap(map);

        // Configuration gets new PriceDataModel objects copied from the rows, so later edits to
        // the objects in prices do not reach them.
        ArrayList<PriceDataModel> newPriceList = new ArrayList<>();
        for(PriceDataModel p:prices)
        {
            newPriceList.add(new PriceDataModel(p.getId(),p.getNormalPrice(),p.getSemiLuxuryPrice(),p.getAcPrice()));
        }
        Configuration.setSectionPriceList(newPriceList);
        result = "";
        return result;
    }

    /**
     * When Configuration's list is empty, one row with id 1 and zero prices is added, so there is
     * a row whose button opens the add/delete dialog; Save rejects that row until a price is
     * entered.
     */
    private void displayPriceList() {
        prices = Configuration.getSectionPriceList();
        if(prices.size() == 0)
            prices.add(new PriceDataModel(1,0,0,0));

        ArrayAdapter priceAdapter = new PriceAdapter(prices, this);
        listView.setAdapter(priceAdapter);
        priceAdapter.notifyDataSetChanged();
    }


    /**
     * Binds each row to the PriceDataModel at its position and writes field edits back into the
     * activity's prices list.
     */
    public class PriceAdapter extends ArrayAdapter<PriceDataModel> {

        private List<PriceDataModel> priceList;
        private PriceList context;

        /**
         * The base adapter gets the passed list, which drives getCount. The displayed values come
         * from the same list, so a row bound again shows the edits the focus listeners wrote.
         */
        public PriceAdapter(List<PriceDataModel> priceList, PriceList context) {
            super(context, R.layout.one_section_view_item, priceList);
            this.priceList = priceList;
            this.context = context;
        }

        @NonNull
        @Override
        public View getView(final int position, @Nullable View convertView,
                            @NonNull ViewGroup parent) {

            // A recycled row keeps its old views, so every field is set again and every listener
            // is replaced, which ties the row to its new position.
            View itemView = convertView;

            // The holder is made fresh each time and is not kept on the view, so the child views
            // are looked up again on every call.
            final PriceAdapter.PriceHolder holder = new PriceAdapter.PriceHolder();

            // Inflate the view
            if (convertView == null) {
                itemView = getLayoutInflater().inflate(R.layout.one_price_line_view_item, parent, false);
            }

            holder.idView = (TextView)itemView.findViewById(R.id.sec_number);
            holder.normalPriceView = (EditText) itemView.findViewById(R.id.normal_price);
            holder.semiPriceView  = (EditText)itemView.findViewById(R.id.semi_price);
            holder.acPriceView = (EditText) itemView.findViewById(R.id.ac_price);
            holder.addRowButton = (Button)itemView.findViewById(R.id.add_new_price_section);


            // Set the texts of the row views
            PriceDataModel p = priceList.get(position);
            holder.idView.setText(Integer.toString(p.getId()));
            holder.normalPriceView.setText(Integer.toString(p.getNormalPrice()));
            holder.semiPriceView.setText(Integer.toString(p.getSemiLuxuryPrice()));
            holder.acPriceView.setText(Integer.toString(p.getAcPrice()));

            final View finalItemView = itemView;
            holder.addRowButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Passes the row view rather than the position, and performButtonClick asks
                    // the ListView which position that view shows now.
                    PriceAdapter.this.context.performButtonClick(finalItemView);
                }
            });

            // Edited prices are written back to the activity's list when focus leaves a field
            holder.normalPriceView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // Writes on focus loss, or when focus arrives while another view is the
                    // activity's current focus. Empty or non-integer text is ignored, so the list
                    // keeps its previous number. For example, clearing "25" and leaving the field
                    // keeps 25 in the list, while the field stays empty until the row is bound
                    // again.
                    if (!hasFocus || PriceList.this.getCurrentFocus() != holder.normalPriceView) {
                        try {
                            prices.get(position).setNormalPrice(Integer.parseInt(holder.normalPriceView.getText().toString()));
                        } catch (NumberFormatException e) {
                        }
                    }
                }
            });

            holder.semiPriceView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus || PriceList.this.getCurrentFocus() != holder.semiPriceView) {
                        try {
                            prices.get(position).setSemiLuxuryPrice(Integer.parseInt(holder.semiPriceView.getText().toString()));
                        } catch (NumberFormatException e) {
                        }
                    }
                }
            });

            holder.acPriceView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus || PriceList.this.getCurrentFocus() != holder.acPriceView) {
                        try
                        {
                            prices.get(position).setAcPrice(Integer.parseInt(holder.acPriceView.getText().toString()));
                        } catch (NumberFormatException e) {
                        }
                    }
                }
            });


            return itemView;
        }

        private class PriceHolder {
            public TextView idView;
            public EditText normalPriceView,semiPriceView,acPriceView;
            public Button addRowButton;
        }

    }

    /**
     * Builds a new list with a zero-price row inserted at listIndex, which must lie between 0 and
     * the list size, then renumbers every id from 1. For example, with ids 1, 2, 3, addItem(2)
     * gives old 1, old 2, the new row, then old 3, numbered 1 to 4. The existing row objects are
     * reused, so their ids change in place. The new row has zero prices, so Save fails until it is
     * filled.
     */
    public void addItem(int listIndex)
    {
        ArrayList<PriceDataModel> newPrices = new ArrayList<>();

        for(int i=0;i<listIndex;i++)
        {
            newPrices.add(prices.get(i));
        }

        newPrices.add(new PriceDataModel(0,0,0,0));

        for(int j=listIndex;j<prices.size();j++)
        {
            newPrices.add(prices.get(j));
        }

        for(int k =0;k<newPrices.size();k++)
        {
            newPrices.get(k).setId(k+1);
        }

        prices = newPrices;

        // A new adapter is needed because prices now points to a different list than the one the
        // old adapter holds.
        ArrayAdapter priceAdapter = new PriceAdapter(newPrices, this);
        listView.setAdapter(priceAdapter);
        priceAdapter.notifyDataSetChanged();

        if(listView.getCount() >= listIndex)
        {
            // Brings the inserted row into view.
            listView.setSelection(listIndex);
        }
    }

    /**
     * Removes the row in place and renumbers the rest from 1; removing index 1 from ids 1, 2, 3
     * leaves ids 1 and 2. Removing the only row leaves the list empty, and Save then empties the
     * stored table.
     */
    public void removeItem(int listIndex)
    {
        prices.remove(listIndex);

        for(int i =0; i<prices.size();i++)
        {
            prices.get(i).setId(i+1);
        }

        ArrayAdapter priceAdapter = new PriceAdapter(prices, this);
        listView.setAdapter(priceAdapter);
        priceAdapter.notifyDataSetChanged();
    }

    public void performButtonClick(View v)
    {
        // getPositionForView returns INVALID_POSITION when the view is no longer shown in the
        // list, and the click is then ignored.
        int clickedIndex = listView.getPositionForView(v);
        if(clickedIndex != AdapterView.INVALID_POSITION)
            popupOptionDialog(clickedIndex);
    }

    /**
     * The item index picks the action: 0 inserts a row after the clicked one, 1 deletes it, and
     * Cancel only closes the dialog.
     */
    private void popupOptionDialog(final int nowIndex) {

        final CharSequence[] options = { "Add New Row", "Delete This", "Cancel" };

        AlertDialog.Builder builder = new AlertDialog.Builder(PriceList.this);
        builder.setTitle("Choose an Option");
        builder.setItems(options, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(which == 0)
                {
                    PriceList.this.addItem(nowIndex+1);
                }
                else if(which == 1)
                {
                    PriceList.this.removeItem(nowIndex);
                }

                dialog.dismiss();
            }
        });
        builder.show();

    }

    /**
     * The warning text is itself list item 0, so only item 1, Ok, changes anything; tapping the
     * text or Cancel just closes the dialog.
     */
    private void popupOptionDialogForUpdateToDefault() {
        String msg = "ARE YOU SURE?\n" +
                "Your current price list with your changes will be PERMANANTLY DELETED with this action.";

        final CharSequence[] options = {msg , "Ok", "Cancel" };

        AlertDialog.Builder builder = new AlertDialog.Builder(PriceList.this);
        builder.setTitle("Warning!");
        builder.setItems(options, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(which == 1)
                {
                    // Resets the stored price table and Configuration's price list, then shows it.
                    // The fare map is rebuilt on the next Save.
                    PriceList.this.db.firstTimeArrangeAndInsertSectionPrice();
                    PriceList.this.displayPriceList();
                }
                dialog.dismiss();
            }
        });
        builder.show();

    }

    /**
     * Cancelable and has no buttons, so the user closes it with back; Save uses it to show
     * validation errors.
     */
    public void showMessageDialog(String title, String message)
    {
        final AlertDialog.Builder builder = new AlertDialog.Builder(PriceList.this);
        builder.setCancelable(true);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.show();
    }

    public void showToastsMessage(String message, int duration)
    {
        Toast toast = Toast.makeText(PriceList.this, message, duration);
        toast.show();
    }
}
