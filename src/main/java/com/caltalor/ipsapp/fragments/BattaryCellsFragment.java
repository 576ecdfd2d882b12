/*
 * Shows 32 battery cell voltages and a hardware version string read over Bluetooth LE, and
 * refreshes them on request. When the fragment becomes the one shown in R.id.container, onResume
 * registers Listener with BLEService and asks for two characteristic reads. A tap on the page asks
 * for the same two reads again. Each read result comes back through
 * Listener.didUpdateValueForCharacteristic, which matches it by UUID and posts the view updates to
 * handler. Listener stays registered until onDestroy, so it keeps getting results while the
 * fragment is paused.
 */
package com.caltalor.ipsapp.fragments;

import android.app.AlertDialog;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.caltalor.ipsapp.R;
import com.caltalor.ipsapp.backgroundservices.BLEService;
import com.caltalor.ipsapp.backgroundservices.CharacteristicManagerListener;
import com.caltalor.ipsapp.utils.GattAttributes;
import com.caltalor.ipsapp.utils.Utils;

public class BattaryCellsFragment  extends Fragment {
    ViewGroup mContainer;
    View mRootView;
    /**
     * Created with no Looper argument, so it binds to the thread that constructs the fragment;
     * every update from Listener goes through it instead of changing views on the thread that
     * delivers the callback.
     */
    Handler handler = new Handler();
    AlertDialog alert;
    /**
     * Returns a fresh, unconfigured instance and leaves the receiver untouched, so it can be
     * called on any instance.
     */
    public BattaryCellsFragment create() {
        return new BattaryCellsFragment();
    }
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false, so the caller adds the view; mRootView must be set before any
        // posted Runnable runs, because every update looks its TextViews up from it.
        mRootView = inflater.inflate(R.layout.battary_cells_fragment, container, false);
        mContainer = container;
        // tapping the page re-reads the cell voltages and the hardware info
        View parent = mRootView.findViewById(R.id.parent);
        parent.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Only queues the reads; the values never come back here but arrive later in
                // Listener, matched by the same UUID strings.
                BLEService.readCharacteristic(GattAttributes.EWHEEL_SERVICE,"00009007-0000-1000-8000-00805f9b34fb");
                BLEService.readCharacteristic(GattAttributes.EWHEEL_SERVICE,"0000903c-0000-1000-8000-00805f9b34fb");
            }
        });
        View imgBack = mRootView.findViewById(R.id.battary_cells_back);
        imgBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Hands the back tap to the activity's own back handling instead of popping the
                // fragment here.
                getActivity().onBackPressed();
            }
        });
        return mRootView;
    }
    //callbaks
    public CharacteristicManagerListener Listener = new CharacteristicManagerListener() {

        // The descriptor and write callbacks are left empty because this screen only reads.
        @Override
        public void didUpdateValueForDescriptor(BluetoothGattDescriptor descriptor) {


        }

        @Override
        public void didUpdateValueForCharacteristic(
                BluetoothGattCharacteristic characteristic) {

            // The byte array is captured as final so the posted Runnables below can still use it
            // after this callback returns.
            final byte[] value = characteristic.getValue();
            if (value != null){
                //voltage
                if (characteristic.getUuid().toString().equalsIgnoreCase("00009007-0000-1000-8000-00805f9b34fb")){
                    // Parsing and view updates both run on handler's thread, so nothing here
                    // touches views from the callback thread.
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            // Each voltage comes from Utils.getFloat at offset i*4; for example
                            // cell 17 (index 16) is read from offset 64 and the last cell from
                            // offset 124, so the payload is treated as 32 four-byte values, 128
                            // bytes in all.
                            float[] voltage = new float[32];
                            for (int i = 0; i < 32; i++) {
                                voltage[i] = Utils.getFloat(value,i*4);
                            }
                            // Indices 0 to 15 fill the first block of text views, txtV1 to txtV16,
                            // with each value formatted by Utils.getFloatString.
                            TextView cellText = (TextView) mRootView.findViewById(R.id.txtV1);
                            cellText.setText(Utils.getFloatString(voltage[0]));
                            cellText = (TextView) mRootView.findViewById(R.id.txtV2);
                            cellText.setText(Utils.getFloatString(voltage[1]));
                            cellText = (TextView) mRootView.findViewById(R.id.txtV3);
                            cellText.setText(Utils.getFloatString(voltage[2]));
                            cellText = (TextView) mRootView.findViewById(R.id.txtV4);
                            cellText.setText(Utils.getFloatString(voltage[3]));
                            cellText = (TextView) mRootView.findViewById(R.id.txtV5);
                            cellText.setText(Utils.getFloatString(voltage[4]));
                            cellText = (TextView) mRootView.findViewById(R.id.txtV6);
                            cellText.setText(Utils.getFloatString(voltage[5]));
                            cellText = (TextView) mRootView.findViewById(R.id.txtV7);
                            cellText.setText(Utils.getFloatString(voltage[6]));
                            cellText = (TextView) mRootView.findViewById(R.id.txtV8);
                            cellText.setText(Utils.getFloatString(voltage[7]));
                            cellText = (TextView) mRootView.findViewById(R.id.txtV9);
                            cellText.setText(Utils.getFloatString(voltage[8]));
                            cellText = (TextView) mRootView.findViewById(R.id.txtV10);
                            cellText.setText(Utils.getFloatString(voltage[9]));
                            cellText = (TextView) mRootView.findViewById(R.id.txtV11);
                            cellText.setText(Utils.getFloatString(voltage[10]));
                            cellText = (TextView) mRootView.findViewById(R.id.txtV12);
                            cellText.setText(Utils.getFloatString(voltage[11]));
                            cellText = (TextView) mRootView.findViewById(R.id.txtV13);
                            cellText.setText(Utils.getFloatString(voltage[12]));
                            cellText = (TextView) mRootView.findViewById(R.id.txtV14);
                            cellText.setText(Utils.getFloatString(voltage[13]));
                            cellText = (TextView) mRootView.findViewById(R.id.txtV15);
                            cellText.setText(Utils.getFloatString(voltage[14]));
                            cellText = (TextView) mRootView.findViewById(R.id.txtV16);
                            cellText.setText(Utils.getFloatString(voltage[15]));

                            // Indices 16 to 31 fill the second block, txtV2_1 to txtV2_16; the
                            // view holding index n here is txtV2_(n-15).
                            cellText = (TextView) mRootView.findViewById(R.id.txtV2_1);
                            cellText.setText(Utils.getFloatString(voltage[16]));
                            cellText = (TextView) mRootView.findViewById(R.id.txtV2_2);
                            cellText.setText(Utils.getFloatString(voltage[17]));
                            cellText = (TextView) mRootView.findViewById(R.id.txtV2_3);
                            cellText.setText(Utils.getFloatString(voltage[18]));
                            cellText = (TextView) mRootView.findViewById(R.id.txtV2_4);
                            cellText.setText(Utils.getFloatString(voltage[19]));
                            cellText = (TextView) mRootView.findViewById(R.id.txtV2_5);
                            cellText.setText(Utils.getFloatString(voltage[20]));
                            cellText = (TextView) mRootView.findViewById(R.id.txtV2_6);
                            cellText.setText(Utils.getFloatString(voltage[21]));
                            cellText = (TextView) mRootView.findViewById(R.id.txtV2_7);
                            cellText.setText(Utils.getFloatString(voltage[22]));
                            cellText = (TextView) mRootView.findViewById(R.id.txtV2_8);
                            cellText.setText(Utils.getFloatString(voltage[23]));
                            cellText = (TextView) mRootView.findViewById(R.id.txtV2_9);
                            cellText.setText(Utils.getFloatString(voltage[24]));
                            cellText = (TextView) mRootView.findViewById(R.id.txtV2_10);
                            cellText.setText(Utils.getFloatString(voltage[25]));
                            cellText = (TextView) mRootView.findViewById(R.id.txtV2_11);
                            cellText.setText(Utils.getFloatString(voltage[26]));
                            cellText = (TextView) mRootView.findViewById(R.id.txtV2_12);
                            cellText.setText(Utils.getFloatString(voltage[27]));
                            cellText = (TextView) mRootView.findViewById(R.id.txtV2_13);
                            cellText.setText(Utils.getFloatString(voltage[28]));
                            cellText = (TextView) mRootView.findViewById(R.id.txtV2_14);
                            cellText.setText(Utils.getFloatString(voltage[29]));
                            cellText = (TextView) mRootView.findViewById(R.id.txtV2_15);
                            cellText.setText(Utils.getFloatString(voltage[30]));
                            cellText = (TextView) mRootView.findViewById(R.id.txtV2_16);
                            cellText.setText(Utils.getFloatString(voltage[31]));

                        }
                    });
                }else if (characteristic.getUuid().toString().equalsIgnoreCase("0000903c-0000-1000-8000-00805f9b34fb")){
                    // Any UUID other than these two is ignored.
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            // Utils.getVersion is called with 4 and 4; the one resulting string is
                            // then written into all five text views below.
                            String version = Utils.getVersion(value,4,4);
                            TextView txtView = (TextView) mRootView.findViewById(R.id.txtBmsTemperature);
                            txtView.setText(version);
                            txtView = (TextView) mRootView.findViewById(R.id.txtID1);
                            txtView.setText(version);
                            txtView = (TextView) mRootView.findViewById(R.id.txtID2);
                            txtView.setText(version);
                            txtView = (TextView) mRootView.findViewById(R.id.txtID3);
                            txtView.setText(version);
                            txtView = (TextView) mRootView.findViewById(R.id.txtID4);
                            txtView.setText(version);

                        }
                    });
                }

            }

        }

        @Override
        public void didWriteValueForCharacteristic(
                BluetoothGattCharacteristic characteristic) {

        }

        @Override
        public void didWriteValueForDescriptor(
                BluetoothGattDescriptor descriptor) {

        }

        @Override
        public void disconnectPeripheral() {
            // Posted so that the queue clear and the dialog both happen on handler's thread.
            handler.post(new Runnable() {

                @Override
                public void run() {
                    // Pending BLE requests are dropped before the alert is shown, so queued reads
                    // are not sent once the link is reported lost.
                    BLEService.clearQueue();
                    Utils.connectionLostalerbox(getActivity(), alert);

                }
            });
        }
    };


    @Override
    public void onResume() {
        super.onResume();
        // Registers and reads only while this fragment is the one currently in R.id.container, so
        // it does nothing when resumed while another fragment covers it.
        Fragment f  = getActivity().getSupportFragmentManager().findFragmentById(R.id.container);
        if (f instanceof BattaryCellsFragment){
            // Registration has to come before the two reads, or their results could arrive with no
            // listener to update the cell views.
            BLEService.registerCharacteristicListener(Listener);
            BLEService.readCharacteristic(GattAttributes.EWHEEL_SERVICE,"00009007-0000-1000-8000-00805f9b34fb");
            BLEService.readCharacteristic(GattAttributes.EWHEEL_SERVICE,"0000903c-0000-1000-8000-00805f9b34fb");
        }
    }
    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // The only place the listener is removed, so callbacks can reach it between onPause and
        // onDestroy.
        BLEService.unregisterCharacteristicListener(Listener);
        super.onDestroy();
    }
}
