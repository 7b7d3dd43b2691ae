/*
 * Static fields holding one report table and its details, shared by the whole process.
 */
package control.smart.expensemanager.others;

public class ExcellReport {
    public static int columnscount;
    public static String[][] excelltable;
    public static String additional_info;
    public static String excell_date;
    public static String hesabat_name;
}
