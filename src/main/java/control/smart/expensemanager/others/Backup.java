package control.smart.expensemanager.others;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Environment;

import androidx.appcompat.app.AlertDialog;

import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.FileList;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import control.smart.expensemanager.AppHelpers.AppLanguages;
import control.smart.expensemanager.AppHelpers.AppSettings;
import control.smart.expensemanager.AppHelpers.HelperFunctions;
import control.smart.expensemanager.gdrive.DriveServiceHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

/**
 * One backup file: a ".embf" file in "Expense Manager/Backups" on external storage, or, while
 * Drive sync is on, a file in the app's Drive space (the appDataFolder). FileName is the file name
 * for a local backup and the Drive file id for a Drive one, as Restorer reads them.
 */
public class Backup {
    public String Name;
    public String FileName;
    public Long Size = 0L;
    public Date Created;

    private boolean onGoogleDrive;

    /**
     * Lists the Drive backups when Drive sync is on, else the local ones, newest first. Blocks on
     * the network for Drive, so it must not run on the main thread. Never null: a failure gives
     * what was found so far.
     */
    public static ArrayList<Backup> LoadBackups(Activity activity) {
        ArrayList<Backup> backups = AppSettings.IsGoogleDriveSynced() ? LoadGoogleDriveBackups() : LoadLocalBackups();
        Collections.sort(backups, new Comparator<Backup>() {
            @Override
            public int compare(Backup first, Backup second) {
                return Long.compare(second.Created.getTime(), first.Created.getTime());
            }
        });
        return backups;
    }

    private static File GetBackupFolder() {
        return new File(Environment.getExternalStorageDirectory().getAbsoluteFile() + "/Expense Manager/Backups");
    }

    private static ArrayList<Backup> LoadLocalBackups() {
        ArrayList<Backup> backups = new ArrayList<>();
        try {
            File[] files = GetBackupFolder().listFiles();
            if (files == null)
                return backups;
            for (File file : files) {
                if (!file.isFile() || !file.getName().toLowerCase(Locale.ENGLISH).endsWith(".embf"))
                    continue;
                Backup backup = new Backup();
                backup.Name = file.getName();
                backup.FileName = file.getName();
                backup.Size = file.length();
                backup.Created = new Date(file.lastModified());
                backups.add(backup);
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        return backups;
    }

    private static ArrayList<Backup> LoadGoogleDriveBackups() {
        ArrayList<Backup> backups = new ArrayList<>();
        try {
            Drive driveService = DriveServiceHelper.GetDriveService();
            if (driveService == null)
                return backups;
            String pageToken = null;
            do {
                FileList result = driveService.files().list()
                        .setSpaces("appDataFolder")
                        .setFields("nextPageToken, files(id, name, size, modifiedTime)")
                        .setPageToken(pageToken)
                        .execute();
                if (result.getFiles() != null) {
                    for (com.google.api.services.drive.model.File file : result.getFiles()) {
                        if (file.getName() == null || !file.getName().toLowerCase(Locale.ENGLISH).endsWith(".embf"))
                            continue;
                        Backup backup = new Backup();
                        backup.Name = file.getName();
                        backup.FileName = file.getId();
                        backup.Size = file.getSize() != null ? file.getSize() : 0L;
                        backup.Created = file.getModifiedTime() != null ? new Date(file.getModifiedTime().getValue()) : new Date(0);
                        backup.onGoogleDrive = true;
                        backups.add(backup);
                    }
                }
                pageToken = result.getNextPageToken();
            } while (pageToken != null);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        return backups;
    }

    /**
     * Asks first, as every delete in the app does; on yes, deletes the backup where it was listed
     * from, then broadcasts "BackupRemoved" so the list reloads. A Drive backup is deleted on a
     * worker thread, since this is called from the UI.
     */
    public static void RemoveBackup(final Backup item, final Activity activity) {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE)
                    DeleteBackup(item, activity);
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(AppLanguages.Read("msg_sure_delete")).setPositiveButton(AppLanguages.Read("lbl_yes"), dialogClickListener)
                .setNegativeButton(AppLanguages.Read("lbl_no"), dialogClickListener).show();
    }

    private static void DeleteBackup(final Backup item, final Activity activity) {
        if (item.onGoogleDrive) {
            new Thread(new Runnable() {
                public void run() {
                    try {
                        Drive driveService = DriveServiceHelper.GetDriveService();
                        if (driveService != null)
                            driveService.files().delete(item.FileName).execute();
                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                    HelperFunctions.sendNotification(activity, "BackupRemoved");
                }
            }).start();
        } else {
            try {
                File file = new File(GetBackupFolder(), item.FileName);
                if (file.exists())
                    //noinspection ResultOfMethodCallIgnored
                    file.delete();
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
            HelperFunctions.sendNotification(activity, "BackupRemoved");
        }
    }
}
