/*
 * Exercises the Sections and PriceList editors, reached through the main screen's set-up check.
 * Prices without sections make the launch start Sections; sections without prices make it start
 * PriceList. Each test takes that started intent and starts the screen through TestApp.start. Rows
 * are edited inside the ListView with typeInRow, moveFocus to the save button after typing, and
 * rowOption to pick an entry from a row's option button. Option 0 inserts a blank row below that
 * row and option 1 removes it. Every save is checked against the database, Configuration's lists,
 * and the dialogs or toasts the screens show for rows they refuse.
 */
package com.zenbetro.slbgconductor;

import static com.zenbetro.slbgconductor.TestApp.chooseItem;
import static com.zenbetro.slbgconductor.TestApp.dialogMessage;
import static com.zenbetro.slbgconductor.TestApp.moveFocus;
import static com.zenbetro.slbgconductor.TestApp.rowOption;
import static com.zenbetro.slbgconductor.TestApp.typeInRow;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.widget.ListView;
import android.widget.TextView;

import com.zenbetro.datamodels.PriceDataModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

/** The Sections and PriceList screens, opened as the main screen's set-up check opens them. */
@RunWith(RobolectricTestRunner.class)
public class SectionsAndPricesTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private DatabaseConnection db;

    @Before
    public void setUp() throws Exception {
        TestApp.reset();
        db = new DatabaseConnection(context);
    }

    private static String names(ArrayList<Sections.Section> sections) {
        // One "id name;" entry per section, in list order, so a single string compares numbering
        // and order together.
        StringBuilder names = new StringBuilder();
        for (Sections.Section s : sections) {
            names.append(s.id).append(' ').append(s.name).append(';');
        }
        return names.toString();
    }

    private static String rowText(ListView list, int row, int view) {
        // Idles first so the list has laid out its rows; getChildAt counts only rows on screen.
        TestApp.idle();
        return ((TextView) list.getChildAt(row).findViewById(view)).getText().toString();
    }

    @Test
    public void sectionsAreEditedRenumberedAndSaved() throws Exception {
        for (int i = 1; i <= 3; i++) {
            db.insertPriceData(new PriceDataModel(i, 10 * i, 15 * i, 20 * i));
        }
        BasePanel panel = TestApp.launchMainScreen();
        // With three prices and no sections, the set-up check starts Sections, and that intent is
        // started here.
        Sections sections = (Sections) TestApp.start(shadowOf(panel).getNextStartedActivity());
        ListView list = sections.findViewById(R.id.section_list_view);

        typeInRow(sections, list, 0, R.id.section_name, "Colombo");
        moveFocus(sections, R.id.button_save_changed_section);
        rowOption(list, 0, R.id.add_new_section, 0);
        typeInRow(sections, list, 1, R.id.section_name, "Kandy");
        moveFocus(sections, R.id.button_save_changed_section);
        rowOption(list, 0, R.id.add_new_section, 0);
        // The row inserted below Colombo takes number 2, and Kandy shifts to row 2 with number 3.
        assertEquals("2", rowText(list, 1, R.id.section_number));
        assertEquals("Kandy", rowText(list, 2, R.id.section_name));
        // Removes the blank row again, then adds one below Kandy for Galle.
        rowOption(list, 1, R.id.add_new_section, 1);
        rowOption(list, 1, R.id.add_new_section, 0);
        typeInRow(sections, list, 2, R.id.section_name, "Galle");
        moveFocus(sections, R.id.button_save_changed_section);
        sections.findViewById(R.id.button_save_changed_section).performClick();

        assertEquals("3 Sections added", ShadowToast.getTextOfLatestToast());
        assertEquals("1 Colombo;2 Kandy;3 Galle;", names(db.getAllSectionsData()));
        assertEquals("1 Colombo;2 Kandy;3 Galle;", names(Configuration.getSectionList()));

        // A fourth section is refused while only three price rows exist.
        rowOption(list, 2, R.id.add_new_section, 0);
        typeInRow(sections, list, 3, R.id.section_name, "Matara");
        moveFocus(sections, R.id.button_save_changed_section);
        sections.findViewById(R.id.button_save_changed_section).performClick();
        assertEquals("Please add the prices to price list before add new Sections.", dialogMessage());
        rowOption(list, 3, R.id.add_new_section, 1);
        // After Matara's row is removed, Kandy's name is blanked. The refusal names the row
        // counted from 1, and the stored sections stay as they were.
        typeInRow(sections, list, 1, R.id.section_name, "");
        moveFocus(sections, R.id.button_save_changed_section);
        sections.findViewById(R.id.button_save_changed_section).performClick();
        assertEquals("Invalid records founds.\nRoe:2", dialogMessage());
        assertEquals("1 Colombo;2 Kandy;3 Galle;", names(db.getAllSectionsData()));

        // Save takes a name typed with the focus still in its field
        typeInRow(sections, list, 1, R.id.section_name, "Kiribathgoda");
        sections.findViewById(R.id.button_save_changed_section).performClick();
        assertEquals("1 Colombo;2 Kiribathgoda;3 Galle;", names(db.getAllSectionsData()));
    }

    private static String prices(ArrayList<PriceDataModel> prices) {
        StringBuilder text = new StringBuilder();
        for (PriceDataModel p : prices) {
            text.append(p.getId()).append(' ').append(p.getNormalPrice()).append('/')
                    .append(p.getSemiLuxuryPrice()).append('/').append(p.getAcPrice()).append(';');
        }
        return text.toString();
    }

    @Test
    public void pricesAreCheckedSavedAndResetToDefault() throws Exception {
        db.insertSectionData(new Sections.Section(1, "Colombo"));
        db.insertSectionData(new Sections.Section(2, "Kandy"));
        BasePanel panel = TestApp.launchMainScreen();
        // Two sections and no prices, so the launch starts PriceList.
        PriceList priceList = (PriceList) TestApp.start(shadowOf(panel).getNextStartedActivity());
        ListView list = priceList.findViewById(R.id.price_list_view);

        typeInRow(priceList, list, 0, R.id.normal_price, "10");
        typeInRow(priceList, list, 0, R.id.semi_price, "15");
        typeInRow(priceList, list, 0, R.id.ac_price, "20");
        moveFocus(priceList, R.id.button_save_changed_price);
        rowOption(list, 0, R.id.add_new_price_section, 0);
        typeInRow(priceList, list, 1, R.id.normal_price, "20");
        typeInRow(priceList, list, 1, R.id.semi_price, "30");
        typeInRow(priceList, list, 1, R.id.ac_price, "40");
        moveFocus(priceList, R.id.button_save_changed_price);
        // A third row, left all zero, is added below the second.
        rowOption(list, 1, R.id.add_new_price_section, 0);
        priceList.findViewById(R.id.button_save_changed_price).performClick();
        assertEquals("Zero values found !\nRow: 3", dialogMessage());
        // A normal price of 15 after 20 is refused as a conflict at row 3, even though its other
        // prices are still 0, and nothing is stored.
        typeInRow(priceList, list, 2, R.id.normal_price, "15");
        moveFocus(priceList, R.id.button_save_changed_price);
        priceList.findViewById(R.id.button_save_changed_price).performClick();
        assertEquals("Conflict values found!\nRow: 3", dialogMessage());
        assertEquals("", prices(db.getAllPriceData()));

        // Without the third row the two rows save. Configuration's map gives section 2 its normal
        // fare of 20.
        rowOption(list, 2, R.id.add_new_price_section, 1);
        priceList.findViewById(R.id.button_save_changed_price).performClick();
        assertEquals("Records added!", ShadowToast.getTextOfLatestToast());
        assertEquals("1 10/15/20;2 20/30/40;", prices(db.getAllPriceData()));
        assertEquals("1 10/15/20;2 20/30/40;", prices(Configuration.getSectionPriceList()));
        assertEquals(Integer.valueOf(20), Configuration.getSectionPriceMap().get(2));

        priceList.findViewById(R.id.button_update_price_to_new).performClick();
        TestApp.idle();
        // The second choice in the dialog rewrites the rows after the first. Normal prices become
        // 13 and 17, semi-luxury is 1.5 times normal rounded up (13 x 1.5 = 19.5 gives 20), and
        // A/C is twice normal. Row 0 keeps 10/15/20.
        chooseItem(1);
        assertEquals("13", rowText(list, 1, R.id.normal_price));
        assertEquals("26", rowText(list, 2, R.id.semi_price)); // 17 x 1.5 rounded up
        assertEquals("34", rowText(list, 2, R.id.ac_price));
        assertEquals("1 10/15/20;2 13/20/26;3 17/26/34;", prices(new ArrayList<>(db.getAllPriceData().subList(0, 3))));
    }

    @Test
    public void typedPricesAreSavedWithTheFocusInTheirFieldAndShowAfterScrolling() throws Exception {
        db.insertSectionData(new Sections.Section(1, "Colombo"));
        BasePanel panel = TestApp.launchMainScreen();
        PriceList priceList = (PriceList) TestApp.start(shadowOf(panel).getNextStartedActivity());
        ListView list = priceList.findViewById(R.id.price_list_view);

        typeInRow(priceList, list, 0, R.id.normal_price, "12");
        // No moveFocus here: the save still picks up 12 from the field that has focus, and stores
        // the two untouched prices as 0.
        priceList.findViewById(R.id.button_save_changed_price).performClick();
        assertEquals("1 12/0/0;", prices(db.getAllPriceData()));

        // an edit scrolled out of sight and back still shows
        priceList.findViewById(R.id.button_update_price_to_new).performClick();
        TestApp.idle();
        chooseItem(1);
        typeInRow(priceList, list, 0, R.id.normal_price, "11");
        moveFocus(priceList, R.id.button_save_changed_price);
        // Scrolls far enough for row 0's view to leave the screen and be reused, then back; the
        // typed 11 must still show.
        list.setSelection(200);
        TestApp.idle();
        list.setSelection(0);
        assertEquals("11", rowText(list, 0, R.id.normal_price));
    }
}
