/*
 * Writes the current table's rows to a delimited text file that the user picks. The export either
 * keeps tagged records, adding details of the analysis actions that tagged them, or leaves those
 * records out. Construction captures the selected tab's computed data, gathers tagged row numbers
 * from that tab and every tab before it, and registers the file-type filters. Each export then
 * shows the save dialog, takes the delimiter from the chosen filter, queries the chosen columns,
 * and writes a header and one line per kept row. It logs the export afterwards.
 */
package ACE.data;

import ACE.MainACE;
import ACE.MyUtilities;
import ACE.ui_components.CustomTab;

import java.io.File;
import java.io.PrintWriter;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import javafx.stage.FileChooser;

public class DataExport {
    /**
     * The selected tab is read once, when the object is built, so every later export from this
     * instance uses that tab's computed data even if the user switches tabs.
     */
    private CustomTab selectedTab = (CustomTab) MainACE.getFxmlController().getTabPane().getSelectionModel().getSelectedItem();
    private ComputedData computedData = selectedTab.getVizTab().getComputedData();
    /**
     * Tagging actions are kept in tab order, and taggedRecords is the union of their row numbers,
     * so a row tagged by several actions appears once here.
     */
    private List<AnalysisAction> taggingAnalysisActions = new ArrayList<>();
    private HashSet<Integer> taggedRecords = new HashSet<>();
    private FileChooser fc = new FileChooser();
    private File selectFile = null;
    private static final String QUOTE = "\"";
    private String delimiter = ",";
    private String quote_delim_quote = "\"" + delimiter + "\"";
    private String delim_quote = delimiter + "\"";
    private static final String CSV_FILE_MENU = "CSV files (*.csv)";
    private static final String TAB_FILE_MENU = "Tab separated files (*.*)";
    private static final String SEMI_COLON_FILE_MENU = "Semi-colon separated files (*.*)";
    private static final String COLON_FILE_MENU = "Colon separated files (*.*)";
    private static final String SPACE_FILE_MENU = "Space separated files (*.*)";
    private static final String PIPE_FILE_MENU = "Pipe separated files (*.*)";
    private static final String UNIVERSAL_FILE_EXTENSION = "*.*";



    public DataExport() {
        getTaggingAnalysisActionsAndTaggedRecords();
        setupFileChooser();
    }

    // Collects the analysis actions that tagged records and the records they tagged
    private void getTaggingAnalysisActionsAndTaggedRecords() {
        // Only tabs at or before the selected one are scanned, so tags made in later tabs do not
        // affect this export.
        int selectedTabIndex = MainACE.getFxmlController().getTabPane().getSelectionModel().getSelectedIndex();

        // All tabs up to and including the selected tab are checked for tagged records
        for (int i = 0; i <= selectedTabIndex; i++) {
            CustomTab tab = (CustomTab) MainACE.getFxmlController().getTabPane().getTabs().get(i);
            AnalysisAction aa = tab.getVizTab().getComputedData().getAnalysisAction();

            // A null tagged-records list means that tab's action tagged nothing, so it is left out
            // of both collections.
            if (aa.getTaggedRecords() != null) {
                taggingAnalysisActions.add(aa);
                taggedRecords.addAll(aa.getTaggedRecords());
            }
        }
    }

    /**
     * The filter descriptions double as keys in setDelimiter(), so renaming a menu constant
     * changes which delimiter is chosen. All filters except CSV accept any file name.
     */
    private void setupFileChooser() {
        FileChooser.ExtensionFilter extFilter = new FileChooser.ExtensionFilter(CSV_FILE_MENU, "*.csv");
        fc.getExtensionFilters().add(extFilter);
        FileChooser.ExtensionFilter extFilterTab = new FileChooser.ExtensionFilter(TAB_FILE_MENU, UNIVERSAL_FILE_EXTENSION);
        fc.getExtensionFilters().add(extFilterTab);
        FileChooser.ExtensionFilter extFilterSemiColon = new FileChooser.ExtensionFilter(SEMI_COLON_FILE_MENU, UNIVERSAL_FILE_EXTENSION);
        fc.getExtensionFilters().add(extFilterSemiColon);
        FileChooser.ExtensionFilter extFilterColon = new FileChooser.ExtensionFilter(COLON_FILE_MENU, UNIVERSAL_FILE_EXTENSION);
        fc.getExtensionFilters().add(extFilterColon);
        FileChooser.ExtensionFilter extFilterSpace = new FileChooser.ExtensionFilter(SPACE_FILE_MENU, UNIVERSAL_FILE_EXTENSION);
        fc.getExtensionFilters().add(extFilterSpace);
        FileChooser.ExtensionFilter extFilterPipe = new FileChooser.ExtensionFilter(PIPE_FILE_MENU, UNIVERSAL_FILE_EXTENSION);
        fc.getExtensionFilters().add(extFilterPipe);
    }

    /**
     * This reads the filter the user chose in the dialog, so it only gives a meaningful answer
     * after showSaveDialog has run. Any description not matched, including the CSV one, falls back
     * to a comma.
     */
    public String setDelimiter() {
        switch (fc.getSelectedExtensionFilter().getDescription()) {
            case TAB_FILE_MENU: setDelimiter("\t"); break;
            case SEMI_COLON_FILE_MENU: setDelimiter(";"); break;
            case COLON_FILE_MENU: setDelimiter(":"); break;
            case SPACE_FILE_MENU: setDelimiter(" "); break;
            case PIPE_FILE_MENU: setDelimiter("|"); break;
            default: setDelimiter(","); break;
        }

        return delimiter;
    }

    /**
     * The two quoted forms are rebuilt with every change so they always match the delimiter. For
     * example, "|" gives quote_delim_quote "|" wrapped in quotes as "\"|\"" and delim_quote "|\"".
     */
    public void setDelimiter(String delimiter) {
        this.delimiter = delimiter;
        quote_delim_quote = "\"" + delimiter + "\"";
        delim_quote = delimiter + "\"";
    }

    /**
     * The output includes every row, and each tagged row gets five more fields per tagging action.
     */
    public void exportTaggedRecords(boolean allFields) {
        exportRecords(allFields, true);
    }

    /**
     * Rows whose position is in taggedRecords are skipped, and no action columns are written.
     */
    public void exportWithoutTaggedRecords(boolean allFields) {
        exportRecords(allFields, false);
    }

    private void exportRecords(boolean allFields, boolean exportTaggedRecords) {
        List<String> columns = new ArrayList<>();
        StringBuilder columnNamesFileOutput = new StringBuilder();

        // Start the dialog in the previously selected directory, if there is one
        if (MainACE.getFxmlController().getSelectedDirectory() != null) {
            fc.setInitialDirectory(MainACE.getFxmlController().getSelectedDirectory());
        }

        // The call blocks until the user confirms or cancels, and it returns null on cancel.
        selectFile = fc.showSaveDialog(MainACE.getScene().getWindow());

        // If the dialog was cancelled
        if (selectFile == null) {
            return;
        }

        // The delimiter must be set before the header is joined below, because the header uses the
        // delimiter field directly.
        setDelimiter();


        // The columns are the keys of the missing-value count maps, so the column order follows
        // those maps' iteration order.
        if (allFields) {
            columns.addAll(computedData.getOriginalCountOfMissingVals().keySet());
        } else {
            columns.addAll(computedData.getDisplayedCountOfMissingVals().keySet());
        }

        // If visualization is a set visualization
        if (MainACE.getFxmlController().getApplicationMode().equals(ComputedData.ApplicationMode.SET_VISUALIZATION)) {
            // In set visualization mode the empty-named entry is dropped and the categorical
            // fields not listed yet are appended, so those columns come last.
            columns.remove("");
            computedData.getCategoricalFields().stream().filter(field -> !columns.contains(field)).forEach(columns::add);
        }

        // Each name is quoted and joined. For example, columns a and b with ";" give "a";"b".
        columnNamesFileOutput.append(columns.stream().map((column) -> QUOTE + column + QUOTE).collect(Collectors.joining(delimiter)));

        // The same column list is passed to the query, so the result-set columns line up with the
        // header just built.
        try (ResultSet resultSet = MainACE.getFxmlController().getQCDB().selectFromTable(MainACE.getFxmlController().getTableName(), columns);
             // Printwriter needs to be closed for file to be saved
             PrintWriter csvWriter = new PrintWriter(selectFile)) {
            int numberOfColumns = resultSet.getMetaData().getColumnCount();

            if (exportTaggedRecords) {
                // Five action columns are added, and only the last two headers are quoted.
                columnNamesFileOutput.append(delimiter).append("Action number")
                        .append(delimiter).append("Action type")
                        .append(delimiter).append("Visualization type")
                        .append(delimiter).append(QUOTE + "Action details" + QUOTE)
                        .append(delimiter).append(QUOTE + "User comment" + QUOTE);
            }

            csvWriter.println(columnNamesFileOutput);

            while (resultSet.next()) {
                // If the row is not to be exported
                if (!exportTaggedRecords && taggedRecords.contains(resultSet.getRow())) {
                    continue;
                }

                StringBuilder row = new StringBuilder();

                // First column
                row.append(QUOTE).append(resultSet.getString(1).replaceAll(QUOTE, "\"\"")).append(QUOTE);

                // Other columns
                for (int i = 2; i < numberOfColumns + 1; i++) {
                    // The loop starts at 2 because the first value was written without a leading
                    // delimiter. Embedded quotes are doubled, so He said "hi" becomes "He said
                    // ""hi""".
                    row.append(delim_quote).append(resultSet.getString(i).replaceAll(QUOTE, "\"\"")).append(QUOTE);
                }

                // With tagged records
                if (exportTaggedRecords) {
                    // If the row is tagged
                    if (taggedRecords.contains(resultSet.getRow())) {
                        // A record may be tagged by several analysis actions
                        for (AnalysisAction aa : taggingAnalysisActions) {
                            // Each matching action adds its own five fields, so a row tagged by
                            // two actions gets ten extra fields.
                            if (aa.getTaggedRecords().contains(resultSet.getRow())) {
                                // Quotes in the free text are doubled, as in the record values
                                // above.
                                row.append(delim_quote).append(aa.getActionNumber())
                                        .append(quote_delim_quote).append(aa.getActionType())
                                        .append(quote_delim_quote).append(aa.getVizType())
                                        .append(quote_delim_quote).append(String.valueOf(aa.getActionDetails()).replaceAll(QUOTE, "\"\""))
                                        .append(quote_delim_quote).append(String.valueOf(aa.getUserComment()).replaceAll(QUOTE, "\"\""))
                                        .append(QUOTE);
                            }
                        }
                    } else {
                        // Empty values for the five action columns
                        row.append(delimiter + delimiter + delimiter + delimiter + delimiter);
                    }
                }

                // println ends the row with the platform line separator.
                csvWriter.println(row);
            }

            // The writer is closed here so the file is complete before logging. The close from
            // try-with-resources afterwards then has no further effect.
            csvWriter.close();

            // File written
            String filePath = selectFile.getPath();
            String fileName = filePath.substring(filePath.lastIndexOf('\\') + 1);
            // The log entry is one comma-separated record: date, time, session, category, action,
            // a description of the two options, and the file name.
            MyUtilities.logUserInteraction(MyUtilities.getCurrentDate() + ","
                    + MyUtilities.getCurrentTime() + "," + MainACE.getSessionID()
                    + "," + "Data" + "," + "Export data" + ", "
                    + (exportTaggedRecords ? "with" : "without") + " tagged records"
                    + (allFields ? " and including all fields," : " but only including remaining fields,")
                    + fileName);
        } catch (Exception ex) {
            // Query, metadata, file and write failures all end here and are shown in a dialog
            // instead of being thrown to the caller.
            MyUtilities.exceptionDialog(ex, false);
        }
    }
}
