/*
 * Checks that an analysis story exported from the main window replays to the same tabs and that a
 * story naming a missing dataset is refused. The first two tests import a small CSV in
 * missing-data mode, open bar charts and apply actions. They then export the story as JSON, load
 * it back and compare a text description of every tab before and after. The third test writes a
 * story by hand that names a file which is not there, answers the error dialog, and checks that
 * the tab list and the data path are unchanged. Window work runs on the JavaFX thread through
 * onFx. Actions that ask for a comment go through runAndAnswer, because they do not return until
 * their dialog is answered.
 */
package ACE;

import ACE.data.AnalysisAction;
import ACE.data.ComputedData;
import ACE.data.ExportAnalysisStory;
import ACE.interaction.NodeSelectionBarChartCombs;
import ACE.interaction.NodeSelectionBarChartFields;
import ACE.ui_components.CustomTab;
import ACE.visualization.BarChartTab;
import ACE.visualization.VisualizationTab;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javafx.application.Platform;
import javafx.scene.chart.XYChart;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Loading an analysis story through the main window: an exported story replays to the same tabs,
 * and a story whose dataset is gone is refused with the window left as it was.
 */
class AnalysisStoryTest extends AppTestBase
{
    /**
     * The assertions expect four tabs in this order: the combination chart, the tab made by hiding
     * [b], the value chart, and the tab made by removing field c.
     */
    @Test
    void exportedStoryReplaysToTheSameTabs() throws Exception
    {
        // Missing combinations: [b] x2, [a, b], [c], [a, c]; one complete row.
        File csv = writeCsv("story.csv", "a,b,c", "1,,3", ",,3", "1,2,", ",2,", "1,,3", "1,2,3");
        // Every chart name used below is a missing-value combination or a field of this file.
        importAndCompute(csv, ComputedData.ApplicationMode.MISSING_DATA);
        onFx(() ->
        {
            // Each chart opens as the newest tab, so lastTab, called straight after, returns it.
            controller.openCombinationBC();
            VisualizationTab combinations = lastTab();
            // Combination bars are named by their fields in brackets; [b] is the bar with two
            // records.
            select(combinations, "[b]");
            ((NodeSelectionBarChartCombs) combinations.getNodeSelection()).hideSelectedOrUnselectedCombs(true);
            // Value bars are named by field, so "c" here is the field, not a combination.
            controller.openValueBC();
            select(lastTab(), "c");
        });
        // Passing null instead of a comment makes the removal ask for one. runAndAnswer posts the
        // call and types the answer into that dialog.
        runAndAnswer(() -> ((NodeSelectionBarChartFields) lastTab().getNodeSelection()).removeFields(true, null), "c is not needed");

        File story = new File("target/test-data", "story.json").getAbsoluteFile();
        onFx(() -> new ExportAnalysisStory().exportStoryAsJson(story));
        // This description, taken before any reload, is the reference the replay has to reproduce.
        List<String> exported = onFx(AnalysisStoryTest::describeTabs);
        assertEquals(4, exported.size());
        assertTrue(exported.get(1).contains("hidden=[[b]]"), exported.get(1));
        // Field counts print as a map, so a missing "c=" means field c is gone from the removal's
        // tab.
        assertTrue(exported.get(3).contains("Remove Field(s)") && !exported.get(3).contains("c="), exported.get(3));

        // The replay runs in the background; the future completes with true on success and is
        // waited on from the test thread.
        CompletableFuture<Boolean> loaded = onFx(() -> controller.loadAnalysisStory(story));
        assertTrue(loaded.get(60, TimeUnit.SECONDS));
        // A dialog left showing by the replay would be returned by a later waitForDialog, so all
        // of them are hidden.
        closeDialogs();

        // Titles, actions, sort, scale, combinations, hidden combinations and field counts must
        // all match, tab by tab in order.
        assertEquals(exported, onFx(AnalysisStoryTest::describeTabs));
        assertEquals(csv.getAbsolutePath(), controller.getFilePath());
    }

    /**
     * The removal is made on the combination tab after the value tab has opened, so the action
     * belongs to a tab that is not the newest.
     */
    @Test
    void actionOnAnEarlierTabReplaysOnThatTab() throws Exception
    {
        // Records a, b and d lack phone, and c and d lack email, so [phone] holds records a and b.
        File csv = writeCsv("earlier.csv", "name,phone,email", "a,,x", "b,,y", "c,1,", "d,,", "e,2,z");
        importAndCompute(csv, ComputedData.ApplicationMode.MISSING_DATA);
        VisualizationTab first = onFx(() ->
        {
            controller.openCombinationBC();
            VisualizationTab combinations = lastTab();
            // The value chart now sits last, so the combination tab is kept in first instead of
            // being found with lastTab.
            controller.openValueBC();
            select(combinations, "[phone]");
            return combinations;
        });
        runAndAnswer(() -> ((NodeSelectionBarChartCombs) first.getNodeSelection()).removeSelectedOrUnselectedCombs(true, null), "no phone");

        File story = new File("target/test-data", "earlier.json").getAbsoluteFile();
        onFx(() -> new ExportAnalysisStory().exportStoryAsJson(story));
        List<String> exported = onFx(AnalysisStoryTest::describeTabs);
        // The removal's tab is the third; its action is a tagging and [phone] is no longer among
        // its combinations.
        assertTrue(exported.size() == 3 && exported.get(2).contains("Tag combination(s)") && !exported.get(2).contains("[phone]="),
                   exported.toString());

        CompletableFuture<Boolean> loaded = onFx(() -> controller.loadAnalysisStory(story));
        assertTrue(loaded.get(60, TimeUnit.SECONDS));
        closeDialogs();
        // Equal descriptions show that the replay applied the removal to the combination tab and
        // not to the last one.
        assertEquals(exported, onFx(AnalysisStoryTest::describeTabs));
    }

    @Test
    void storyWithoutItsDatasetIsRefused() throws Exception
    {
        // This import must survive the refused load: its path is checked at the end.
        File csv = writeCsv("kept.csv", "a,b", "1,", ",2");
        importAndCompute(csv, ComputedData.ApplicationMode.MISSING_DATA);
        onFx(() -> controller.openValueBC());
        // The list is copied because the live tab list would follow any change the load makes.
        List<Tab> tabsBefore = onFx(() -> new ArrayList<>(controller.getTabPane().getTabs()));
        File story = new File("target/test-data", "lost.json");
        // A story with the keys the export writes, no actions, and a relative file name that does
        // not exist.
        Files.writeString(story.toPath(), "{\"file\": \"gone.csv\", \"delimiter\": \",\", \"hasHeaders\": true, \"ActionCount\": 0,"
                                          + " \"Mode\": \"MISSING_DATA\", \"Sorting\": [], \"Scaling\": []}");

        // loadAnalysisStory shows its error before it returns, so onFx would wait on an unanswered
        // dialog. The call is posted instead, and the latch and reference bring its result back.
        AtomicReference<CompletableFuture<Boolean>> loaded = new AtomicReference<>();
        CountDownLatch done = new CountDownLatch(1);
        Platform.runLater(() ->
        {
            loaded.set(controller.loadAnalysisStory(story));
            done.countDown();
        });
        DialogPane error = waitForDialog();
        assertTrue(error.getContentText().contains("gone.csv"), error.getContentText());
        // Only after OK is fired does the load return and release the latch.
        onFx(() -> ((Button) error.lookupButton(ButtonType.OK)).fire());
        assertTrue(done.await(20, TimeUnit.SECONDS));

        // The future completes with false for a refused story.
        assertFalse(loaded.get().get());
        // Tabs compare by identity, so equal lists mean the very same tabs are still open, in the
        // same order.
        assertEquals(tabsBefore, onFx(() -> new ArrayList<>(controller.getTabPane().getTabs())));
        assertEquals(csv.getAbsolutePath(), controller.getFilePath());
    }

    /**
     * Tabs hold their charts through CustomTab; with no tab open the index is -1 and get throws.
     */
    private static VisualizationTab lastTab()
    {
        List<Tab> tabs = controller.getTabPane().getTabs();
        return ((CustomTab) tabs.get(tabs.size() - 1)).getVizTab();
    }

    /**
     * Selects the bar of that name as a mouse drag over it would.
     */
    private static void select(VisualizationTab tab, String name)
    {
        // The cast means only bar chart tabs can be used; every bar whose name matches is
        // selected.
        for (XYChart.Data<String, Number> bar : ((BarChartTab) tab).getDataSeries().getData())
        {
            if (bar.getXValue().equals(name))
            {
                bar.getNode().setUserData(bar);
                // Later actions such as hiding or removing work on the nodes held by this
                // selection model.
                tab.getNodeSelection().getSelectionModel().add(bar.getNode());
            }
        }
    }

    /**
     * Title, action, sort and scale of each tab, with the combinations (and their record counts),
     * hidden combinations and field counts it shows.
     */
    private static List<String> describeTabs()
    {
        List<String> tabs = new ArrayList<>();
        for (Tab tab : controller.getTabPane().getTabs())
        {
            VisualizationTab vizTab = ((CustomTab) tab).getVizTab();
            ComputedData data = vizTab.getComputedData();
            AnalysisAction action = data.getAnalysisAction();
            // TreeMaps sort the names, so the text does not depend on hash order. The first test's
            // combination tab, for example, contains the entry [b]=2.
            TreeMap<String, Integer> combinations = new TreeMap<>();
            data.getDisplayedMissingCombs().forEach((name, comb) -> combinations.put(name, comb.getRowNumbers().size()));
            // The tab's title is the text of its Label graphic.
            tabs.add(((Label) tab.getGraphic()).getText() + " | " + action.getActionNumber() + " " + action.getActionType() + " "
                     + action.getVizType() + " | " + vizTab.getSortType() + " " + vizTab.getScaleType() + " | " + combinations
                     + " hidden=" + new TreeMap<>(data.getHiddenMissingCombs()).keySet() + " | " + data.getDisplayedCountOfMissingVals());
        }
        return tabs;
    }

    private static void closeDialogs() throws Exception
    {
        onFx(() ->
        {
            // The window list is copied because hiding a window changes Window.getWindows() during
            // the loop; windows without a scene are skipped.
            for (Window window : new ArrayList<>(Window.getWindows()))
            {
                if (window.getScene() != null && window.getScene().getRoot() instanceof DialogPane)
                {
                    window.hide();
                }
            }
        });
    }
}
