/*
 * Wraps a saved DeviceModel and the handle that DeviceSDK.createDevice returns. Every SDK call for
 * this camera goes through that handle, so createDevice must run before reOpenDevice,
 * destroyDevice or getRecordFile use it. The fields status, bitmap, zoneArming and
 * batcapacity/batstatus hold the last reported values and are set by other code. Messages come
 * from two places: rows in the message table, read and deleted through DBHelper, and TF card
 * record files, listed and deleted through DeviceSDK.
 */
package hsl.p2pipcam.manager;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;

import hsl.p2pipcam.bean.DeviceModel;
import hsl.p2pipcam.bean.MessageModel;
import hsl.p2pipcam.util.DBHelper;
import hsl.p2pipcam.util.FileHelper;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * One saved camera: its connection through DeviceSDK, its last reported state and its messages.
 */
public class Device {
    private DeviceModel deviceModel;
    /**
     * Zero until createDevice stores the SDK's handle. DeviceManager matches callbacks to devices
     * by comparing this value.
     */
    private long userid;
    /**
     * Starts at 0, which the device list shows as connecting. 100 is online, and
     * DeviceManager.refreshDeviceList reopens any device not at 100.
     */
    private int status = 0;
    private Bitmap bitmap;
    /**
     * -1 means not reported, so DeviceAdapter leaves the arming text out.
     */
    private int zoneArming = -1;
    /**
     * -1 means not reported, so DeviceAdapter leaves the battery text out.
     */
    private int batcapacity = -1;
    private int batstatus;

    public Device(DeviceModel deviceModel) {
        this.deviceModel = deviceModel;
    }

    public DeviceModel getDeviceModel() {
        return deviceModel;
    }

    public long getUserid() {
        return userid;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public int getZoneArming() {
        return zoneArming;
    }

    public void setZoneArming(int zoneArming) {
        this.zoneArming = zoneArming;
    }

    public int getBatcapacity() {
        return batcapacity;
    }

    public void setBatcapacity(int batcapacity) {
        this.batcapacity = batcapacity;
    }

    public int getBatstatus() {
        return batstatus;
    }

    public void setBatstatus(int batstatus) {
        this.batstatus = batstatus;
    }

    public void createDevice() {
        // Creates the handle from the model's current DID and login, then opens the connection on
        // it.
        userid = DeviceSDK.createDevice(deviceModel.getDevID(), deviceModel.getUsername(), deviceModel.getPassword());
        DeviceSDK.openDevice(userid);
    }

    public void destroyDevice() {
        // Closes the connection before destroying the handle. After this, the userid no longer
        // names a live SDK device.
        DeviceSDK.closeDevice(userid);
        DeviceSDK.destroyDevice(userid);
    }

    public void reOpenDevice() {
        // Keeps the same handle and login and only restarts the connection.
        DeviceSDK.closeDevice(userid);
        DeviceSDK.openDevice(userid);
    }

    /**
     * Asks the camera for its TF record files from the first day to the last; they arrive
     * through DeviceManager's record file callback.
     */
    public void getRecordFile(Calendar begin, Calendar end) {
        // Sends whole days: the time of day in begin and end is dropped by the yyyyMMdd pattern.
        SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd");
        DeviceSDK.getRecordFileList(userid, day.format(begin.getTime()), day.format(end.getTime()));
    }

    public List<MessageModel> queryMessageList(Context context, int type) {
        List<MessageModel> list = new ArrayList<MessageModel>();
        // Opens a new connection for each call and closes it before returning.
        SQLiteDatabase db = new DBHelper(context).getReadableDatabase();
        // Reads only rows for this DID and the given type, in whatever order the database returns
        // them.
        Cursor cursor = db.rawQuery("SELECT id, msg, time, path FROM message WHERE did = ? AND type = ?",
                new String[] { deviceModel.getDevID(), String.valueOf(type) });
        while (cursor.moveToNext()) {
            MessageModel model = new MessageModel();
            model.setId(cursor.getLong(0));
            model.setDid(deviceModel.getDevID());
            model.setDeviceName(deviceModel.getDevName());
            model.setMsgType(type);
            model.setMessage(cursor.getString(1));
            model.setTime(cursor.getLong(2));
            // The path column serves as both the local file path and the picture source, so a
            // stored message can be opened from the list.
            model.setLocalPath(cursor.getString(3));
            // Decodes the picture while the rows are read, so every stored picture is loaded
            // before the list is shown.
            model.setBitmap(FileHelper.decodeImage(cursor.getString(3)));
            list.add(model);
        }
        cursor.close();
        db.close();
        return list;
    }

    /**
     * A stored message loses its row and its local file; a TF record file is deleted on the camera.
     */
    public void deleteMessage(Context context, MessageModel model) {
        // Stored messages have positive ids. A model with id 0 is a TF record file.
        if (model.getId() > 0) {
            SQLiteDatabase db = new DBHelper(context).getWritableDatabase();
            db.delete("message", "id = ?", new String[] { String.valueOf(model.getId()) });
            db.close();
            if (model.getLocalPath() != null) {
                // Deletes the phone copy too. The boolean result of delete is ignored, so a
                // missing file does not stop the delete.
                new File(model.getLocalPath()).delete();
            }
        } else {
            // Asks the camera to delete the file named by path. The userid must belong to an open
            // handle.
            DeviceSDK.deleteRecordFile(userid, model.getPath());
        }
    }
}
