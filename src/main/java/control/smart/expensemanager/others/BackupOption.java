package control.smart.expensemanager.others;

/**
 * Options for Backuper.DoBackup. Anything other than GoogleDrive, including null, means SDCard.
 */
public class BackupOption {
    public BackupSaveLocationType backupSaveLocationType;
}
