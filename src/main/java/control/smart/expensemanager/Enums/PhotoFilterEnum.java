/*
 * Three photo filter choices: all, only with photos, only without.
 */
package control.smart.expensemanager.Enums;

public enum PhotoFilterEnum {
    All,
    OnlyPhotos,
    WithoutPhotos,
}
