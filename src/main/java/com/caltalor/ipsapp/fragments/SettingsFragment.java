/*
 * Shows and edits the settings of a connected vehicle over Bluetooth LE. onResume registers the
 * Delegate listener with BLEService and then requests a batch of characteristic reads. Each answer
 * comes back through Delegate, which posts to the fragment's Handler so that views and fields such
 * as mModelCode, bMaxSpeed and the version strings are updated on that handler's thread. Click
 * handlers read those fields: some open sub-screens that are added on top of the container, and
 * others write a new device name or top speed back through BLEService. The top speed row only
 * reacts to taps once the 9005 answer has arrived, and the options it offers depend on the model
 * code taken from the 900d answer.
 */
package com.caltalor.ipsapp.fragments;

import android.app.AlertDialog;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.caltalor.ipsapp.R;
import com.caltalor.ipsapp.backgroundservices.BLEService;
import com.caltalor.ipsapp.backgroundservices.CharacteristicManagerListener;
import com.caltalor.ipsapp.utils.GattAttributes;
import com.caltalor.ipsapp.utils.Utils;
import com.caltalor.ipsapp.utils.VehicleInfo;

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class SettingsFragment extends Fragment {
    TextView mDeviceName;
    String mDriverVersion;
    String mBmsVersion;
    String mBmsVersion2;
    TextView mMaxSpeed;
    TextView mBattaryLevel;
    TextView mBattaryLevel2;
    TextView mBattaryVoltage;
    TextView mBattaryVoltage2;
    TextView mRunMode;
    byte bBtnLamp;
    byte bRunMode;
    byte bMaxSpeed;
    ViewGroup mContainer;
    View mRootView;
    /**
     * Shared by both battery level views. It is not reset here, so after the fifth tap every
     * further tap also adds a CurrentFragment.
     */
    int mLevelClicks = 0;
    /**
     * Tap counter shared by both battery voltage views. It works the same way as mLevelClicks but
     * opens BattaryCellsFragment.
     */
    int mCellsClicks = 0;
    /**
     * Null until the 900d answer arrives. getSpeedOptions compares it against the type codes
     * below.
     */
    String mModelCode;

    /**
     * Model codes are compared with the first four characters of the serial number that the 900d
     * read stores in mModelCode.
     */
    String I5_230_TYPE = "0002";
    String I5_288_TYPE = "0003";
    String S5_460_TYPE = "0020";
    String S5_518_TYPE = "0021";
    String S5plus_576_TYPE = "0022";

    // The offered top speeds depend on the model code taken from the serial number
    private String[] getSpeedOptions(float totalMileage)
    {
        String[] topSpeed = getResources().getStringArray(R.array.top_speed);
        String[] s5Options = new String[4];
        String[] i5Options = new String[3];
        String[] options = new String[2];

        if (mModelCode.contentEquals(S5plus_576_TYPE) || mModelCode.contentEquals(S5_518_TYPE) || mModelCode.contentEquals(S5_460_TYPE)) {
            for (int i = 0; i < s5Options.length; ++i)
                s5Options[i] = topSpeed[i];
            options = s5Options;
        } else if (mModelCode.contentEquals(I5_230_TYPE) || mModelCode.contentEquals(I5_288_TYPE)) {
            for (int i = 0; i < i5Options.length; ++i)
                i5Options[i] = topSpeed[i];
            options = i5Options;
        }else {
            for (int i = 0; i < options.length; ++i)
                options[i] = topSpeed[i];
        }

        return options;
    }

    /**
     * Maps a speed value to its index in top_speed. Any unlisted value falls back to index 1. The
     * byte argument is sign-extended, so raw values above 127 arrive negative and also give 1.
     * Example: 25 gives 2.
     */
    private int speedToOption(int speed) {
        switch (speed) {
            case 12:
                return 0;
            case 20:
                return 1;
            case 25:
                return 2;
            case 30:
                return 3;
            case 40:
                return 4;
        }
        return 1;
    }

    /**
     * Inverse of speedToOption. An index outside 0 to 4 gives 20, the same pair that speedToOption
     * uses as its fallback.
     */
    private int optionToSpeed(int option) {
        switch (option) {
            case 0:
                return 12;
            case 1:
                return 20;
            case 2:
                return 25;
            case 3:
                return 30;
            case 4:
                return 40;
        }
        return 20;
    }

    /**
     * Returns a new instance rather than this one, so callers get a fresh fragment each time.
     */
    public SettingsFragment create() {
        return new SettingsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.settings_fragment, container, false);

        mRootView = rootView;
        mContainer = container;

        View parentView = rootView.findViewById(R.id.parent);

        // The empty handler makes the root clickable, so taps on blank areas are consumed and do
        // not reach views layered beneath. Sub-screens here are added over the container, not
        // swapped in.
        parentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        View view = rootView.findViewById(R.id.setting_back);
        view.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        // Dims the pressed view's background to alpha 136 and restores it to 255 on release or
        // cancel. Returning false lets the same touch still reach the view's click listener.
        View.OnTouchListener tl = new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        v.getBackground().setAlpha(136);
                        break;
                    case MotionEvent.ACTION_UP:
                        v.getBackground().setAlpha(255);
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        v.getBackground().setAlpha(255);
                        break;
                }
                return false;
            }
        };

        View row = rootView.findViewById(R.id.rowDeviceName);
        mDeviceName = (TextView) rootView.findViewById(R.id.txtDeviceName);
        row.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_device_name, null);
                final EditText editText = (EditText) dialogView.findViewById(R.id.txtDeviceName);
                editText.addTextChangedListener(new TextWatcher() {
                    public void beforeTextChanged(CharSequence s, int start, int count,
                                                  int after) {

                    }

                    // Replaces the text whenever it contains anything other than ASCII letters and
                    // digits, and moves the cursor to the end. The setText call fires this method
                    // again, but the filtered text then passes unchanged, so the recursion stops
                    // after one step. Example: typing "ab-c" becomes "abc".
                    public void onTextChanged(CharSequence s, int start, int before,
                                              int count) {
                        String name = editText.getText().toString();
                        String nameTmp = stringFilter(name);
                        if (!name.equals(nameTmp)) {
                            editText.setText(nameTmp);
                            editText.setSelection(nameTmp.length());
                        }
                    }

                    public String stringFilter(String str) throws PatternSyntaxException {
                        String regEx = "[^a-zA-Z0-9]";
                        Pattern p = Pattern.compile(regEx);
                        Matcher m = p.matcher(str);
                        return m.replaceAll("").trim();
                    }

                    public void afterTextChanged(Editable s) {
                    }
                });
                new AlertDialog.Builder(getActivity())
                        .setTitle(getString(R.string.title_change_device_name))
                        .setView(dialogView)
                        .setPositiveButton(getString(R.string.button_ok),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // A name that is empty after trimming is not written, but
                                        // the dialog still closes.
                                        String name = editText.getText().toString().trim();
                                        if (!name.isEmpty()) {
                                            // Writes the name to characteristic 903a after passing
                                            // its bytes and 8 to Utils.fillBytes. The label is
                                            // updated right away, without waiting for a write
                                            // confirmation.
                                            BLEService.writeCharacteristic(GattAttributes.EWHEEL_SERVICE, "0000903a-0000-1000-8000-00805f9b34fb", Utils.fillBytes(name.getBytes(), 8));
                                            mDeviceName.setText(name);
                                        }
                                        dialog.dismiss();
                                    }
                                })
                        .setNegativeButton(
                                getString(R.string.alert_message_exit_cancel),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int whichButton) {
                                        dialog.dismiss();
                                    }
                                }).show();
            }
        });

        // This row only gets press feedback here. Its click listener is installed later, when the
        // 9005 answer arrives.
        View rowTopSpeed = mRootView.findViewById(R.id.rowTopSpeed);
        mMaxSpeed = (TextView) mRootView.findViewById(R.id.txtTopSpeed);

        mBattaryLevel = (TextView) rootView.findViewById(R.id.txtBattaryLevel);
        mBattaryLevel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mLevelClicks++;
                if (mLevelClicks >= 5) {
                    FragmentManager fragmentManager = getFragmentManager();
                    CurrentFragment fragment = new CurrentFragment().create();
                    fragmentManager.beginTransaction().add(R.id.container, fragment).addToBackStack(null).commit();
                }
            }
        });

        mBattaryLevel2 = (TextView) rootView.findViewById(R.id.txtBattaryLevel2);
        mBattaryLevel2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mLevelClicks++;
                if (mLevelClicks >= 5) {
                    FragmentManager fragmentManager = getFragmentManager();
                    CurrentFragment fragment = new CurrentFragment().create();
                    fragmentManager.beginTransaction().add(R.id.container, fragment).addToBackStack(null).commit();
                }
            }
        });

        mBattaryVoltage = (TextView) rootView.findViewById(R.id.txtBattaryVoltage);
        mBattaryVoltage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCellsClicks++;
                if (mCellsClicks >= 5) {
                    FragmentManager fragmentManager = getFragmentManager();
                    BattaryCellsFragment fragment = new BattaryCellsFragment().create();
                    fragmentManager.beginTransaction().add(R.id.container, fragment).addToBackStack(null).commit();
                }
            }
        });

        mBattaryVoltage2 = (TextView) rootView.findViewById(R.id.txtBattaryVoltage2);
        mBattaryVoltage2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCellsClicks++;
                if (mCellsClicks >= 5) {
                    FragmentManager fragmentManager = getFragmentManager();
                    BattaryCellsFragment fragment = new BattaryCellsFragment().create();
                    fragmentManager.beginTransaction().add(R.id.container, fragment).addToBackStack(null).commit();
                }
            }
        });
        View versionRow = rootView.findViewById(R.id.rowDriverVersion);
        versionRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentManager fragmentManager = getFragmentManager();
                DriverVersionFragment fragment = new DriverVersionFragment().create();
                Bundle bundle = new Bundle();
                // mDriverVersion stays null until the 900e answer arrives, so tapping earlier
                // passes null.
                bundle.putString(ScreenFragment.EXTRA_DRIVER_VERSION, mDriverVersion);
                fragment.setArguments(bundle);
                fragmentManager.beginTransaction().add(R.id.container, fragment).addToBackStack(null).commit();
            }
        });

        View rowbmsVersion = rootView.findViewById(R.id.bmsVersion);
        rowbmsVersion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentManager fragmentManager = getFragmentManager();
                BmsVersionFragment fragment = new BmsVersionFragment().create();
                Bundle bundle = new Bundle();
                // Both BMS screens receive their version under the same EXTRA_DRIVER_VERSION key
                // used for the driver version.
                bundle.putString(ScreenFragment.EXTRA_DRIVER_VERSION, mBmsVersion);
                fragment.setArguments(bundle);
                fragmentManager.beginTransaction().add(R.id.container, fragment).addToBackStack(null).commit();
            }
        });

        View rowbmsVersion2 = rootView.findViewById(R.id.bmsVersion2);
        rowbmsVersion2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentManager fragmentManager = getFragmentManager();
                BmsVersionFragment2 fragment = new BmsVersionFragment2().create();
                Bundle bundle = new Bundle();
                bundle.putString(ScreenFragment.EXTRA_DRIVER_VERSION, mBmsVersion2);
                fragment.setArguments(bundle);
                fragmentManager.beginTransaction().add(R.id.container, fragment).addToBackStack(null).commit();
            }
        });

        View balanceRow = rootView.findViewById(R.id.rowBalance);
        balanceRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentManager fragmentManager = getFragmentManager();
                BalanceAdjustFragment fragment = new BalanceAdjustFragment().create();
                fragmentManager.beginTransaction().add(R.id.container, fragment).addToBackStack(null).commit();
            }
        });

        // Press dimming is applied only to these five rows, not to the second BMS row or the
        // battery views.
        row.setOnTouchListener(tl);
        rowTopSpeed.setOnTouchListener(tl);
        versionRow.setOnTouchListener(tl);
        rowbmsVersion.setOnTouchListener(tl);
        balanceRow.setOnTouchListener(tl);

        return rootView;
    }

    /**
     * Handed to Utils.connectionLostalerbox when the peripheral disconnects.
     */
    AlertDialog alert;
    /**
     * Created when the fragment is constructed, so posted runnables run on the looper of that
     * thread. Every view update from Delegate goes through it.
     */
    Handler handler = new Handler();

    /**
     * Receives BLE results for this screen. It is registered in onResume and unregistered only in
     * onDestroy, so it keeps receiving results while sub-screens cover this one. Each branch
     * captures the final value array and posts the UI work to the handler.
     */
    public CharacteristicManagerListener Delegate = new CharacteristicManagerListener() {

        @Override
        public void didWriteValueForDescriptor(BluetoothGattDescriptor descriptor) {
        }

        @Override
        public void didWriteValueForCharacteristic(
                BluetoothGattCharacteristic characteristic) {
        }

        @Override
        public void didUpdateValueForDescriptor(BluetoothGattDescriptor descriptor) {
        }

        @Override
        public void didUpdateValueForCharacteristic(
                BluetoothGattCharacteristic characteristic) {

            final byte[] value = characteristic.getValue();
            // A characteristic with no value is ignored.
            if (value == null) {
                return;
            }
            // Matches are made on the UUID string without regard to case, because UUID.toString
            // yields lowercase while constants may differ.
            if (characteristic.getUuid().toString().equalsIgnoreCase(GattAttributes.DEVICE_NAME)) {
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        mDeviceName.setText(new String(value));
                    }
                });
            } else if (characteristic.getUuid().toString().equalsIgnoreCase("0000900d-0000-1000-8000-00805f9b34fb")) {
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        VehicleInfo info = new VehicleInfo(value);
                        ((TextView) mRootView.findViewById(R.id.txtVehicleType)).setText(info.VehicleType);
                        ((TextView) mRootView.findViewById(R.id.txtBattaryWH)).setText(((int) info.BattaryWH) + " WH");
                        ((TextView) mRootView.findViewById(R.id.txtSN)).setText(info.SN);
                        ((TextView) mRootView.findViewById(R.id.txtBleVersion)).setText(info.BLEVersion);

                        // Keeps the first four serial number characters for getSpeedOptions. The
                        // serial number must have at least four characters, or substring throws
                        // inside the posted runnable.
                        mModelCode = info.SN.substring(0, 4);
                    }
                });
            } else if (characteristic.getUuid().toString().equalsIgnoreCase("0000900e-0000-1000-8000-00805f9b34fb")) {
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        // Reads the driver version through Utils.getVersion with offset 0 and
                        // length 4. It is stored so the version row can pass it on.
                        mDriverVersion = Utils.getVersion(value, 0, 4);
                        ((TextView) mRootView.findViewById(R.id.txtDriverVersion)).setText(mDriverVersion);
                    }
                });
            } else if (characteristic.getUuid().toString().equalsIgnoreCase("0000903c-0000-1000-8000-00805f9b34fb")) {
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        // One answer carries both BMS versions, read at offsets 0 and 9 with
                        // length 4 each.
                        mBmsVersion = Utils.getVersion(value, 0, 4);
                        ((TextView) mRootView.findViewById(R.id.txtBmsVersion)).setText(mBmsVersion);

                        mBmsVersion2 = Utils.getVersion(value, 9, 4);
                        ((TextView) mRootView.findViewById(R.id.txtBmsVersion2)).setText(mBmsVersion2);
                    }
                });
            } else if (characteristic.getUuid().toString().equalsIgnoreCase("0000900a-0000-1000-8000-00805f9b34fb")) {
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        // Byte 0 is the current top speed. It is shown as its top_speed label and
                        // kept in bMaxSpeed to preselect the dialog. Example: 30 maps to index 3,
                        // the fourth label. top_speed must hold an entry for every index 0 to 4
                        // that speedToOption can return.
                        mMaxSpeed.setText(getResources().getStringArray(R.array.top_speed)[speedToOption(value[0])]);
                        bMaxSpeed = value[0];
                    }
                });
            } else if (characteristic.getUuid().toString().equalsIgnoreCase("00009006-0000-1000-8000-00805f9b34fb")) {
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        // Layout of the 9006 answer: byte 0 is the first level, a float from
                        // offset 1 is the first voltage, byte 5 is the second level, and a float
                        // from offset 6 is the second voltage. Levels print as signed bytes.
                        mBattaryLevel.setText(value[0] + "");
                        mBattaryVoltage.setText(Utils.getFloatString(Utils.getFloat(value, 1)));

                        mBattaryLevel2.setText(value[5] + "");
                        mBattaryVoltage2.setText(Utils.getFloatString(Utils.getFloat(value, 6)));
                    }
                });
            } else if (characteristic.getUuid().toString().equalsIgnoreCase("00009007-0000-1000-8000-00805f9b34fb")) {
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        // 9007 is not among the reads requested in onResume. When it does arrive,
                        // it overwrites only the first voltage, using a float read without an
                        // offset.
                        mBattaryVoltage.setText(Utils.getFloatString(Utils.getFloat(value)));
                    }
                });
            } else if (characteristic.getUuid().toString().equalsIgnoreCase("00009005-0000-1000-8000-00805f9b34fb")) {
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        final float totalMileage = Utils.getFloat(value);
                        // Each 9005 answer replaces the row's click listener. Until the first one
                        // arrives, tapping the top speed row does nothing.
                        mRootView.findViewById(R.id.rowTopSpeed).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View arg0) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                final String[] options = getSpeedOptions(totalMileage);
                                builder.setTitle(R.string.title_max_speed);
                                // Preselects the option for the last known speed. If that index is
                                // beyond the shortened option list, no item appears checked.
                                builder.setSingleChoiceItems(options, speedToOption(bMaxSpeed), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        mMaxSpeed.setText(options[which]);
                                        // The chosen index is converted back to a speed, stored,
                                        // and written to 900a. Example: option 2 sends 25. The
                                        // label comes from the same options array so it matches
                                        // the dialog.
                                        bMaxSpeed = (byte) optionToSpeed(which);
                                        BLEService.writeCharacteristic(GattAttributes.EWHEEL_SERVICE, "0000900a-0000-1000-8000-00805f9b34fb", (byte) optionToSpeed(which));
                                        dialog.dismiss();
                                    }
                                });
                                // A null listener makes Cancel just close the dialog.
                                builder.setNegativeButton(R.string.button_cancel, null);
                                builder.show();
                            }
                        });
                    }
                });
            }
        }

        @Override
        public void disconnectPeripheral() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Pending BLE requests are cleared before the connection-lost alert is shown.
                    BLEService.clearQueue();
                    Utils.connectionLostalerbox(getActivity(), alert);
                }
            });
        }
    };

    @Override
    public void onResume() {
        super.onResume();

        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        // findFragmentById returns the fragment most recently added to the container. When another
        // screen sits on top, registration and reads are skipped.
        if (!(fragmentManager.findFragmentById(R.id.container) instanceof SettingsFragment))
            return;

        // Registration comes before the reads so that their answers reach Delegate.
        BLEService.registerCharacteristicListener(Delegate);

        // Service 1800 is the standard Generic Access service that holds the device name. 900d is
        // requested before 9005, so if the service answers in request order, the model code is
        // known before the top speed row becomes tappable.
        BLEService.readCharacteristic("00001800-0000-1000-8000-00805f9b34fb", GattAttributes.DEVICE_NAME);
        BLEService.readCharacteristic(GattAttributes.EWHEEL_SERVICE, "0000900d-0000-1000-8000-00805f9b34fb");
        BLEService.readCharacteristic(GattAttributes.EWHEEL_SERVICE, "0000900a-0000-1000-8000-00805f9b34fb");
        BLEService.readCharacteristic(GattAttributes.EWHEEL_SERVICE, "00009006-0000-1000-8000-00805f9b34fb");
        BLEService.readCharacteristic(GattAttributes.EWHEEL_SERVICE, "0000900e-0000-1000-8000-00805f9b34fb");
        BLEService.readCharacteristic(GattAttributes.EWHEEL_SERVICE, "00009005-0000-1000-8000-00805f9b34fb");
        BLEService.readCharacteristic(GattAttributes.EWHEEL_SERVICE, "0000903c-0000-1000-8000-00805f9b34fb");
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Unregistering here rather than in onPause keeps updates flowing while the fragment is
        // paused.
        BLEService.unregisterCharacteristicListener(Delegate);
        super.onDestroy();
    }
}
