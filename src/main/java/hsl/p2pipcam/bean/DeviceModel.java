/*
 * Holds one saved device's fields, matching the columns of the device table that DeviceManager
 * reads and writes. Only the username and password can change, through
 * DeviceManager.setDeviceUser. devID is the key used to find the device in memory and in the
 * database. DeviceManager treats deviceType values 1 and 2 as smart devices.
 */
package hsl.p2pipcam.bean;

/**
 * A saved device: its DID, name, login and type.
 */
public class DeviceModel {
    private String devID;
    private String devName;
    private String username;
    private String password;
    private int deviceType;

    public DeviceModel(String devID, String devName, String username, String password, int deviceType) {
        this.devID = devID;
        this.devName = devName;
        this.username = username;
        this.password = password;
        this.deviceType = deviceType;
    }

    public String getDevID() {
        return devID;
    }

    public String getDevName() {
        return devName;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public int getDeviceType() {
        return deviceType;
    }
}
