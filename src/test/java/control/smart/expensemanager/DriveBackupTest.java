/*
 * Exercises the backup screen's Google Drive path end to end under Robolectric. Each test starts a
 * DriveStubServer before it runs and stops it afterwards, and the app is pointed at that server
 * through the DriveRootUrl setting. The first test walks the whole flow: the Drive button routes
 * to settings until sync is switched on, a sign-in request is answered with an account, and a
 * backup is uploaded, listed, restored and deleted, with the server's file names checked at each
 * step. The other two tests cover a cancelled sign-in and a Drive address nothing answers at; in
 * neither may a backup be reported as done.
 */
package control.smart.expensemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;

import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import control.smart.expensemanager.Activities.BackupActivity;
import control.smart.expensemanager.Activities.MainActivity;
import control.smart.expensemanager.Activities.SettingsActivity;
import control.smart.expensemanager.AppHelpers.AppLanguages;
import control.smart.expensemanager.AppHelpers.AppSettings;
import control.smart.expensemanager.AppHelpers.DataBaseFunctions;
import control.smart.expensemanager.drivestub.DriveStubServer;

/**
 * Backup and restore through Google Drive. The real Drive v3 client talks to the
 * Drive server stand-in on this machine; the test answers the sign-in request as the host's
 * Google sign-in screen would.
 */
public class DriveBackupTest extends AppTestBase {

    /**
     * A fresh server for each test; its names() list is what the assertions treat as the contents
     * of Drive.
     */
    private DriveStubServer drive;

    @Before
    public void startDrive() throws IOException {
        drive = DriveStubServer.start();
    }

    @After
    public void stopDrive() {
        drive.stop();
    }

    @Test
    public void theDriveButtonAsksForSyncThenSignInAndBacksUpListsRestoresAndDeletesOnDrive() throws Exception {
        MainActivity main = register();
        // Aims the app's Drive calls at this test's server.
        AppSettings.SetStringSetting("DriveRootUrl", drive.getRootUrl());
        BackupActivity backup = openBackups(main);

        // Without Drive sync the Drive button sends the user to the settings screen.
        backup.findViewById(R.id.fab_backup).performClick();
        backup.findViewById(R.id.fab_backup_drive).performClick();
        // Launcher.next waits up to 3000 ms for the next started activity; with sync still off it
        // must be the settings screen.
        Activity next = Launcher.next(3000);
        assertTrue(String.valueOf(next), next instanceof SettingsActivity);
        // Switching sync on and accepting closes the settings screen. The old backup screen is
        // then finished so that the next one opens fresh with sync on.
        next.findViewById(R.id.swch_settings_syncwithgdrive).performClick();
        next.findViewById(R.id.fab_settings_accept).performClick();
        assertTrue(next.isFinishing());
        backup.finish();

        // With sync on and no account, the backup screen asks Google sign-in for one.
        backup = openBackups(main);
        // A fresh backup screen with sync on and no account starts the sign-in request at once.
        // Answering it with an account lets the following upload go to Drive.
        signIn(backup, "user@example.com");

        backup.findViewById(R.id.fab_backup).performClick();
        backup.findViewById(R.id.fab_backup_drive).performClick();
        waitFor(() -> AppLanguages.Read("msg_success_backup").equals(message(ShadowDialog.getLatestDialog())));
        answer(DialogInterface.BUTTON_POSITIVE);
        // The expected remote name is the prefix g_, then today's day-month-year, then .embf. The
        // server must hold exactly that one file.
        String name = "g_" + new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH).format(new Date()) + ".embf";
        assertEquals(Collections.singletonList(name), drive.names());
        // The same name without the g_ prefix must not exist under the local Backups folder, so a
        // Drive backup leaves no local copy there.
        assertFalse(new File(Environment.getExternalStorageDirectory(), "Expense Manager/Backups/" + name.substring(2)).exists());
        ListView list = backup.findViewById(R.id.listview_backups);
        // The list fills asynchronously, so this polls until the adapter shows the single Drive
        // backup.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        assertEquals(name, text(row(backup), R.id.acc_backup_name));
        assertTrue(text(row(backup), R.id.bck_size).endsWith(" KB"));

        // Restore reads the file back from Drive.
        int templates = DataBaseFunctions.gettable("select guid from templates").length;
        // Templates are counted and then wiped, so the restore's effect can be measured:
        // afterwards the count must match the original again.
        DataBaseFunctions.ExecuteCommand("delete from templates");
        row(backup).findViewById(R.id.bck_restore).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        // The first ten characters of the result text serve as a prefix for recognising the report
        // dialog before its numbers are known.
        String start = AppLanguages.Read("msg_restore_result").substring(0, 10);
        waitFor(() -> message(ShadowDialog.getLatestDialog()).startsWith(start));
        // Builds the exact expected report. {5} takes the template count first, then every
        // remaining {1} to {8} becomes 0. With 4 templates, {5} reads 4 and all the others read 0.
        // Running the regex first would turn {5} into 0 as well.
        String report = AppLanguages.Read("msg_restore_result").replace("{5}", Integer.toString(templates))
                .replaceAll("\\{[1-8]\\}", "0");
        assertEquals(report, message(ShadowDialog.getLatestDialog()));
        assertEquals(templates, DataBaseFunctions.gettable("select guid from templates").length);
        answer(DialogInterface.BUTTON_POSITIVE);

        // Delete removes it from Drive after the question.
        row(backup).findViewById(R.id.bck_delete).performClick();
        // Delete asks first; the file is removed only after the positive answer.
        assertEquals(AppLanguages.Read("msg_sure_delete"), message(ShadowDialog.getLatestDialog()));
        answer(DialogInterface.BUTTON_POSITIVE);
        // Waits for the list to empty, then checks that the server holds nothing.
        waitFor(() -> list.getAdapter().getCount() == 0);
        assertEquals(Collections.emptyList(), drive.names());
    }

    @Test
    public void aCancelledSignInLeavesDriveUntouchedAndTheNextVisitAsksAgain() throws Exception {
        MainActivity main = register();
        AppSettings.SetStringSetting("DriveRootUrl", drive.getRootUrl());
        // Sync is switched on directly in settings here, skipping the settings screen that the
        // first test goes through.
        AppSettings.SetBooleanSetting("SycnWithGoogleDrive", true);
        BackupActivity backup = openBackups(main);
        ShadowActivity.IntentForResult request = signInRequest(backup);
        // Cancelling the sign-in leaves the screen without an account.
        shadowOf(backup).receiveResult(request.intent, Activity.RESULT_CANCELED, null);

        backup.findViewById(R.id.fab_backup).performClick();
        backup.findViewById(R.id.fab_backup_drive).performClick();
        // There is no condition to wait for, because nothing should happen. The fixed sleep and
        // idle give any upload a chance to run before the checks.
        Thread.sleep(500);
        idle(100);
        assertEquals(Collections.emptyList(), drive.names());
        // No dialog, whether progress or result, may still be showing.
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));

        backup.finish();
        // A new backup screen must start the sign-in request again; signInRequest fails if it does
        // not.
        signInRequest(openBackups(main));
    }

    @Test
    public void aBackupDriveCannotTakeIsNotReportedAsDone() throws Exception {
        MainActivity main = register();
        AppSettings.SetBooleanSetting("SycnWithGoogleDrive", true);
        BackupActivity backup = openBackups(main);
        signIn(backup, "user@example.com");
        ListView list = backup.findViewById(R.id.listview_backups);
        waitFor(() -> list.getAdapter() != null);
        // The adapter object from before the failing backup. Its replacement below signals that
        // the attempt has finished.
        Object shown = list.getAdapter();
        // No network: nothing answers at the Drive address.
        DriveStubServer gone = DriveStubServer.start();
        AppSettings.SetStringSetting("DriveRootUrl", gone.getRootUrl());
        gone.stop();

        backup.findViewById(R.id.fab_backup).performClick();
        backup.findViewById(R.id.fab_backup_drive).performClick();
        waitFor(() -> list.getAdapter() != shown);

        assertTrue(ShadowDialog.getShownDialogs().stream()
                .noneMatch(d -> AppLanguages.Read("msg_success_backup").equals(message(d))));
        // The progress closes and the failure is told.
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
        // The failure reaches the user as the toast text System error.
        assertEquals("System error", ShadowToast.getTextOfLatestToast());
    }

    // region helpers

    private static BackupActivity openBackups(MainActivity main) throws InterruptedException {
        NavigationView nav = main.findViewById(R.id.nav_view);
        assertTrue(nav.getMenu().performIdentifierAction(R.id.nav_backup, 0));
        Activity next = Launcher.next(3000);
        assertTrue(String.valueOf(next), next instanceof BackupActivity);
        return (BackupActivity) next;
    }

    /** The sign-in request the backup screen started, taken off the started list. */
    private static ShadowActivity.IntentForResult signInRequest(BackupActivity backup) {
        // Takes one intent off the application's started list before reading the backup screen's
        // for-result request.
        shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ShadowActivity.IntentForResult request = shadowOf(backup).getNextStartedActivityForResult();
        // 101 is the request code the backup screen uses for sign-in, and the target must be the
        // Google sign-in hub activity.
        assertEquals(101, request.requestCode);
        assertEquals("com.google.android.gms.auth.api.signin.internal.SignInHubActivity",
                request.intent.getComponent().getClassName());
        return request;
    }

    /** Answers the sign-in request as the host's Google sign-in screen does: with the account. */
    private static void signIn(BackupActivity backup, String email) {
        ShadowActivity.IntentForResult request = signInRequest(backup);
        // The result carries the account only as an email extra.
        shadowOf(backup).receiveResult(request.intent, Activity.RESULT_OK, new Intent().putExtra("email", email));
    }

    private static View row(BackupActivity backup) {
        ListView list = backup.findViewById(R.id.listview_backups);
        // Builds the first row's view freshly from the adapter, so its buttons act on the first
        // backup in the list.
        return list.getAdapter().getView(0, null, list);
    }

    private static void answer(int button) {
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        idle(10);
    }

    // endregion
}
