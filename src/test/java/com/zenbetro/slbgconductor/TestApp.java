package com.zenbetro.slbgconductor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.ParcelUuid;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zenbetro.datamodels.PriceDataModel;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.io.PipedInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * What the tests do as Android and as a conductor would: a fresh process, the launcher, the paired
 * printer, picks in the section dialogs and typed fields.
 */
final class TestApp {

    private static final String[] SECTIONS = {"Colombo", "Kelaniya", "Kadawatha", "Nittambuwa", "Warakapola", "Kegalle"};

    private static final Map<String, Object> CONFIGURATION_AT_START = new HashMap<>();

    static {
        for (Field f : staticFields(Configuration.class)) {
            try {
                CONFIGURATION_AT_START.put(f.getName(), f.get(null));
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }
    }

    private TestApp() {
    }

    /**
     * Robolectric keeps static fields between tests: this puts the app's singletons and
     * Configuration back to how a fresh process starts.
     */
    static void reset() throws Exception {
        if (BluetoothConnection.getInstance().isPrinterConnected()) {
            // stops the app's reader thread
            BluetoothConnection.getInstance().closeConnectedConnection();
        }
        for (Field f : staticFields(Configuration.class)) {
            Object start = CONFIGURATION_AT_START.get(f.getName());
            if (start instanceof HashMap) {
                start = new HashMap<>();
            } else if (start instanceof ArrayList) {
                start = new ArrayList<>();
            }
            f.set(null, start);
        }
        for (Field f : staticFields(ProcessOnMainPanel.class)) {
            f.set(null, null);
        }
        for (Field f : staticFields(BluetoothConnection.class)) {
            f.set(null, null);
        }
    }

    /** Builds the activity that Android would start for this intent. */
    static Activity start(Intent intent) throws ClassNotFoundException {
        String name = RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(intent, 0).activityInfo.name;
        return Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent).setup().get();
    }

    /** Starts the manifest's launcher activity with its launcher intent. */
    static Activity launch() throws ClassNotFoundException {
        Context context = RuntimeEnvironment.getApplication();
        return start(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
    }

    /** Launches the app and follows the launcher to the main screen (no login password stored). */
    static BasePanel launchMainScreen() throws ClassNotFoundException {
        return (BasePanel) start(shadowOf(launch()).getNextStartedActivity());
    }

    /** Stores sections 1..sections and, for 1..prices sections travelled, normal 10 each, semi 15, A/C 20. */
    static void storeRoute(int sections, int prices) {
        DatabaseConnection db = new DatabaseConnection(RuntimeEnvironment.getApplication());
        for (int i = 1; i <= sections; i++) {
            db.insertSectionData(new Sections.Section(i, SECTIONS[i - 1]));
        }
        for (int i = 1; i <= prices; i++) {
            db.insertPriceData(new PriceDataModel(i, 10 * i, 15 * i, 20 * i));
        }
    }

    /** Opens the screen of this drawer item from the main screen. */
    static Activity openFromDrawer(BasePanel panel, int item) throws ClassNotFoundException {
        ((NavigationView) panel.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        return start(shadowOf(panel).getNextStartedActivity());
    }

    /** Pairs Bluetooth devices with these names; the first is the ticket printer. */
    static void pairPrinter(String... names) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        HashSet<BluetoothDevice> paired = new HashSet<>();
        for (int i = 0; i < names.length; i++) {
            BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:5" + i);
            shadowOf(device).setName(names[i]);
            shadowOf(device).setUuids(new ParcelUuid[]{ParcelUuid.fromString("00001101-0000-1000-8000-00805F9B34FB")});
            paired.add(device);
        }
        shadowOf(adapter).setBondedDevices(paired);
    }

    /** The far end of the socket the app prints on, once it has connected the printer. */
    static PipedInputStream printerPaper() throws Exception {
        Field socket = BluetoothConnection.class.getDeclaredField("bluetoothSocket");
        socket.setAccessible(true);
        return shadowOf((BluetoothSocket) socket.get(BluetoothConnection.getInstance())).getOutputStreamSink();
    }

    /** What the printer got since the last call; the pipe holds 1024 bytes, so read it often. */
    static String printed(PipedInputStream paper) throws IOException {
        byte[] bytes = new byte[paper.available()];
        int read = bytes.length == 0 ? 0 : paper.read(bytes);
        return new String(bytes, 0, read, StandardCharsets.US_ASCII);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        idle();
    }

    /** Types as a person does: the field has the focus while its text changes. */
    static void type(Activity screen, int field, String text) {
        EditText editText = screen.findViewById(field);
        editText.requestFocus();
        shadowOf(screen).setCurrentFocus(editText);
        editText.setText(text);
    }

    /** Opens a section dialog by clicking the field and taps the row whose text starts so. */
    static void pick(Activity screen, int field, String rowStart) {
        screen.findViewById(field).performClick();
        idle();
        ListView list = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
        for (int row = 0; row < list.getCount(); row++) {
            if (list.getItemAtPosition(row).toString().startsWith(rowStart)) {
                list.performItemClick(null, row, row);
                idle();
                return;
            }
        }
        throw new AssertionError("no row " + rowStart);
    }

    /** Moves the focus on to this view, as a tap on the next field does. */
    static void moveFocus(Activity screen, int view) {
        View next = screen.findViewById(view);
        next.setFocusableInTouchMode(true);
        next.requestFocus();
        shadowOf(screen).setCurrentFocus(next);
    }

    /** Types into a view of the row shown at this position. */
    static void typeInRow(Activity screen, ListView list, int row, int field, String text) {
        idle();
        EditText editText = list.getChildAt(row - list.getFirstVisiblePosition()).findViewById(field);
        editText.requestFocus();
        shadowOf(screen).setCurrentFocus(editText);
        editText.setText(text);
    }

    /** Taps the button of a row, then the option of that many in the dialog it opens. */
    static void rowOption(ListView list, int row, int button, int option) {
        idle();
        list.getChildAt(row - list.getFirstVisiblePosition()).findViewById(button).performClick();
        idle();
        chooseItem(option);
    }

    /** Taps the item of that many in the list dialog shown last. */
    static void chooseItem(int item) {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, item, item);
        idle();
    }

    /** The message of the dialog shown last. */
    static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static ArrayList<Field> staticFields(Class<?> type) {
        ArrayList<Field> fields = new ArrayList<>();
        for (Field f : type.getDeclaredFields()) {
            if (Modifier.isStatic(f.getModifiers()) && !f.isSynthetic()) {
                f.setAccessible(true);
                fields.add(f);
            }
        }
        return fields;
    }
}
