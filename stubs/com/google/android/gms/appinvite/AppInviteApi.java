/*
 * Plain stand-in for App Invites' AppInviteApi (com.google.android.gms.appinvite): app invites
 * need the Google Play services app, which these machines lack. Reached through
 * AppInvite.AppInviteApi, which never finds an invitation.
 */
package com.google.android.gms.appinvite;

import android.app.Activity;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;

public interface AppInviteApi {

    PendingResult<AppInviteInvitationResult> getInvitation(GoogleApiClient client, Activity currentActivity,
                                                           boolean launchDeepLink);
}
