package control.smart.expensemanager.others;

/**
 * Where Backuper writes a backup: the "Expense Manager/Backups" folder on external storage, or
 * the app's private space on Google Drive.
 */
public enum BackupSaveLocationType {
    SDCard,
    GoogleDrive
}
