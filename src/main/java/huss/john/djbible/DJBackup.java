/*
 * Backs up and restores the "app" shared preferences and the state.bin file through the platform
 * backup service. onCreate registers one helper for each, under the keys "prefs" and "state".
 * onBackup and onRestore then run that helper work while holding the static backupLock.
 */
package huss.john.djbible;

import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.app.backup.FileBackupHelper;
import android.app.backup.SharedPreferencesBackupHelper;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.IOException;

public class DJBackup extends BackupAgentHelper {

    /**
     * Shared monitor with no content of its own. Backup and restore run inside it, so they cannot
     * overlap each other or any other code that synchronizes on this same object.
     */
    public static final Object[] backupLock = new Object[0];

    @Override
    public void onBackup(ParcelFileDescriptor oldState, BackupDataOutput data,
                         ParcelFileDescriptor newState) throws IOException {
        Log.d("DJBible.BackupAgent", "onBackup called");
        synchronized (backupLock) {
            super.onBackup(oldState, data, newState);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The keys "prefs" and "state" label each helper's data in the backup set, and restore
        // routes data back to a helper by key.
        addHelper("prefs", new SharedPreferencesBackupHelper(this, "app"));
        addHelper("state", new FileBackupHelper(this, "state.bin"));
    }

    @Override
    public void onRestore(BackupDataInput data, int appVersionCode,
                          ParcelFileDescriptor newState) throws IOException {
        Log.d("DJBible.BackupAgent", "onRestore called");
        synchronized (backupLock) {
            Log.d("DJBible.BackupAgent", "onRestore in-lock");
            super.onRestore(data, appVersionCode, newState);
        }
    }
}
