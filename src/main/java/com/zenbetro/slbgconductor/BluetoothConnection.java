/*
 * Keeps one shared Bluetooth printer link: it turns the adapter on or off, lists paired devices,
 * picks one by saved name or by list index, opens an RFCOMM socket to it and writes bytes to that
 * socket. Connecting goes either through tryToConnectDefaultDevice, which opens the first paired
 * device whose name matches the saved name, or through setDevice followed by openBluetoothPrinter.
 * Opening sets the streams and starts a background thread that splits incoming bytes into lines.
 * printData and printBottomFreeLines write to the stream that opening sets.
 * closeConnectedConnection releases the socket, clears the device selection and stops the reader.
 */
package com.zenbetro.slbgconductor;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.ParcelUuid;
import android.support.v7.app.AppCompatActivity;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Set;

public class BluetoothConnection extends AppCompatActivity {

    /**
     * Private so that the one instance comes only from getInstance.
     */
    private BluetoothConnection() {
    }

    ;
    /**
     * Set false when a reader thread starts, and set true by closeConnectedConnection or by the
     * reader after a read error, which ends the reader loop; volatile so the reader thread sees
     * writes made on other threads.
     */
    private volatile boolean stopWorker;

    private BluetoothAdapter bluetoothAdapter;
    private BluetoothDevice bluetoothDevice;
    private BluetoothSocket bluetoothSocket;
    private BroadcastReceiver broadcastReceiver=new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    };
    /**
     * Filled by getAllAvailableBluetoothDeviceNames in the same order as the names it returns, so
     * setDevice can use an index into that names list to pick the same device here.
     */
    private ArrayList<BluetoothDevice> bluetoothDevices = new ArrayList();
    private Thread thread;
    /**
     * readBuffer collects the bytes of the incoming line; readBufferPossion counts how many are
     * stored and is the next write position.
     */
    private byte[] readBuffer;
    private int readBufferPossion;
    private boolean isPrinterConnected = false;

    private OutputStream outputStream;
    private InputStream inputStream;

    private static BluetoothConnection bluetoothConnection;

    /**
     * The first call creates the instance and later calls return that same object, so every caller
     * shares the connection state held in these fields.
     */
    public static BluetoothConnection getInstance() {
        if (bluetoothConnection == null) {
            bluetoothConnection = new BluetoothConnection();
        }
        return bluetoothConnection;
    }

    /**
     * Also stores the default adapter in bluetoothAdapter, which bluetoothTurnOff then uses;
     * returns false when the device has no adapter (null) or the adapter is off.
     */
    public boolean isBluetoothTurnedOn() {

        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            return false;
        }

        return true;
    }

    /**
     * Needs a device with Bluetooth: without one, getDefaultAdapter gives null and the isEnabled
     * call throws NullPointerException. When the adapter is already on, the method returns at
     * once.
     */
    public void bluetoothTurnOn() {
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (!bluetoothAdapter.isEnabled()) {
            bluetoothAdapter.enable();

            // Block until the adapter reports it is enabled
            while (!bluetoothAdapter.isEnabled())
                ;

        }
    }

    /**
     * The isBluetoothTurnedOn call both checks the state and refreshes bluetoothAdapter before
     * disable is called on it.
     */
    public void bluetoothTurnOff() {
        if (isBluetoothTurnedOn()) {
            bluetoothAdapter.disable();
        }
    }

    /**
     * Matches paired devices by name against Configuration.getDefaultPrinterName, which holds a
     * device name ("DPP-250" by default). The first match that opens without IOException ends the
     * search. A match that fails moves on to the next paired device.
     */
    public void tryToConnectDefaultDevice(){
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> boundedDevices = bluetoothAdapter.getBondedDevices();

        if (boundedDevices != null) {
            for (BluetoothDevice pairedDevice : boundedDevices) {
                if (Configuration.getDefaultPrinterName().equals(pairedDevice.getName())) {
                    bluetoothDevice = pairedDevice;
                    Configuration.setDefaultPrinterName(bluetoothDevice.getName());
                    try {
                        openBluetoothPrinter();
                        return;
                    } catch (IOException e) {
                    }
                }
            }
        }
    }

    /**
     * Lists only paired (bonded) devices, not ones found by discovery. bluetoothDevices is cleared
     * first so its indexes start at 0 and match the returned names; with two paired devices, index
     * 1 in both lists is the same device.
     */
    public ArrayList<String> getAllAvailableBluetoothDeviceNames(){
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        bluetoothDevices.clear();
        ArrayList<String> deviceNames = new ArrayList<>();
        for (BluetoothDevice bluetoothDevice : bluetoothAdapter.getBondedDevices()) {
            deviceNames.add(bluetoothDevice.getName());
            bluetoothDevices.add(bluetoothDevice);
        }
        return deviceNames;
    }

    /**
     * Selects a device but does not connect; openBluetoothPrinter must follow. arrayIndex must
     * fall within the last list built by getAllAvailableBluetoothDeviceNames, or get throws
     * IndexOutOfBoundsException; that list is empty after closeConnectedConnection. Saving the
     * name lets tryToConnectDefaultDevice find this device later.
     */
    public void setDevice(int arrayIndex){
        bluetoothDevice = bluetoothDevices.get(arrayIndex);
        Configuration.setDefaultPrinterName(bluetoothDevice.getName());
    }

    public boolean isPrinterConnected(){
        return isPrinterConnected;
    }

    public String getConnectedDeviceDisplayName(){
        return bluetoothDevice!=null ? bluetoothDevice.getName() : "";
    }

    /**
     * Writes one newline for each unit of Configuration.getBlankLineBottom: a count of 2 sends two
     * newlines, and zero or a negative count sends none. Needs the stream that
     * openBluetoothPrinter sets.
     */
    public void printBottomFreeLines() throws IOException {
        for(int i =0;i<Configuration.getBlankLineBottom();i++){
            printData("\n");
        }
    }

    /**
     * Requires bluetoothDevice to be set first, by tryToConnectDefaultDevice or setDevice.
     * isPrinterConnected becomes true only when a socket connects, and the streams come from that
     * socket. When none connects, this throws IOException and isPrinterConnected is false.
     */
    public void openBluetoothPrinter() throws IOException {

        ParcelUuid[] uuids = bluetoothDevice.getUuids();
        // Cleared before trying, so a failed reopen does not report the earlier connection as
        // still live.
        isPrinterConnected = false;

        // Try each advertised service UUID until one connects. A device whose services are not
        // cached gives null, and is tried like one that lists none.
        for (ParcelUuid uuid : uuids != null ? uuids : new ParcelUuid[0]) {
            try {
                // The socket of an earlier open, or of a try that failed, is closed before it is
                // replaced.
                if (bluetoothSocket != null) {
                    bluetoothSocket.close();
                }
                bluetoothSocket = bluetoothDevice.createRfcommSocketToServiceRecord(uuid.getUuid());
                bluetoothSocket.connect();
                // The first UUID that connects wins. break leaves bluetoothSocket pointing at that
                // open socket, and the streams below come from it.
                isPrinterConnected = true;
                break;
            } catch (Exception e) {
            }

        }

        if (!isPrinterConnected) {
            throw new IOException("No service of " + bluetoothDevice.getName() + " connects");
        }

        outputStream = bluetoothSocket.getOutputStream();
        inputStream = bluetoothSocket.getInputStream();

        // Started only after inputStream is set, because the reader thread reads from it.
        beginListenData();
    }

    private void beginListenData() {
        try {

            // new Handler() binds to the calling thread's Looper. On a thread without one it
            // throws, the outer catch swallows that, and no reader thread starts.
            final Handler handler = new Handler();
            // Reset on every open, so leftover bytes of an earlier line or the stop flag of an
            // earlier reader do not carry over.
            stopWorker = false;
            readBufferPossion = 0;
            readBuffer = new byte[1024];
            thread = new Thread(new Runnable() {
                public void run() {
                    // Polls available() so read is called only when bytes are waiting; the loop
                    // runs until the thread is interrupted or stopWorker becomes true.
                    while ((!Thread.currentThread().isInterrupted()) && (!stopWorker)) {
                        try {
                            int byteAvailable = inputStream.available();
                            if (byteAvailable > 0) {
                                byte[] packetByte = new byte[byteAvailable];
                                inputStream.read(packetByte);
                                for (int i = 0; i < byteAvailable; i++) {
                                    byte b = packetByte[i];
                                    // A newline ends a line: the stored bytes are decoded as
                                    // US-ASCII and the position is reset, and the newline itself
                                    // is not stored. For example, the bytes O, K, newline give the
                                    // string "OK" and a position of 0.
                                    if (b == '\n') {
                                        byte[] encodeByte = new byte[readBufferPossion];
                                        System.arraycopy(readBuffer, 0, encodeByte, 0,
                                                encodeByte.length);
                                        String data = new String(encodeByte, "US-ASCII");
                                        readBufferPossion = 0;
                                        handler.post(new Runnable() {

                                            @Override
                                            public void run() {
                                            }
                                        });

                                    } else if (readBufferPossion < readBuffer.length) {
                                        // Bytes past 1024 in one line are dropped.
                                        readBuffer[readBufferPossion++] = b;
                                    }
                                }
                            }

                        } catch (Exception ex) {
                            // Any read or decode failure stops this reader for good; a new one
                            // starts only on the next openBluetoothPrinter.
                            stopWorker = true;
                        }
                    }
                }
            });

            thread.start();
        } catch (Exception e) {

        }
    }

    /**
     * Sends the text's bytes in the platform default charset. outputStream is set only by
     * openBluetoothPrinter; before that it is null and the write throws NullPointerException.
     */
    void printData(String printText) throws IOException {
        outputStream.write(printText.getBytes());
    }

    void printData(byte[] data) throws IOException {
        outputStream.write(data);
    }

    void closeConnectedConnection() throws IOException {
        // Exceptions from closing the socket and from the steps after it are swallowed, so the
        // flags below are reset even when closing fails. Clearing bluetoothDevices means setDevice
        // needs a fresh getAllAvailableBluetoothDeviceNames call first.
        try {
            if (bluetoothSocket != null) {
                bluetoothSocket.close();
                bluetoothSocket = null;
            }

            if (bluetoothAdapter != null) {
                bluetoothAdapter.cancelDiscovery();
            }

            if (bluetoothDevice != null) {
                bluetoothDevices.clear();
                bluetoothDevice = null;
            }


            finalize();
        } catch (Exception e) {

        } catch (Throwable throwable) {
        }
        // The reader loop checks this flag and exits on its next pass.
        stopWorker = true;
        isPrinterConnected = false;
        // The streams are closed only when both are set, as they are after a successful
        // openBluetoothPrinter; an IOException from closing them reaches the caller.
        if (outputStream != null) {
            if (inputStream != null) {
                outputStream.close();
                inputStream.close();
            }
        }

    }

    public enum PrinterStatus {
        NOT_CONNECTED, CONNECTED, PRINTING, PRINTED
    }

}
