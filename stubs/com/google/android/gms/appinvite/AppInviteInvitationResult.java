/*
 * Plain stand-in for App Invites' AppInviteInvitationResult (com.google.android.gms.appinvite):
 * app invites need the Google Play services app, which these machines lack. The stand-in
 * AppInviteApi only ever answers with a failure status and no invitation intent.
 */
package com.google.android.gms.appinvite;

import android.content.Intent;

import com.google.android.gms.common.api.Result;

public interface AppInviteInvitationResult extends Result {

    /** The intent that carried the invitation; null when there is none. */
    Intent getInvitationIntent();
}
