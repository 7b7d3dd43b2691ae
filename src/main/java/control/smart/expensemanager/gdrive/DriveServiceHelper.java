package control.smart.expensemanager.gdrive;

import android.content.Context;
import android.util.Pair;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.ByteArrayContent;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.File;

import control.smart.expensemanager.AppHelpers.AppSettings;
import control.smart.expensemanager.others.MyApp;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Drive REST (v3) calls for backups, as Tasks run on a background executor; callers block on them
 * with Tasks.await off the main thread. Files live in the app's private appDataFolder space, which
 * the DRIVE_APPDATA scope covers. The Drive root URL is the "DriveRootUrl" setting, Google's by
 * default.
 */
public class DriveServiceHelper {
    private static final String DEFAULT_DRIVE_ROOT_URL = "https://www.googleapis.com/";
    private static final String APPLICATION_NAME = "Expense Manager";

    /**
     * One shared daemon thread: the calls run one after another and never keep the process alive.
     */
    private static final Executor mExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "DriveServiceHelper");
            thread.setDaemon(true);
            return thread;
        }
    });

    private final Drive mDriveService;

    private DriveServiceHelper(Drive driveService) {
        mDriveService = driveService;
    }

    /**
     * Null when no Google account is signed in.
     */
    public static DriveServiceHelper GetDriveServiceHelper() {
        Drive driveService = GetDriveService();
        if (driveService == null)
            return null;
        return new DriveServiceHelper(driveService);
    }

    /**
     * A Drive client for the last signed-in Google account, or null when there is none.
     */
    public static Drive GetDriveService() {
        Context context = MyApp.getContext();
        if (context == null)
            return null;
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(context);
        if (account == null)
            return null;
        GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(
                context, Collections.singleton(DriveScopes.DRIVE_APPDATA));
        credential.setSelectedAccount(account.getAccount());
        return new Drive.Builder(new NetHttpTransport(), GsonFactory.getDefaultInstance(), credential)
                .setRootUrl(AppSettings.GetStringSetting("DriveRootUrl", DEFAULT_DRIVE_ROOT_URL))
                .setApplicationName(APPLICATION_NAME)
                .build();
    }

    /**
     * Creates an empty text file in the appDataFolder; the result is its id.
     */
    public Task<String> createFile() {
        return Tasks.call(mExecutor, new Callable<String>() {
            @Override
            public String call() throws Exception {
                File metadata = new File()
                        .setParents(Collections.singletonList("appDataFolder"))
                        .setMimeType("text/plain")
                        .setName("Untitled file");
                File googleFile = mDriveService.files().create(metadata).setFields("id").execute();
                if (googleFile == null || googleFile.getId() == null)
                    throw new IOException("Null result when requesting file creation.");
                return googleFile.getId();
            }
        });
    }

    /**
     * Sets the name and the text content (UTF-8) of the file.
     */
    public Task<Void> saveFile(final String fileId, final String name, final String content) {
        return Tasks.call(mExecutor, new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                File metadata = new File().setName(name);
                ByteArrayContent contentStream = ByteArrayContent.fromString("text/plain", content);
                mDriveService.files().update(fileId, metadata, contentStream).execute();
                return null;
            }
        });
    }

    /**
     * The file's name and its whole text content, line ends included.
     */
    public Task<Pair<String, String>> readFile(final String fileId) {
        return Tasks.call(mExecutor, new Callable<Pair<String, String>>() {
            @Override
            public Pair<String, String> call() throws Exception {
                File metadata = mDriveService.files().get(fileId).setFields("id, name").execute();
                String name = metadata.getName();

                InputStream is = mDriveService.files().get(fileId).executeMediaAsInputStream();
                try {
                    Reader reader = new InputStreamReader(is, Charset.forName("UTF-8"));
                    StringBuilder stringBuilder = new StringBuilder();
                    char[] buffer = new char[8192];
                    int read;
                    while ((read = reader.read(buffer)) != -1) {
                        stringBuilder.append(buffer, 0, read);
                    }
                    return Pair.create(name, stringBuilder.toString());
                } finally {
                    is.close();
                }
            }
        });
    }
}
