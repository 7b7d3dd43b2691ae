package control.smart.expensemanager.AppHelpers;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import control.smart.expensemanager.Activities.MainActivity;
import control.smart.expensemanager.Enums.AppInvitationResult;

/**
 * Friend invitations. The invitation link is the app's store page with this install's invitation
 * id in the "inviter" parameter. An invitation that arrives is checked and remembered on this
 * device only: there is no invitation server, so nothing reports it back to the inviter, and the
 * registered friend count is only what the settings hold.
 */
public class AppFriendInviter {
    private static final String StoreLink = "https://play.google.com/store/apps/details";

    private final Intent invitation;

    /**
     * The activity is not needed: all that is kept of an invitation goes into the settings.
     */
    public AppFriendInviter(Activity activity, Intent invitation) {
        this.invitation = invitation;
    }

    /**
     * Reads the inviter from the invitation's link. An invitation without an inviter fails, one
     * from this install cannot count, and only the first accepted one is kept.
     */
    public AppInvitationResult ProcessFriendInvite() {
        try {
            Uri link = invitation != null ? invitation.getData() : null;
            String inviter = link != null ? link.getQueryParameter("inviter") : null;
            if (inviter == null || inviter.trim().equals(""))
                return AppInvitationResult.Failed;
            if (inviter.equals(AppSettings.GetStringSetting("InvitationID", "")))
                return AppInvitationResult.CannotLinkToItSelf;
            if (!AppSettings.GetStringSetting("InvitedBy", "").equals(""))
                return AppInvitationResult.AllreadyRegistered;
            AppSettings.SetStringSetting("InvitedBy", inviter);
            MainActivity.LogFirebaseEventSimple("FriendInviteAccepted");
            return AppInvitationResult.Success;
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            return AppInvitationResult.Failed;
        }
    }

    public static int GetRegisteredFriendCount() {
        return AppSettings.GetIntSetting("RegisteredFriendCount", 0);
    }

    /**
     * Offers the invitation link to any app that can send text.
     */
    public static void ShareInvitationLink(Activity activity) {
        try {
            String link = Uri.parse(StoreLink).buildUpon()
                    .appendQueryParameter("id", activity.getPackageName())
                    .appendQueryParameter("inviter", GetInvitationID())
                    .build().toString();
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, AppLanguages.Read("app_name"));
            sendIntent.putExtra(Intent.EXTRA_TEXT, link);
            activity.startActivity(Intent.createChooser(sendIntent, AppLanguages.Read("app_name")));
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * This install's invitation id, made on first use.
     */
    private static String GetInvitationID() {
        String id = AppSettings.GetStringSetting("InvitationID", "");
        if (id.equals("")) {
            id = DataBaseFunctions.NewGuid();
            AppSettings.SetStringSetting("InvitationID", id);
        }
        return id;
    }
}
