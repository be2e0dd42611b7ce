/*
 * Runs the main window: it loads a delimited file into an in-memory HSQLDB table, computes the
 * combinations of that table into a ComputedData on a background task, and opens chart tabs, each
 * on its own deep copy of that data. The connection, table name, computed data and mode are shared
 * by every step. A computation waits until an import has happened and dataExists has been set
 * true. Loading an analysis story chains the steps through task success handlers: import, then set
 * the story's mode, then compute, then redo each stored action in order, completing a future with
 * the outcome.
 */
package ACE;

import ACE.data.AnalysisAction;
import ACE.data.CSVToDatabase;
import ACE.data.ComputedData;
import ACE.data.DataExport;
import ACE.data.EntropyTableDataModel;
import ACE.data.ExportAnalysisStory;
import ACE.data.ImportAnalysisStory;
import ACE.data.LengthHistogramExtraData;
import ACE.data.MergeCategories;
import ACE.data.MissingCombination;
import ACE.data.QCDatabase;
import ACE.data.VizCreation;
import ACE.interaction.NodeSelectionModel;
import ACE.ui_components.CustomProgressBar;
import ACE.ui_components.CustomTab;
import ACE.visualization.BarChartTab;
import ACE.visualization.CombinationBC;
import ACE.visualization.CombinationCountHistogram;
import ACE.visualization.CombinationEntropy;
import ACE.visualization.CombinationHeatmap;
import ACE.visualization.CombinationInfoGainRatio;
import ACE.visualization.CombinationInteractions;
import ACE.visualization.CombinationLengthHistogram;
import ACE.visualization.FieldInteractions;
import ACE.visualization.HeatmapTab;
import ACE.visualization.ItemSetHeatmap;
import ACE.visualization.TaggingInteractions;
import ACE.visualization.ValueBC;
import ACE.visualization.ValueHistogram;
import ACE.visualization.VisualizationTab;

import java.io.File;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.concurrent.Task;
import javafx.concurrent.Worker;
import javafx.concurrent.WorkerStateEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.chart.XYChart;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.stage.FileChooser;

import org.json.JSONException;

import uk.ralvinex.lida.frequentpatterns.fpgrowth.FrequentPatternAlgorithm;

/**
 * Controller of the main window (fxml/ACE.fxml): imports the data, performs the computation and
 * opens the first visualization of each type. Every chart tab is added to the TabPane held here.
 */
public class FXMLController
{
    /**
     * These two strings are both the items of the mode choice box and the values compared against
     * its selection to map back to a mode, so each one is also the text the mode label shows.
     */
    private static final String MISSING_DATA = "Missing data";
    private static final String PRESENT_DATA = "Present data";

    @FXML
    private TabPane tabPane;
    @FXML
    private Button performComputation;
    @FXML
    private ChoiceBox<String> modeChoice;
    @FXML
    private Label modeLabel;
    @FXML
    private Menu visualizationMenu;
    @FXML
    private Menu exportMenu;

    /**
     * Replaced by each import, which first closes the earlier connection; every query below goes
     * through it.
     */
    private QCDatabase qcdb;
    /**
     * The one table every import writes and every computation and itemset query reads.
     */
    private String tableName = "ACE_DATA";
    private String filePath;
    /**
     * Delimiter and header flag of the latest import, kept for the getters; defaults are a comma
     * and a header row.
     */
    private char delimiter = ',';
    private boolean hasHeaders = true;
    private File selectedDirectory;
    /**
     * Cleared by each import; performComputation returns null, doing nothing, while it is false.
     */
    private boolean dataExists = false;
    /**
     * Null after an import until performComputation succeeds; each new tab works on a deep copy of
     * it, never on it directly.
     */
    private ComputedData computedData;
    /**
     * Missing-data mode until the user or a story changes it through setApplicationMode.
     */
    private ComputedData.ApplicationMode applicationMode = ComputedData.ApplicationMode.MISSING_DATA;

    public TabPane getTabPane()
    {
        return tabPane;
    }

    public QCDatabase getQCDB()
    {
        return qcdb;
    }

    public String getTableName()
    {
        return tableName;
    }

    public String getFilePath()
    {
        return filePath;
    }

    public char getDelimiter()
    {
        return delimiter;
    }

    public boolean getHasHeaders()
    {
        return hasHeaders;
    }

    public File getSelectedDirectory()
    {
        return selectedDirectory;
    }

    public ComputedData getComputedData()
    {
        return computedData;
    }

    public Button getPerformComputation()
    {
        return performComputation;
    }

    public void setDataExists(boolean dataExists)
    {
        this.dataExists = dataExists;
    }

    public ComputedData.ApplicationMode getApplicationMode()
    {
        return applicationMode;
    }

    /**
     * Shows the mode in the window; the missing/present choice is locked while the data holds
     * sets. Called from another thread (the import's), the mode is set at once and shown on the
     * JavaFX thread.
     */
    public void setApplicationMode(ComputedData.ApplicationMode applicationMode)
    {
        // The field is set before the thread check so a caller off the JavaFX thread sees the new
        // mode at once; the posted call then sets it again to the same value and updates the
        // controls.
        this.applicationMode = applicationMode;
        if (!Platform.isFxApplicationThread())
        {
            Platform.runLater(() -> setApplicationMode(applicationMode));
            return;
        }
        // Set visualization cannot be picked from the box, so the box is disabled and keeps its
        // last value, and the label names the mode directly.
        boolean setVisualization = applicationMode == ComputedData.ApplicationMode.SET_VISUALIZATION;
        modeChoice.setDisable(setVisualization);
        if (!setVisualization)
        {
            // For the two other modes the box is moved to match the mode, so the label read from
            // it on the next line agrees.
            modeChoice.setValue(applicationMode == ComputedData.ApplicationMode.PRESENT_DATA ? PRESENT_DATA : MISSING_DATA);
        }
        modeLabel.setText("Mode: " + (setVisualization ? "Set visualization" : modeChoice.getValue()));
    }

    @FXML
    private void initialize()
    {
        // The items are the two mode strings, so the action handler can compare the selection
        // against PRESENT_DATA.
        modeChoice.getItems().addAll(MISSING_DATA, PRESENT_DATA);
        modeChoice.setValue(MISSING_DATA);
        // Anything other than PRESENT_DATA maps to missing-data mode; the box never yields set
        // visualization.
        modeChoice.setOnAction(e -> setApplicationMode(PRESENT_DATA.equals(modeChoice.getValue()) ?
                                                       ComputedData.ApplicationMode.PRESENT_DATA : ComputedData.ApplicationMode.MISSING_DATA));
        // Brings the box and label in line with the default field value at start-up.
        setApplicationMode(applicationMode);
        // The exports read the analysis of the open chart tabs, so they wait for the first one.
        exportMenu.disableProperty().bind(Bindings.isEmpty(tabPane.getTabs()).or(visualizationMenu.disableProperty()));
    }

    //<editor-fold desc="Import and computation">

    @FXML
    private void importData()
    {
        // Opens in the folder of the last imported file, stored under csvPath, or in the home
        // folder; the folder is used only if it still exists as a directory.
        FileChooser fc = new FileChooser();
        fc.setTitle("Import data");
        File csvPath = new File(MainACE.getDynamicProps().getString("csvPath", System.getProperty("user.home")));
        if (csvPath.isDirectory())
        {
            fc.setInitialDirectory(csvPath);
        }
        // A cancelled chooser returns null, and nothing changes.
        File file = fc.showOpenDialog(MainACE.getScene().getWindow());
        if (file == null)
        {
            return;
        }

        // The options dialog asks for the header flag, checked by default, and the delimiter, a
        // comma by default.
        CheckBox headers = new CheckBox("The first row holds the field names");
        headers.setSelected(true);
        ChoiceBox<String> delimiters = new ChoiceBox<>();
        delimiters.getItems().addAll(",", ";", ":", "|", "Tab", "Space");
        delimiters.setValue(",");
        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(10);
        grid.add(headers, 0, 0, 2, 1);
        grid.add(new Label("Delimiter:"), 0, 1);
        grid.add(delimiters, 1, 1);

        Dialog<ButtonType> importOptions = new Dialog<>();
        importOptions.getDialogPane().getScene().getStylesheets().add("/css/ACE.css");
        importOptions.setTitle("Import data");
        importOptions.setHeaderText(file.getName());
        importOptions.getDialogPane().setContent(grid);
        importOptions.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        Optional<ButtonType> response = importOptions.showAndWait();
        // Closing the dialog without a button gives an empty Optional, treated as a cancel.
        if (response.isPresent() && response.get() == ButtonType.OK)
        {
            // "Tab" and "Space" become their characters; every other item is a single-character
            // string whose character is used, so "|" yields '|'.
            char separator = "Tab".equals(delimiters.getValue()) ? '\t' :
                             "Space".equals(delimiters.getValue()) ? ' ' : delimiters.getValue().charAt(0);
            // The task returned by the import is not used here; its own handlers report the
            // outcome.
            importData(file, separator, headers.isSelected());
        }
    }

    /**
     * Starts a fresh analysis on the given file: the earlier tabs (and the start-up teaser tab) go,
     * and the data is loaded into a new in-memory database table.
     */
    public Task<Void> importData(File file, char delimiter, boolean hasHeaders)
    {
        // The parent folder is remembered and saved before the window is cleared, so the next file
        // chooser opens there even if the import fails.
        MainACE.getDynamicProps().setString("csvPath", file.getAbsoluteFile().getParent());
        MainACE.getDynamicProps().save("resources/dynamicProps.properties");

        // Every earlier tab goes, and the visualization menu and compute button are disabled until
        // the new data is ready.
        tabPane.getTabs().clear();
        visualizationMenu.setDisable(true);
        performComputation.setDisable(true);
        // The computation is refused until dataExists is set true again, and no chart can be
        // opened on the old computed data.
        dataExists = false;
        computedData = null;
        this.filePath = file.getAbsolutePath();
        this.delimiter = delimiter;
        this.hasHeaders = hasHeaders;
        // Both the path and its folder are stored as absolute, whatever form the caller passed.
        this.selectedDirectory = file.getAbsoluteFile().getParentFile();

        try
        {
            // The earlier connection is closed before a new one is opened with the same in-memory
            // URL.
            if (qcdb != null)
            {
                qcdb.closeConnection();
            }
            // get_column_name=false makes the column names of the itemset query its aliases.
            qcdb = new QCDatabase("org.hsqldb.jdbc.JDBCDriver", "jdbc:hsqldb:mem:ACE;get_column_name=false");
        }
        catch (Exception e)
        {
            // A failed connection returns null after the window has already been cleared;
            // loadAnalysisStory treats null as a failed load.
            MyUtilities.exceptionDialog(e, false);
            return null;
        }
        // The returned task lets a caller such as loadAnalysisStory wait for the load to finish.
        return new CSVToDatabase(qcdb.getConnection()).loadCSV(filePath, tableName, delimiter, hasHeaders);
    }

    @FXML
    private void handlePerformComputation()
    {
        performComputation();
    }

    /**
     * Computes the combinations of the imported table on a new ComputedData, in the mode shown in
     * the window, and enables the visualization menu once done.
     */
    public Task<Void> performComputation()
    {
        // Null tells the caller that no computation was started; loadAnalysisStory ends the load
        // with false on it.
        if (!dataExists)
        {
            return null;
        }
        Task<Void> task;
        try
        {
            // A new ComputedData for each run, so tabs opened earlier keep the copies they took
            // from the previous one.
            computedData = new ComputedData();
            // The whole table is read, and each mode computes from the same result set.
            ResultSet resultSet = qcdb.selectFromTable(tableName);
            if (applicationMode == ComputedData.ApplicationMode.SET_VISUALIZATION)
            {
                // In set visualization the categorical fields are the columns whose names contain
                // "category@"; for example, "category@colour" is kept and "age" is not.
                computedData.setCategoricalFields(qcdb.getColumnNames(tableName).stream()
                                                      .filter(column -> column.contains("category@"))
                                                      .collect(Collectors.toList()));
                task = computedData.computeSetIntersections(resultSet);
            }
            else if (applicationMode == ComputedData.ApplicationMode.PRESENT_DATA)
            {
                task = computedData.computePresentData(resultSet);
            }
            else
            {
                task = computedData.computeMissingness(resultSet);
            }
        }
        catch (SQLException e)
        {
            MyUtilities.exceptionDialog(e, false);
            return null;
        }

        // The menu stays disabled while the task runs and, if it fails, stays disabled until a
        // later run succeeds.
        visualizationMenu.setDisable(true);
        CustomProgressBar progressBar = new CustomProgressBar();
        // The progress dialog follows the task and is closed by both handlers below.
        progressBar.activateProgressBar(task);
        // Both handlers are set before the thread starts, so neither event can be missed.
        task.setOnSucceeded(event ->
        {
            progressBar.getDialogStage().close();
            visualizationMenu.setDisable(false);
            // The log line has seven comma-separated fields: date, time, session id, "Data",
            // "Perform computation", an empty field, and the mode.
            MyUtilities.logUserInteraction(MyUtilities.getCurrentDate() + "," +
                                           MyUtilities.getCurrentTime() + "," +
                                           MainACE.getSessionID() + "," +
                                           "Data," +
                                           "Perform computation," +
                                           "," +
                                           "Mode: " + computedData.getApplicationMode());
        });
        task.setOnFailed(event ->
        {
            progressBar.getDialogStage().close();
            MyUtilities.exceptionDialog((Exception) task.getException(), false);
        });
        // The task runs on its own thread; it is returned so that a caller can chain steps after
        // it.
        new Thread(task).start();
        return task;
    }

    /**
     * Runs the frequent itemset mining on the given data: over a table of one boolean column per
     * field (true where the value is missing, or present in present-data mode), or over the
     * imported table itself in set visualization.
     */
    public void computeFrequentItemsetAnalysisData(ComputedData computedData, FrequentPatternAlgorithm algorithm, double support)
    {
        try
        {
            // The column order fixes both the select list and the parameter positions set below.
            List<String> columns = qcdb.getColumnNames(tableName);
            String query;
            if (computedData.isSetVisualizationMode())
            {
                // In set visualization the table already holds the item columns, so it is mined as
                // it stands.
                query = "SELECT * FROM " + tableName;
            }
            else
            {
                List<String> flags = new ArrayList<>();
                for (String column : columns)
                {
                    // The name is quoted as an SQL identifier, with any embedded double quote
                    // doubled; a column a"b becomes "a""b".
                    String quoted = "\"" + column.replace("\"", "\"\"") + "\"";
                    // Each column becomes a boolean of the same name; for a column Age in
                    // missing-data mode this is ("Age" = ?) AS "Age", and in present-data mode
                    // ("Age" <> ?) AS "Age".
                    flags.add("(" + quoted + (computedData.isMissingDataMode() ? " = ?" : " <> ?") + ") AS " + quoted);
                }
                query = "SELECT " + String.join(", ", flags) + " FROM " + tableName;
            }
            // The statement is scrollable and read-only, and the mining receives its result set.
            PreparedStatement statement = qcdb.getConnection().prepareStatement(query, ResultSet.TYPE_SCROLL_INSENSITIVE,
                                                                                ResultSet.CONCUR_READ_ONLY);
            if (!computedData.isSetVisualizationMode())
            {
                // JDBC parameters start at 1; there is one per column, in the order of columns,
                // and each compares against the empty string, so a cell holding "" is true in
                // missing-data mode.
                for (int i = 1; i <= columns.size(); i++)
                {
                    statement.setString(i, "");
                }
            }
            computedData.computeFrequentItemset(algorithm, statement.executeQuery(), support);
        }
        catch (SQLException e)
        {
            // An SQL error shows a dialog and returns without mining; the caller still goes on to
            // build its tab.
            MyUtilities.exceptionDialog(e, false);
        }
    }

    //</editor-fold>

    //<editor-fold desc="Visualization menu">

    /**
     * A deep copy of the computed data carrying the "Create visualization" action of the new tab.
     */
    private ComputedData newVisualizationData(String vizType)
    {
        // The new tab's action number is the tab count plus one; with three tabs open, the new
        // action is number 4.
        ComputedData newComputedData = (ComputedData) MyUtilities.deepCloneFBAO(computedData);
        VizCreation vizCreationAction = new VizCreation(tabPane.getTabs().size() + 1, vizType);
        vizCreationAction.setComputedData(newComputedData);
        // The action and the data point to each other, so the tab can reach its creation action
        // through its data.
        newComputedData.setAnalysisAction(vizCreationAction);
        return newComputedData;
    }

    private int getDefaultBins()
    {
        // Used by every histogram opened from the menu or a story; 10 when the setting is absent.
        return MainACE.getAppProperties().getInt("histogramDefaultBins", 10);
    }

    @FXML
    public void openValueBC()
    {
        // Each menu entry opens its chart with a fixed default sort and a linear scale;
        // createStoryVisualization uses the same defaults when a story stores none.
        new ValueBC(newVisualizationData("Value BC"), VisualizationTab.SortType.DATA_SET_ORDER, VisualizationTab.ScaleType.LINEAR);
    }

    @FXML
    public void openValueHistogram()
    {
        new ValueHistogram(newVisualizationData("Value count histogram"), VisualizationTab.SortType.DEFAULT_ORDER,
                           VisualizationTab.ScaleType.LINEAR, getDefaultBins());
    }

    @FXML
    public void openCombinationBC()
    {
        new CombinationBC(newVisualizationData("Combination BC"), VisualizationTab.SortType.COUNT_ORDER, VisualizationTab.ScaleType.LINEAR);
    }

    @FXML
    public void openCombinationCountHistogram()
    {
        new CombinationCountHistogram(newVisualizationData("Comb. count histogram"), VisualizationTab.SortType.DEFAULT_ORDER,
                                      VisualizationTab.ScaleType.LINEAR, getDefaultBins());
    }

    @FXML
    public void openCombinationLengthHistogram()
    {
        new CombinationLengthHistogram(newVisualizationData("Comb. length histogram"), VisualizationTab.SortType.LENGTH_ORDER,
                                       VisualizationTab.ScaleType.LINEAR, getDefaultBins());
    }

    @FXML
    public void openCombinationHeatmap()
    {
        try
        {
            // An OutOfMemoryError while the heatmap is built is swallowed, so no tab opens and no
            // message is shown.
            new CombinationHeatmap(newVisualizationData("Combination heatmap"), VisualizationTab.SortType.COUNT_DATASET_ORDER);
        }
        catch (OutOfMemoryError ignored)
        {
        }
    }

    @FXML
    private void handleItemsetHeatmap()
    {
        ChoiceBox<String> algorithms = new ChoiceBox<>();
        // These names are passed to FrequentPatternAlgorithm.translateSettingStringToClass, which
        // turns them into algorithm classes.
        algorithms.getItems().addAll("FP Growth", "FP Max", "FP Close");
        algorithms.setValue(MainACE.getAppProperties().getString("defaultFrequentItemsetAlgorithm", "FP Growth"));
        // Both defaults come from the application settings, with FP Growth and 0.1 used when they
        // are absent.
        TextField support = new TextField(MainACE.getAppProperties().getString("defaultItemsetSupport", "0.1"));
        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(10);
        grid.add(new Label("Algorithm:"), 0, 0);
        grid.add(algorithms, 1, 0);
        grid.add(new Label("Minimum support (0 to 1):"), 0, 1);
        grid.add(support, 1, 1);

        Dialog<ButtonType> itemsetOptions = new Dialog<>();
        itemsetOptions.getDialogPane().getScene().getStylesheets().add("/css/ACE.css");
        itemsetOptions.setTitle("Itemset heatmap");
        itemsetOptions.setHeaderText(null);
        itemsetOptions.getDialogPane().setContent(grid);
        itemsetOptions.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        Optional<ButtonType> response = itemsetOptions.showAndWait();
        // Only OK with a text that MyUtilities.isNumber accepts goes on; any other text closes the
        // dialog with no tab and no message.
        if (response.isPresent() && response.get() == ButtonType.OK && MyUtilities.isNumber(support.getText()))
        {
            try
            {
                // The chosen algorithm is created through its no-argument constructor; a
                // reflection failure shows a dialog and no tab opens.
                openItemsetHeatmap(FrequentPatternAlgorithm.translateSettingStringToClass(algorithms.getValue()).getDeclaredConstructor().newInstance(),
                                   Double.parseDouble(support.getText()));
            }
            catch (ReflectiveOperationException e)
            {
                MyUtilities.exceptionDialog(e, false);
            }
        }
    }

    public void openItemsetHeatmap(FrequentPatternAlgorithm algorithm, double support)
    {
        ComputedData newComputedData = newVisualizationData("Itemset heatmap");
        VizCreation vizCreationAction = (VizCreation) newComputedData.getAnalysisAction();
        // The support and algorithm are recorded under the keys that createStoryItemsetHeatmap
        // reads, so a replayed story mines with the same settings.
        vizCreationAction.addParameters("support", Double.toString(support));
        vizCreationAction.addParameters("algorithm", algorithm.toString());
        try
        {
            // The mining runs on the calling thread before the heatmap is built from its result.
            computeFrequentItemsetAnalysisData(newComputedData, algorithm, support);
            new ItemSetHeatmap(newComputedData, VisualizationTab.SortType.COUNT_DATASET_ORDER);
        }
        catch (OutOfMemoryError ignored)
        {
        }
    }

    //</editor-fold>

    //<editor-fold desc="Export">

    @FXML
    private void exportTaggedRecordsAllFields()
    {
        // The boolean selects every field of the table (true) or only the fields shown (false);
        // the same holds for the export without tagged records.
        new DataExport().exportTaggedRecords(true);
    }

    @FXML
    private void exportTaggedRecordsDisplayedFields()
    {
        new DataExport().exportTaggedRecords(false);
    }

    @FXML
    private void exportWithoutTaggedRecordsAllFields()
    {
        new DataExport().exportWithoutTaggedRecords(true);
    }

    @FXML
    private void exportWithoutTaggedRecordsDisplayedFields()
    {
        new DataExport().exportWithoutTaggedRecords(false);
    }

    @FXML
    private void exportAnalysisStory()
    {
        // The exports are enabled only while at least one tab is open and the visualization menu
        // is enabled, through the binding made in initialize.
        new ExportAnalysisStory().exportAnalysisStory();
    }

    @FXML
    private void exportStoryDetails()
    {
        new ExportAnalysisStory().exportStoryDetails();
    }

    @FXML
    private void exportStoryAsJson()
    {
        new ExportAnalysisStory().exportStoryAsJson();
    }

    //</editor-fold>

    //<editor-fold desc="Analysis story import">

    private static final String CREATE_VISUALIZATION = "Create visualization";
    /**
     * readAnalysisStory rejects a story holding any action type outside this list;
     * replayStoryActionOnTab has a case for each of them except the creation.
     */
    private static final List<String> STORY_ACTION_TYPES = Arrays.asList(CREATE_VISUALIZATION, "Hide combination(s)",
                                                                         "Unhide combination(s)", "Tag combination(s)",
                                                                         "Remove Field(s)", "Tag record(s)");
    /**
     * The names must match the cases of createStoryVisualization, so every creation accepted by
     * readAnalysisStory has a branch there.
     */
    private static final List<String> STORY_VIZ_TYPES = Arrays.asList("Value BC", "Value count histogram", "Combination BC",
                                                                      "Comb. count histogram", "Comb. length histogram",
                                                                      "Combination heatmap", "Itemset heatmap", "Entropy",
                                                                      "Information gain ratio");
    /**
     * recordStoryParameters copies back to a replayed tab only the parameters under these keys.
     */
    private static final List<String> STORY_VIZ_PARAMETERS = Arrays.asList("Selection", "Field", "Fields", "origin_tab", "precision",
                                                                           "precision_mode", "date_format", "date_aggregation");

    @FXML
    private void handleLoadAnalysisStory()
    {
        FileChooser fc = new FileChooser();
        fc.setTitle("Load analysis story");
        // Only .json files are offered; the chooser opens in the folder of the last imported data
        // file.
        fc.getExtensionFilters().add(new FileChooser.ExtensionFilter("Json files (*.json)", "*.json"));
        File csvPath = new File(MainACE.getDynamicProps().getString("csvPath", System.getProperty("user.home")));
        if (csvPath.isDirectory())
        {
            fc.setInitialDirectory(csvPath);
        }
        File file = fc.showOpenDialog(MainACE.getScene().getWindow());
        if (file != null)
        {
            loadAnalysisStory(file);
        }
    }

    /**
     * Replays a story written by ExportAnalysisStory.exportStoryAsJson: imports the dataset it names
     * (a bare name is beside the story file), computes in its mode once the import is done and then
     * redoes its actions in order. A story that is not readable as one, or whose dataset is missing,
     * ends in an error dialog before anything in the window changes.
     *
     * @return  completes with true once every action is replayed, with false when the load stopped
     *          (error dialog, failed import or computation)
     */
    public CompletableFuture<Boolean> loadAnalysisStory(File storyFile)
    {
        CompletableFuture<Boolean> replayed = new CompletableFuture<>();
        ImportAnalysisStory story;
        try
        {
            // Every check happens before the window is touched, so a rejected story leaves the
            // current analysis as it is.
            story = readAnalysisStory(storyFile);
        }
        catch (IOException e)
        {
            // A read failure shows the exception itself, while a file that parses but is not a
            // story gets a plain message.
            MyUtilities.exceptionDialog(e, false);
            replayed.complete(false);
            return replayed;
        }
        catch (JSONException | IllegalArgumentException e)
        {
            storyErrorDialog(storyFile.getName() + " is not an analysis story.");
            replayed.complete(false);
            return replayed;
        }

        // A relative name resolves against the story's own folder; a story in /data/s.json naming
        // x.csv loads /data/x.csv.
        File dataset = new File(story.getAnalysisFilename());
        if (!dataset.isAbsolute())
        {
            dataset = new File(storyFile.getAbsoluteFile().getParentFile(), story.getAnalysisFilename());
        }
        // The dataset must be an existing regular file before the import clears the window.
        if (!dataset.isFile())
        {
            storyErrorDialog("The dataset of the story was not found: " + dataset.getAbsolutePath());
            replayed.complete(false);
            return replayed;
        }

        MyUtilities.logUserInteraction(MyUtilities.getCurrentDate() + "," + MyUtilities.getCurrentTime() + "," + MainACE.getSessionID()
                                       + ",Data,Load analysis story,," + storyFile.getAbsolutePath());
        // valueOf cannot fail here, because readAnalysisStory has already checked the name.
        ComputedData.ApplicationMode mode = ComputedData.ApplicationMode.valueOf(story.getApplicationMode());
        // The mode is set only after the import succeeds; performComputation then reads it from
        // the field. If dataExists is still false at that point, performComputation returns null
        // and the load ends with false.
        continueAfter(importData(dataset, story.getDelimiter(), story.getHasHeaders()), replayed, () ->
        {
            setApplicationMode(mode);
            continueAfter(performComputation(), replayed, () ->
            {
                // When the replay throws, continueAfter shows the error and completes with false;
                // the tabs opened before the failing action stay open, and the complete(true) call
                // is never reached.
                replayStoryActions(story);
                replayed.complete(true);
            });
        });
        return replayed;
    }

    /**
     * Reads every value the replay needs once, so a file that is not a story fails here (with a
     * JSONException or an IllegalArgumentException) rather than half way through the replay.
     */
    private ImportAnalysisStory readAnalysisStory(File storyFile) throws IOException
    {
        // Any missing field or unknown name throws here, before the window changes;
        // loadAnalysisStory maps these exceptions to its message dialog.
        ImportAnalysisStory story = ImportAnalysisStory.importAnalysisStory(storyFile);
        if (story.getAnalysisFilename() == null || story.getApplicationMode() == null)
        {
            throw new IllegalArgumentException("No dataset or mode");
        }
        // Called only to check the mode name; Enum.valueOf throws IllegalArgumentException for a
        // name that is not a constant.
        ComputedData.ApplicationMode.valueOf(story.getApplicationMode());
        for (int i = 0; i < story.getActionCount(); i++)
        {
            ImportAnalysisStory.ImportedAnalysisAction action = story.getAnalysisAction(i);
            // The check is per action: a null action, an unknown action type, or a creation of an
            // unknown chart type rejects the whole story.
            if (action == null || !STORY_ACTION_TYPES.contains(action.getActionType()) ||
                (CREATE_VISUALIZATION.equals(action.getActionType()) && !STORY_VIZ_TYPES.contains(action.getVizType())))
            {
                // The message counts actions from 1, as the user sees them.
                throw new IllegalArgumentException("Unknown action " + (i + 1));
            }
            // Both are called only to make a bad stored sort or scale fail now; their results are
            // dropped.
            storySortType(story, i);
            storyScaleType(story, i);
        }
        return story;
    }

    private void storyErrorDialog(String message)
    {
        // An error alert with the application's stylesheet that blocks until the user closes it.
        Alert alert = new Alert(Alert.AlertType.ERROR);
        alert.getDialogPane().getScene().getStylesheets().add("/css/ACE.css");
        alert.setTitle("Load analysis story");
        alert.setHeaderText(null);
        alert.setContentText(message);
        alert.showAndWait();
    }

    /**
     * Runs the next step after the task's own success handler; a failed or cancelled task (which
     * reports itself) or an exception in the step ends the load.
     */
    private void continueAfter(Task<Void> task, CompletableFuture<Boolean> replayed, Runnable next)
    {
        // A null task means the step was refused, and the load ends at once with false.
        if (task == null)
        {
            replayed.complete(false);
            return;
        }
        // The task's own success handler is kept and run first, because setOnSucceeded replaces
        // it. For performComputation this closes the progress bar and enables the menu before the
        // next step opens charts.
        EventHandler<WorkerStateEvent> succeeded = task.getOnSucceeded();
        // Task reports its state changes on the JavaFX thread, so this replacement, made during
        // the same JavaFX-thread call that started the task, is in place before the success event
        // is handled.
        task.setOnSucceeded(event ->
        {
            if (succeeded != null)
            {
                succeeded.handle(event);
            }
            try
            {
                // The next step runs on the JavaFX thread inside the success event; any exception
                // it throws shows a dialog and ends the load with false.
                next.run();
            }
            catch (Exception e)
            {
                MyUtilities.exceptionDialog(e, false);
                replayed.complete(false);
            }
        });
        task.stateProperty().addListener((observable, oldState, newState) ->
        {
            // Failure and cancellation are already reported by the task's own handlers; only the
            // future is completed here. Completing a future that is already complete has no
            // effect.
            if (newState == Worker.State.FAILED || newState == Worker.State.CANCELLED)
            {
                replayed.complete(false);
            }
        });
    }

    /**
     * The story holds one action per tab, in tab order. A creation opens its chart from the
     * computed data (or, for the explanations, from its origin tab); every other action acts,
     * through that chart's own handlers and with the stored names selected, on the tab it was taken
     * on (see storyActionTab).
     */
    private void replayStoryActions(ImportAnalysisStory story)
    {
        for (int i = 0; i < story.getActionCount(); i++)
        {
            ImportAnalysisStory.ImportedAnalysisAction action = story.getAnalysisAction(i);
            // The tab count is taken before each action so the check below can tell whether the
            // action opened a tab.
            int tabCount = tabPane.getTabs().size();
            if (CREATE_VISUALIZATION.equals(action.getActionType()))
            {
                createStoryVisualization(action, storySortType(story, i), storyScaleType(story, i));
            }
            else
            {
                replayStoryActionOnTab(action, storyActionTab(action));
            }
            // Every action, the tagging and hiding ones included, must add exactly the tab it made
            // in the recorded analysis; if no tab was added, the replay stops rather than apply
            // later actions to the wrong tabs.
            if (tabPane.getTabs().size() == tabCount)
            {
                throw new IllegalStateException("Action " + (i + 1) + " of the story (" + action.getActionType() + ") opened no tab.");
            }
            // Entropy and information gain ratio tabs are opened by chart handlers, which choose
            // their own sort and details, so the stored sort and parameters are applied to the new
            // last tab afterwards.
            if (CREATE_VISUALIZATION.equals(action.getActionType()) &&
                ("Entropy".equals(action.getVizType()) || "Information gain ratio".equals(action.getVizType())))
            {
                VisualizationTab created = ((CustomTab) tabPane.getTabs().get(tabPane.getTabs().size() - 1)).getVizTab();
                VisualizationTab.SortType sortType = storySortType(story, i);
                // The sort is changed only when it differs, so the chart is not redrawn without
                // need.
                if (sortType != null && sortType != created.getSortType())
                {
                    created.setSortType(sortType);
                }
                recordStoryParameters(action, created.getComputedData().getAnalysisAction());
            }
        }
    }

    private static VisualizationTab.SortType storySortType(ImportAnalysisStory story, int tab)
    {
        // Only the first getVisualizationTabCount actions have a stored sort or scale; with 3
        // stored, action index 3 gets null and the creator falls back to its defaults.
        return tab < story.getVisualizationTabCount() ? story.getTabSorting(tab) : null;
    }

    private static VisualizationTab.ScaleType storyScaleType(ImportAnalysisStory story, int tab)
    {
        return tab < story.getVisualizationTabCount() ? story.getTabScaling(tab) : null;
    }

    private void createStoryVisualization(ImportAnalysisStory.ImportedAnalysisAction action, VisualizationTab.SortType sortType,
                                          VisualizationTab.ScaleType scaleType)
    {
        // A missing scale falls back to linear; the heatmaps take no scale at all.
        VisualizationTab.ScaleType scale = scaleType != null ? scaleType : VisualizationTab.ScaleType.LINEAR;
        try
        {
            // No default case is needed, because readAnalysisStory has already limited the names
            // to STORY_VIZ_TYPES.
            switch (action.getVizType())
            {
                case "Value BC":
                    new ValueBC(newVisualizationData("Value BC"), sortType != null ? sortType : VisualizationTab.SortType.DATA_SET_ORDER, scale);
                    break;
                case "Value count histogram":
                    new ValueHistogram(newVisualizationData("Value count histogram"),
                                       sortType != null ? sortType : VisualizationTab.SortType.DEFAULT_ORDER, scale, getDefaultBins());
                    break;
                case "Combination BC":
                    new CombinationBC(newVisualizationData("Combination BC"), sortType != null ? sortType : VisualizationTab.SortType.COUNT_ORDER, scale);
                    break;
                case "Comb. count histogram":
                    new CombinationCountHistogram(newVisualizationData("Comb. count histogram"),
                                                  sortType != null ? sortType : VisualizationTab.SortType.DEFAULT_ORDER, scale, getDefaultBins());
                    break;
                case "Comb. length histogram":
                    new CombinationLengthHistogram(newVisualizationData("Comb. length histogram"),
                                                   sortType != null ? sortType : VisualizationTab.SortType.LENGTH_ORDER, scale, getDefaultBins());
                    break;
                case "Combination heatmap":
                    new CombinationHeatmap(newVisualizationData("Combination heatmap"),
                                           sortType != null ? sortType : VisualizationTab.SortType.COUNT_DATASET_ORDER);
                    break;
                case "Itemset heatmap":
                    createStoryItemsetHeatmap(action, sortType != null ? sortType : VisualizationTab.SortType.COUNT_DATASET_ORDER);
                    break;
                case "Entropy":
                    createStoryEntropy(action, sortType);
                    break;
                case "Information gain ratio":
                    // The information gain ratio is opened by the origin tab's own handler, after
                    // the stored combinations are selected there, with the stored fields.
                    VisualizationTab origin = storyOriginTab(action);
                    selectStoryItems(origin, action.getParameters("Selection"));
                    storyInteractions(origin, CombinationInteractions.class).classifyCombinationsInfoGain(action.getParameters("Fields"));
                    break;
            }
        }
        catch (OutOfMemoryError ignored)
        {
        }
    }

    /**
     * As openItemsetHeatmap, with the stored support and algorithm (the settings' defaults when not
     * stored) and the stored sort.
     */
    private void createStoryItemsetHeatmap(ImportAnalysisStory.ImportedAnalysisAction action, VisualizationTab.SortType sortType)
    {
        List<String> support = action.getParameters("support");
        List<String> algorithm = action.getParameters("algorithm");
        // The first stored value is used; a stored text that is not a number throws
        // NumberFormatException, which ends the load through continueAfter.
        double minimumSupport = support != null ? Double.parseDouble(support.get(0)) :
                                Double.parseDouble(MainACE.getAppProperties().getString("defaultItemsetSupport", "0.1"));
        String algorithmName = algorithm != null ? algorithm.get(0) :
                               MainACE.getAppProperties().getString("defaultFrequentItemsetAlgorithm", "FP Growth");
        Class<? extends FrequentPatternAlgorithm> algorithmClass = FrequentPatternAlgorithm.translateSettingStringToClass(algorithmName);
        // translateSettingStringToClass gives null for an unknown name, and the replay stops there
        // with a message naming it.
        if (algorithmClass == null)
        {
            throw new IllegalArgumentException("Unknown itemset algorithm: " + algorithmName);
        }
        FrequentPatternAlgorithm frequentPatternAlgorithm;
        try
        {
            frequentPatternAlgorithm = algorithmClass.getDeclaredConstructor().newInstance();
        }
        catch (ReflectiveOperationException e)
        {
            // Wrapped so the error reaches continueAfter's handler, which shows it and ends the
            // load.
            throw new IllegalStateException(e);
        }
        ComputedData newComputedData = newVisualizationData("Itemset heatmap");
        VizCreation vizCreationAction = (VizCreation) newComputedData.getAnalysisAction();
        // The parameters actually used are recorded again, so the replayed tab exports the same
        // settings, defaults included.
        vizCreationAction.addParameters("support", Double.toString(minimumSupport));
        vizCreationAction.addParameters("algorithm", frequentPatternAlgorithm.toString());
        computeFrequentItemsetAnalysisData(newComputedData, frequentPatternAlgorithm, minimumSupport);
        new ItemSetHeatmap(newComputedData, sortType);
    }

    /**
     * From a combination chart the entropy is opened by its handler, with the stored selection,
     * field, precision or date parameters and merged categories. From an explanation tab (Compute
     * entropy on an information gain ratio, or a grouping of categories on an entropy) it explains
     * that tab's combinations again, as those handlers do.
     */
    private void createStoryEntropy(ImportAnalysisStory.ImportedAnalysisAction action, VisualizationTab.SortType sortType)
    {
        // The origin is taken before the new tab opens, so with no usable origin_tab stored it is
        // the tab opened just before.
        VisualizationTab origin = storyOriginTab(action);
        List<String> fieldParameter = action.getParameters("Field");
        // The first stored field is used, or null when none is stored.
        String field = fieldParameter != null && !fieldParameter.isEmpty() ? fieldParameter.get(0) : null;
        HashMap<String, String> parameters = new HashMap<>();
        // Only the first value of each precision and date parameter is passed on; absent keys are
        // left out of the map.
        for (String key : Arrays.asList("precision", "precision_mode", "date_format", "date_aggregation"))
        {
            if (action.getParameters(key) != null && !action.getParameters(key).isEmpty())
            {
                parameters.put(key, action.getParameters(key).get(0));
            }
        }
        // The origin is given by its index position, written as a string.
        parameters.put("origin_tab", origin.getIndexPosition() + "");
        // Null when the story holds no merged categories; only a grouping of categories stores
        // them.
        HashMap<String, String> mergedCategories = action.getParameterMap("merged_categories");

        // A combination chart offers the entropy through its own handler, which opens the tab; the
        // stored selection must be made first, because the handler reads it.
        if (origin.getNodeSelection() instanceof CombinationInteractions)
        {
            selectStoryItems(origin, action.getParameters("Selection"));
            ((CombinationInteractions) origin.getNodeSelection()).classifyCombinationsEntropy(field, parameters, mergedCategories);
            return;
        }
        // Otherwise the origin is an explanation tab, either CombinationEntropy or else
        // CombinationInfoGainRatio, and the combinations currently selected in it are explained
        // again.
        List<MissingCombination> combs = origin instanceof CombinationEntropy ? ((CombinationEntropy) origin).getSelectedCombs() :
                                         ((CombinationInfoGainRatio) origin).getSelectedCombs();
        // The copy is taken from the origin tab's data, not from the controller's computed data,
        // so the origin tab's own changes carry over.
        ComputedData newComputedData = (ComputedData) MyUtilities.deepCloneFBAO(origin.getComputedData());
        // Numbered like newVisualizationData: the tab count plus one.
        VizCreation vizCreationAction = new VizCreation(tabPane.getTabs().size() + 1, "Entropy");
        vizCreationAction.setComputedData(newComputedData);
        // With merged categories, the creation is wrapped as a MergeCategories action, and the
        // data groups the field's categories the same way.
        if (mergedCategories != null)
        {
            vizCreationAction = new MergeCategories(vizCreationAction);
            newComputedData.setMergedCategories(field, mergedCategories);
            ((MergeCategories) vizCreationAction).setMergedCategories(mergedCategories);
        }
        newComputedData.setAnalysisAction(vizCreationAction);
        // Without a stored sort the entropy is sorted by entropy, and it is drawn as a bar chart.
        new CombinationEntropy(newComputedData, combs, field, sortType != null ? sortType : VisualizationTab.SortType.ENTROPY_ORDER,
                               "barChart", parameters);
    }

    /**
     * The handlers given a field (or fields) draw at once, leave the stored parameters off the new
     * tab's action and give it details of their own; the stored ones are put back so that the
     * replayed analysis exports the same story.
     */
    private static void recordStoryParameters(ImportAnalysisStory.ImportedAnalysisAction action, AnalysisAction created)
    {
        // Only a creation action carries a chart type and parameters to restore.
        if (!(created instanceof VizCreation))
        {
            return;
        }
        VizCreation vizCreation = (VizCreation) created;
        if (vizCreation.getVizType() == null)
        {
            vizCreation.setVizType(action.getVizType());
        }
        // Stored details replace those the handler wrote, so the exported story text stays the
        // same.
        if (action.getActionDetails() != null)
        {
            vizCreation.setActionDetails(action.getActionDetails());
        }
        // A stored parameter is added only where the handler set none, so values the handler did
        // set are kept.
        for (String key : STORY_VIZ_PARAMETERS)
        {
            if (vizCreation.getParameters(key) == null && action.getParameters(key) != null)
            {
                vizCreation.addParameters(key, action.getParameters(key));
            }
        }
    }

    /**
     * The stored origin tab of an explanation, or the tab before it when none (or none that exists)
     * is stored.
     */
    private VisualizationTab storyOriginTab(ImportAnalysisStory.ImportedAnalysisAction action)
    {
        // The default is the last tab present when called, which is the tab before the one about
        // to open.
        int origin = tabPane.getTabs().size() - 1;
        String storedOrigin = action.getString("origin_tab");
        // A stored value is used only when it is an integer and a current tab index; with 3 tabs,
        // "1" selects index 1, while "5" or "x" falls back to index 2.
        if (storedOrigin != null && MyUtilities.isInteger(storedOrigin) && Integer.parseInt(storedOrigin) >= 0 &&
            Integer.parseInt(storedOrigin) < tabPane.getTabs().size())
        {
            origin = Integer.parseInt(storedOrigin);
        }
        return ((CustomTab) tabPane.getTabs().get(origin)).getVizTab();
    }

    /**
     * The handlers number an action one past the action of the tab it is taken on, so that tab is
     * the latest one whose action number is one less and whose chart is of the action's type; the
     * last tab when none is.
     */
    private VisualizationTab storyActionTab(ImportAnalysisStory.ImportedAnalysisAction action)
    {
        // The search runs from the newest tab, so the latest match wins; for action 5 on a
        // Combination BC, it finds the newest Combination BC tab whose action is number 4.
        for (int tab = tabPane.getTabs().size() - 1; tab >= 0; tab--)
        {
            VisualizationTab vizTab = ((CustomTab) tabPane.getTabs().get(tab)).getVizTab();
            if (vizTab.getComputedData().getAnalysisAction().getActionNumber() == action.getActionNumber() - 1 &&
                vizTab.getVizType().equals(action.getVizType()))
            {
                return vizTab;
            }
        }
        // With no match the action goes to the last tab; storyInteractions then stops the replay
        // if that tab lacks the needed handler.
        return ((CustomTab) tabPane.getTabs().get(tabPane.getTabs().size() - 1)).getVizTab();
    }

    private void replayStoryActionOnTab(ImportAnalysisStory.ImportedAnalysisAction action, VisualizationTab tab)
    {
        // A missing comment is passed on as an empty string.
        String userComment = action.getUserComment() != null ? action.getUserComment() : "";
        switch (action.getActionType())
        {
            case "Hide combination(s)":
                // The stored combinations are selected and then hidden; the true argument picks
                // the selected ones, matching the recorded action.
                selectStoryItems(tab, action.getHideCombinations());
                storyInteractions(tab, CombinationInteractions.class).hideSelectedOrUnselectedCombs(true);
                break;
            case "Unhide combination(s)":
                // Unhiding always shows every hidden combination of the tab.
                tab.unhideCombinations(histogramBins(tab));
                break;
            case "Tag combination(s)":
                // Tagged combinations are stored under "Combinations"; the selected ones are
                // removed together with the comment.
                selectStoryItems(tab, action.getJsonArrayAsStrings("Combinations"));
                storyInteractions(tab, CombinationInteractions.class).removeSelectedOrUnselectedCombs(true, userComment);
                break;
            case "Remove Field(s)":
                // The stored fields are selected on the chart and removed through the field
                // handler.
                selectStoryItems(tab, action.getRemovedFields());
                storyInteractions(tab, FieldInteractions.class).removeFields(true, userComment);
                break;
            case "Tag record(s)":
                // Tagged records are replayed by tagging the stored categories of the chart.
                tagStoryCategories(tab, action.getTaggedFields(), userComment);
                break;
        }
    }

    /**
     * An entropy shown as a table (as after a tagging from its table) tags the rows selected in
     * that table; one shown as a chart tags through its chart's handler.
     */
    private static void tagStoryCategories(VisualizationTab tab, List<String> categories, String userComment)
    {
        // An entropy tab showing a table has a TableView in its pane, found by its style class;
        // the tagging must then go through the table's selection, not the chart's.
        if (tab instanceof CombinationEntropy && tab.getPane().lookup(".table-view") instanceof TableView)
        {
            TableView<?> table = (TableView<?>) tab.getPane().lookup(".table-view");
            // Earlier selections are cleared, so only the stored categories end up tagged.
            table.getSelectionModel().clearSelection();
            for (int row = 0; row < table.getItems().size(); row++)
            {
                // Rows are matched by their category name; each row item is an
                // EntropyTableDataModel.
                if (categories.contains(((EntropyTableDataModel) table.getItems().get(row)).getCategory()))
                {
                    table.getSelectionModel().select(row);
                }
            }
            ((CombinationEntropy) tab).tagSelectedNotSelectedCategories(true, userComment);
            return;
        }
        // For a chart, the bars are selected and the tagging handler of the chart tags them.
        selectStoryItems(tab, categories);
        storyInteractions(tab, TaggingInteractions.class).tagSelectedNotSelectedCategories(true, userComment);
    }

    private static <T> T storyInteractions(VisualizationTab tab, Class<T> interactions)
    {
        // The tab's node selection must be the handler type the action needs; otherwise the replay
        // stops with the tab's id and chart type.
        if (!interactions.isInstance(tab.getNodeSelection()))
        {
            throw new IllegalStateException("Tab " + tab.getTab().getId() + " (" + tab.getVizType() + ") does not offer this action.");
        }
        return interactions.cast(tab.getNodeSelection());
    }

    /**
     * Selects, as a mouse drag would, the chart items holding any of the names: a bar by its name,
     * a histogram bin by the names it groups, a heatmap cell by its row's combination.
     */
    @SuppressWarnings("unchecked")
    private static void selectStoryItems(VisualizationTab tab, Collection<String> names)
    {
        NodeSelectionModel selectionModel = tab.getNodeSelection().getSelectionModel();
        // The selection is always cleared first; with null names the tab is left with nothing
        // selected.
        selectionModel.clear();
        if (names == null)
        {
            return;
        }
        // A heatmap tab gives its series directly; every other tab is treated as a BarChartTab.
        List<? extends XYChart.Data<String, ?>> items = tab instanceof HeatmapTab ? ((HeatmapTab) tab).getDataSeries().getData() :
                                                        ((BarChartTab) tab).getDataSeries().getData();
        for (XYChart.Data<String, ?> item : items)
        {
            List<String> itemNames;
            if (tab instanceof HeatmapTab)
            {
                // A heatmap row's y value is its combination, so a cell is selected when its row's
                // combination is named.
                itemNames = Collections.singletonList((String) item.getYValue());
            }
            else if (item.getExtraValue() instanceof LengthHistogramExtraData)
            {
                // A length histogram bin carries the names of the combinations it groups.
                itemNames = ((LengthHistogramExtraData) item.getExtraValue()).getCombNames();
            }
            else if (item.getExtraValue() instanceof List)
            {
                // Other histogram bins carry their grouped names as a list in the extra value.
                itemNames = (List<String>) item.getExtraValue();
            }
            else
            {
                // A plain bar is matched by its x value, its own name.
                itemNames = Collections.singletonList(item.getXValue());
            }
            // Only items with a drawn node can be selected, and any overlap counts: a bin grouping
            // [A, B] is selected for the names [B].
            if (item.getNode() != null && !Collections.disjoint(itemNames, names))
            {
                // The node carries its data item as user data when it is added to the selection,
                // as it does after a mouse drag.
                item.getNode().setUserData(item);
                selectionModel.add(item.getNode());
            }
        }
    }

    private static Integer histogramBins(VisualizationTab tab)
    {
        // Each of the three histogram types reports its current bin count; any other chart gives
        // null.
        if (tab instanceof ValueHistogram)
        {
            return ((ValueHistogram) tab).getNoOfBins();
        }
        if (tab instanceof CombinationCountHistogram)
        {
            return ((CombinationCountHistogram) tab).getNoOfBins();
        }
        if (tab instanceof CombinationLengthHistogram)
        {
            return ((CombinationLengthHistogram) tab).getNoOfBins();
        }
        return null;
    }

    //</editor-fold>
}
