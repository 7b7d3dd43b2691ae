/*
 * Writes a report to an .xls workbook with the JExcelApi (jxl) library. Its title, extra line,
 * column count and table come from static fields of ExcellReport, and optional headers and column
 * types come from this class's static arrays, so all must be set before write. write creates one
 * sheet named after ExcellReport.excell_date; createLabel then builds the two cell formats and
 * writes the title rows, and createContent writes headers and data with those formats. The layout
 * is the title in row 0, extra info in row 1, column headers in row 2 and data from row 3.
 */
package control.smart.expensemanager.others;

import android.os.Environment;

import control.smart.expensemanager.AppHelpers.DataBaseFunctions;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.Locale;

import jxl.CellView;
import jxl.Workbook;
import jxl.WorkbookSettings;
import jxl.format.UnderlineStyle;
import jxl.write.DateFormat;
import jxl.write.DateTime;
import jxl.write.Label;
import jxl.write.WritableCellFormat;
import jxl.write.WritableFont;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;
import jxl.write.biff.RowsExceededException;

public class exportreporttoexcell {
    private String outputFile;
    /**
     * Plain and bold underlined Times 10 formats. They are built in createLabel and used by
     * addLabel, addNumber and addCaption, so createLabel must run before any of those.
     */
    private WritableCellFormat times;
    private WritableCellFormat timesBoldUnderline;
    /**
     * Optional per-column header text and type names, shared by all instances. When null, the
     * header row is skipped, or every data cell is written as text.
     */
    public static String[] ExcellHeaderNames;
    public static String[] ExcellDataTypes;

    public void setOutputFile(String outputFile) {
        this.outputFile = outputFile;
    }
    /**
     * The file is created or overwritten at the output path. The workbook is closed even when
     * writing it fails.
     */
    public void write() throws IOException, WriteException {
        File file = new File(outputFile);
        WorkbookSettings wbSettings = new WorkbookSettings();

        wbSettings.setLocale(new Locale("en", "EN"));

        WritableWorkbook workbook = Workbook.createWorkbook(file, wbSettings);
        try {
            workbook.createSheet(ExcellReport.excell_date, 0);
            WritableSheet excelSheet = workbook.getSheet(0);
            createLabel(excelSheet);
            createContent(excelSheet);

            workbook.write();
        } finally {
            workbook.close();
        }
    }

    private void createLabel(WritableSheet sheet)
            throws WriteException {
        // Create a times font
        WritableFont times10pt = new WritableFont(WritableFont.TIMES, 10);
        // Define the cell format
        times = new WritableCellFormat(times10pt);
        // Lets automatically wrap the cells
        times.setWrap(true);

        // Create create a bold font with unterlines
        WritableFont times10ptBoldUnderline = new WritableFont(WritableFont.TIMES, 10, WritableFont.BOLD, false,
                UnderlineStyle.SINGLE);
        timesBoldUnderline = new WritableCellFormat(times10ptBoldUnderline);
        // Lets automatically wrap the cells
        timesBoldUnderline.setWrap(true);

        CellView cv = new CellView();
        cv.setFormat(times);
        cv.setFormat(timesBoldUnderline);
        cv.setAutosize(true);

        // Merges each of rows 0 and 1 from column 0 through column columnscount inclusive, so the
        // title and info lines span the data columns.
        sheet.mergeCells(0, 0, ExcellReport.columnscount, 0);
        sheet.mergeCells(0, 1, ExcellReport.columnscount, 1);

        // Write a few headers
        addCaption(sheet, 0, 0, ExcellReport.hesabat_name);
        sheet.mergeCells(0, 0, ExcellReport.columnscount, 0);

        addCaption(sheet, 0, 1, ExcellReport.additional_info);

    }

    private void createContent(WritableSheet sheet) throws WriteException,
            RowsExceededException {
        // Column headers
        if (exportreporttoexcell.ExcellHeaderNames != null)
        {
            // Header count follows the array's own length, while the data columns below follow
            // ExcellReport.columnscount.
            for (int col = 0; col < ExcellHeaderNames.length; ++col)
                addCaption(sheet, col, 2, ExcellHeaderNames[col]);
        }
        // Table row r goes to sheet row r + 3, below the header row, so row 0 lands on sheet row
        // 3.
        for (int row = 0; row < ExcellReport.excelltable.length; ++row) {
            if (exportreporttoexcell.ExcellDataTypes == null)
                for (int col = 0; col < ExcellReport.columnscount; ++col) {
                    addLabel(sheet, col, row + 3, ExcellReport.excelltable[row][col]);
                }
            else
            {
                String dataType;
                for (int col = 0; col < ExcellReport.columnscount; ++col) {
                    dataType = ExcellDataTypes[col];
                    // Type names must match exactly; a column whose type is not "Number", "String"
                    // or "Date" is left empty. A Number cell must parse with Double.valueOf, or
                    // the NumberFormatException propagates out of write. Date cells pass only the
                    // first 10 characters of the text to SQLDateToJavaDate.
                    switch (dataType)
                    {
                        case "Number":
                            addNumber(sheet, col, row + 3, Double.valueOf(ExcellReport.excelltable[row][col]));
                            break;
                        case "String":
                            addLabel(sheet, col, row + 3, ExcellReport.excelltable[row][col]);
                            break;
                        case "Date":
                            Date date = DataBaseFunctions.SQLDateToJavaDate(ExcellReport.excelltable[row][col].substring(0, 10));
                            addDate(sheet, col, row + 3, date);
                            break;
                    }
                }
            }
        }
    }

    private void addCaption(WritableSheet sheet, int column, int row, String s)
            throws RowsExceededException, WriteException {
        Label label;
        label = new Label(column, row, s, timesBoldUnderline);
        sheet.addCell(label);
    }

    private void addNumber(WritableSheet sheet, int column, int row,
                           Double value) throws WriteException, RowsExceededException {
        jxl.write.Number number;
        number = new jxl.write.Number(column, row, value, times);
        sheet.addCell(number);
    }
    private void addDate(WritableSheet sheet, int column, int row,
                         Date date) throws WriteException, RowsExceededException {
        // Each date cell gets its own Arial 10 format showing day/month/year, separate from the
        // shared Times formats.
        jxl.write.WritableFont wfont = new jxl.write.WritableFont(jxl.write.WritableFont.ARIAL,10);

        DateFormat customDateFormat = new DateFormat ("dd/MM/yyyy");
        jxl.write.WritableCellFormat cellFormat = new jxl.write.WritableCellFormat (wfont, customDateFormat);

        DateTime dateCell = new DateTime(column, row, date, cellFormat);

        sheet.addCell(dateCell);
    }
    private void addLabel(WritableSheet sheet, int column, int row, String s)
            throws WriteException, RowsExceededException {
        Label label;
        label = new Label(column, row, s, times);
        sheet.addCell(label);
    }

    /**
     * Writes to an "Expense Manager" folder under external storage, in a file named after
     * ExcellReport.hesabat_name with an .xls extension; the ExcellReport fields must already be
     * set.
     */
    public static void main(String[] args) throws WriteException, IOException {
        exportreporttoexcell test = new exportreporttoexcell();
        test.setOutputFile(Environment.getExternalStorageDirectory().getAbsolutePath()
                + "/Expense Manager/" + ExcellReport.hesabat_name + ".xls");
        test.write();
    }

}
