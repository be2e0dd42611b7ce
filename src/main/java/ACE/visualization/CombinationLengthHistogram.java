/*
 * Shows how many displayed combinations fall into each range of combination length as a bar chart,
 * with controls for bin count, y-axis scale and bar order. The constructor adds the controls and
 * then builds the chart. One of two series builders, chosen by the data mode, creates the bars.
 * The bars are then sorted and handed to the inherited bar-chart factory together with shared
 * title and axis labels. Changing a scale or sort radio button, or submitting a new bin count,
 * rebuilds the chart and swaps it into the pane through updateBarChart, which also syncs the
 * stored sort and scale types and logs the interaction.
 */
package ACE.visualization;

import ACE.MainACE;
import ACE.MyUtilities;
import ACE.data.ComputedData;
import ACE.data.LengthHistogramExtraData;
import ACE.data.MissingCombination;
import ACE.interaction.NodeSelectionBarChartCombs;
import ACE.ui_components.CustomTooltip;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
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
import javafx.stage.FileChooser;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

public class CombinationLengthHistogram extends BarChartTab implements BinAggregation {
    /**
     * After construction one of these two buttons is selected, based on the scale type passed to
     * the constructor; each later change rebuilds the chart through the listener added in
     * createCombLengthHistogram.
     */
    private ToggleGroup scaleGroup = new ToggleGroup();
    private RadioButton linear = new RadioButton("Linear");
    private RadioButton log = new RadioButton("Logarithmic");

    private ToggleGroup sortGroup = new ToggleGroup();
    private RadioButton lengthOrder = new RadioButton("Default");
    private RadioButton countOrder = new RadioButton("Number of combinations");

    /**
     * Title and axis labels are filled once by data mode and reused by every createBarChart call,
     * including rebuilds.
     */
    private HashMap<String, String> chartDetails = new HashMap<>();

    /**
     * The text of this field is the bin count read by getNoOfBins and updateChart; the histogram
     * builders may overwrite it when they cap the count.
     */
    private TextField noOfBins = new TextField();

    /**
     * A blank field reads as 0; otherwise the digit-only text kept by the listener in
     * addNumberOfBins is parsed.
     */
    @Override
    public int getNoOfBins() {
        if (noOfBins.getText().isEmpty()) {
            return 0;
        } else {
            return Integer.parseInt(noOfBins.getText());
        }
    }

    /**
     * The bin field is filled before createCombLengthHistogram runs, because that method reads the
     * requested count back through getNoOfBins.
     */
    public CombinationLengthHistogram(ComputedData computedData, VisualizationTab.SortType sortType, VisualizationTab.ScaleType scaleType, int bins) {
        super("Comb. length histogram", sortType, scaleType, computedData);
        noOfBins.setText(Integer.toString(bins));
        populateDatasetSummaryTP(bins);
        addScaleGroup();
        addCombHistogramSortGroup();
        addNumberOfBins();
        createCombLengthHistogram();
    }

    /**
     * Radio buttons are preselected here before the toggle listeners are added at the end, so the
     * initial selection does not trigger a chart rebuild.
     */
    private void createCombLengthHistogram() {
        setNodeSelection(new NodeSelectionBarChartCombs(this));
        createHistogramSeries(getNoOfBins());

        // Missing-or-present mode calls the bars combination lengths; the other mode calls them
        // intersection degrees.
        if (getComputedData().isMissingOrPresentDataMode()) {
            chartDetails.put("title", "Combination Length Histogram");
            chartDetails.put("xAxisLabel", "Combination Length");
            chartDetails.put("yAxisLabel","Number of combinations");
        } else {
            chartDetails.put("title", "Intersection Degree Histogram");
            chartDetails.put("xAxisLabel", "Intersection Degree");
            chartDetails.put("yAxisLabel", "Number of Intersection");
        }

        // Sorting happens before the chart is created so the bars appear in that order.
        if (Objects.equals(getSortType(), VisualizationTab.SortType.LENGTH_ORDER)) {
            sortSeriesLength();
            lengthOrder.setSelected(true);
            setScaleTypeRadioButtons();
        } else if (Objects.equals(getSortType(), VisualizationTab.SortType.COUNT_ORDER)) {
            sortSeriesCount();
            countOrder.setSelected(true);
        }

        BarChart<String, Number> barChart = createBarChart(getScaleType(), chartDetails, true, false);
        getPane().getChildren().add(barChart);

        setScaleTypeRadioButtons();
        logVizCreation();

        // Tooltips attach to each bar's node, so they are installed after the chart exists; in the
        // non-missing mode the extra value is the LengthHistogramExtraData set by
        // createHistogramSeriesSet, so the cast holds.
        getDataSeries().getData().forEach(bar -> {
            CustomTooltip t = new CustomTooltip("");
            if (getComputedData().isMissingOrPresentDataMode()) {
                CustomTooltip.install(bar.getNode(), t, "Combination Length: " + bar.getXValue() + "\nNumber of different combinations: " + getNumFormatter().format(bar.getYValue()));
            } else {
                CustomTooltip.install(bar.getNode(), t, "Intersection Degree: " + bar.getXValue() + "\nNumber of different intersections: " + getNumFormatter().format(bar.getYValue()) + "\nTotal elements: " + getNumFormatter().format(((LengthHistogramExtraData) bar.getExtraValue()).getTotalTransactions()));
            }
        });

        // Re-sorts by whichever sort button is selected, then rebuilds with the new scale; any
        // toggle other than linear counts as log.
        scaleGroup.selectedToggleProperty().addListener((observable, oldToggle, newToggle) -> {
            if (sortGroup.getSelectedToggle() == lengthOrder) {
                sortSeriesLength();
            } else {
                sortSeriesCount();
            }

            BarChart<String, Number> bc = createBarChart((newToggle == linear  ? VisualizationTab.ScaleType.LINEAR : VisualizationTab.ScaleType.LOG), chartDetails, true, false);
            updateBarChart(bc);
        });

        // Sorts by the new choice, then rebuilds with the scale currently selected.
        sortGroup.selectedToggleProperty().addListener((observable, oldToggle, newToggle) -> {
            if (newToggle == lengthOrder) {
                sortSeriesLength();
            } else if (newToggle == countOrder) {
                sortSeriesCount();
            }

            BarChart<String, Number> bc = createBarChart((scaleGroup.getSelectedToggle() == linear  ? VisualizationTab.ScaleType.LINEAR: VisualizationTab.ScaleType.LOG), chartDetails, true, false);
            updateBarChart(bc);
        });
    }

    /**
     * Missing-or-present mode uses the inherited export; the other mode writes its own file with a
     * third column, the summed row count of each bin. Tooltips are off while the save dialog is
     * open and come back on afterwards, including when the dialog is cancelled or the file cannot
     * be opened.
     */
    @Override
    public void writeChartDataToCSV() {
        if (getComputedData().isMissingOrPresentDataMode()) {
            super.writeChartDataToCSV();
            return;
        }

        CustomTooltip.setShowTooltip(false);

        FileChooser fc = new FileChooser();
        fc.setInitialDirectory(MainACE.getFxmlController().getSelectedDirectory());
        FileChooser.ExtensionFilter extFilter = new FileChooser.ExtensionFilter("CSV files (*.csv)", "*.csv");
        fc.getExtensionFilters().add(extFilter);

        File selectFile = fc.showSaveDialog(null);
        if (selectFile != null) {
            try {
                PrintWriter csvWriter = new PrintWriter(selectFile);
                // Header names come from the live chart's axis labels, which were set from
                // chartDetails.
                String xAxis = getDataSeries().getChart().getXAxis().getLabel();
                String yAxis = getDataSeries().getChart().getYAxis().getLabel();
                csvWriter.println(xAxis + "," + yAxis + (getComputedData().isMissingOrPresentDataMode() ? "Total records" : ", Total elements"));

                // One row per bar, in its current sorted order: label, combination count, total
                // elements.
                getDataSeries().getData().forEach(d -> csvWriter.println(d.getXValue() + "," + d.getYValue() + "," + ((LengthHistogramExtraData) d.getExtraValue()).getTotalTransactions()));

                csvWriter.close();
            } catch (FileNotFoundException e) {
                // An unopenable file is reported in a dialog; tooltips are still switched back on
                // below.
                MyUtilities.exceptionDialog(e, false);
            }
        }

        CustomTooltip.setShowTooltip(true);
    }

    /**
     * Any scale type other than LINEAR selects the log button.
     */
    private void setScaleTypeRadioButtons() {
        if (Objects.equals(getScaleType(), VisualizationTab.ScaleType.LINEAR)) {
            linear.setSelected(true);
        } else {
            log.setSelected(true);
        }
    }

    /******************** Controller and UI methods *************************/

    private void createHistogramSeries(int bins) {
        if (getComputedData().isMissingOrPresentDataMode()) {
            createHistogramSeriesMissing(bins);
        } else {
            createHistogramSeriesSet(bins);
        }
    }

    /**
     * Each bar's extra value here is a plain list of the bin's combination names as strings.
     */
    private void createHistogramSeriesMissing(int bins) {
        List<XYChart.Data<String, Number>> dataList = new ArrayList<>();

        // The largest name size among displayed combinations sets the upper end of the binned
        // range.
        int combMaxLength = 0;

        for (MissingCombination comb : this.getComputedData().getDisplayedMissingCombs().values()) {
            if (comb.getName().size() > combMaxLength) {
                combMaxLength = comb.getName().size();
            }
        }

        // A single bin takes every displayed combination, labelled from 1 to the longest length.
        if (bins == 1) {
            List<MissingCombination> combs = new ArrayList<>(this.getComputedData().getDisplayedMissingCombs().values());
            List<String> combNames = new ArrayList<>();
            combs.forEach(comb -> combNames.add(comb.getName().toString()));
            dataList.add(new XYChart.Data("1-" + combMaxLength, combs.size(), combNames));
        } else {
            // Capping the count at the longest length keeps binSize at 1 or more, so every range
            // starts at or below its end and no two ranges share a start key in the map; the field
            // is updated to show the count actually used.
            if (bins > combMaxLength) {
                bins = combMaxLength;
                noOfBins.setText(Integer.toString(combMaxLength));
            }

            LinkedHashMap<Integer, Integer> binRanges = new LinkedHashMap<>();

            // Ranges split 1 to max with ceilings, each starting one past the previous end: for
            // max 10 and 3 bins, binSize is 3.33 and the ranges are 1-4, 5-7 and 8-10.
            double binSize = (double) combMaxLength / bins;

            binRanges.put(1, (int) Math.ceil(binSize));

            for (int i = 1; i < bins; i++) {
                binRanges.put((int) Math.ceil(i * binSize) + 1, (int) Math.ceil((i + 1) * binSize));
            }

            // Bars follow the map's insertion order, ascending by range start; a combination is
            // counted in a range when its length lies within both inclusive bounds.
            for (Map.Entry<Integer, Integer> range : binRanges.entrySet()) {
                List<MissingCombination> combs = new ArrayList<>();
                for (MissingCombination comb : this.getComputedData().getDisplayedMissingCombs().values()) {
                    if (comb.getName().size() >= range.getKey() && comb.getName().size() <= range.getValue()) {
                        combs.add(comb);
                    }
                }

                List<String> combNames = new ArrayList<>();
                combs.forEach(comb -> combNames.add(comb.getName().toString()));

                // A range of one length, such as 5-5 when bins equal max, gets a single-number
                // label; sortSeriesLength reads either form.
                if (range.getKey() < range.getValue()) {
                    dataList.add(new XYChart.Data(range.getKey().toString() + "-" + range.getValue().toString(), combs.size(), combNames));
                } else {
                    dataList.add(new XYChart.Data(range.getKey().toString(), combs.size(), combNames));
                }
            }
        }

        // The existing series list is cleared and refilled rather than replaced.
        this.getDataSeries().getData().clear();
        this.getDataSeries().getData().addAll(dataList);
    }

    /**
     * Uses the same binning as createHistogramSeriesMissing, but each bar's extra value also
     * carries the summed row counts of its combinations, shown as total elements in tooltips and
     * the CSV export.
     */
    private void createHistogramSeriesSet(int bins) {
        ObservableList<XYChart.Data<String, Number>> observableList = FXCollections.observableArrayList();

        int combMaxLength = 0;

        for (MissingCombination comb : this.getComputedData().getDisplayedMissingCombs().values()) {
            if (comb.getName().size() > combMaxLength) {
                combMaxLength = comb.getName().size();
            }
        }

        if (bins == 1) {
            List<MissingCombination> combs = new ArrayList<>(this.getComputedData().getDisplayedMissingCombs().values());
            List<String> combNames = new ArrayList<>();
            int totalTransactions = 0;
            for (MissingCombination comb : combs) {
                combNames.add(comb.getName().toString());
                totalTransactions += comb.getRowNumbers().size();
            }
            observableList.add(new XYChart.Data("1-" + combMaxLength, combs.size(), new LengthHistogramExtraData(combNames, totalTransactions)));
        } else {
            if (bins > combMaxLength) {
                bins = combMaxLength;
                noOfBins.setText(Integer.toString(combMaxLength));
            }

            LinkedHashMap<Integer, Integer> binRanges = new LinkedHashMap<>();

            double binSize = (double) combMaxLength / bins;

            binRanges.put(1, (int) Math.ceil(binSize));

            for (int i = 1; i < bins; i++) {
                binRanges.put((int) Math.ceil(i * binSize) + 1, (int) Math.ceil((i + 1) * binSize));
            }

            for (Map.Entry<Integer, Integer> range : binRanges.entrySet()) {
                List<MissingCombination> combs = new ArrayList<>();
                for (MissingCombination comb : this.getComputedData().getDisplayedMissingCombs().values()) {
                    if (comb.getName().size() >= range.getKey() && comb.getName().size() <= range.getValue()) {
                        combs.add(comb);
                    }
                }

                List<String> combNames = new ArrayList<>();
                int totalTransactions = 0;
                for (MissingCombination comb : combs) {
                    combNames.add(comb.getName().toString());
                    totalTransactions += comb.getRowNumbers().size();
                }

                if (range.getKey() < range.getValue()) {
                    observableList.add(new XYChart.Data(range.getKey().toString() + "-" + range.getValue().toString(), combs.size(), new LengthHistogramExtraData(combNames, totalTransactions)));
                } else {
                    observableList.add(new XYChart.Data(range.getKey().toString(), combs.size(), new LengthHistogramExtraData(combNames, totalTransactions)));
                }
            }
        }

        // Unlike the missing-mode builder, this one replaces the series data list with a new one.
        this.getDataSeries().setData(observableList);
    }

    private void addScaleGroup() {
        // Button ids hold the enum's string so setScaleType can find the matching button and
        // updateBarChart can turn the selection back into an enum with valueOf.
        linear.setId(VisualizationTab.ScaleType.LINEAR.toString());
        linear.setToggleGroup(scaleGroup);

        log.setId(VisualizationTab.ScaleType.LOG.toString());
        log.setToggleGroup(scaleGroup);

        getControlVbox().getChildren().addAll(new Label("Y-Axis Type: "), linear, log, new Separator());
    }

    private void addCombHistogramSortGroup() {
        // Ids follow the same scheme as the scale buttons, for setSortType and updateBarChart.
        lengthOrder.setId(VisualizationTab.SortType.LENGTH_ORDER.toString());
        lengthOrder.setToggleGroup(sortGroup);

        countOrder.setId(VisualizationTab.SortType.COUNT_ORDER.toString());
        countOrder.setToggleGroup(sortGroup);

        getControlVbox().getChildren().addAll(new Label("Sort By: "), lengthOrder, countOrder, new Separator());
    }

    /**
     * Selecting the matching button fires the scale listener only if the selection changes; when
     * called from updateBarChart that button is already selected, so no rebuild loop starts.
     */
    @Override
    public void setScaleType(VisualizationTab.ScaleType scaleType) {
        super.setScaleType(scaleType);

        for (Toggle toggle : scaleGroup.getToggles()) {
            if (((RadioButton) toggle).getId().equals(scaleType.toString())) {
                toggle.setSelected(true);
                return;
            }
        }
    }

    @Override
    public void setSortType(VisualizationTab.SortType sortType) {
        super.setSortType(sortType);

        for (Toggle toggle : sortGroup.getToggles()) {
            if (((RadioButton) toggle).getId().equals(sortType.toString())) {
                toggle.setSelected(true);
                return;
            }
        }
    }

    /**
     * The node selection is cleared because it refers to bars of the chart being removed.
     */
    private void updateBarChart(BarChart<String, Number> bc) {
        this.getNodeSelection().getSelectionModel().clear();
        getPane().getChildren().clear();
        getPane().getChildren().add(bc);

        // Stored types are read back from the buttons so a later updateChart sorts and scales as
        // the user last chose.
        setSortType(VisualizationTab.SortType.valueOf(((RadioButton) sortGroup.getSelectedToggle()).getId()));
        setScaleType(VisualizationTab.ScaleType.valueOf(((RadioButton) scaleGroup.getSelectedToggle()).getId()));

        // Comma-separated log line: date, time, session, Visualization, Update, two empty fields,
        // then tab id, visualization type, chart height and width, sort and scale.
        MyUtilities.logUserInteraction(MyUtilities.getCurrentDate() + ","
                        + MyUtilities.getCurrentTime() + ","
                        + MainACE.getSessionID() + ","
                        + "Visualization,Update,"
                        + "," + "," + this.getTab().getId() + "," + this.getVizType() + "," + getChartHeightText() + "," + getChartWidthText() + "," + getSortType() + "," + getScaleType());
    }

    /**
     * The Enter key and the Update button both rebuild, and both ignore a blank field, so
     * updateChart never parses an empty string.
     */
    private void addNumberOfBins() {
        Button updateViz = new Button("Update");
        getControlVbox().getChildren().addAll(new Label("Number of Bins: "), noOfBins, updateViz, new Separator());

        // Strips every non-digit character, and clears the field when the value is zero or beyond
        // int range, so the bin count is always blank or a positive int.
        noOfBins.textProperty().addListener((observable, oldValue, newValue) -> {
            if (!newValue.matches("\\d*")) {
                noOfBins.setText(newValue.replaceAll("[^\\d]", ""));
            }

            if (StringUtils.isNumeric(newValue)) {
                if (NumberUtils.toInt(noOfBins.getText(), 0) == 0) {
                    noOfBins.setText("");
                }
            }
        });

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
        // Focus moves to the scene root, off the bin field, before the rebuild.
        MainACE.getScene().getRoot().requestFocus();

        noOfBins.setText(noOfBins.getText());
        // createHistogramSeries may lower the count to the longest length and rewrite the field.
        createHistogramSeries(Integer.parseInt(noOfBins.getText()));

        // Uses the stored sort type, which updateBarChart keeps in step with the buttons.
        if (getSortType().equals(VisualizationTab.SortType.LENGTH_ORDER))
            sortSeriesLength();
        else if (getSortType().equals(VisualizationTab.SortType.COUNT_ORDER))
            sortSeriesCount();

        BarChart<String, Number> bc = createBarChart(getScaleType(), chartDetails, true, false);

        // Tooltips are installed after createBarChart so each bar has a node to attach to.
        getDataSeries().getData().forEach(bar -> {
            CustomTooltip t;
            if (getComputedData().isMissingOrPresentDataMode()) {
                t = new CustomTooltip("Combination length: " + bar.getXValue() + "\nNumber of different combinations: " + bar.getYValue());
            } else {
                t = new CustomTooltip("Combination Length: " + bar.getXValue() + "\nNumber of different intersections: " + getNumFormatter().format(bar.getYValue()) + "\nTotal elements: " + getNumFormatter().format(((LengthHistogramExtraData) bar.getExtraValue()).getTotalTransactions()));
            }
            CustomTooltip.install(bar.getNode(), t);
        });

        updateBarChart(bc);
    }

    /************************** Sorting Methods *****************************/

    private void sortSeriesLength() {
        // Orders bars ascending by range start: a plain label such as 5 is read whole, a range
        // such as 5-7 by the digits before its dash.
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

    private void sortSeriesCount() {
        // Orders bars by combination count, largest first.
        getDataSeries().getData().sort((o1, o2) -> o2.getYValue().intValue() - o1.getYValue().intValue());
    }

}
