/*
 * Converts text to and from Base64 using the platform default charset; Base64.DEFAULT inserts line
 * breaks in the encoded output.
 */
package control.smart.expensemanager.others;

import android.util.Base64;

public class Security {

    public static String encode(String s) {
        return Base64.encodeToString(s.toString().getBytes(), Base64.DEFAULT);

    }

    public static String decode(String s) {
        return new String(Base64.decode(s, Base64.DEFAULT));

    }
}
