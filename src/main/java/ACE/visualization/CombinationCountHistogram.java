/*
 * Builds a chart tab that groups the displayed combinations by how many row numbers each holds,
 * and charts how many combinations fall into each size range. The constructor adds the scale, sort
 * and bin-count controls, then createCombCountHistogram fills the shared data series, sorts it,
 * draws the chart and attaches listeners. A toggle change re-sorts that series and swaps in a new
 * chart through updateBarChart. updateBarChart also copies the selected radio buttons' ids back
 * into the inherited sort and scale types and logs the update. A new bin count goes through
 * updateChart, which rebuilds the series before the same swap.
 */
package ACE.visualization;

import ACE.MainACE;
import ACE.MyUtilities;
import ACE.data.ComputedData;
import ACE.data.MissingCombination;
import ACE.interaction.NodeSelectionBarChartCombs;
import ACE.ui_components.CustomTooltip;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javafx.scene.chart.BarChart;
import javafx.scene.chart.XYChart;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Separator;
import javafx.scene.control.TextField;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleGroup;
import javafx.scene.input.KeyCode;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

public class CombinationCountHistogram extends BarChartTab {
    private ToggleGroup scaleGroup = new ToggleGroup();
    private RadioButton linear = new RadioButton("Linear");
    private RadioButton log = new RadioButton("Logarithmic");
    private ToggleGroup sortGroup = new ToggleGroup();
    private RadioButton defaultOrder = new RadioButton("Default");
    private RadioButton countOrder = new RadioButton("Number of combinations");
    /**
     * Holds the title and both axis labels under the keys "title", "xAxisLabel" and "yAxisLabel".
     * It is filled once per mode and reused by every later createBarChart call.
     */
    private HashMap<String, String> chartDetails = new HashMap<>();
    private TextField noOfBins = new TextField();

    /**
     * An empty field gives 0. Otherwise the text listener in addNumberOfBins has already stripped
     * non-digits and cleared zero or out-of-range values, so parseInt sees only a positive int.
     */
    public int getNoOfBins() {
        if (noOfBins.getText().isEmpty()) {
            return 0;
        } else {
            return Integer.parseInt(noOfBins.getText());
        }
    }

    public CombinationCountHistogram(ComputedData computedData,
                                     SortType sortType, ScaleType scaleType, int bins) {
        super("Comb. count histogram", sortType, scaleType, computedData);
        // The initial text is set before addNumberOfBins attaches the digit filter, so this value
        // is not filtered.
        noOfBins.setText(Integer.toString(bins));
        populateDatasetSummaryTP(bins);
        addScaleGroup();
        addCombHistogramSortGroup();
        addNumberOfBins();
        // Runs last because it reads the bin field and selects radio buttons that the earlier add*
        // calls placed in their toggle groups.
        createCombCountHistogram();
    }

    private void createCombCountHistogram() {
        setNodeSelection(new NodeSelectionBarChartCombs(this));
        createHistogramSeries(getNoOfBins());
        // The chart and axis labels depend on the mode: combination counts in missing/present
        // mode, intersection cardinalities otherwise.
        if (getComputedData().isMissingOrPresentDataMode()) {
            chartDetails.put("title", "Combination Count Histogram");
            chartDetails.put("xAxisLabel", "Number of records");
            chartDetails.put("yAxisLabel", "Number of combinations");
        } else {
            chartDetails.put("title", "Intersection Cardinality Histogram");
            chartDetails.put("xAxisLabel", "Cardinality");
            chartDetails.put("yAxisLabel", "Number of Intersections");
        }

        BarChart<String, Number> barChart =
                createBarChart(getScaleType(), chartDetails, true, false);
        getPane().getChildren().add(barChart);
        // The sort and scale buttons are selected here, before the listeners further down exist,
        // so this first selection does not trigger a chart rebuild.
        applySelectedSortType();
        setScaleTypeRadioButtons();
        logVizCreation();

        // Each bar's tooltip shows its size range and a formatted count, with wording that matches
        // the mode chosen above.
        getDataSeries().getData().forEach(bar -> {
            CustomTooltip t = new CustomTooltip("");
            if (getComputedData().isMissingOrPresentDataMode()) {
                CustomTooltip.install(bar.getNode(), t,
                        "Number of records: " + bar.getXValue() +
                                "\nNumber of different combinations: " + getNumFormatter().format(bar.getYValue()));
            } else {
                CustomTooltip.install(bar.getNode(), t,
                        "Number of elements: " + bar.getXValue() +
                                "\nNumber of different intersections: " + getNumFormatter().format(bar.getYValue()));
            }
        });

        scaleGroup.selectedToggleProperty().addListener(
                (observable, axis_old_toggle, axis_new_toggle) -> {
                    // A scale change keeps the current sort: it re-sorts by whichever sort toggle
                    // is selected, then rebuilds with the new scale.
                    if (sortGroup.getSelectedToggle() == defaultOrder) {
                        sortSeriesDefault();
                    } else {
                        sortSeriesCount();
                    }
                    BarChart<String, Number> bc = createBarChart(
                            axis_new_toggle == linear ? ScaleType.LINEAR : ScaleType.LOG,
                            chartDetails, true, false);
                    updateBarChart(bc);
                });

        sortGroup.selectedToggleProperty().addListener(
                (observable, sort_old_toggle, sort_new_toggle) -> {
                    // If the new toggle is neither button, the order is left as is, but the chart
                    // is still rebuilt.
                    if (sort_new_toggle == defaultOrder) {
                        sortSeriesDefault();
                    } else if (sort_new_toggle == countOrder) {
                        sortSeriesCount();
                    }
                    BarChart<String, Number> bc = createBarChart(
                            (scaleGroup.getSelectedToggle() == linear) ?
                                    ScaleType.LINEAR : ScaleType.LOG, chartDetails, true, false);
                    updateBarChart(bc);
                });
    }

    private void applySelectedSortType() {
        if (Objects.equals(getSortType(), SortType.DEFAULT_ORDER)) {
            sortSeriesDefault();
            defaultOrder.setSelected(true);
        } else if (Objects.equals(getSortType(), SortType.COUNT_ORDER)) {
            sortSeriesCount();
            countOrder.setSelected(true);
        }
    }

    private void setScaleTypeRadioButtons() {
        if (Objects.equals(getScaleType(), ScaleType.LINEAR)) {
            linear.setSelected(true);
        } else {
            log.setSelected(true);
        }
    }

    /**
     * Bins span contiguous size ranges from 1 to the largest row count. For example, a largest
     * size of 10 and 3 bins gives binSize 3.33 and ranges 1-4, 5-7 and 8-10. A largest size of 3
     * and 3 bins gives the single-value bins 1, 2 and 3.
     */
    private void createHistogramSeries(int bins) {
        List<XYChart.Data<String, Number>> dataList = new ArrayList<>();
        // determines the max size of a combination
        int combMaxCount = 0;
        for (MissingCombination comb : getComputedData().getDisplayedMissingCombs().values()) {
            if (comb.getRowNumbers().size() > combMaxCount) {
                combMaxCount = comb.getRowNumbers().size();
            }
        }
        // One bin counts every displayed combination without checking sizes and labels it "1-"
        // plus the largest size, so a largest size of 1 yields "1-1".
        if (bins == 1) {
            List<MissingCombination> combs = new ArrayList<>(getComputedData().getDisplayedMissingCombs().values());
            List<String> combNames = new ArrayList<>();
            combs.forEach(combination ->
                    combNames.add(combination.getName().toString()));
            dataList.add(new XYChart.Data<>("1-" + combMaxCount, combs.size(), combNames));
        } else {
            // if the number of bins is larger than the largest combination size,
            // the number of bins is changed to the largest combination size
            if (bins > combMaxCount) {
                bins = combMaxCount;
                // Writing the clamped count back shows the adjusted bin count in the field; this
                // also fires the field's text listener.
                noOfBins.setText(Integer.toString(combMaxCount));
            }
            // each bin covers a contiguous range of sizes, starting at 1
            LinkedHashMap<Integer, Integer> binRanges = new LinkedHashMap<>();
            double binSize = (double) combMaxCount / bins;
            binRanges.put(1, (int) Math.ceil(binSize));
            for (int i = 1; i < bins; i++) {
                binRanges.put((int) Math.ceil(i * binSize) + 1,
                        (int) Math.ceil((i + 1) * binSize));
            }
            for (Map.Entry<Integer, Integer> range : binRanges.entrySet()) {
                List<MissingCombination> combs = new ArrayList<>();
                for (MissingCombination comb : getComputedData().getDisplayedMissingCombs().values()) {
                    // Both range ends are inclusive, and the ranges do not overlap, so each
                    // combination lands in at most one bin.
                    if (comb.getRowNumbers().size() >= range.getKey() && comb.getRowNumbers().size() <= range.getValue()) {
                        combs.add(comb);
                    }
                }
                List<String> combNames = new ArrayList<>();
                combs.forEach(combination ->
                        combNames.add(combination.getName().toString()));
                // Single-value ranges get a plain number label and wider ranges get "start-end".
                // sortSeriesDefault relies on exactly these two label forms.
                if (range.getKey() < range.getValue()) {
                    dataList.add(new XYChart.Data<>(range.getKey().toString() + "-" +
                            range.getValue().toString(), combs.size(), combNames));
                } else {
                    dataList.add(new XYChart.Data<>(range.getKey().toString(),
                            combs.size(), combNames));
                }
            }
        }
        // The existing series is refilled in place rather than replaced, so code holding
        // getDataSeries() sees the new bars.
        getDataSeries().getData().clear();
        getDataSeries().getData().addAll(dataList);
    }

    private void addScaleGroup() {
        // Each button's id is its enum's string form. updateBarChart and setScaleType map a
        // selected button back to a ScaleType through that id.
        linear.setId(ScaleType.LINEAR.toString());
        linear.setToggleGroup(scaleGroup);
        log.setId(ScaleType.LOG.toString());
        log.setToggleGroup(scaleGroup);
        getControlVbox().getChildren().addAll(
                new Label("Y-Axis Type: "), linear, log, new Separator());
    }

    private void addCombHistogramSortGroup() {
        defaultOrder.setId(SortType.DEFAULT_ORDER.toString());
        defaultOrder.setToggleGroup(sortGroup);
        countOrder.setId(SortType.COUNT_ORDER.toString());
        countOrder.setToggleGroup(sortGroup);
        getControlVbox().getChildren().addAll(
                new Label("Sort By: "), defaultOrder, countOrder, new Separator());
    }

    /**
     * Selecting a different toggle here fires the scale listener, which rebuilds the chart. The
     * loop stops at the first id match; with no match, the selection is left unchanged.
     */
    @Override
    public void setScaleType(ScaleType scaleType) {
        super.setScaleType(scaleType);
        for (Toggle toggle : scaleGroup.getToggles()) {
            if (((RadioButton) toggle).getId().equals(scaleType.toString())) {
                toggle.setSelected(true);
                return;
            }
        }
    }

    /**
     * Works like setScaleType. A change of selection fires the sort listener and rebuilds the
     * chart.
     */
    @Override
    public void setSortType(SortType sortType) {
        super.setSortType(sortType);
        for (Toggle toggle : sortGroup.getToggles()) {
            if (((RadioButton) toggle).getId().equals(sortType.toString())) {
                toggle.setSelected(true);
                return;
            }
        }
    }

    private void updateBarChart(BarChart<String, Number> bc) {
        // The selection is cleared before the old chart's nodes are removed from the pane.
        getNodeSelection().getSelectionModel().clear();
        getPane().getChildren().clear();
        getPane().getChildren().add(bc);
        // Syncs the inherited sort and scale types with the buttons, so later code such as
        // updateChart can read getSortType and getScaleType. This re-selects the already selected
        // toggles, so no listener fires again.
        setSortType(SortType.valueOf(((RadioButton) sortGroup.getSelectedToggle()).getId()));
        setScaleType(ScaleType.valueOf(((RadioButton) scaleGroup.getSelectedToggle()).getId()));
        MyUtilities.logUserInteraction(MyUtilities.getCurrentDate() + "," +
                MyUtilities.getCurrentTime() + "," + MainACE.getSessionID() +
                ",Visualization,Update,,," + getTab().getId() + "," + getVizType() + "," +
                getChartHeightText() + "," + getChartWidthText() + "," +
                getSortType() + "," + getScaleType());
    }

    private void addNumberOfBins() {
        Button updateViz = new Button("Update");
        getControlVbox().getChildren().addAll(new Label("Number of Bins: "),
                noOfBins, updateViz, new Separator());
        noOfBins.textProperty().addListener((observable, oldValue, newValue) -> {
            // "\d*" also accepts an empty field. Stripping non-digits calls setText, which
            // re-enters this listener with digits only.
            if (!newValue.matches("\\d*")) {
                noOfBins.setText(newValue.replaceAll("[^\\d]", ""));
            }
            // This checks the value before stripping, but parses the field's current text. A value
            // of 0, such as "0" or "00", or one beyond int range is cleared, so the field never
            // holds a zero bin count.
            if (StringUtils.isNumeric(newValue)) {
                if (NumberUtils.toInt(noOfBins.getText(), 0) == 0) {
                    noOfBins.setText("");
                }
            }
        });
        // Enter and the Update button share one rule: a blank field never reaches updateChart.
        noOfBins.setOnKeyReleased(event -> {
            if (event.getCode() == KeyCode.ENTER) {
                if (!noOfBins.getText().trim().isEmpty()) {
                    updateChart();
                }
            }
        });
        updateViz.setOnAction(event -> {
            if (!noOfBins.getText().trim().isEmpty()) {
                updateChart();
            }
        });
    }

    private void updateChart() {
        // Focus moves off the text field to the scene root before the rebuild.
        MainACE.getScene().getRoot().requestFocus();
        noOfBins.setText(noOfBins.getText());
        // The series is rebuilt from the field, and it may clamp the field to the largest
        // combination size.
        createHistogramSeries(Integer.parseInt(noOfBins.getText()));
        // This reads the inherited sort type rather than the toggle; updateBarChart keeps the two
        // in step.
        if (getSortType().equals(SortType.DEFAULT_ORDER)) {
            sortSeriesDefault();
        } else if (getSortType().equals(SortType.COUNT_ORDER)) {
            sortSeriesCount();
        }
        BarChart<String, Number> bc = createBarChart(getScaleType(), chartDetails, true, false);
        // Unlike the tooltips made at creation, these show the raw count without getNumFormatter.
        getDataSeries().getData().forEach(bar -> {
            CustomTooltip t;
            if (getComputedData().isMissingOrPresentDataMode()) {
                t = new CustomTooltip("Number of records: " + bar.getXValue() +
                        "\nNumber of different combinations: " + bar.getYValue());
            } else {
                t = new CustomTooltip("Number of elements: " + bar.getXValue() +
                        "\nNumber of different intersections: " + bar.getYValue());
            }
            CustomTooltip.install(bar.getNode(), t);
        });
        updateBarChart(bc);
    }

    /**
     * Bars are ordered by the lower bound of their label: "5-7" compares as 5 and "8" as 8.
     * Subtraction cannot overflow for these small positive sizes.
     */
    private void sortSeriesDefault() {
        getDataSeries().getData().sort((o1, o2) -> {
            int value1;
            if (StringUtils.isNumeric(o1.getXValue())) {
                value1 = Integer.parseInt(o1.getXValue());
            } else {
                int dashIndex1 = o1.getXValue().indexOf("-");
                value1 = Integer.parseInt(o1.getXValue().substring(0, dashIndex1));
            }
            int value2;
            if (StringUtils.isNumeric(o2.getXValue())) {
                value2 = Integer.parseInt(o2.getXValue());
            } else {
                int dashIndex2 = o2.getXValue().indexOf("-");
                value2 = Integer.parseInt(o2.getXValue().substring(0, dashIndex2));
            }
            return value1 - value2;
        });
    }

    /**
     * Descending by combination count: a bar with 12 combinations comes before one with 3.
     */
    private void sortSeriesCount() {
        getDataSeries().getData().sort((o1, o2) ->
                o2.getYValue().intValue() - o1.getYValue().intValue());
    }
}
