/*
 * Runs a firmware upgrade: it fetches a version file from a SOAP web service and writes it in
 * chunks to a Bluetooth LE characteristic. The order is driven by write confirmations. onResume
 * writes a start descriptor, and its confirmation in Listener launches WSAsyncTask and sets
 * mUpgrading. WSAsyncTask gets the file URL and checksum, downloads and checks the file, then
 * hands the chunks to DLAsyncTask. DLAsyncTask queues every chunk and then an end descriptor. Each
 * chunk confirmation advances the progress bar, and the end descriptor confirmation shows the
 * finish state and the OK button, which forgets the device and restarts the activity.
 */
package com.caltalor.ipsapp.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.caltalor.ipsapp.R;
import com.caltalor.ipsapp.backgroundservices.BLEService;
import com.caltalor.ipsapp.backgroundservices.CharacteristicManagerListener;
import com.caltalor.ipsapp.utils.GattAttributes;
import com.caltalor.ipsapp.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class BmsUpgradeFragment2 extends Fragment {
    View mRootView;
    String mNewVersion;
    /**
     * Holds the chunks of the downloaded file, each at most 20 bytes. It is set only after a
     * download passes the checksum, and DLAsyncTask reads it for both the progress maximum and the
     * writes.
     */
    ArrayList<byte[]> mList;

    Activity mContext;
    ProgressBar progressBar;

    /**
     * Counts confirmed chunk writes and sets the progress bar position; it is never reset here, so
     * it assumes one upload per fragment instance.
     */
    int writeCount = 0;
    Handler handler = new Handler();
    /**
     * Separates the two confirmations of the upgrade descriptor: false means the start write,
     * which should trigger the download, and true means the end write, which means the upgrade is
     * finished.
     */
    Boolean mUpgrading = false;
    AlertDialog alert;
    byte mProgramId = 3;
    /**
     * The expected checksum from the web service, stored as a byte so it can be compared directly
     * with the byte sum computed in downloadFile.
     */
    byte mCheckSum = 0;

    public BmsUpgradeFragment2 create() {
        return new BmsUpgradeFragment2();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_upgrade, container, false);
        mContext = getActivity();

        Bundle bundle = this.getArguments();
        // The fragment must be created with arguments that contain
        // ScreenFragment.EXTRA_DRIVER_VERSION; the value is sent to the web service as the version
        // to fetch.
        mNewVersion = bundle.getString(ScreenFragment.EXTRA_DRIVER_VERSION);

        progressBar = (ProgressBar) mRootView.findViewById(R.id.barDownload);

        View btnOK = mRootView.findViewById(R.id.btnOK);
        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Activity activity = getActivity();

                // Disconnects, then blanks the stored device address and name in the BLE_Device
                // preferences. commit writes them synchronously before the activity is restarted.
                BLEService.disconnect();
                SharedPreferences prefs = getActivity().getSharedPreferences("BLE_Device", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("DeviceAddress", "");
                editor.putString("DeviceName", "");
                editor.commit();

                // Restarts the activity with its own launching intent, so it comes back with no
                // remembered device.
                Intent intentActivity = activity.getIntent();
                activity.finish();
                activity.overridePendingTransition(R.anim.slide_left, R.anim.push_left);
                activity.startActivity(intentActivity);
                activity.overridePendingTransition(R.anim.slide_left, R.anim.push_right);
            }
        });

        return mRootView;
    }


    @Override
    public void onResume() {
        super.onResume();
        Fragment f  = getActivity().getSupportFragmentManager().findFragmentById(R.id.container);
        if (f instanceof BmsUpgradeFragment2) {
            // The start descriptor {0x00, mProgramId} is written only while mUpgrading is false,
            // so resuming during an upload does not restart the sequence.
            BLEService.registerCharacteristicListener(Listener);
            //启用uuid
            if (!mUpgrading)
                BLEService.writeDescriptor(GattAttributes.EWHEEL_SERVICE, "0000900f-0000-1000-8000-00805f9b34fb", GattAttributes.CLIENT_UPGRADE_CHARACTERISTIC_CONFIG, new byte[]{0x00, mProgramId});
        }
    }

    @Override
    public void onDestroy() {
        BLEService.unregisterCharacteristicListener(Listener);
        super.onDestroy();

    }


    class DLAsyncTask extends AsyncTask<Object, Object, Object> {
        @Override
        protected void onPreExecute() {
            // Runs on the thread that calls execute, before doInBackground, so the bar maximum
            // equals the chunk count before any write confirmation moves it.
            progressBar.setMax(mList.size());
        }

        @Override
        protected Object doInBackground(Object... arg0) {
            try {
                // The end descriptor carries 0x01 and the same checksum byte that the downloaded
                // file was checked against.
                byte[] upgradeEnd = new byte[]{0x01,mCheckSum};
                //刷特征uuid
                for (int i = 0; i < mList.size(); i++) {
                    // Only queues the writes in chunk order; progress is counted later as each
                    // write is confirmed in Listener.
                    BLEService.writeCharacteristic(GattAttributes.EWHEEL_SERVICE, "0000900f-0000-1000-8000-00805f9b34fb", mList.get(i));
                }
                // Queued after all chunks, so its confirmation, with mUpgrading already true, is
                // what marks the upgrade as finished.
                BLEService.writeDescriptor(GattAttributes.EWHEEL_SERVICE, "0000900f-0000-1000-8000-00805f9b34fb", GattAttributes.CLIENT_UPGRADE_CHARACTERISTIC_CONFIG, upgradeEnd);
            } catch (Exception ex) {
            }
            return null;
        }
    }

    //异步下载软件
    class WSAsyncTask extends AsyncTask<Object, Object, Object> {
        @Override
        protected Object doInBackground(Object... suburl) {
            try {
                String url = mContext.getString(R.string.bmsservice_url);
                HttpTransportSE ht = new HttpTransportSE(url);
                SoapObject so = new SoapObject(
                        mContext.getString(R.string.webservice_namespace),
                        "GetVersionFile");
                // 第一个参数是在WebService中定义方法的参数， 第二个参数是想要赋给他的值。
                so.addProperty("version", mNewVersion);

                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                envelope.setOutputSoapObject(so);
                // 设置与.NET提供的webservice保持较好的兼容
                envelope.dotNet = true;

                // Sends the request synchronously on this background thread; the reply is read
                // from envelope.bodyIn.
                ht.call("http://tempuri.org/GetVersionFile", envelope);

                // When the response is null, nothing further happens: no download, and no failure
                // message.
                if (envelope.getResponse() != null) {
                    SoapObject bodyIn = (SoapObject) envelope.bodyIn;
                    //GetVersionFileResult是一个字段的名称。
                    String result = bodyIn.getPropertyAsString("GetVersionFileResult");

                    // the checksum follows the '?' in the returned file url
                    int checkSum = Integer.parseInt(result.split("\\?")[1]);
                    // Takes the text after the first '?' in the returned URL as a decimal number
                    // and keeps its low byte; for example "...?260" gives 4. If there is no '?' or
                    // the text is not a number, the exception below marks the upgrade as failed.
                    mCheckSum = (byte) checkSum;
                    // retry until the download matches the checksum, three times at most
                    int tries = 0;
                    while(true){
                        // downloadFile returns null on any error or on a checksum mismatch. That
                        // leads to a retry, and the third null throws, which shows the failure
                        // status.
                        ArrayList<byte[]> tlist = downloadFile(result);

                        if (tlist != null) {
                            mList = tlist;
                            DLAsyncTask dlTask = new DLAsyncTask();
                            dlTask.execute();
                            break;
                        }
                        if (++tries == 3)
                            throw new IOException("the download failed three times");
                    }

                }
            } catch (Exception ex) {
                Log.v("ERR", ex.toString());
                // Posted because this catch runs on the task's background thread, while the status
                // view must be changed on handler's thread.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        ((TextView) mRootView.findViewById(R.id.txtStatus)).setText(R.string.upgrade_failed);
                    }
                });
            }

            return null;
        }
    }


    private ArrayList<byte[]> downloadFile(String path) {
        ArrayList<byte[]> res = new ArrayList<>();
        HttpURLConnection conn = null;
        try {
            int len;
            // The buffer size sets the largest chunk; a read may return fewer bytes, so chunk
            // sizes follow what each read returned.
            byte[] buf = new byte[20];
            byte checkSum = 0;
            URL url = new URL(path);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.connect();
            InputStream is = conn.getInputStream();
            while ((len = is.read(buf)) > 0) {
                byte[] rs = Arrays.copyOfRange(buf, 0, len);
                // Each chunk's Utils.checkSum is masked to 0 to 255 and added into a byte that
                // wraps modulo 256; chunk sums of 250 and 10 give 260, stored as 4.
                int k = Utils.checkSum(rs) & 0xFF;
                checkSum = (byte) (k + checkSum);
                res.add(rs);
            }
            is.close();
            // A mismatch discards the whole download, so mList is never set from a file that
            // failed the check.
            if (mCheckSum != checkSum) {
                res = null;
            }
        } catch (Exception ex) {
            res = null;
        } finally {
            if (conn != null)
                conn.disconnect();
        }

        return res;
    }


    public CharacteristicManagerListener Listener = new CharacteristicManagerListener() {
        @Override
        public void didUpdateValueForDescriptor(BluetoothGattDescriptor descriptor) {

        }

        @Override
        public void didUpdateValueForCharacteristic(
                BluetoothGattCharacteristic characteristic) {
        }

        @Override
        public void didWriteValueForCharacteristic(
                BluetoothGattCharacteristic characteristic) {

            // Only confirmations for the upgrade characteristic count, so the bar moves once per
            // confirmed chunk.
            if (characteristic.getUuid().toString().equalsIgnoreCase("0000900f-0000-1000-8000-00805f9b34fb")) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        writeCount++;
                        progressBar.setProgress(writeCount);
                    }
                });
            }


        }

        @Override
        public void didWriteValueForDescriptor(BluetoothGattDescriptor descriptor) {
            // Both the start and the end descriptor writes go to this descriptor, so mUpgrading
            // decides which step has just been confirmed.
            if (descriptor.getUuid().toString().equalsIgnoreCase(GattAttributes.CLIENT_UPGRADE_CHARACTERISTIC_CONFIG)) {
                if (mUpgrading) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            mRootView.findViewById(R.id.btnOK).setVisibility(View.VISIBLE);
                            TextView txtStatus = (TextView) mRootView.findViewById(R.id.txtStatus);
                            txtStatus.setText(getString(R.string.upgrade_finished));

                        }
                    });
                } else {
                    WSAsyncTask task = new WSAsyncTask();
                    task.execute();
                    // Set right after the download starts, so the next confirmation of this
                    // descriptor, the end write queued by DLAsyncTask, is handled as completion.
                    mUpgrading = true;
                }


            }
        }

        @Override
        public void disconnectPeripheral() {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    // Drops pending BLE writes, including unsent chunks, before showing the
                    // connection-lost alert.
                    BLEService.clearQueue();
                    Utils.connectionLostalerbox(getActivity(), alert);
                }
            });
        }
    };
}
