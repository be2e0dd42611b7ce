/*
 * Runs the chart context-menu actions end to end on the JavaFX thread through the inherited onFx,
 * writeCsv, importAndCompute and runAndAnswer helpers. Each test imports a CSV and opens a chart
 * through the controller. It then uses select to put bars or heatmap rows into the chart's node
 * selection and fetch a menu item by its text. It fires the item, through runAndAnswer when an
 * answer text is given, and checks the chart that the tab pane then has selected.
 */
package ACE.interaction;

import ACE.AppTestBase;
import ACE.data.ComputedData;
import ACE.data.HideCombinations;
import ACE.data.RemoveFields;
import ACE.data.TagCombination;
import ACE.ui_components.CustomTab;
import ACE.visualization.BarChartTab;
import ACE.visualization.CombinationBC;
import ACE.visualization.CombinationEntropy;
import ACE.visualization.HeatmapTab;
import ACE.visualization.VisualizationTab;

import java.io.File;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import javafx.collections.ListChangeListener;
import javafx.scene.Node;
import javafx.scene.chart.XYChart;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuItem;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import uk.ralvinex.lida.frequentpatterns.fpgrowth.AlgoFPMax;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Each chart action fired from the chart's context menu on a selection of bars.
 */
class ChartActionsTest extends AppTestBase
{
    /**
     * Runs before every test, so each starts from these twelve records, even the tests that import
     * another file afterwards. Missing counts per field are A 0, B 6, C 4 and D 5, with the NA of
     * record 5 counted for D. The missing combinations are [B] (records 1, 10) and [B, D] (2, 5)
     * twice each, and [C], [D], [B, C], [C, D] and [B, C, D] once each. Records 4, 7 and 11 miss
     * nothing.
     */
    @BeforeEach
    void computeTwelveRecords() throws Exception
    {
        File file = writeCsv("actions.csv", "A,B,C,D", "1,,x,y", "2,,x,", "3,q,,y", "4,q,x,y", "5,,x,NA", "6,q,,",
                             "7,q,x,y", "8,,,y", "9,q,x,", "10,,x,y", "11,q,x,y", "12,,,");
        importAndCompute(file, ComputedData.ApplicationMode.MISSING_DATA);
    }

    private static VisualizationTab selectedChart() throws Exception
    {
        // The cast throws ClassCastException if the selected tab is not a CustomTab.
        return onFx(() -> ((CustomTab) controller.getTabPane().getSelectionModel().getSelectedItem()).getVizTab());
    }

    private static Map<String, Number> barData(VisualizationTab chart)
    {
        // A TreeMap sorted by category lets the result equal a Map.of regardless of series order;
        // the cast requires a BarChartTab.
        Map<String, Number> data = new TreeMap<>();
        ((BarChartTab) chart).getDataSeries().getData().forEach(d -> data.put(d.getXValue(), d.getYValue()));
        return data;
    }

    /**
     * Selects the bars (or heatmap rows) of the given names in the open chart and returns its
     * context menu item.
     */
    private static MenuItem select(VisualizationTab chart, String menuItem, String... bars) throws Exception
    {
        List<String> names = Arrays.asList(bars);
        return onFx(() ->
        {
            // Heatmap rows are matched by their y value and bars by their x value, so one name
            // selects a whole heatmap row or a single bar.
            List<? extends XYChart.Data<String, ?>> data = chart instanceof HeatmapTab ?
                    ((HeatmapTab) chart).getDataSeries().getData() : ((BarChartTab) chart).getDataSeries().getData();
            // As a drag does, every bar or cell gets its data item as user data.
            data.forEach(d -> d.getNode().setUserData(d));
            data.stream().filter(d -> names.contains(chart instanceof HeatmapTab ? d.getYValue() : d.getXValue()))
                .forEach(d -> chart.getNodeSelection().getSelectionModel().add(d.getNode()));
            // get() throws NoSuchElementException when no menu item has exactly this text.
            return chart.getNodeSelection().getContextMenu().getItems().stream()
                        .filter(item -> menuItem.equals(item.getText())).findFirst().get();
        });
    }

    @Test
    void taggingACombinationOpensAChartWithoutIt() throws Exception
    {
        onFx(() -> controller.openCombinationBC());
        VisualizationTab chart = selectedChart();
        // [B, D] holds records 2 and 5, hence two tagged records and six of the seven combinations
        // left in the new chart.
        MenuItem tag = select(chart, "Tag selected", "[B, D]");
        runAndAnswer(tag::fire, "looks systematic");

        VisualizationTab tagged = selectedChart();
        assertFalse(barData(tagged).containsKey("[B, D]"));
        assertEquals(6, barData(tagged).size());
        TagCombination action = (TagCombination) tagged.getComputedData().getAnalysisAction();
        assertEquals("looks systematic", action.getUserComment());
        assertEquals(2, action.getTaggedRecords().size());
        assertEquals(2, action.getActionNumber());
    }

    @Test
    @SuppressWarnings("unchecked")
    void inclusiveFilterSelectsTheFieldNotItsSubstring() throws Exception
    {
        // age is missing only in record 1 and wage only in record 2, giving [age] and [wage];
        // since age is a substring of wage, a substring match would select both.
        importAndCompute(writeCsv("age-wage.csv", "age,wage", ",5", "30,", "31,6"), ComputedData.ApplicationMode.MISSING_DATA);
        onFx(() -> controller.openCombinationBC());
        CombinationBC chart = (CombinationBC) selectedChart();
        onFx(() ->
        {
            ListView<String> fields = (ListView<String>) chart.getFilteringTitledPane().getContent();
            fields.getSelectionModel().select("age");
            // A single primary click whose last flag, stillSincePress, is true.
            fields.fireEvent(new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 1,
                                            false, false, false, false, false, false, false, false, false, true, null));
        });
        assertEquals(Set.of("[age]"), onFx(() -> chart.getNodeSelection().getSelectionModel().getSelectedNodesNamesBar()));
    }

    @Test
    void hidingAndUnhidingKeepTheFieldCounts() throws Exception
    {
        onFx(() -> controller.openCombinationBC());
        MenuItem hide = select(selectedChart(), "Hide selected", "[B]");
        onFx(hide::fire);
        VisualizationTab hidden = selectedChart();
        assertTrue(hidden.getComputedData().getAnalysisAction() instanceof HideCombinations);
        assertFalse(barData(hidden).containsKey("[B]"));
        // Hiding [B] removes records 1 and 10 from the displayed counts, so B's missing count
        // drops from 6 to 4; unhiding with null restores 6.
        assertEquals(4, (int) hidden.getComputedData().getDisplayedCountOfMissingVals().get("B"));

        onFx(() -> hidden.unhideCombinations(null));
        VisualizationTab unhidden = selectedChart();
        assertEquals(2, barData(unhidden).get("[B]"));
        assertEquals(6, (int) unhidden.getComputedData().getDisplayedCountOfMissingVals().get("B"));
        assertTrue(unhidden.getComputedData().getHiddenMissingCombs().isEmpty());
    }

    @Test
    void removingAFieldDropsItFromTheChart() throws Exception
    {
        onFx(() -> controller.openValueBC());
        MenuItem remove = select(selectedChart(), "Remove selected", "B");
        runAndAnswer(remove::fire, "");

        VisualizationTab removed = selectedChart();
        // A is never missing, C misses 4 and D 5 with the NA; the action keeps B's count of six.
        assertEquals(Map.of("A", 0, "C", 4, "D", 5), barData(removed));
        RemoveFields action = (RemoveFields) removed.getComputedData().getAnalysisAction();
        assertEquals(Map.of("B", 6), action.getRemovedFields());
    }

    @Test
    void itemsetsWithoutARemovedFieldKeepEveryRecord() throws Exception
    {
        onFx(() -> controller.openValueBC());
        MenuItem remove = select(selectedChart(), "Remove selected", "B");
        runAndAnswer(remove::fire, "");
        // B was missing six times; record 6, missing C and D, is mined as any other.
        ComputedData removed = selectedChart().getComputedData();
        onFx(() -> controller.computeFrequentItemsetAnalysisData(removed, new AlgoFPMax(), 0.1));
        // Records 6 and 12 are the only ones missing both C and D, so a support of 2 counts both.
        assertEquals(2, removed.getDisplayedFrequentItemSets().get("[C, D]").getAbsoluteSupport());
    }

    @Test
    void entropyAndInfoGainRatioExplainTheSelection() throws Exception
    {
        onFx(() -> controller.openCombinationBC());
        VisualizationTab chart = selectedChart();
        MenuItem explainByEntropy = select(chart, "Explain combination(s) - Entropy", "[B]", "[C]");
        // D answers the prompt, so the entropy chart and its analysis action are both set to
        // explain by field D.
        runAndAnswer(explainByEntropy::fire, "D");
        VisualizationTab entropy = selectedChart();
        assertEquals("Entropy", entropy.getVizType());
        assertEquals("D", ((CombinationEntropy) entropy).getSelectedField());
        assertEquals("Entropy", entropy.getComputedData().getAnalysisAction().getVizType());

        // select works on the chart it is given, but results are read from the selected tab, so
        // the original combination chart is brought to the front first.
        onFx(() -> controller.getTabPane().getSelectionModel().select(chart.getTab()));
        MenuItem explainByInfoGain = select(chart, "Explain combination(s) - Info. gain ratio", "[B]");
        onFx(explainByInfoGain::fire);
        VisualizationTab infoGain = selectedChart();
        assertEquals("Info. gain ratio", infoGain.getVizType());
    }

    /**
     * Imports seven records with a decimal score and a year, and explains the records missing "a"
     * by the given field.
     */
    private static CombinationEntropy explainMissingAByEntropy(String field) throws Exception
    {
        // Records 1, 2, 4 and 7 miss a, and record 7 also lacks its year, so selecting [a] and [a,
        // date] covers exactly those four records.
        importAndCompute(writeCsv("score-year.csv", "a,score,date", ",1.24,2020", ",1.26,2020", "x,1.23,2020",
                                  ",2.51,2022", "x,2.49,2021", "x,3.14,2021", ",3.16,"), ComputedData.ApplicationMode.MISSING_DATA);
        onFx(() -> controller.openCombinationBC());
        MenuItem explain = select(selectedChart(), "Explain combination(s) - Entropy", "[a]", "[a, date]");
        runAndAnswer(explain::fire, field);
        return (CombinationEntropy) selectedChart();
    }

    @Test
    void theEntropyTableKeepsItsColumnNames() throws Exception
    {
        CombinationEntropy entropy = explainMissingAByEntropy("score");
        List<String> names = onFx(() ->
        {
            ((RadioButton) entropy.getControlVbox().lookup("#table")).fire();
            return ((TableView<?>) entropy.getPane().lookup(".table-view")).getColumns().stream()
                .map(TableColumn::getText).collect(Collectors.toList());
        });
        assertEquals(List.of("Category", "Records with the missing combination(s)",
                             "Records without the missing combination(s)", "Entropy"), names);
    }

    @Test
    void groupingRoundedValuesGroupsThemAtTheSameRounding() throws Exception
    {
        MenuItem group = select(explainMissingAByEntropy("score"), "Group Selected", "1.2", "1.3");
        runAndAnswer(group::fire, "low");
        // Scores show rounded to one place. low merges 1.2 (records 1 and 3) with 1.3 (record 2),
        // and two of its three records are selected: -(2/3·log2 2/3 + 1/3·log2 1/3) = 0.9183. 2.5
        // splits one to one, giving 1.0. 3.2 holds only record 7, giving 0.0.
        assertEquals(Map.of("low", 0.9183, "2.5", 1.0, "3.2", 0.0), barData(selectedChart()));
    }

    @Test
    void aMissingYearStaysTheMissingCategory() throws Exception
    {
        // Only record 7 lacks a year and it is selected, so the missing category is pure and
        // scores 0.0.
        assertEquals(0.0, barData(explainMissingAByEntropy("date")).get("Missing Category"));
    }

    @Test
    void aSortChangeAfterTheTableRedrawsTheChartOnce() throws Exception
    {
        CombinationEntropy entropy = explainMissingAByEntropy("score");
        List<Node> drawn = new ArrayList<>();
        onFx(() ->
        {
            ((RadioButton) entropy.getControlVbox().lookup("#table")).fire();
            ((RadioButton) entropy.getControlVbox().lookup("#chart")).fire();
            // The listener is attached after the table and chart toggles, so it sees only nodes
            // added by the sort; one added node means one redraw.
            entropy.getPane().getChildren().addListener((ListChangeListener<Node>) change ->
            {
                while (change.next())
                    drawn.addAll(change.getAddedSubList());
            });
            ((RadioButton) entropy.getControlVbox().lookup("#ALPHA_ORDER")).fire();
        });
        assertEquals(1, drawn.size());
    }

    @Test
    void theDateOrderSortsManyDatesAndPutsTheMissingDateLast() throws Exception
    {
        List<String> dates = new ArrayList<>();
        for (int day = 0; day < 40; day++)
            dates.add(LocalDate.of(2020, 1, 1).plusDays(day).format(DateTimeFormatter.ofPattern("dd/MM/yyyy")));
        List<String> lines = new ArrayList<>(dates);
        Collections.reverse(lines);
        // The blank date goes into the middle of the reversed list, so neither input order nor its
        // position explains the expected order.
        lines.add(20, "");
        // The leading comma leaves a empty in all 41 records; only the blank-date record also
        // misses date, as [a, date].
        lines.replaceAll(date -> "," + date);
        lines.add(0, "a,date");
        importAndCompute(writeCsv("dates.csv", lines.toArray(new String[0])), ComputedData.ApplicationMode.MISSING_DATA);
        onFx(() -> controller.openCombinationBC());
        runAndAnswer(select(selectedChart(), "Explain combination(s) - Entropy", "[a]", "[a, date]")::fire, "date");
        CombinationEntropy entropy = (CombinationEntropy) selectedChart();
        List<String> sorted = onFx(() ->
        {
            ((RadioButton) entropy.getControlVbox().lookup("#ALPHA_ORDER")).fire();
            return entropy.getDataSeries().getData().stream().map(XYChart.Data::getXValue).collect(Collectors.toList());
        });
        dates.add("Missing Category");
        // Forty days reach into February, where text order of dd/MM/yyyy would put 01/02/2020
        // before 02/01/2020; the expected list is chronological, with the missing category last.
        assertEquals(dates, sorted);
    }

    @Test
    void taggingAnItemsetRecomputesTheItemsetsWithoutIt() throws Exception
    {
        // Nine records have missing values: at 20% an itemset needs two of them.
        onFx(() -> controller.openItemsetHeatmap(new AlgoFPMax(), 0.2));
        VisualizationTab itemsets = selectedChart();
        // FPMax keeps maximal itemsets only: [B, D] from records 2, 5 and 12, [C, D] from 6 and
        // 12, [B, C] from 8 and 12; [B, C, D] has record 12 alone.
        assertEquals(Set.of("[B, D]", "[C, D]", "[B, C]"), itemsets.getComputedData().getDisplayedFrequentItemSets().keySet());
        assertEquals(3, itemsets.getComputedData().getDisplayedFrequentItemSets().get("[B, D]").getAbsoluteSupport());

        MenuItem tag = select(itemsets, "Tag selected", "[B, D]");
        runAndAnswer(tag::fire, "");
        VisualizationTab tagged = selectedChart();
        assertEquals("Itemset heatmap", tagged.getVizType());
        // The result is a new itemset heatmap whose itemsets are recomputed and no longer contain
        // [B, D].
        assertEquals(Set.of("[C, D]", "[B, C]"), tagged.getComputedData().getDisplayedFrequentItemSets().keySet());
    }
}
