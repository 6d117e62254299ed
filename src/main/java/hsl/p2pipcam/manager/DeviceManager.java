/*
 * Keeps the one list of saved Devices for the whole app, loaded from the device table when first
 * used. It registers itself as DeviceSDK's callback, so SDK reports arrive at the package-private
 * on* methods. Those methods update device state where needed and pass the reports to the current
 * DeviceStatusListener and MessageListener. Add, delete and login changes write the database first
 * and then the in-memory list, so both stay in step. After add and delete, loadListData hands the
 * list to the status listener.
 */
package hsl.p2pipcam.manager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;

import hsl.p2pipcam.bean.DeviceModel;
import hsl.p2pipcam.manager.listener.DeviceStatusListener;
import hsl.p2pipcam.manager.listener.MessageListener;
import hsl.p2pipcam.util.DBHelper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds the saved devices and hands every DeviceSDK callback on to the screens' listeners.
 */
public class DeviceManager {
    /**
     * Built once, with the Context of the first caller. The screens shown pass the application
     * context.
     */
    private static DeviceManager deviceManager;
    private Context context;
    /**
     * A copy-on-write list, so a loop running over it is not disturbed by devices added or removed
     * at the same time.
     */
    private List<Device> deviceList = new CopyOnWriteArrayList<Device>();
    private DeviceStatusListener deviceStatusListener;
    /**
     * Only one listener of each kind. A new set call replaces the old one, and null stops those
     * reports.
     */
    private MessageListener messageListener;

    private DeviceManager(Context context) {
        this.context = context;
        // Registers before the devices are loaded, so a callback can arrive while the list is
        // still empty.
        DeviceSDK.setCallback(this);
        SQLiteDatabase db = new DBHelper(context).getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT did, name, user, pwd, type FROM device", null);
        while (cursor.moveToNext()) {
            deviceList.add(new Device(new DeviceModel(cursor.getString(0), cursor.getString(1),
                    cursor.getString(2), cursor.getString(3), cursor.getInt(4))));
        }
        cursor.close();
        db.close();
    }

    public static synchronized DeviceManager getDeviceManager(Context context) {
        if (deviceManager == null) {
            deviceManager = new DeviceManager(context);
        }
        return deviceManager;
    }

    public Device getDevice(String did) {
        for (Device device : deviceList) {
            // A linear search by DID that returns the first match, or null when no saved device
            // has that DID.
            if (device.getDeviceModel().getDevID().equals(did)) {
                return device;
            }
        }
        return null;
    }

    public List<Device> getDeviceList() {
        return deviceList;
    }

    public void setDeviceStatusListener(DeviceStatusListener deviceStatusListener) {
        this.deviceStatusListener = deviceStatusListener;
    }

    public void setMessageListener(MessageListener messageListener) {
        this.messageListener = messageListener;
    }

    /**
     * Reconnects every device that is not online.
     */
    public void refreshDeviceList() {
        for (Device device : deviceList) {
            // Status 0, connecting, also counts as not online, so a device still connecting is
            // reopened as well.
            if (device.getStatus() != 100) {
                device.reOpenDevice();
            }
        }
    }

    /**
     * Asks the status of the smart devices (types 1 and 2) and reports it with dType 1.
     */
    public void refreshSmartDeviceStatus() {
        for (Device device : deviceList) {
            int type = device.getDeviceModel().getDeviceType();
            // Does nothing without a status listener, since the result is only handed on and never
            // stored.
            if ((type == 1 || type == 2) && deviceStatusListener != null) {
                // Asks the SDK for each smart device's status and passes it with dType 1. onStatus
                // passes its reports with dType 0.
                deviceStatusListener.receiveDeviceStatus(device.getUserid(), DeviceSDK.getDeviceStatus(device.getUserid()), 1);
            }
        }
    }

    public void addDevice(DeviceModel model) {
        ContentValues values = new ContentValues();
        values.put("did", model.getDevID());
        values.put("name", model.getDevName());
        values.put("user", model.getUsername());
        values.put("pwd", model.getPassword());
        values.put("type", model.getDeviceType());
        SQLiteDatabase db = new DBHelper(context).getWritableDatabase();
        // insert returns -1 when the row cannot be written. In that case the device is left out of
        // memory too, and the listener is not told.
        long row = db.insert("device", null, values);
        db.close();
        if (row != -1) {
            // Adds the new Device without creating its SDK handle, so its userid stays 0 until
            // createDevice is called.
            deviceList.add(new Device(model));
            loadListData();
        }
    }

    public void deleteDevice(String did) {
        Device device = getDevice(did);
        // Closes the SDK handle before the rows go. The DID must belong to a saved device, since a
        // null from getDevice is used at once.
        device.destroyDevice();
        SQLiteDatabase db = new DBHelper(context).getWritableDatabase();
        db.delete("device", "did = ?", new String[] { did });
        // Removes the device's messages too, so no rows are left for a DID that no longer exists.
        db.delete("message", "did = ?", new String[] { did });
        db.close();
        // Removes the device from memory last, then tells the listener, so the listener sees the
        // list without it.
        deviceList.remove(device);
        loadListData();
    }

    public void setDeviceUser(String did, String username, String password) {
        Device device = getDevice(did);
        ContentValues values = new ContentValues();
        values.put("user", username);
        values.put("pwd", password);
        SQLiteDatabase db = new DBHelper(context).getWritableDatabase();
        // Writes the new login to the database first, then to the in-memory model.
        db.update("device", values, "did = ?", new String[] { did });
        db.close();
        device.getDeviceModel().setUsername(username);
        device.getDeviceModel().setPassword(password);
        // Hands the listener the new login with the device's existing userid. This method does not
        // recreate the SDK handle.
        if (deviceStatusListener != null) {
            deviceStatusListener.updateDeviceUsernameAndPwd(device.getUserid(), username, password);
        }
    }

    private void loadListData() {
        if (deviceStatusListener != null) {
            deviceStatusListener.loadListData(deviceList);
        }
    }

    /**
     * Keeps the status on the device too, so that a report that comes before a screen lists the
     * device is not lost. Smart devices (types 1 and 2) take theirs from refreshSmartDeviceStatus.
     */
    void onStatus(long userid, int status) {
        for (Device device : deviceList) {
            int type = device.getDeviceModel().getDeviceType();
            // Finds the device by userid, skipping smart devices, whose status comes from
            // refreshSmartDeviceStatus. If no device matches, the report is still passed on below.
            if (device.getUserid() == userid && type != 1 && type != 2) {
                device.setStatus(status);
            }
        }
        // Reports with dType 0, to tell these reports apart from the smart-device polls sent with
        // dType 1.
        if (deviceStatusListener != null) {
            deviceStatusListener.receiveDeviceStatus(userid, status, 0);
        }
        if (messageListener != null) {
            // The message screen gets the same status report, keyed by userid.
            messageListener.deviceStatus(userid, status);
        }
    }

    void onSnapshot(long userid, byte[] data) {
        if (deviceStatusListener != null) {
            // Decodes the bytes to a Bitmap and passes it on without storing it on the Device. A
            // decode failure is passed on as a null bitmap.
            deviceStatusListener.receiveDeviceImage(userid, BitmapFactory.decodeByteArray(data, 0, data.length), 0);
        }
    }

    void onZoneArming(long userid, int zoneArming) {
        if (deviceStatusListener != null) {
            deviceStatusListener.receiveDeviceZoneArming(userid, zoneArming);
        }
    }

    void onBattery(long userid, int batcapacity, int batstatus) {
        if (deviceStatusListener != null) {
            deviceStatusListener.batStatusChange(userid, batcapacity, batstatus);
        }
    }

    void onRecordFile(long userid, int filecount, String fname, String strDate, int size) {
        if (messageListener != null) {
            // Passes each record file report straight on. Nothing is stored or turned into a
            // MessageModel here.
            messageListener.recordFileList(userid, filecount, fname, strDate, size);
        }
    }
}
