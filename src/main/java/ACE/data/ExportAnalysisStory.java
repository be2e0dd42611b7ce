/*
 * Exports the analysis history, meaning one analysis action per visualization tab, to a file in
 * one of three formats. The constructor collects the actions once, and every export method reads
 * that shared list in tab order. The summary CSV writes one fixed-width row per action, and the
 * details CSV writes one row per removed field or combination. The JSON story holds the dataset
 * settings, the actions and the per-tab sort and scale types. Each export picks a file in a save
 * dialog, does nothing if the dialog is cancelled, logs the export once the file is written, and
 * reports any exception in a dialog.
 */
package ACE.data;

import ACE.MainACE;
import ACE.MyUtilities;
import ACE.ui_components.CustomTab;
import ACE.visualization.VisualizationTab;

import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import javafx.scene.control.Tab;
import javafx.stage.FileChooser;

import org.json.JSONArray;
import org.json.JSONObject;

import uk.ralvinex.lida.json.JsonUtils;

public class ExportAnalysisStory {

    /**
     * Holds one action per tab, from the first tab through the tab that was selected when this
     * object was built. Index i holds the action of tab i.
     */
    private List<AnalysisAction> analysisActions = new ArrayList<>();
    /**
     * The two CSV exports share this chooser and its CSV filter. The JSON export builds its own
     * chooser.
     */
    private FileChooser fc = new FileChooser();
    private FileChooser.ExtensionFilter extFilter = new FileChooser.ExtensionFilter("CSV files (*.csv)", "*.csv");
    /**
     * Holds the file from the last save dialog. It is null when the user cancelled.
     */
    private File selectFile = null;
    /**
     * Holds only the dataset's file name, without its directory. It is set again on each CSV
     * export.
     */
    private String datasetFileName = null;

    /**
     * Takes its snapshot of the actions at construction, so tabs added or changed later are not
     * exported.
     */
    public ExportAnalysisStory() {
        getAnalysisActions();
    }

    /**
     * Walks the tabs from index 0 up to and including the selected index; for example, a selected
     * index of 2 yields three actions. Tabs after the selected one are left out. With no selection
     * the index is -1, the loop does not run and the list stays empty. Every tab must be a
     * CustomTab or the cast throws.
     */
    private void getAnalysisActions() {
        int selectedTabIndex = MainACE.getFxmlController().getTabPane().getSelectionModel().getSelectedIndex();

        for (int i = 0; i <= selectedTabIndex; i++) {
            CustomTab tab = (CustomTab) MainACE.getFxmlController().getTabPane().getTabs().get(i);
            AnalysisAction aa = tab.getVizTab().getComputedData().getAnalysisAction();
            analysisActions.add(aa);
        }
    }

    /**
     * Writes one summary row per action, after a row 0 for the initial dataset. Each row keeps the
     * 18 header columns by writing empty fields for the columns its action type does not use.
     */
    public void exportAnalysisStory() {
        fc.getExtensionFilters().add(extFilter);
        //Set to user directory or go to default if cannot access
        if (MainACE.getFxmlController().getSelectedDirectory() != null) {
            fc.setInitialDirectory(MainACE.getFxmlController().getSelectedDirectory());
        }
        // A null result means the dialog was cancelled, and in that case nothing is written or
        // logged.
        selectFile = fc.showSaveDialog(MainACE.getScene().getWindow());
        if (selectFile != null) {
            // The PrintWriter creates the file or truncates an existing one, and
            // try-with-resources closes it even when a row throws.
            try (PrintWriter csvWriter = new PrintWriter(selectFile)) {
                // The header has 18 columns: 1 number, 2 type, 3 viz, 4 total fields, 5 removed, 6
                // remaining, 7 total records, 8 missing, 9 total tagged, 10 tagged, 11 tagged
                // combinations, 12 total hidden, 13 hidden, 14 hidden combinations, 15 unhidden,
                // 16 unhidden combinations, 17 comment, 18 details.
                String header = "Action Number,Action type,Visualization type,Total Fields,Removed Field(s),Remaining Field(s),Total records,Records with missing data,Total tagged record(s),Tagged record(s),Tagged combination(s),Total hidden record(s),Hidden record(s),Hidden combination(s),Unhidden record(s),Unhidden combination(s),User comment,Action details";
                csvWriter.println(header);
                MainACE.getFxmlController().getFilePath();
                // Only the name is kept, so the directory of the dataset is not written into the
                // story.
                File datasetFile = new File(MainACE.getFxmlController().getFilePath());
                datasetFileName = datasetFile.getName();
                //Initial state
                csvWriter.println("0,Initial state,,"
                        + ComputedData.getTotalFields() + ",,"
                        + ComputedData.getTotalFields() + ","
                        + ComputedData.getTotalRecords() + ","
                        + MainACE.getFxmlController().getComputedData().getInitialRecordsWithMissingData() + ",0,,,0,,,,,,\"Dataset filename: " + doubleQuotes(datasetFileName) + "\"");

                // In row 0, column 9 (total tagged) and column 12 (total hidden) are 0, and the
                // removed field column is empty while remaining equals total fields. The dataset
                // name goes in column 18.
                for (int i = 0; i < analysisActions.size(); i++) {
                    AnalysisAction aa = analysisActions.get(i);
                    // Derives the remaining fields from this action's own computed data; for
                    // example, 20 total fields with 3 entries in the removed map gives 17.
                    int currentRemainingFields = ComputedData.getTotalFields() - aa.getComputedData().getRemovedCountOfMissingVals().size();
                    // Holds a running total of tagged records over all actions up to and including
                    // this one. Actions whose tagged records are null add nothing; for example,
                    // tags of 5, null and 3 give totals of 5, 5 and 8.
                    int currentNoOfTaggedRecords = 0;

                    for (int j = 0; j <= i; j++) {
                        if (analysisActions.get(j).getTaggedRecords() != null) 
                            currentNoOfTaggedRecords += analysisActions.get(j).getTaggedRecords().size();
                    }

                    // Subclass checks pick which optional columns are filled. Free text is wrapped
                    // in quotes with its inner quotes doubled, so it stays one field.
                    if (aa instanceof RemoveFields) {
                        // Fills column 5 with the number of removed fields and leaves columns
                        // 10–11 and 13–16 empty. The quoted comment goes in column 17 and the
                        // quoted details in column 18.
                        csvWriter.println(aa.getActionNumber() + ","
                                + aa.getActionType() + ","
                                + aa.getVizType() + ","
                                + ComputedData.getTotalFields() + ","
                                + aa.getRemovedFields().size() + ","
                                + currentRemainingFields + ","
                                + ComputedData.getTotalRecords() + ","
                                + aa.getComputedData().getCurrentRecordsWithMissingData() + ","
                                + currentNoOfTaggedRecords + ",,,"
                                + aa.getComputedData().getHiddenRecords().size() + ",,,,,\""
                                + doubleQuotes(aa.getUserComment()) + "\","
                                + "\"" + doubleQuotes(aa.getActionDetails()) + "\"");
                    } else if (aa instanceof TagCombination) {
                        // Fills columns 10 and 11 with the tagged records and tagged combinations
                        // of this action alone, while column 9 stays cumulative.
                        csvWriter.println(aa.getActionNumber() + ","
                                + aa.getActionType() + ","
                                + aa.getVizType() + ","
                                + ComputedData.getTotalFields() + ",,"
                                + currentRemainingFields + ","
                                + ComputedData.getTotalRecords() + ","
                                + aa.getComputedData().getCurrentRecordsWithMissingData() + ","
                                + currentNoOfTaggedRecords + ","
                                + aa.getTaggedRecords().size() + ","
                                + aa.getTaggedCombinations().size() + ","
                                + aa.getComputedData().getHiddenRecords().size() + ",,,,,\""
                                + doubleQuotes(aa.getUserComment()) + "\","
                                + "\"" + doubleQuotes(aa.getActionDetails()) + "\"");
                    } else if (aa instanceof HideCombinations) {
                        // Column 13 is the sum of the record counts of the hidden combinations,
                        // and column 14 is the number of combinations. The comment column 17 is
                        // left empty and only the details are quoted.
                        csvWriter.println(aa.getActionNumber() + ","
                                + aa.getActionType() + ","
                                + aa.getVizType() + ","
                                + ComputedData.getTotalFields() + ",,"
                                + currentRemainingFields + ","
                                + ComputedData.getTotalRecords() + ","
                                + aa.getComputedData().getCurrentRecordsWithMissingData() + ","
                                + currentNoOfTaggedRecords + ",,,"
                                + aa.getComputedData().getHiddenRecords().size() + ","
                                + aa.getNoOfHiddenRecords() + ","
                                + aa.getHiddenCombinations().size() + ",,,,\""
                                + doubleQuotes(aa.getActionDetails()) + "\"");
                    } else if (aa instanceof UnhideCombinations) {
                        // Columns 13–14 stay empty, and columns 15–16 hold the unhidden record and
                        // combination counts. The comment column is again left empty.
                        csvWriter.println(aa.getActionNumber() + ","
                                + aa.getActionType() + ","
                                + aa.getVizType() + ","
                                + ComputedData.getTotalFields() + ",,"
                                + currentRemainingFields + ","
                                + ComputedData.getTotalRecords() + ","
                                + aa.getComputedData().getCurrentRecordsWithMissingData() + ","
                                + currentNoOfTaggedRecords + ",,,"
                                + aa.getComputedData().getHiddenRecords().size() + ",,,"
                                + aa.getNoOfUnhiddenRecords() + ","
                                + aa.getUnhiddenCombinations().size() + ",,\""
                                + doubleQuotes(aa.getActionDetails()) + "\"");
                    } else if (aa instanceof TagRecords) {
                        // Unlike the tag-combination row, column 11 comes from
                        // getNoOfTaggedCombinations rather than from the size of a map.
                        csvWriter.println(aa.getActionNumber() + ","
                                + aa.getActionType() + ","
                                + aa.getVizType() + ","
                                + ComputedData.getTotalFields() + ",,"
                                + currentRemainingFields + ","
                                + ComputedData.getTotalRecords() + ","
                                + aa.getComputedData().getCurrentRecordsWithMissingData() + ","
                                + currentNoOfTaggedRecords + ","
                                + aa.getTaggedRecords().size() + ","
                                + aa.getNoOfTaggedCombinations() + ","
                                + aa.getComputedData().getHiddenRecords().size() + ",,,,,\""
                                + doubleQuotes(aa.getUserComment()) + "\","
                                + "\"" + doubleQuotes(aa.getActionDetails()) + "\"");
                    } else {
                        // Used for any other action type: only the common columns and the quoted
                        // details in column 18 are filled, and columns 13–17 are empty.
                        csvWriter.println(aa.getActionNumber() + ","
                                + aa.getActionType() + ","
                                + aa.getVizType() + ","
                                + ComputedData.getTotalFields() + ",,"
                                + currentRemainingFields + ","
                                + ComputedData.getTotalRecords() + ","
                                + aa.getComputedData().getCurrentRecordsWithMissingData() + ","
                                + currentNoOfTaggedRecords + ",,,"
                                + aa.getComputedData().getHiddenRecords().size() + ",,,,,,\""
                                + doubleQuotes(aa.getActionDetails()) + "\"");
                    }
                }

                // Closes the writer before logging so the file is complete by the time the export
                // is logged. The later close by try-with-resources has no further effect.
                csvWriter.close();
                // The log line is comma-separated: date, time, session id, the category "Data",
                // the action name, an empty field and the saved file name.
                String fileName = selectFile.getName();
                //Log this action
                MyUtilities.logUserInteraction(MyUtilities.getCurrentDate() + "," + MyUtilities.getCurrentTime() + "," + MainACE.getSessionID()
                        + ",Data,Export analysis story,," + fileName);
            } 
            catch (Exception ex) {
                // Any failure, including one raised by an action getter partway through, lands
                // here. Rows written before the failure stay in the file.
                MyUtilities.exceptionDialog(ex, false);
            }
        }
    }

    /**
     * Writes a four-column CSV with one row per item rather than per action. A remove-fields
     * action gives a row per removed field, and a combination action gives a row per combination.
     * An action whose map is empty therefore produces no row at all.
     */
    public void exportStoryDetails() {
        fc.getExtensionFilters().add(extFilter);
        //Set to user directory or go to default if cannot access
        if (MainACE.getFxmlController().getSelectedDirectory() != null) {
            fc.setInitialDirectory(MainACE.getFxmlController().getSelectedDirectory());
        }
        selectFile = fc.showSaveDialog(MainACE.getScene().getWindow());
        if (selectFile != null) {
            try (PrintWriter csvWriter = new PrintWriter(selectFile)) {
                String header = "Action Number,Action type,Visualization type,Additional details";
                csvWriter.println(header);
                // As in the summary export, only the dataset's file name is written.
                datasetFileName = new File(MainACE.getFxmlController().getFilePath()).getName();
                csvWriter.println("0,Initial state,,\"Dataset filename: " + doubleQuotes(datasetFileName) + "\"");

                for (AnalysisAction aa : analysisActions) {
                    if (aa instanceof RemoveFields) {
                        // Each row names one field and its count of missing values, quoted as a
                        // single column.
                        aa.getRemovedFields().forEach((k, v) -> {
                            csvWriter.println(aa.getActionNumber() + ","
                                    + aa.getActionType() + ","
                                    + aa.getVizType() + ","
                                    + "\"Field name: " + doubleQuotes(k) + " - No. of missing values: " + v + "\"");
                        });
                    } else if (aa instanceof TagCombination) {
                        // For tagged combinations the value is an object, and the row reports how
                        // many row numbers it holds.
                        aa.getTaggedCombinations().forEach((k, v) -> {
                            csvWriter.println(aa.getActionNumber() + ","
                                    + aa.getActionType() + ","
                                    + aa.getVizType() + ","
                                    + "\"Combination name: " + doubleQuotes(k) + " - No. of records: " + v.getRowNumbers().size() + "\"");
                        });
                    } else if (aa instanceof HideCombinations) {
                        // Here the value is already the number of records in the hidden
                        // combination.
                        aa.getHiddenCombinations().forEach((k, v) -> {
                            csvWriter.println(aa.getActionNumber() + ","
                                    + aa.getActionType() + ","
                                    + aa.getVizType() + ","
                                    + "\"Combination name: " + doubleQuotes(k) + " - No. of records: " + v + "\"");
                        });
                    } else if (aa instanceof UnhideCombinations) {
                        aa.getUnhiddenCombinations().forEach((k, v) -> {
                            csvWriter.println(aa.getActionNumber() + ","
                                    + aa.getActionType() + ","
                                    + aa.getVizType() + ","
                                    + "\"Combination name: " + doubleQuotes(k) + " - No. of records: " + v + "\"");
                        });
                    } else if (aa instanceof TagRecords) {
                        // Tag-records actions, and any type not matched above, give a single row
                        // carrying their details text.
                        csvWriter.println(aa.getActionNumber() + ","
                                + aa.getActionType() + ","
                                + aa.getVizType() + ","
                                + "\"" + doubleQuotes(aa.getActionDetails()) + "\"");
                    } else {
                        csvWriter.println(aa.getActionNumber() + ","
                                + aa.getActionType() + ","
                                + aa.getVizType() + ","
                                + "\"" + doubleQuotes(aa.getActionDetails()) + "\"");
                    }
                }

                // Closed before logging, as in the summary export. The log line differs only in
                // the action name.
                csvWriter.close();
                String fileName = selectFile.getName();
                //Log this action
                MyUtilities.logUserInteraction(MyUtilities.getCurrentDate() + "," + MyUtilities.getCurrentTime() + "," + MainACE.getSessionID()
                        + ",Data,Export analysis story details,," + fileName);
            } 
            catch (Exception ex) {
                MyUtilities.exceptionDialog(ex, false);
            }
        }
    }

    /**
     * Doubles the double quotes of a text written inside a quoted field; null is written as "null".
     */
    private static String doubleQuotes(String text) {
        // For example, the text a"b becomes a""b, and the caller wraps it as "a""b", so a CSV
        // reader sees one field holding a"b.
        return String.valueOf(text).replace("\"", "\"\"");
    }

    /**
     * Uses its own chooser with a JSON filter, which shadows the shared CSV chooser fields, and
     * then hands the chosen file to the overload.
     */
    public void exportStoryAsJson() {
        FileChooser fc = new FileChooser();
        FileChooser.ExtensionFilter extFilter = new FileChooser.ExtensionFilter("Json files (*.json)", "*.json");
        fc.getExtensionFilters().add(extFilter);
        //Set to user directory or go to default if cannot access
        if (MainACE.getFxmlController().getSelectedDirectory() != null) {
            fc.setInitialDirectory(MainACE.getFxmlController().getSelectedDirectory());
        }
        selectFile = fc.showSaveDialog(MainACE.getScene().getWindow());
        if (selectFile != null) {
            exportStoryAsJson(selectFile);
        }
    }
    
    /**
     * Builds one JSON object whose keys ImportAnalysisStory reads back: file, delimiter,
     * hasHeaders, ActionCount, Mode, optional CategoricalFields and SelectedFields, Actions,
     * Sorting and Scaling. A null file returns without writing or logging.
     */
    public void exportStoryAsJson(File outputFilename) {
        if (outputFilename == null) {
            return;
        }
        JSONObject exported = new JSONObject();
        try {
            // Stores the bare dataset name when the story is saved in the dataset's directory, and
            // the full path otherwise. For example, a dataset at /d/data.csv with the story saved
            // in /d gives "data.csv".
            if (outputFilename.getParent().equals(new File(MainACE.getFxmlController().getFilePath()).getParent())) {
                exported.put("file", new File(MainACE.getFxmlController().getFilePath()).getName());
            } else {
                exported.put("file", MainACE.getFxmlController().getFilePath());
            }
            // Turns the delimiter character into a one-character string. The importer takes the
            // first character back.
            exported.put("delimiter", MainACE.getFxmlController().getDelimiter() + "");
            exported.put("hasHeaders", MainACE.getFxmlController().getHasHeaders());
            // The importer returns an empty action list when this count is 0, without reading
            // Actions.
            exported.put("ActionCount", analysisActions.size());
            exported.put("Mode", MainACE.getFxmlController().getComputedData().getApplicationMode().toString());
            JSONArray actions = new JSONArray();
            // The field selection is written only when a select-fields action exists.
            if (MainACE.getFxmlController().getComputedData().getSelectFieldsAnalysisAction() != null) {
                final SelectFields analysisAction = MainACE.getFxmlController().getComputedData().getSelectFieldsAnalysisAction();
                exported.put("CategoricalFields", analysisAction.getCategoricalFields());
                exported.put("SelectedFields", analysisAction.getSelectedFields());
            }
            // Each action object carries ActionNumber, ActionType and VizType, plus keys that
            // depend on its type. For fields and combinations only the names (the map keys) are
            // stored, not their counts.
            for (AnalysisAction analysisAction : analysisActions) {
                JSONObject action = new JSONObject();
                action.put("ActionNumber", analysisAction.getActionNumber());
                action.put("ActionType", analysisAction.getActionType());
                action.put("VizType", analysisAction.getVizType());
                if (analysisAction instanceof RemoveFields) {
                    // fields used in this process step
                    JSONArray removedFields = new JSONArray();
                    analysisAction.getRemovedFields().forEach((k, v) -> {
                        removedFields.put(k);
                    });
                    action.put("Fields", removedFields);
                    // Written under "Fields", which the importer reads back as the removed fields.
                    action.put("UserComment", analysisAction.getUserComment());
                } else if (analysisAction instanceof TagCombination) {
                    JSONArray taggedCombinations = new JSONArray();
                    analysisAction.getTaggedCombinations().forEach((k, v) -> {
                        taggedCombinations.put(k);
                    });
                    // Tag, hide and unhide actions all use the key "Combinations". The importer
                    // tells them apart by ActionType.
                    action.put("Combinations", taggedCombinations);
                    action.put("UserComment", analysisAction.getUserComment());
                } else if (analysisAction instanceof HideCombinations) {
                    JSONArray hideCombinations = new JSONArray();
                    analysisAction.getHiddenCombinations().forEach((k, v) -> {
                        hideCombinations.put(k);
                    });
                    action.put("Combinations", hideCombinations);
                    action.put("UserComment", analysisAction.getUserComment());
                } else if (analysisAction instanceof UnhideCombinations) {
                    JSONArray unhideCombinations = new JSONArray();
                    analysisAction.getUnhiddenCombinations().forEach((k, v) -> {
                        unhideCombinations.put(k);
                    });
                    action.put("Combinations", unhideCombinations);
                    action.put("UserComment", analysisAction.getUserComment());
                } else if (analysisAction instanceof TagRecords) {
                    // The tagged categories go under "Fields", which the importer reads through
                    // getTaggedFields.
                    action.put("ActionDetails", analysisAction.getActionDetails());
                    action.put("UserComment", analysisAction.getUserComment());
                    JSONArray taggedRecords = new JSONArray();
                    analysisAction.getTaggedCategories().forEach((k) -> {
                        taggedRecords.put(k);
                    });
                    action.put("Fields", taggedRecords);

                } else if (analysisAction instanceof VizCreation) {
                    // A VizCreation action writes its extra keys according to its viz type string.
                    // Only the types handled below add more than the details.
                    action.put("ActionDetails", analysisAction.getActionDetails());

                    // Entropy and information gain ratio both write Selection. origin_tab is
                    // written as a single value, the first element of its list, and only when it
                    // is present.
                    if (analysisAction.getVizType().equals("Entropy") || analysisAction.getVizType().equals("Information gain ratio")) {
                        JSONArray parameters = new JSONArray();
                        ((VizCreation)analysisAction).getParameters("Selection").forEach((k) -> {
                            parameters.put(k);
                        });
                        action.put("Selection", parameters);
                        if (((VizCreation)analysisAction).getParameters("origin_tab") != null) 
                            action.put("origin_tab", ((VizCreation)analysisAction).getParameters("origin_tab").get(0));

                        // this can be the result of an entropy viz, in which case there are a bunch of other features we should log
                        if (analysisAction.getVizType().equals("Entropy")) {
                            action.put("Field", ((VizCreation)analysisAction).getParameters("Field"));
                            // Precision settings take priority, and date settings are written only
                            // when no precision was recorded.
                            if (((VizCreation)analysisAction).getParameters("precision") != null) {
                                action.put("precision", ((VizCreation)analysisAction).getParameters("precision"));
                                action.put("precision_mode", ((VizCreation)analysisAction).getParameters("precision_mode"));
                            } else if (((VizCreation)analysisAction).getParameters("date_format") != null) {
                                action.put("date_format", ((VizCreation)analysisAction).getParameters("date_format"));
                                action.put("date_aggregation", ((VizCreation)analysisAction).getParameters("date_aggregation"));
                            }

                            // or we may have performed a merge here
                            if (analysisAction instanceof MergeCategories) {
                                MergeCategories merger = (MergeCategories)analysisAction;
                                if (merger.getMergedCategories() != null && !merger.getMergedCategories().isEmpty()) {
                                    action.put("merged_categories", merger.getMergedCategories());
                                }
                            }
                        } else {
                            // Information gain ratio writes its Fields list instead of a single
                            // Field.
                            action.put("Fields", ((VizCreation)analysisAction).getParameters("Fields"));
                        }
                    } else if (analysisAction.getVizType().equals("Itemset heatmap")) {
                        // Support and algorithm are written together, and only when a support
                        // value exists.
                        if (((VizCreation)analysisAction).getParameters("support") != null) {
                            action.put("support", ((VizCreation)analysisAction).getParameters("support"));
                            action.put("algorithm", ((VizCreation)analysisAction).getParameters("algorithm"));
                        }
                    }
                } else {
                    // Any other action type stores only its details text.
                    action.put("ActionDetails", analysisAction.getActionDetails());
                }
                actions.put(action);
            }
            exported.put("Actions", actions);

            // Covers every tab, not only those up to the selected one, so these arrays can be
            // longer than Actions. String concatenation writes a null type as "null", which the
            // importer maps back to null.
            JSONArray sorting = new JSONArray();
            JSONArray scaling = new JSONArray();
            for (Tab tab : MainACE.getFxmlController().getTabPane().getTabs()) {
                CustomTab customTab = (CustomTab)tab;
                VisualizationTab.SortType sortType = customTab.getVizTab().getSortType();
                VisualizationTab.ScaleType scaleType = customTab.getVizTab().getScaleType();
                sorting.put(sortType + "");
                scaling.put(scaleType + "");
            }
            exported.put("Sorting", sorting);
            exported.put("Scaling", scaling);

            JsonUtils.writeJsonToFile(outputFilename.toString(), exported);
            // Unlike the CSV exports, this log line records the full output path.
            MyUtilities.logUserInteraction(MyUtilities.getCurrentDate() + "," + MyUtilities.getCurrentTime() + "," + MainACE.getSessionID()
                    + ",Data,Export analysis story json,," + outputFilename);
        }
        catch (Exception ex) {
            MyUtilities.exceptionDialog(ex, false);
        }
    }

}
