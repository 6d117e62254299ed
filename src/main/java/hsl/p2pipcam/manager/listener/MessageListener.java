/*
 * Callbacks keyed by userid: record files arrive one per call, each carrying the list's total
 * count, beside status changes.
 */
package hsl.p2pipcam.manager.listener;

/**
 * Updates for one device's message list: its TF record files, then its status.
 */
public interface MessageListener {
    void recordFileList(long UserID, int filecount, String fname, String strDate, int size);

    void deviceStatus(long userid, int state);
}
