/*
 * Shows the user's camera list and keeps it current. The fragment registers itself as the
 * DeviceManager's status listener in onCreate. Listener callbacks update the matching Device
 * objects in listData and queue a REFRESH on a private worker thread, which turns each request
 * into a message on freshHandler so the adapter is redrawn on the handler's thread. A manual
 * refresh, from the button or a pull, runs ReOpenDeviceTask in the background and posts a timed
 * message on handler that restores the spinner if the task is slow. Taps open a player activity
 * chosen by device type, or try to reconnect a device whose status is not 100.
 */
package hsl.p2pipcam.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.threadpool.ThreadPoolExecutor;

import hsl.p2pipcam.activity.BatDevicePlayActivity;
import hsl.p2pipcam.activity.Device360PlayActivity;
import hsl.p2pipcam.activity.DeviceAddActivity;
import hsl.p2pipcam.activity.DeviceEditActivity;
import hsl.p2pipcam.activity.DevicePlayActivity;
import hsl.p2pipcam.activity.DoorbellPlayActivity;
import hsl.p2pipcam.activity.SettingUserActivity;
import hsl.p2pipcam.activity.SwitchActivity;
import hsl.p2pipcam.activity.WvrDevicePlayActivity1;
import hsl.p2pipcam.activity.adapter.DeviceAdapter;
import hsl.p2pipcam.component.PullToRefreshListView;
import hsl.p2pipcam.manager.Device;
import hsl.p2pipcam.manager.DeviceManager;
import hsl.p2pipcam.manager.DeviceSDK;
import hsl.p2pipcam.manager.listener.DeviceStatusListener;
import hsl.p2pipcam.util.DBLog;

import java.util.List;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;

import kean.p2pipcam.R;

/**
 * The DeviceStatusListener callbacks never touch the adapter directly: most only change Device
 * objects and queue a redraw on RefreshThread, while loadListData moves to the UI thread itself.
 */
public class DeviceFragment extends Fragment implements View.OnClickListener, DeviceStatusListener, AdapterView.OnItemClickListener, PullToRefreshListView.OnRefreshListener {
    private Context context;

    private ProgressBar refreshProgress;
    private ImageView refreshBtn, editBtn;
    private RelativeLayout addCameraBtn;
    private LinearLayout loadingItem;
    private PullToRefreshListView deviceView;

    private DeviceAdapter deviceAdapter;

    /**
     * CopyOnWriteArrayList lets callbacks iterate over a snapshot while the UI thread clears and
     * refills the list in loadListData or freshHandler, without a ConcurrentModificationException.
     */
    private List<Device> listData = new CopyOnWriteArrayList<Device>();
    private final static int OPT_CAMERA = 1;
    private RefreshThread refreshThread;

    /**
     * Holds the time of the last accepted manual refresh, and the onCreate time at first. Once
     * isFirstFresh is set, the refresh button ignores presses within 3000 ms of it.
     */
    private long curTime = 0;
    /**
     * Set by the first manual refresh of either kind. Until then the 3000 ms throttle is skipped,
     * so the first button press always starts a refresh.
     */
    private boolean isFirstFresh = false;
    /**
     * True while a refresh is in progress. It is cleared by whichever comes first,
     * ReOpenDeviceTask.onPostExecute or the timeout message on handler, so a new refresh can start
     * before the previous task finishes.
     */
    private boolean isFresh = false;
    private DeviceManager deviceManager;

    // Resends the wake broadcast to a sleeping device, at most three rounds
    private Handler resendBroadcastHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // times is one counter shared by every device. Each message bumps it and runs one
            // round, and the message that finds it at 3 resets it and ends the chain. Example:
            // rounds start at about 0 s, 10.5 s and 21 s, and the fourth message only resets.
            // A device that reached status 100 also resets it.
            if (times == 3) {
                times = 0;
            } else {
                times++;
                final Device device = (Device) msg.obj;
                if (device.getStatus() != 100) {
                    new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... params) {
                            // Runs in doInBackground because the broadcast, the 500 ms pause and
                            // the reopen all happen here; only the follow-up message goes back to
                            // the handler.
                            DeviceSDK.WakeBroadcast(device.getDeviceModel().getDevID());
                            System.out.println("----------send baoadcast---------------");
                            try {
                                Thread.sleep(500);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            device.reOpenDevice();
                            // The next round is queued from the background thread but handled on
                            // the handler's thread, where times and the device status are checked
                            // again.
                            Message msg = resendBroadcastHandler.obtainMessage(0, device);
                            resendBroadcastHandler.sendMessageDelayed(msg, 10000);
                            return null;
                        }
                    }.execute();
                } else {
                    times = 0;
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
        curTime = System.currentTimeMillis();
        deviceManager = DeviceManager.getDeviceManager(context.getApplicationContext());
        deviceManager.setDeviceStatusListener(this);
        refreshThread = new RefreshThread();
        refreshThread.start();
        // Message 2 after 1 s copies in the manager's list only if loadListData has not filled
        // listData yet. Message 4 after 5 s starts the status poll, which reschedules itself every
        // 2 s until onDestroy removes freshHandler's messages.
        freshHandler.sendEmptyMessageDelayed(2, 1000);
        freshHandler.sendEmptyMessageDelayed(4, 5000);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.device_screen, container, false);
        initView(view);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // stopTask lets the worker leave its wait. Removing freshHandler's messages also ends the
        // self-rescheduling message-4 poll.
        refreshThread.stopTask();
        deviceManager.setDeviceStatusListener(null);
        freshHandler.removeCallbacksAndMessages(null);
        listData.clear();
    }

    @Override
    public void onResume() {
        super.onResume();
        // On a pool thread, each device whose status is not 100 is torn down and created again, so
        // returning to this screen retries each of them. Devices at status 100 are left alone.
        ThreadPoolExecutor.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                for (final Device device : deviceManager.getDeviceList()) {
                    if (device.getStatus() != 100) {
                        device.destroyDevice();
                        device.createDevice();
                    }
                }
            }
        });

    }

    private void initView(View view) {
        refreshBtn = (ImageView) view.findViewById(R.id.refresh_btn);
        editBtn = (ImageView) view.findViewById(R.id.edit_btn);
        refreshProgress = (ProgressBar) view.findViewById(R.id.refresh_progress);
        addCameraBtn = (RelativeLayout) view.findViewById(R.id.add_devices);
        loadingItem = (LinearLayout) view.findViewById(R.id.load_item);
        deviceView = (PullToRefreshListView) view.findViewById(R.id.list_devices);
        // The adapter wraps listData itself, so later clear and addAll calls followed by
        // notifyDataSetChanged appear without a new adapter.
        deviceAdapter = new DeviceAdapter(context, listData);
        deviceView.setAdapter(deviceAdapter);
        deviceView.setOnItemClickListener(this);
        deviceView.setonRefreshListener(this);

        addCameraBtn.setOnClickListener(this);
        refreshBtn.setOnClickListener(this);
        editBtn.setOnClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        final Device device = (Device) parent.getItemAtPosition(position);
        // Status 100 opens a player, any other non-zero status triggers a reconnect, and status 0
        // does nothing.
        if (device.getStatus() == 100) {
            // An empty stored password sends the user to the credentials dialog instead of a
            // player.
            if (TextUtils.isEmpty(device.getDeviceModel().getPassword())) {
                showUserDialog(device, getString(R.string.user_empty_pwd_lable));
            } else {
                // Each branch passes only the device ID as "did". Types 0, 3, 5 and any unlisted
                // type go to DevicePlayActivity. For example, type 8 opens BatDevicePlayActivity
                // and type 21 opens Device360PlayActivity.
                if (device.getDeviceModel().getDeviceType() == 0 || device.getDeviceModel().getDeviceType() == 3) {
                    Intent intent = new Intent(context, DevicePlayActivity.class);
                    intent.putExtra("did", device.getDeviceModel().getDevID());
                    context.startActivity(intent);
                } else if (device.getDeviceModel().getDeviceType() == 9) {
                    Intent intent = new Intent(context, DoorbellPlayActivity.class);
                    intent.putExtra("did", device.getDeviceModel().getDevID());
                    context.startActivity(intent);
                } else if (device.getDeviceModel().getDeviceType() == 2) {
                    Intent intent = new Intent(context, SwitchActivity.class);
                    intent.putExtra("did", device.getDeviceModel().getDevID());
                    context.startActivity(intent);
                } else if (device.getDeviceModel().getDeviceType() == 1) {
                    Intent intent = new Intent(context, WvrDevicePlayActivity1.class);
                    intent.putExtra("did", device.getDeviceModel().getDevID());
                    context.startActivity(intent);
                } else if (device.getDeviceModel().getDeviceType() == 5) {
                    Intent intent = new Intent(context, DevicePlayActivity.class);
                    intent.putExtra("did", device.getDeviceModel().getDevID());
                    context.startActivity(intent);
                } else if (device.getDeviceModel().getDeviceType() == 8) {
                    Intent intent = new Intent(context, BatDevicePlayActivity.class);
                    intent.putExtra("did", device.getDeviceModel().getDevID());
                    context.startActivity(intent);
                } else if (device.getDeviceModel().getDeviceType() == 21) {
                    Intent intent = new Intent(context, Device360PlayActivity.class);
                    intent.putExtra("did", device.getDeviceModel().getDevID());
                    context.startActivity(intent);
                } else {
                    Intent intent = new Intent(context, DevicePlayActivity.class);
                    intent.putExtra("did", device.getDeviceModel().getDevID());
                    context.startActivity(intent);
                }

            }
        } else if (device.getStatus() != 0) {
            // Types 9 and 8 are set to status 0, so further taps on that item do nothing while the
            // wake chain runs. The chain's first round starts at once from this message.
            if (device.getDeviceModel().getDeviceType() == 9 || device.getDeviceModel().getDeviceType() == 8) {
                device.setStatus(0);
                deviceAdapter.notifyDataSetChanged();
                final Message msg = resendBroadcastHandler.obtainMessage(0, device);
                resendBroadcastHandler.sendMessage(msg);
            } else if (device.getDeviceModel().getDeviceType() == 21) {
                DBLog.writeLoseMesage("-------CAMERA_360 click -----------");
                ThreadPoolExecutor.getThreadPool().execute(new Runnable() {
                    @Override
                    public void run() {
                        device.reOpenDevice();
                    }
                });
            } else {
                ThreadPoolExecutor.getThreadPool().execute(new Runnable() {
                    @Override
                    public void run() {
                        device.reOpenDevice();
                    }
                });
            }

        }
    }

    private int times = 0;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.refresh_btn:
                // Example: a refresh accepted at t = 0 sets curTime. A press at 2 s returns here,
                // while a press at 3.5 s gets past this check and starts a new refresh only if
                // isFresh has been cleared.
                if (isFirstFresh && System.currentTimeMillis() - curTime < 3000) {
                    return;
                }
                isFirstFresh = true;
                if (!isFresh) {
                    isFresh = true;
                    curTime = System.currentTimeMillis();
                    refreshProgress.setVisibility(View.VISIBLE);
                    refreshBtn.setVisibility(View.GONE);
                    // After 5 s this message on handler restores the button and clears isFresh,
                    // even if ReOpenDeviceTask is still running.
                    handler.sendEmptyMessageDelayed(0, 5000);
                    new ReOpenDeviceTask().execute();
                }
                break;
            case R.id.edit_btn:
                Intent intent = new Intent(context, DeviceEditActivity.class);
                // Edit and add both use request code OPT_CAMERA, so onActivityResult handles their
                // results the same way.
                startActivityForResult(intent, OPT_CAMERA);
                break;
            case R.id.add_devices:
                Intent intentAdd = new Intent(context, DeviceAddActivity.class);
                startActivityForResult(intentAdd, OPT_CAMERA);
                break;
        }

    }

    @SuppressWarnings("incomplete-switch")
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK for OPT_CAMERA does anything. Message 0 on freshHandler just redraws the
        // adapter and hides the loading row; it does not reload listData.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case OPT_CAMERA:
                    freshHandler.sendEmptyMessage(0);
                    break;
            }

        }
    }

    @Override
    public void receiveDeviceStatus(long userid, int status, int dType) {
        // With dType 1, only devices of type 1 or 2 are updated; any other dType updates only the
        // remaining types, so the same userid in the two groups is kept apart. Every matching
        // device is updated, not just the first.
        if (listData.size() > 0) {
            for (Device device : listData) {
                if (dType == 1) {
                    if (device.getDeviceModel().getDeviceType() == 1 || device.getDeviceModel().getDeviceType() == 2) {
                        if (device.getUserid() == userid) {
                            device.setStatus(status);
                        }
                    }
                } else {
                    if (!(device.getDeviceModel().getDeviceType() == 1 || device.getDeviceModel().getDeviceType() == 2)) {
                        if (device.getUserid() == userid) {
                            device.setStatus(status);
                        }
                    }
                }
            }

        }
        // The redraw goes through the worker thread and then freshHandler, so the adapter is only
        // notified from the handler's thread whatever thread delivered this callback.
        refreshThread.notifyRefresh(RefreshThread.REFRESH);
    }

    @Override
    public void receiveDeviceImage(long userid, Bitmap bitmap, int dType) {
        for (Device device : listData) {
            // Images with dType 1 are ignored entirely. Otherwise only devices of type 0, 9 or 3
            // with a matching userid take the bitmap.
            if (dType == 1) {
                continue;
            }
            if (device.getDeviceModel().getDeviceType() == 0 || device.getDeviceModel().getDeviceType() == 9 || device.getDeviceModel().getDeviceType() == 3) {
                if (device.getUserid() == userid) {

                    device.setBitmap(bitmap);
                }
            }

        }
        // A redraw is queued even when no device matched.
        refreshThread.notifyRefresh(RefreshThread.REFRESH);
    }

    private Handler freshHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Cases 0, 1 and 2 leave the switch and reach the redraw below. Case 4 returns early,
            // so the poll never redraws or hides the loading row by itself.
            switch (msg.what) {
                case 0:
                    break;
                // Message 1 also restores the refresh button before the redraw.
                case 1:
                    refreshProgress.setVisibility(View.GONE);
                    refreshBtn.setVisibility(View.VISIBLE);
                    break;
                case 2:
                    // Message 2 fills the list only while it is still empty, so a list already
                    // delivered by loadListData is not added twice.
                    if (listData.size() == 0) {
                        listData.clear();
                        listData.addAll(deviceManager.getDeviceList());
                    }
                    break;
                case 4:
                    // Polls smart device status periodically
                    deviceManager.refreshSmartDeviceStatus();
                    freshHandler.sendEmptyMessageDelayed(4, 2000);
                    return;

            }
            deviceAdapter.notifyDataSetChanged();
            loadingItem.setVisibility(View.GONE);
        }
    };

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Timeout path for a manual refresh. It applies the same UI reset as
            // ReOpenDeviceTask.onPostExecute, and whichever of the two runs later repeats the same
            // settings.
            isFresh = false;
            refreshProgress.setVisibility(View.GONE);
            refreshBtn.setVisibility(View.VISIBLE);
            deviceView.onRefreshComplete();
        }
    };

    private class ReOpenDeviceTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            // refreshDeviceList runs in doInBackground, off the UI thread. onPostExecute then runs
            // on the UI thread and ends both the spinner and the pull-to-refresh header.
            deviceManager.refreshDeviceList();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            isFresh = false;
            refreshProgress.setVisibility(View.GONE);
            refreshBtn.setVisibility(View.VISIBLE);
            deviceView.onRefreshComplete();
        }
    }

    /**
     * Single consumer of redraw requests. Each queued REFRESH becomes one message 0 on
     * freshHandler.
     */
    private class RefreshThread extends Thread {
        /**
         * Queue value for a redraw. A queued OPT_CAMERA value (1) is removed with no effect.
         */
        private final static int REFRESH = 2;

        /**
         * stopTask sets this flag under the queue lock and then notifies, so a waiting run wakes
         * up, finds nothing to do and exits at the loop test.
         */
        private boolean isRunning = true;
        private Vector<Integer> queue = new Vector<Integer>();

        public RefreshThread() {

        }

        @Override
        public void run() {
            while (isRunning) {
                synchronized (queue) {
                    if (queue.isEmpty()) {
                        try {
                            // The thread waits only when the queue is empty. The second isEmpty
                            // check covers a wake-up from stopTask or an interrupt when nothing
                            // was queued.
                            queue.wait();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    if (!queue.isEmpty()) {
                        // One value is removed per pass, so N notifyRefresh calls produce N redraw
                        // messages; they are not merged.
                        switch (queue.remove(0)) {
                            case OPT_CAMERA:
                                break;
                            case REFRESH:
                                freshHandler.sendEmptyMessage(0);
                                break;
                        }
                    }
                }
            }

        }

        /**
         * The add and the notify share the lock that run waits on, so a request added between
         * run's isEmpty check and its wait is never missed.
         */
        public void notifyRefresh(int optType) {
            synchronized (queue) {
                queue.add(optType);
                queue.notify();
            }

        }

        /**
         * Values still queued when this is called are dropped, because run tests isRunning before
         * taking the next one.
         */
        public void stopTask() {
            synchronized (queue) {
                isRunning = false;
                queue.notify();
            }

        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onListViewTouch() {

    }

    @Override
    public void onRefresh() {
        // Mirrors the button path, but with a 4 s timeout and no 3000 ms throttle. If a refresh is
        // already running, the pull header is simply closed.
        if (!isFresh) {
            isFresh = true;
            curTime = System.currentTimeMillis();
            isFirstFresh = true;
            refreshProgress.setVisibility(View.VISIBLE);
            refreshBtn.setVisibility(View.GONE);
            handler.sendEmptyMessageDelayed(0, 4000);
            new ReOpenDeviceTask().execute();
        } else {
            deviceView.onRefreshComplete();
        }
    }

    @Override
    public void receiveDeviceZoneArming(long userid, int zone_arming) {
        for (Device device : listData) {
            // Only the first device with this userid is updated, unlike receiveDeviceStatus, which
            // updates every match.
            if (device.getUserid() == userid) {
                device.setZoneArming(zone_arming);
                break;
            }
        }
        refreshThread.notifyRefresh(RefreshThread.REFRESH);
    }

    @Override
    public void batStatusChange(long userid, int batcapacity, int batstatus) {
        for (Device device : listData) {
            // Capacity and battery status are stored together on the first matching device only.
            if (device.getUserid() == userid) {
                device.setBatcapacity(batcapacity);
                device.setBatstatus(batstatus);
                break;
            }
        }
        refreshThread.notifyRefresh(RefreshThread.REFRESH);
    }

    @Override
    public void loadListData(final List<Device> data) {
        // The update is posted to the UI thread because listData backs the adapter. The list is
        // emptied and redrawn, then refilled and redrawn again, and the loading row is hidden.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                listData.clear();
                deviceAdapter.notifyDataSetChanged();
                listData.addAll(data);
                deviceAdapter.notifyDataSetChanged();
                loadingItem.setVisibility(View.GONE);
            }
        });

    }

    public void showUserDialog(final Device device, String msg) {
        // Confirming opens SettingUserActivity for this device's ID. The cancel button has no
        // listener, so it only closes the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(msg);
        builder.setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
                Intent intent = new Intent(context, SettingUserActivity.class);
                intent.putExtra("did", device.getDeviceModel().getDevID());
                context.startActivity(intent);
            }
        });
        builder.setNegativeButton(R.string.str_cancel, null);
        builder.show();
    }

    @Override
    public void updateDeviceUsernameAndPwd(long userid, String username, String passwd) {
        for (Device device : listData) {
            // Updates the cached model of the first match, so the next tap sees the new password
            // when onItemClick checks for an empty one.
            if (device.getUserid() == userid) {
                device.getDeviceModel().setUsername(username);
                device.getDeviceModel().setPassword(passwd);
                break;
            }
        }
        refreshThread.notifyRefresh(RefreshThread.REFRESH);
    }

}
