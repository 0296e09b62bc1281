/*
 * An activity for editing the ordered list of section names, which it loads from Configuration and
 * shows one row per Section. Each row has a name editor and a button that opens a menu to insert a
 * blank row below it or delete it. Typed names reach their Section only through the editor's focus
 * listener. After every insert or delete, the ids are renumbered so each id equals its position
 * plus one. Saving checks the row count against the price map and rejects blank names. It then
 * rewrites the SECTIONS table and loads the stored rows back into Configuration.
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
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class Sections extends AppCompatActivity {
    Button saveButton;
    ListView listView;
    /**
     * Backs the list view and is what saveChangedData writes. addItem swaps in a new list object,
     * while removeItem edits this one in place.
     */
    ArrayList<Section> sections;
    ArrayAdapter sectionAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sections);
        listView = findViewById(R.id.section_list_view);
        sections = new ArrayList<>();
        saveButton = findViewById(R.id.button_save_changed_section);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A name still being typed reaches its Section through the focus listener, so the
                // focus is cleared first.
                if (getCurrentFocus() != null) {
                    getCurrentFocus().clearFocus();
                }
                saveChangedData();
            }
        });
        displaySectionList();
    }

    private void displaySectionList() {

        sections = Configuration.getSectionList();

        // With nothing stored, one blank row with id 1 is shown, so there is always a row whose
        // button can open the add and delete menu.
        if (0 == sections.size()) {
            sections.add( new Section(1,""));
        }

        sectionAdapter = new Sections.SectionAdapter(sections, Sections.this);
        listView.setAdapter(sectionAdapter);
    }

    public void saveChangedData() {

        // There must be at least as many price entries as sections. For example, five sections
        // with four prices is refused before anything is written.
        if (sections.size() > Configuration.getSectionPriceMap().size()) {
            showMessageDialog("Error","Please add the prices to price list before add new Sections.");
            return;
        }

        // Any blank name stops the save before the table is emptied, so the stored sections stay
        // as they were.
        for (Section s : sections ) {
            if (s.name == null || s.name.equals("")) {
                showMessageDialog("Error","Invalid records founds.\nRoe:" + s.id);
                return;
            }
        }

        DatabaseConnection db = new DatabaseConnection(Sections.this);
        // The table is cleared and refilled in list order, so row order in the database follows
        // the screen. Configuration then takes the rows read back from the database, not this
        // in-memory list.
        db.deleteAll(DatabaseConnection.Table.SECTIONS);

        for (Section s : sections) {
            db.insertSectionData(s);
        }

        Configuration.setSectionList(db.getAllSectionsData());

        Toast toast = Toast.makeText(this, sections.size() + " Sections added", Toast.LENGTH_SHORT);
        toast.show();
    }

    /**
     * Builds a new list with a blank Section at listIndex and the old rows split around it, then
     * renumbers every id from one. For example, with three rows and a tap on the second (index 1),
     * the dialog calls addItem(2). The new row lands at index 2 with id 3, and the old third row
     * becomes id 4.
     */
    public void addItem(int listIndex) {

        ArrayList<Section> newSections = new ArrayList<>();

        for(int i = 0; i < listIndex; i++) {
            newSections.add(sections.get(i));
        }

        newSections.add(new Section(0, ""));

        for(int j = listIndex; j < sections.size(); j++) {
            newSections.add(sections.get(j));
        }

        for(int k = 0; k < newSections.size(); k++) {
            newSections.get(k).id = k + 1;
        }

        sections = newSections;
        // A new adapter is needed because sections now refers to a different list than the one the
        // old adapter holds.
        SectionAdapter sectionAdapter = new SectionAdapter(newSections, Sections.this);
        listView.setAdapter(sectionAdapter);
        sectionAdapter.notifyDataSetChanged();
        // Scrolls to the inserted row so it is in view.
        if (this.listView.getCount() >= listIndex) {
            this.listView.setSelection(listIndex);
        }
    }

    /**
     * Removes the row and renumbers the rest in place. For example, deleting index 0 of ids 1, 2,
     * 3 leaves ids 1, 2.
     */
    public void removeItem(int listIndex) {

        sections.remove(listIndex);

        for (int i = 0; i < sections.size(); i++) {
            sections.get(i).id = i + 1;
        }

        SectionAdapter sectionAdapter = new SectionAdapter(sections, Sections.this);
        listView.setAdapter(sectionAdapter);
        sectionAdapter.notifyDataSetChanged();
    }

    public void performButtonClick(View v) {
        // The adapter passes the whole row view here, so getPositionForView can map it back to its
        // index. It returns INVALID_POSITION for a view that is not in the list, and then no menu
        // opens.
        int clickedIndex = this.listView.getPositionForView(v);

        if (clickedIndex != ListView.INVALID_POSITION) {
            popupOptionDialog(clickedIndex);
        }
    }

    public void showMessageDialog(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(Sections.this);
        builder.setCancelable(true);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.show();
    }

    private void popupOptionDialog(int nowIndex) {
        final int nowSelection = nowIndex;
        // The chosen index follows this order: 0 inserts, 1 deletes, and 2 (Cancel) only
        // dismisses.
        final CharSequence[] items = {"Add New Row", "Delete This", "Cancel"};
        AlertDialog.Builder builder = new AlertDialog.Builder(Sections.this);
        builder.setTitle("Choose an Option");
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                if (which == 0) {
                    // First option selected
                    addItem(nowSelection + 1);
                } else if (which == 1) {
                    removeItem(nowSelection);
                }
                dialog.dismiss();
            }
        });

        builder.show();
    }

    public static class Section {
        int id;
        String name;
        public Section(int id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    /**
     * Keeps the list it draws and the activity, so a row's button can be routed back to
     * performButtonClick.
     */
    public class SectionAdapter extends ArrayAdapter<Section> {

        private ArrayList<Section> sectionList;
        private Sections context;

        public SectionAdapter(ArrayList<Section> sectionList, Sections context) {
            super(context, R.layout.one_section_view_item, sectionList);
            this.sectionList = sectionList;
            this.context = context;
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {

            View itemView = convertView;
            // A recycled row view is reused when one is given, but its child views are looked up
            // again on every call.
            final SectionHolder holder = new SectionHolder();

            if (convertView == null) {
                itemView = getLayoutInflater().inflate(R.layout.one_section_view_item, parent, false);
            }

            holder.idView = itemView.findViewById(R.id.section_number);
            holder.sectionEditor = itemView.findViewById(R.id.section_name);
            holder.addRowButton = itemView.findViewById(R.id.add_new_section);

            final Section p = sectionList.get(position);
            holder.idView.setText(Integer.toString(p.id));
            holder.sectionEditor.setText(p.name);

            // This is set again on every bind, replacing the listener left from the row's earlier
            // position. As a result, a recycled editor writes into the Section now shown at this
            // position. Text is copied into the Section when the editor loses focus, or when a
            // focus change arrives while it is not the current focus.
            holder.sectionEditor.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {

                    if (!hasFocus || getCurrentFocus() != holder.sectionEditor) {
                        try {
                            p.name = holder.sectionEditor.getText().toString();
                        } catch (NumberFormatException nfe) {
                        }
                    }
                }
            });

            // Holds the row view so the click handler can pass the row, not the button, to
            // performButtonClick.
            final View finalItemView = itemView;
            holder.addRowButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    context.performButtonClick(finalItemView);
                }
            });

            return itemView;
        }

        class SectionHolder {
            public TextView idView;
            public EditText sectionEditor;
            public Button addRowButton;
        }
    }
}
