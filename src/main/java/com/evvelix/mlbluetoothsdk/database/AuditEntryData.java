package com.evvelix.mlbluetoothsdk.database;

import com.evvelix.mlbluetoothsdk.MLCommandCallback;
import com.evvelix.mlbluetoothsdk.database.entities.AuditEntry;
import com.evvelix.mlbluetoothsdk.utility.AsyncJob;

import java.util.List;

/**
 * AuditEntryData takes care of database interaction for the stored audit entries.
 */
@SuppressWarnings("WeakerAccess")
public class AuditEntryData
{
    /**
     * The query runs in the background and the list is delivered in doWhenFinished. The error
     * argument is always null.
     */
    public static void getAllEntries(final MLCommandCallback<List<AuditEntry>> callback)
    {
        new AsyncJob
            .AsyncJobBuilder<List<AuditEntry>>()
            .doInBackground(AuditEntryData::fetchAllEntries)
            .doWhenFinished(results -> deliverEntries(callback, results))
            .create()
            .start();
    }

    private static List<AuditEntry> fetchAllEntries()
    {
        // peekInstance never creates the database. DatabaseML.getDb must have run, with no
        // destroyInstance since, or this call has no instance to use.
        return DatabaseML.peekInstance().auditEntryDao().getAllEntries();
    }

    private static void deliverEntries(MLCommandCallback<List<AuditEntry>> callback, List<AuditEntry> entries)
    {
        callback.result(entries, null);
    }

    /**
     * Remove a specific {@link AuditEntry} from the database
     * @param entry The {@link AuditEntry} to delete
     */
    public static void deleteAuditEntry(final AuditEntry entry)
    {
        // Deletion is queued without any completion or error reporting to the caller.
        AsyncJob.doInBackground(() -> deleteEntry(entry));
    }

    private static void deleteEntry(AuditEntry entry){
        DatabaseML.peekInstance().auditEntryDao().delete(entry);
    }

    public static void insertEntries(final List<AuditEntry> entries)
    {
        // A null list is ignored silently. An empty list is still queued.
        if(entries == null)
        {
            return;
        }

        AsyncJob.doInBackground(() -> insertEntryList(entries));
    }

    private static void insertEntryList(List<AuditEntry> entries){
        DatabaseML.peekInstance().auditEntryDao().insertAll(entries);
    }

    /**
     * Get a list of the distinct device ids stored with the audit entries
     * @param callback Feedback to the caller
     */
    public static void getDistinctDevices(final MLCommandCallback<List<String>> callback)
    {
        new AsyncJob
                .AsyncJobBuilder<List<String>>()
                .doInBackground(AuditEntryData::fetchDeviceIds)
                .doWhenFinished(results -> deliverDeviceIds(callback, results))
                .create()
                .start();
    }

    // Get the list of distinct device ids from the db
    private static List<String> fetchDeviceIds()
    {
        // Each device id appears once, however many audit entries it has.
        return DatabaseML.peekInstance().auditEntryDao().getDeviceIdList();
    }

    // Deliver the list to the caller
    private static void deliverDeviceIds(MLCommandCallback<List<String>> callback, List<String> entries)
    {
        callback.result(entries, null);
    }

    /**
     * Get a list of the {@link AuditEntry}s in the database for a specific device id
     * @param deviceId The id of the device
     * @param callback Callback to get the result
     */
    public static void getEntriesForDevice(final String deviceId,
                                           final MLCommandCallback<List<AuditEntry>> callback)
    {
        // deviceId is captured by the lambda and used on the background thread.
        new AsyncJob
                .AsyncJobBuilder<List<AuditEntry>>()
                .doInBackground(() -> fetchEntriesForDevice(deviceId))
                .doWhenFinished(results -> deliverDeviceEntries(callback, results))
                .create()
                .start();
    }

    // Get audit trail entries for a given device
    private static List<AuditEntry> fetchEntriesForDevice(String deviceId)
    {
        return DatabaseML.peekInstance().auditEntryDao().getEntriesForDevice(deviceId);
    }

    // Deliver the list of audit trail entries for a given device
    private static void deliverDeviceEntries(MLCommandCallback<List<AuditEntry>> callback, List<AuditEntry> entries)
    {
        callback.result(entries, null);
    }
}
