/*
 * Maps the language codes az, ru and tr to fixed group ids and any other code to a default; a null
 * code throws.
 */
package control.smart.expensemanager.others;

public class FacebookGroupID {
    public static String GetID(String language) {
        if (language.equals("az"))
            return "818198155029700";
        else if (language.equals("ru"))
            return "178854939556491";
        else if (language.equals("tr"))
            return "172819860013995";
        return "190999944830189";
    }

}
