/*
 * Simulates camera sessions over folders on disk: createDevice maps a new userid to a DID, and
 * openDevice, after a delay on its own thread, reports through the DeviceManager from setCallback
 * an online status only when that folder exists and lacks a sleep file or WakeBroadcast named the
 * DID, then sends any snapshot, arming and battery values found there. getDeviceStatus reads the
 * status map that connect, closeDevice and destroyDevice update. Listing skips the marker files; a
 * download copies on a thread in 4096-byte chunks, tracked by getDownloadPos and halted by
 * stopDownloadFile.
 */
package hsl.p2pipcam.manager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the camera SDK (natively a JNI library talking P2P to cameras), which can't be had.
 * A camera is the folder <root>/<DID>/, root from the system property "p2pipcam.cameras" (default
 * stubs/cameras). Its files are the camera's TF card record files; the markers "sleep" (wakes only
 * after WakeBroadcast), "battery" ("capacity status") and "arming" (the zone arming) and
 * snapshot.jpg stand aside.
 */
public class DeviceSDK {
    private static final int STATUS_ONLINE = 100;
    private static final int STATUS_OFFLINE = -1;
    private static final long CONNECT_MILLIS = 1500;
    private static final List<String> MARKERS = Arrays.asList("sleep", "battery", "arming", "snapshot.jpg");

    private static DeviceManager callback;
    private static long nextUserid = 1;
    private static final Map<Long, String> dids = new ConcurrentHashMap<Long, String>();
    private static final Map<Long, Integer> statuses = new ConcurrentHashMap<Long, Integer>();
    private static final Map<Long, Integer> downloadPos = new ConcurrentHashMap<Long, Integer>();
    private static final Set<Long> stopped = ConcurrentHashMap.newKeySet();
    private static final Set<String> woken = ConcurrentHashMap.newKeySet();

    public static void setCallback(DeviceManager manager) {
        callback = manager;
    }

    private static File cameraDir(long userid) {
        String did = dids.get(userid);
        return did == null ? null : new File(System.getProperty("p2pipcam.cameras", "stubs/cameras"), did);
    }

    public static synchronized long createDevice(String did, String user, String pwd) {
        long userid = nextUserid++;
        dids.put(userid, did);
        return userid;
    }

    /**
     * Connects on a thread of its own, as a P2P connection takes its time, then reports 100 when the
     * camera folder exists and is awake, with its snapshot and markers, else an offline status.
     */
    public static void openDevice(final long userid) {
        new Thread() {
            @Override
            public void run() {
                try {
                    Thread.sleep(CONNECT_MILLIS);
                    connect(userid);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    private static void connect(long userid) throws Exception {
        File dir = cameraDir(userid);
        boolean online = dir != null && dir.isDirectory()
                && (!new File(dir, "sleep").exists() || woken.contains(dir.getName()));
        statuses.put(userid, online ? STATUS_ONLINE : STATUS_OFFLINE);
        callback.onStatus(userid, online ? STATUS_ONLINE : STATUS_OFFLINE);
        if (!online) {
            return;
        }
        File snapshot = new File(dir, "snapshot.jpg");
        if (snapshot.exists()) {
            callback.onSnapshot(userid, Files.readAllBytes(snapshot.toPath()));
        }
        File arming = new File(dir, "arming");
        if (arming.exists()) {
            callback.onZoneArming(userid, Integer.parseInt(new String(Files.readAllBytes(arming.toPath())).trim()));
        }
        File battery = new File(dir, "battery");
        if (battery.exists()) {
            String[] values = new String(Files.readAllBytes(battery.toPath())).trim().split("\\s+");
            callback.onBattery(userid, Integer.parseInt(values[0]), Integer.parseInt(values[1]));
        }
    }

    public static void closeDevice(long userid) {
        if (statuses.containsKey(userid)) {
            statuses.put(userid, STATUS_OFFLINE);
        }
    }

    public static void destroyDevice(long userid) {
        dids.remove(userid);
        statuses.remove(userid);
    }

    public static int getDeviceStatus(long userid) {
        Integer status = statuses.get(userid);
        return status == null ? STATUS_OFFLINE : status;
    }

    public static void WakeBroadcast(String did) {
        woken.add(did);
    }

    /** Reports each record file modified from day begin to day end (yyyyMMdd), with their count. */
    public static void getRecordFileList(long userid, String begin, String end) {
        File dir = cameraDir(userid);
        File[] files = dir == null ? null : dir.listFiles();
        if (files == null) {
            return;
        }
        SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd");
        List<File> found = new ArrayList<File>();
        for (File f : files) {
            String d = day.format(new Date(f.lastModified()));
            if (f.isFile() && !MARKERS.contains(f.getName()) && d.compareTo(begin) >= 0 && d.compareTo(end) <= 0) {
                found.add(f);
            }
        }
        SimpleDateFormat time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        for (File f : found) {
            callback.onRecordFile(userid, found.size(), f.getName(), time.format(new Date(f.lastModified())), (int) f.length());
        }
    }

    /** Copies the record file to localPath on a thread; getDownloadPos tells the bytes copied. */
    public static int downloadFile(final long userid, String name, final String localPath) {
        final File source = new File(cameraDir(userid), name);
        if (!source.isFile()) {
            return 0;
        }
        downloadPos.put(userid, 0);
        stopped.remove(userid);
        new Thread() {
            @Override
            public void run() {
                try {
                    InputStream in = new FileInputStream(source);
                    OutputStream out = new FileOutputStream(localPath);
                    byte[] buffer = new byte[4096];
                    int n;
                    while (!stopped.contains(userid) && (n = in.read(buffer)) > 0) {
                        out.write(buffer, 0, n);
                        downloadPos.put(userid, downloadPos.get(userid) + n);
                    }
                    in.close();
                    out.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
        return 1;
    }

    public static int getDownloadPos(long userid) {
        Integer pos = downloadPos.get(userid);
        return pos == null ? 0 : pos;
    }

    public static void stopDownloadFile(long userid) {
        stopped.add(userid);
    }

    public static boolean deleteRecordFile(long userid, String name) {
        File dir = cameraDir(userid);
        return dir != null && new File(dir, name).delete();
    }
}
