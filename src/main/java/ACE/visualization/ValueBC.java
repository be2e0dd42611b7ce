/*
 * Builds a bar chart tab with one bar per entry of the computed data's displayed count map. In
 * missing/present data mode the bars are fields with value counts; otherwise they are sets with
 * cardinalities. The constructor adds two radio-button groups, one for y-axis scale and one for
 * sort order, then builds the chart, sorting the bars and selecting the matching buttons before
 * any listener exists. Later toggle changes re-sort the shared data series in place and build a
 * fresh chart. updateBarChart swaps that chart in, syncs the stored sort and scale types from the
 * selected button ids, and logs the change.
 */
package ACE.visualization;

import ACE.MainACE;
import ACE.MyUtilities;
import ACE.data.ComputedData;
import ACE.interaction.NodeSelectionBarChartFields;
import ACE.ui_components.CustomTooltip;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javafx.scene.chart.BarChart;
import javafx.scene.chart.XYChart;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Separator;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleGroup;

public class ValueBC extends BarChartTab {

    /**
     * Each radio button's id is set from an enum's toString and read back with valueOf in
     * updateBarChart, so the two must agree for every constant.
     */
    private ToggleGroup scaleGroup;
    private RadioButton linear;
    private RadioButton log;
    private ToggleGroup sortGroup;
    private RadioButton dataSetOrder;
    private RadioButton alphaOrder;
    private RadioButton countOrder;

    public ValueBC(ComputedData computedData, VisualizationTab.SortType sortType, VisualizationTab.ScaleType scaleType) {
        super("Value BC", sortType, scaleType, computedData);
        this.scaleGroup = new ToggleGroup();
        this.linear = new RadioButton("Linear");
        this.log = new RadioButton("Logarithmic");
        this.sortGroup = new ToggleGroup();
        this.dataSetOrder = new RadioButton("Dataset");
        this.alphaOrder = new RadioButton("Alphabetical");
        // In value mode this label matches the y-axis label of the chart, so the count sort names
        // what the bars measure.
        this.countOrder = new RadioButton(getComputedData().isMissingOrPresentDataMode() ? "Number of " +
                (getComputedData().isMissingDataMode() ? "missing " : "") + "values" : "Cardinality of Set");
        populateDatasetSummaryTP(null);
        // The groups must be filled before createValueCountViz, which selects buttons by reference
        // and later reads the groups' selected toggles.
        addScaleGroup();
        addValueCountSortGroup();
        createValueCountViz();
    }

    private void createValueCountViz() {
        // Setup the data and title based on the type of visualization to be created
        setNodeSelection(new NodeSelectionBarChartFields(this));
        // Entries are copied in the map's insertion order, which is the order the bars take when
        // no sort type matches.
        LinkedHashMap<String, Integer> countOfMissingValues = getComputedData().getDisplayedCountOfMissingVals();
        ObjectArrayList<XYChart.Data<String, Number>> dataList = new ObjectArrayList<>(countOfMissingValues.entrySet().size());
        for (Map.Entry<String, Integer> entry : countOfMissingValues.entrySet()) {
            dataList.add(new XYChart.Data<>(entry.getKey(), entry.getValue()));
        }
        // Order data based on the current sort type
        if (Objects.equals(getSortType(), VisualizationTab.SortType.DATA_SET_ORDER)) {
            sortSeriesDataset(dataList);
            dataSetOrder.setSelected(true);
        } else if (Objects.equals(getSortType(), VisualizationTab.SortType.ALPHA_ORDER)) {
            sortSeriesAlphabetical(dataList);
            alphaOrder.setSelected(true);
        } else if (Objects.equals(getSortType(), VisualizationTab.SortType.COUNT_ORDER)) {
            sortSeriesCount(dataList);
            countOrder.setSelected(true);
        }
        // Sorting happens on the plain list before it enters the series, so the first chart is
        // drawn already in order.
        getDataSeries().getData().addAll(dataList);
        // Organize chart title and axis labels
        HashMap<String, String> chartDetails = new HashMap<>();
        if (getComputedData().isMissingOrPresentDataMode()) {
            chartDetails.put("title", "Value Bar Chart");
            chartDetails.put("xAxisLabel", "Fields");
            chartDetails.put("yAxisLabel", "Number of " +
                    (getComputedData().isMissingDataMode() ? "missing " : "") + "values");
        } else {
            chartDetails.put("title", "Set Bar Chart");
            chartDetails.put("xAxisLabel", "Set");
            chartDetails.put("yAxisLabel", "Cardinality");
        }

        // Set "Y-Axis Type:" radio button for the scale
        setScaleTypeRadioButtons();

        // Create chart and add to tab
        BarChart<String, Number> barChart = createBarChart(getScaleType(), chartDetails, true, false);
        getPane().getChildren().add(barChart);
        logVizCreation();

        // Add tooltips to each bar
        CustomTooltip t = new CustomTooltip("");
        // This runs after createBarChart because bar nodes come from the chart. One CustomTooltip
        // instance is passed for every bar, each with its own text. The percent is the bar value
        // over total records, e.g. 25 of 200 gives 12.5.
        getDataSeries().getData().forEach(bar -> {
            if (getComputedData().isMissingOrPresentDataMode()) {
                CustomTooltip.install(
                        bar.getNode(), t, "Field: " + bar.getXValue() + "\n" + "Number of " +
                                (getComputedData().isMissingDataMode() ? "missing " : "") + "values: " + getNumFormatter().format(bar.getYValue()) +
                                " (" + MyUtilities.roundDouble(bar.getYValue().doubleValue() / ComputedData.getTotalRecords() * 100, 2) + "%)"
                );
            } else {
                CustomTooltip.install(
                        bar.getNode(), t, "Set: " + bar.getXValue() + "\n" + "Cardinality: " + getNumFormatter().format(bar.getYValue()) +
                                " (" + MyUtilities.roundDouble(bar.getYValue().doubleValue() / ComputedData.getTotalRecords() * 100, 2) + "%)"
                );
            }
        });

        // Handle user interactions
        scaleGroup.selectedToggleProperty().addListener(
                (observable, axisOldToggle, axisNewToggle) -> {
                    // The series is re-sorted by the current sort button before the chart is
                    // rebuilt, so a scale change keeps the chosen order.
                    if (sortGroup.getSelectedToggle() == dataSetOrder) {
                        sortSeriesDataset();
                    } else if (sortGroup.getSelectedToggle() == alphaOrder) {
                        sortSeriesAlphabetical();
                    } else {
                        sortSeriesCount();
                    }
                    // Any toggle other than linear is treated as LOG.
                    BarChart<String, Number> bc = createBarChart(axisNewToggle == linear ?
                            VisualizationTab.ScaleType.LINEAR : VisualizationTab.ScaleType.LOG, chartDetails, true, false);
                    updateBarChart(bc);
                });

        sortGroup.selectedToggleProperty().addListener(
                (observable, sortOldToggle, sortNewToggle) -> {
                    if (sortNewToggle == dataSetOrder) {
                        sortSeriesDataset();
                    } else if (sortNewToggle == alphaOrder) {
                        sortSeriesAlphabetical();
                    } else {
                        sortSeriesCount();
                    }
                    // The new chart keeps whatever scale button is currently selected.
                    BarChart<String, Number> bc = createBarChart(scaleGroup.getSelectedToggle() == linear ?
                            VisualizationTab.ScaleType.LINEAR : VisualizationTab.ScaleType.LOG, chartDetails, true, false);
                    updateBarChart(bc);
                });
    }

    private void setScaleTypeRadioButtons() {
        if (Objects.equals(getScaleType(), VisualizationTab.ScaleType.LINEAR)) {
            linear.setSelected(true);
        } else {
            log.setSelected(true);
        }
    }

    private void addScaleGroup() {
        linear.setId(VisualizationTab.ScaleType.LINEAR.toString());
        linear.setToggleGroup(scaleGroup);
        log.setId(VisualizationTab.ScaleType.LOG.toString());
        log.setToggleGroup(scaleGroup);
        getControlVbox().getChildren().addAll(new Label("Y-Axis Type: "), linear, log, new Separator());
    }

    private void addValueCountSortGroup() {
        dataSetOrder.setId(VisualizationTab.SortType.DATA_SET_ORDER.toString());
        dataSetOrder.setToggleGroup(sortGroup);
        alphaOrder.setId(VisualizationTab.SortType.ALPHA_ORDER.toString());
        alphaOrder.setToggleGroup(sortGroup);
        countOrder.setId(VisualizationTab.SortType.COUNT_ORDER.toString());
        countOrder.setToggleGroup(sortGroup);
        getControlVbox().getChildren().addAll(new Label("Sort By: "), dataSetOrder, alphaOrder, countOrder, new Separator());
    }

    /**
     * If the matching toggle is not already selected, selecting it fires the scale listener. That
     * listener rebuilds the chart and calls back here through updateBarChart. The second call
     * finds the toggle already selected, so no further event fires.
     */
    @Override
    public void setScaleType(VisualizationTab.ScaleType scaleType) {
        super.setScaleType(scaleType);
        for (Toggle toggle : scaleGroup.getToggles()) {
            if (((RadioButton) toggle).getId().equals(scaleType.toString())) {
                toggle.setSelected(true);
                break;
            }
        }
    }

    @Override
    public void setSortType(VisualizationTab.SortType sortType) {
        super.setSortType(sortType);
        for (Toggle toggle : sortGroup.getToggles()) {
            if (((RadioButton) toggle).getId().equals(sortType.toString())) {
                toggle.setSelected(true);
                break;
            }
        }
    }

    /**
     * The selection is cleared because it refers to bars of the chart being discarded. Clearing
     * all pane children assumes the chart is the pane's only child.
     */
    private void updateBarChart(BarChart<String, Number> bc) {
        getNodeSelection().getSelectionModel().clear(); // Clear chart selection
        getPane().getChildren().clear(); // Remove existing chart and replace with updated version
        getPane().getChildren().add(bc);
        // The stored types are taken from the selected buttons' ids. Reselecting the same toggles
        // inside these setters fires no change event.
        setSortType(VisualizationTab.SortType.valueOf(((RadioButton) sortGroup.getSelectedToggle()).getId()));
        setScaleType(VisualizationTab.ScaleType.valueOf(((RadioButton) scaleGroup.getSelectedToggle()).getId()));
        // Writes one comma-separated interaction record. The two empty fields keep the columns
        // aligned with other log entries.
        MyUtilities.logUserInteraction(MyUtilities.getCurrentDate() + "," + MyUtilities.getCurrentTime() + "," + MainACE.getSessionID() + ","
                + "Visualization" + "," + "Update" + "," + "" + "," +
                "" + "," + getTab().getId() + "," + getVizType() + "," + getChartHeightText() + "," + getChartWidthText() + "," +
                getSortType() + "," + getScaleType());
    }

    private void sortSeriesDataset() {
        sortSeriesDataset(getDataSeries().getData());
    }

    /**
     * The bars are ranked by each label's position in the original count map's keys. A label
     * absent from that map gets index -1 and sorts first.
     */
    private void sortSeriesDataset(List<XYChart.Data<String, Number>> list) {
        List<String> fields = new ArrayList<>(getComputedData().getOriginalCountOfMissingVals().keySet());
        list.sort(Comparator.comparing(item -> fields.indexOf(item.getXValue())));
    }

    private void sortSeriesAlphabetical() {
        sortSeriesAlphabetical(getDataSeries().getData());
    }

    private void sortSeriesAlphabetical(List<XYChart.Data<String, Number>> list) {
        // The ordering compares labels as Strings, so it is case-sensitive: uppercase letters come
        // before lowercase.
        list.sort(Comparator.comparing(XYChart.Data::getXValue));
    }

    private void sortSeriesCount() {
        sortSeriesCount(getDataSeries().getData());
    }

    private void sortSeriesCount(List<XYChart.Data<String, Number>> list) {
        // The ordering is descending by integer count, e.g. 30 comes before 12. List.sort is
        // stable, so equal counts keep their previous relative order.
        list.sort((o1, o2) -> o2.getYValue().intValue() - o1.getYValue().intValue());
    }

}
