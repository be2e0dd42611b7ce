/*
 * Drives the real main window through the typical steps of an analysis: importing files, detecting
 * the mode and counting values in each mode. It also opens every chart from the menu, closes a tab
 * by its close button, exports data and analysis stories, and recovers from an out-of-memory
 * failure. Most tests import the twelve-record fixture, whose counts are traced next to its
 * definition, and read the results through the controller or the chart data. Data exports go
 * through the desktop's save dialog, which is driven by java.awt.Robot key presses because JavaFX
 * cannot reach it.
 */
package ACE;

import ACE.data.ComputedData;
import ACE.data.DataExport;
import ACE.data.ExportAnalysisStory;
import ACE.interaction.NodeSelectionBarChartCombs;
import ACE.ui_components.CustomTab;
import ACE.visualization.BarChartTab;
import ACE.visualization.HeatmapTab;
import ACE.visualization.VisualizationTab;

import java.awt.Robot;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.text.Text;
import javafx.stage.Window;

import de.siegmar.fastcsv.reader.CsvReader;
import de.siegmar.fastcsv.reader.CsvRow;

import it.unimi.dsi.fastutil.ints.IntArrayList;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import uk.ralvinex.lida.frequentpatterns.fpgrowth.AlgoFPGrowth;
import uk.ralvinex.lida.frequentpatterns.fpgrowth.FrequentPatternAlgorithm;
import uk.ralvinex.lida.frequentpatterns.fpgrowth.Itemsets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Because the window is shared, each test imports its own file before it checks anything.
 */
class MainWindowTest extends AppTestBase
{
    /**
     * Twelve records, four fields; B, C and D have empty values and one "NA".
     */
    static File twelveRecords() throws Exception
    {
        // Records 4, 7 and 11 are complete, and the NA in record 5 counts as missing. That gives
        // B, C and D 6, 4 and 5 missing values, nine records with gaps and seven combinations: [B]
        // 2, [B, D] 2 (records 2 and 5), and one each for [C], [C, D], [B, C], [D] and [B, C, D].
        return writeCsv("twelve.csv", "A,B,C,D", "1,,x,y", "2,,x,", "3,q,,y", "4,q,x,y", "5,,x,NA", "6,q,,",
                        "7,q,x,y", "8,,,y", "9,q,x,", "10,,x,y", "11,q,x,y", "12,,,");
    }

    static VisualizationTab selectedChart() throws Exception
    {
        // Opening a chart selects its new tab, so this returns the chart just opened.
        return onFx(() -> ((CustomTab) controller.getTabPane().getSelectionModel().getSelectedItem()).getVizTab());
    }

    static Map<String, Number> barData(VisualizationTab chart)
    {
        // Copied into a map keyed by bar name so that assertions can compare against Map.of
        // whatever the bar order.
        Map<String, Number> data = new TreeMap<>();
        ((BarChartTab) chart).getDataSeries().getData().forEach(d -> data.put(d.getXValue(), d.getYValue()));
        return data;
    }

    @Test
    void startExtractsTheResourcesAndLogsTheSession() throws Exception
    {
        // Paths are relative to the working directory, where the program unpacks these files at
        // start.
        for (String name : Arrays.asList("ACE_Teaser.jpg", "ACE_Tutorial.pdf", "ACEConfig.properties", "dynamicProps.properties"))
        {
            assertTrue(new File("resources", name).exists(), name);
        }
        List<String> log = Files.readAllLines(new File("log/userInteractionLog.csv").toPath());
        assertTrue(log.get(0).startsWith("Data,Time,Session ID,Event"));
        // The session's first line ends with its own session id, so this only matches the current
        // run.
        assertTrue(log.stream().anyMatch(l -> l.endsWith(MainACE.getSessionID() + ",Application,Session begins")));
        assertEquals("ACE", stage.getTitle());
        assertTrue(stage.isMaximized());
        assertEquals(Arrays.asList("ACE"), tabsAtStart, "the teaser tab");
    }

    @Test
    void importCountsTheDataAndWarnsOfRowsOfAnotherWidth() throws Exception
    {
        // The header row is not a record, so the file's 13 lines give 12 records.
        String summary = importFile(twelveRecords(), ',', true);
        assertTrue(summary.contains("Number of fields: 4") && summary.contains("Number of records: 12"), summary);
        assertNotEquals(ComputedData.ApplicationMode.SET_VISUALIZATION, controller.getApplicationMode());
        // Tabs from earlier tests are gone after the import.
        assertTrue(controller.getTabPane().getTabs().isEmpty(), "a new import starts a fresh analysis");
        assertFalse(controller.getPerformComputation().isDisabled());

        // The row "3" has one column while the header has two.
        summary = importFile(writeCsv("uneven.csv", "A,B", "1,2", "3", "4,5"), ',', true);
        assertTrue(summary.startsWith("WARNING: 1 row had a different amount of columns"), summary);
        // Only the two full rows are counted; the short row is left out.
        assertEquals(2, ComputedData.getTotalRecords());
    }

    @Test
    void aFirstRowWithoutHeadersMapsItsMissingValues() throws Exception
    {
        // Without headers the columns are named Column1 and Column2, and the first row is data, so
        // its NA joins the empty value and Column2 counts 2.
        importFile(writeCsv("noheader.csv", "1,NA", "2,", "3,x"), ',', false);
        waitFor(onFx(() -> controller.performComputation()));
        assertEquals(Map.of("Column1", 0, "Column2", 2), controller.getComputedData().getOriginalCountOfMissingVals());
    }

    @Test
    void anEmptyFileFailsTheImport() throws Exception
    {
        // No summary follows a failed import, so importFile cannot be used and the failure dialog
        // is read directly.
        onFx(() -> controller.importData(writeCsv("empty.csv"), ',', true));
        DialogPane failure = waitForDialog();
        assertEquals("The data was not imported correctly.", failure.getContentText());
        onFx(() -> failure.getScene().getWindow().hide());
        // The failure handler goes on once its dialog is closed: it resets the totals and closes
        // the database.
        waitUntil(() -> controller.getQCDB().getConnection().isClosed());
        // Once the database has closed, the totals are back to zero and computation is switched
        // off.
        assertEquals(0, ComputedData.getTotalRecords());
        assertTrue(controller.getPerformComputation().isDisabled());
        // With nothing imported, performComputation returns no task.
        assertNull(onFx(() -> controller.performComputation()));
    }

    @Test
    void setVisualizationIsDetectedAndComputesTheIntersections() throws Exception
    {
        // The mode is taken from the import, which is why the expected mode is passed and
        // importAndCompute sets nothing.
        importAndCompute(writeCsv("sets.csv", "ID,category@X,category@Y", "a,true,false", "b,true,true", "c,false,false", "d,true,false"),
                         ComputedData.ApplicationMode.SET_VISUALIZATION);
        assertEquals(ComputedData.ApplicationMode.SET_VISUALIZATION, controller.getApplicationMode());
        ComputedData data = controller.getComputedData();
        // The ID column is not listed among the categorical fields.
        assertEquals(Arrays.asList("category@X", "category@Y"), data.getCategoricalFields());
        // [category@X] is X alone (records a and d), the pair is record b, and [] is record c,
        // which belongs to no set.
        assertEquals(2, data.getDisplayedMissingCombs().get("[category@X]").getRowNumbers().size());
        assertEquals(1, data.getDisplayedMissingCombs().get("[category@X, category@Y]").getRowNumbers().size());
        assertEquals(1, data.getDisplayedMissingCombs().get("[]").getRowNumbers().size());
    }

    @Test
    void eachComputationModeCountsItsValues() throws Exception
    {
        importAndCompute(twelveRecords(), ComputedData.ApplicationMode.MISSING_DATA);
        ComputedData missing = controller.getComputedData();
        assertEquals(Map.of("A", 0, "B", 6, "C", 4, "D", 5), missing.getOriginalCountOfMissingVals());
        assertEquals(9, missing.getInitialRecordsWithMissingData());
        assertEquals(2, missing.getDisplayedMissingCombs().get("[B, D]").getRowNumbers().size());

        // Recomputes the same import in the other mode, without importing again.
        onFx(() -> controller.setApplicationMode(ComputedData.ApplicationMode.PRESENT_DATA));
        waitFor(onFx(() -> controller.performComputation()));
        ComputedData present = controller.getComputedData();
        // In present mode the same map holds present counts: A 12, B 12-6=6, C 12-4=8, D 12-5=7,
        // with NA still counted as missing.
        assertEquals(Map.of("A", 12, "B", 6, "C", 8, "D", 7), present.getOriginalCountOfMissingVals());
        // Only the complete records 4, 7 and 11 have all four fields present.
        assertEquals(3, present.getDisplayedMissingCombs().get("[A, B, C, D]").getRowNumbers().size());
        assertEquals(ComputedData.ApplicationMode.PRESENT_DATA, present.getApplicationMode());
    }

    @Test
    void anImportShowsTheModeItResetsTo() throws Exception
    {
        importAndCompute(twelveRecords(), ComputedData.ApplicationMode.PRESENT_DATA);
        // A set file switches the mode to set visualization before the fixture is imported again.
        importFile(writeCsv("sets.csv", "ID,category@X,category@Y", "a,true,false"), ',', true);
        importFile(twelveRecords(), ',', true);
        Label mode = (Label) stage.getScene().lookup("#modeLabel");
        // The label is read through its Text node and awaited, since the check waits until its
        // text reads the missing-data mode.
        waitUntil(() -> ((Text) mode.lookup(".text")).getText().equals("Mode: Missing data"));
        assertEquals("Missing data", onFx(() -> ((ChoiceBox<?>) stage.getScene().lookup("#modeChoice")).getValue()));
        assertEquals(ComputedData.ApplicationMode.MISSING_DATA, controller.getApplicationMode());
    }

    @Test
    void eachChartOpensFromTheMenuWithTheComputedCounts() throws Exception
    {
        importAndCompute(twelveRecords(), ComputedData.ApplicationMode.MISSING_DATA);

        // The first chart after a computation gets tab id 1a and action number 1.
        onFx(() -> controller.openValueBC());
        assertEquals(Map.of("A", 0, "B", 6, "C", 4, "D", 5), barData(selectedChart()));
        assertEquals("1a", selectedChart().getTab().getId());
        assertEquals(1, selectedChart().getComputedData().getAnalysisAction().getActionNumber());

        onFx(() -> controller.openCombinationBC());
        // The seven missing combinations of the fixture with their record counts.
        assertEquals(Map.of("[B]", 2, "[B, D]", 2, "[C]", 1, "[C, D]", 1, "[B, C]", 1, "[D]", 1, "[B, C, D]", 1),
                     barData(selectedChart()));
        assertEquals("Combination BC", selectedChart().getComputedData().getAnalysisAction().getVizType());

        // Every field falls into some bar, so the bar heights add up to the four fields.
        onFx(() -> controller.openValueHistogram());
        // Fields by their number of missing values: one field each with 0, 4, 5 and 6.
        assertEquals(4, barData(selectedChart()).values().stream().mapToInt(Number::intValue).sum());

        // The bar heights add up to the seven combinations: five with one record plus two with
        // two.
        onFx(() -> controller.openCombinationCountHistogram());
        // Combinations by their count: five with one record, two with two.
        assertEquals(7, barData(selectedChart()).values().stream().mapToInt(Number::intValue).sum());

        onFx(() -> controller.openCombinationLengthHistogram());
        // [B], [C] and [D] have length 1; [B, D], [C, D] and [B, C] have length 2; [B, C, D] has
        // length 3.
        assertEquals(Map.of("1", 3, "2", 3, "3", 1), barData(selectedChart()));

        onFx(() -> controller.openCombinationHeatmap());
        HeatmapTab heatmap = (HeatmapTab) selectedChart();
        Map<String, Integer> cellsPerRow = new LinkedHashMap<>();
        // Counts cells per heatmap row, which is keyed by combination name.
        heatmap.getDataSeries().getData().forEach(d -> cellsPerRow.merge(d.getYValue(), 1, Integer::sum));
        assertEquals(7, cellsPerRow.size());
        // Three cells, the length of that combination.
        assertEquals(3, cellsPerRow.get("[B, C, D]"));

        // Six charts have opened since the import cleared the tabs.
        assertEquals(6, controller.getTabPane().getTabs().size());
        // Each new chart gets the next letter: 1a to 1f.
        assertEquals("1f", selectedChart().getTab().getId(), "charts of unchanged data share the tab number");
    }

    @Test
    void aTabsCloseButtonClosesThatTabAlone() throws Exception
    {
        importAndCompute(twelveRecords(), ComputedData.ApplicationMode.MISSING_DATA);
        onFx(() -> controller.openValueBC());
        onFx(() -> controller.openCombinationBC());
        onFx(() -> controller.openValueHistogram());
        // The middle tab's close button is pressed while the last tab is selected.
        onFx(() ->
        {
            // Tab headers and their close buttons only exist for lookup after CSS has been
            // applied.
            stage.getScene().getRoot().applyCss();
            // A header node carries the id of its tab, so 1b is the second chart's header.
            Node header = controller.getTabPane().lookupAll(".tab").stream().filter(h -> "1b".equals(h.getId())).findFirst().get();
            // A primary press on the close button is enough for it to close its tab.
            Event.fireEvent(header.lookup(".tab-close-button"), new MouseEvent(MouseEvent.MOUSE_PRESSED, 0, 0, 0, 0, MouseButton.PRIMARY, 1,
                                                                              false, false, false, false, true, false, false, false, false, false, null));
        });
        assertEquals(Arrays.asList("1a", "1c"), onFx(() -> controller.getTabPane().getTabs().stream().map(Tab::getId).collect(Collectors.toList())));
    }

    /**
     * Runs the data export and saves it under that name: the save dialog is the desktop's own,
     * centred on the window and opened in the folder of the data, so the file name is typed there,
     * again until it is saved. A window left open would keep the keyboard.
     */
    private static List<String> exportData(Runnable dataExport, String name) throws Exception
    {
        // The list is copied because hiding windows changes it.
        onFx(() -> new ArrayList<>(Window.getWindows()).stream().filter(window -> window != stage).forEach(Window::hide));
        File export = new File("target/test-data", name).getAbsoluteFile();
        // A file left from an earlier run would end the loop at once.
        export.delete();
        Robot robot = new Robot();
        robot.setAutoDelay(20);
        // The mouse is put on the window's centre before the export starts.
        robot.mouseMove((int) (stage.getX() + stage.getWidth() / 2), (int) (stage.getY() + stage.getHeight() / 2));
        // Posted rather than awaited, because the export does not return while its save dialog is
        // open.
        Platform.runLater(dataExport);
        // Up to ten rounds, stopping once the file exists.
        for (int attempt = 0; attempt < 10 && !export.isFile(); attempt++)
        {
            Thread.sleep(1000);
            // Ctrl+A selects the name already in the field so the typed name replaces it; only the
            // name is typed, because the dialog opens in the folder the file belongs in.
            robot.keyPress(KeyEvent.VK_CONTROL);
            robot.keyPress(KeyEvent.VK_A);
            robot.keyRelease(KeyEvent.VK_A);
            robot.keyRelease(KeyEvent.VK_CONTROL);
            for (char c : export.getName().toCharArray())
            {
                robot.keyPress(KeyEvent.getExtendedKeyCodeForChar(c));
                robot.keyRelease(KeyEvent.getExtendedKeyCodeForChar(c));
            }
            robot.delay(500);
            robot.keyPress(KeyEvent.VK_ENTER);
            robot.keyRelease(KeyEvent.VK_ENTER);
            Thread.sleep(1000);
        }
        // If no round saved the file, reading it throws.
        return Files.readAllLines(export.toPath());
    }

    @Test
    void theSetDataIsExportedWithEachSetOnce() throws Exception
    {
        importAndCompute(writeCsv("setexport.csv", "id,category@Alpha,category@Beta", "a,true,false", "b,false,true"),
                         ComputedData.ApplicationMode.SET_VISUALIZATION);
        onFx(() -> controller.openValueBC());
        // The header fields are quoted, hence the quotes in the expected name.
        List<String> header = Arrays.asList(exportData(() -> new DataExport().exportTaggedRecords(true), "setexported.csv").get(0).split(","));
        // The set column appears once in the header.
        assertEquals(1, Collections.frequency(header, "\"category@Alpha\""), header.toString());
    }

    @Test
    void aQuoteInTheTagCommentStaysInItsColumn() throws Exception
    {
        importAndCompute(twelveRecords(), ComputedData.ApplicationMode.MISSING_DATA);
        onFx(() -> controller.openCombinationBC());
        BarChartTab chart = (BarChartTab) selectedChart();
        onFx(() ->
        {
            // The bar is selected the same way AnalysisStoryTest.select does it.
            chart.getDataSeries().getData().stream().filter(bar -> bar.getXValue().equals("[B, D]")).forEach(bar ->
            {
                bar.getNode().setUserData(bar);
                chart.getNodeSelection().getSelectionModel().add(bar.getNode());
            });
            ((NodeSelectionBarChartCombs) chart.getNodeSelection()).removeSelectedOrUnselectedCombs(true, "the \"B\" gaps, odd");
        });
        List<String> lines = exportData(() -> new DataExport().exportTaggedRecords(true), "quoted.csv");
        // Record 2 lacks B and D: its four values, then the five values of the tagging action.
        CsvRow record = new CsvReader().parse(new StringReader(lines.get(2))).nextRow();
        assertEquals(9, record.getFieldCount(), lines.get(2));
        // Field 8, the last of the nine, is the comment, back in one piece.
        assertEquals("the \"B\" gaps, odd", record.getField(8));
    }

    @Test
    void itemsetsAreComputedAgainAfterRunningOutOfMemory() throws Exception
    {
        importAndCompute(twelveRecords(), ComputedData.ApplicationMode.MISSING_DATA);
        // The heatmap is opened first to get its ComputedData, which both runs below reuse.
        onFx(() -> controller.openItemsetHeatmap(new AlgoFPGrowth(), 0.2));
        ComputedData data = selectedChart().getComputedData();
        // Any run of this algorithm throws OutOfMemoryError.
        FrequentPatternAlgorithm outOfMemory = new AlgoFPGrowth()
        {
            @Override
            public Itemsets run(ArrayList<IntArrayList> input, double minimumSupport)
            {
                throw new OutOfMemoryError();
            }
        };
        // onFx returns the error wrapped in the ExecutionException of its FutureTask.
        ExecutionException failed = assertThrows(ExecutionException.class,
                                                 () -> onFx(() -> controller.computeFrequentItemsetAnalysisData(data, outOfMemory, 0.2)));
        assertTrue(failed.getCause() instanceof OutOfMemoryError);
        // The same data object is computed again with a working algorithm after the failed run.
        onFx(() -> controller.computeFrequentItemsetAnalysisData(data, new AlgoFPGrowth(), 0.2));
        // Records 2, 5 and 12 lack both B and D, so the support is 3.
        assertEquals(3, data.getDisplayedFrequentItemSets().get("[B, D]").getAbsoluteSupport());
    }

    @Test
    void theStoryIsExportedAsJson() throws Exception
    {
        // Absolute, so the story is written into the same folder as the data.
        File dataFile = twelveRecords().getAbsoluteFile();
        importAndCompute(dataFile, ComputedData.ApplicationMode.MISSING_DATA);
        onFx(() -> controller.openValueBC());
        onFx(() -> controller.openCombinationBC());
        File story = new File(dataFile.getParentFile(), "story.json");
        onFx(() -> new ExportAnalysisStory().exportStoryAsJson(story));

        JSONObject json = new JSONObject(new String(Files.readAllBytes(story.toPath())));
        // The file entry keeps only the file name, not the folder.
        assertEquals("twelve.csv", json.getString("file"));
        assertEquals("MISSING_DATA", json.getString("Mode"));
        // One action for each of the two charts.
        assertEquals(2, json.getInt("ActionCount"));
        // Index 1 is the second chart, the combination chart.
        assertEquals("Combination BC", json.getJSONArray("Actions").getJSONObject(1).getString("VizType"));
        assertEquals("COUNT_ORDER", json.getJSONArray("Sorting").getString(1));
    }
}
