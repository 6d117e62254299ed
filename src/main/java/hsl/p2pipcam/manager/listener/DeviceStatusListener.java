/*
 * Callbacks that bring a listener one device's connection status, snapshot, zone arming, battery
 * and credentials, each keyed by the device's userid, plus the whole loaded device list at once.
 */
package hsl.p2pipcam.manager.listener;

import android.graphics.Bitmap;

import hsl.p2pipcam.manager.Device;

import java.util.List;

/**
 * Live updates for the device list; dType 1 marks what the smart-device poll reports.
 */
public interface DeviceStatusListener {
    void receiveDeviceStatus(long userid, int status, int dType);

    void receiveDeviceImage(long userid, Bitmap bitmap, int dType);

    void receiveDeviceZoneArming(long userid, int zone_arming);

    void batStatusChange(long userid, int batcapacity, int batstatus);

    void loadListData(List<Device> data);

    void updateDeviceUsernameAndPwd(long userid, String username, String passwd);
}
