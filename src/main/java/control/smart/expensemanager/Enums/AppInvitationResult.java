/*
 * Enumerates the outcomes an app invitation attempt can report back.
 */
package control.smart.expensemanager.Enums;

public enum AppInvitationResult {
    Success,
    AllreadyRegistered,
    CannotLinkToItSelf,
    InviterMustBeYou,
    Failed
}
