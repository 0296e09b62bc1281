// Stand-in for the third-party library in.galaxyofandroid.spinerdialog, which no registry here
// serves: a dialog with a title, a search field that filters the items as one types, and the list.
package in.galaxyofandroid.spinerdialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;

public class SpinnerDialog {

    private final Activity context;
    private final ArrayList<String> items;
    private final String dialogTitle;
    private int animationStyle = 0;
    private OnSpinerItemClick onSpinerItemClick;

    public SpinnerDialog(Activity context, ArrayList<String> items, String dialogTitle) {
        this.context = context;
        this.items = items;
        this.dialogTitle = dialogTitle;
    }

    public SpinnerDialog(Activity context, ArrayList<String> items, String dialogTitle, int animationStyle) {
        this(context, items, dialogTitle);
        this.animationStyle = animationStyle;
    }

    public void bindOnSpinerListener(OnSpinerItemClick onSpinerItemClick) {
        this.onSpinerItemClick = onSpinerItemClick;
    }

    public void showSpinerDialog() {
        // shown.get(row) is the index in items of each row the filter leaves
        final ArrayList<Integer> shown = new ArrayList<>();
        final ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1);
        final EditText search = new EditText(context);
        search.setHint("Search");
        final ListView listView = new ListView(context);
        listView.setAdapter(adapter);
        filter(adapter, shown, "");

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(search);
        layout.addView(listView);

        final AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(dialogTitle)
                .setView(layout)
                .setNegativeButton("Close", null)
                .create();
        if (animationStyle != 0) {
            dialog.getWindow().getAttributes().windowAnimations = animationStyle;
        }

        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                filter(adapter, shown, s.toString());
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int row, long id) {
                int position = shown.get(row);
                if (onSpinerItemClick != null) {
                    onSpinerItemClick.onClick(items.get(position), position);
                }
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    private void filter(ArrayAdapter<String> adapter, ArrayList<Integer> shown, String text) {
        String query = text.toLowerCase();
        adapter.clear();
        shown.clear();
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).toLowerCase().contains(query)) {
                adapter.add(items.get(i));
                shown.add(i);
            }
        }
    }
}
