/*
 * Groups the displayed per-field counts from ComputedData into numeric ranges and draws, as a bar
 * chart, how many fields or sets fall into each range. The constructor fills the bin field and
 * adds the scale, sort and bin-count controls. createValueHistogramViz then builds the series,
 * sorts it, draws the chart and attaches tooltips and listeners. Each later change rebuilds or
 * reorders the one shared data series in place, builds a new BarChart from it and swaps it into
 * the pane through updateBarChart. The selected radio buttons' ids carry the sort and scale back
 * into the superclass, so each id must equal an enum constant name.
 */
package ACE.visualization;

import ACE.MainACE;
import ACE.MyUtilities;
import ACE.data.ComputedData;
import ACE.interaction.NodeSelectionBarChartFields;
import ACE.ui_components.CustomTooltip;

import java.util.ArrayList;
import java.util.Collections;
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

// it is modeled more after a "traditional histogram" (and uses the term as such), than a normal ACE bar chart, as of now
public class ValueHistogram extends BarChartTab implements BinAggregation{

    /**
     * Each radio button's id is set to a ScaleType name in addScaleGroup, so a toggle and its enum
     * value can be mapped in either direction.
     */
    private ToggleGroup scaleGroup = new ToggleGroup();
    private RadioButton linear = new RadioButton("Linear");
    private RadioButton log = new RadioButton("Logarithmic");


    private ToggleGroup sortGroup = new ToggleGroup();
    private RadioButton defaultOrder = new RadioButton("Default");
    /**
     * Field initializers run after the superclass constructor, so getComputedData here already
     * sees the data passed to super and can choose the label by data mode.
     */
    private RadioButton countOrder = new RadioButton(getComputedData().isMissingOrPresentDataMode() ? "Number of fields" : "Cardinality of Set");

    @Override
    public int getNoOfBins() {
        // An empty field gives 0. The text listener keeps the field as digits only and clears zero
        // or values beyond int range, so parseInt never sees anything else.
        if (noOfBins.getText().isEmpty()) return 0;
        return Integer.parseInt(noOfBins.getText());
    }


    /**
     * Filled once in createValueHistogramViz and reused for every rebuilt chart.
     */
    private HashMap<String, String> chartDetails = new HashMap<>();
    private TextField noOfBins = new TextField();

    public ValueHistogram(ComputedData computedData, VisualizationTab.SortType sortType,
                          VisualizationTab.ScaleType scaleType, int bins) {
        super("Value count histogram", sortType, scaleType, computedData);
        // Set before the steps below, because createValueHistogramViz reads the bin count back
        // through getNoOfBins. The text listener is added later, so this value is not filtered.
        noOfBins.setText(Integer.toString(bins));
        populateDatasetSummaryTP(bins);
        addScaleGroup();
        addValueHistogramSortGroup();
        addNumberOfBins();
        createValueHistogramViz();
    }

    private void createValueHistogramViz() {
        setNodeSelection(new NodeSelectionBarChartFields(this));

        createHistogramSeries(getNoOfBins());

        if(getComputedData().isMissingOrPresentDataMode()) {
            chartDetails.put("title", "Value Count Histogram");
            chartDetails.put("xAxisLabel", "Number of " + (getComputedData().isMissingDataMode() ? "missing " : "") +"values");
            chartDetails.put("yAxisLabel", "Number of fields");
        }else{
            chartDetails.put("title", "Set Cardinality Histogram");
            chartDetails.put("xAxisLabel", "Cardinality of Set");
            chartDetails.put("yAxisLabel", "Number of Sets with Cardinality");
        }

        // The series is sorted before the chart is built. A sort type matching neither case leaves
        // it in binning order with no sort radio selected.
        if(Objects.equals(getSortType(), VisualizationTab.SortType.DEFAULT_ORDER)){
            sortSeriesDefault();
            // Selecting radios here, before the listeners below are added, does not trigger a
            // rebuild.
            defaultOrder.setSelected(true);
        } else if(Objects.equals(getSortType(), VisualizationTab.SortType.COUNT_ORDER)) {
            sortSeriesCount();
            countOrder.setSelected(true);
        }
        BarChart<String, Number> barChart = createBarChart(getScaleType(), chartDetails, true, false);
        setScaleTypeRadioButtons();

        getPane().getChildren().add(barChart);
        logVizCreation();

        // Runs after createBarChart, so each bar has a node to attach its tooltip to.
        getDataSeries().getData().forEach(bar -> {
            CustomTooltip t;
            if(getComputedData().isMissingOrPresentDataMode())
                t = new CustomTooltip("Number of "+(getComputedData().isMissingDataMode() ? "missing " : "")+
                        "values: " + bar.getXValue() +
                        "\nNumber of fields: " + getNumFormatter().format(bar.getYValue()));
            else
                t = new CustomTooltip("Set Cardinality: " + bar.getXValue() + "\nNumber of Sets: " + getNumFormatter().format(bar.getYValue()));
            CustomTooltip.install(bar.getNode(), t);
        });

        // On a scale change the series is re-sorted according to the selected sort radio, then
        // rebuilt. Only the linear button gives LINEAR; any other toggle gives LOG.
        scaleGroup.selectedToggleProperty().addListener(
        (observable, axisOldToggle, axisNewToggle) -> {
            if (Objects.equals(sortGroup.getSelectedToggle(), defaultOrder)) {
                sortSeriesDefault();
            } else {
                sortSeriesCount();
            }
            BarChart<String, Number> bc = createBarChart(axisNewToggle == linear
                    ? VisualizationTab.ScaleType.LINEAR
                    : VisualizationTab.ScaleType.LOG, chartDetails, true, false);
            updateBarChart(bc);
        });

        // If the new toggle is neither button, the series keeps its order but the chart is still
        // rebuilt with the current scale.
        sortGroup.selectedToggleProperty().addListener(
        (observable, sortOldToggle, sortNewToggle) -> {
            if (Objects.equals(sortNewToggle, defaultOrder)) {
                sortSeriesDefault();
            } else if (Objects.equals(sortNewToggle, countOrder)) {
                sortSeriesCount();
            }
            BarChart<String, Number> bc = createBarChart(scaleGroup.getSelectedToggle() == linear
                    ? VisualizationTab.ScaleType.LINEAR
                    : VisualizationTab.ScaleType.LOG, chartDetails, true, false);
            updateBarChart(bc);
        });
    }

    private void setScaleTypeRadioButtons() {
        if (Objects.equals(getScaleType(), VisualizationTab.ScaleType.LINEAR))
            linear.setSelected(true);
        else
            log.setSelected(true);
    }

    /**
     * Example: maxCount 3 with 10 bins is clamped to 3, then decremented to 2, so binSize is 1.5.
     * That gives ranges 0-0, 1-2 and 3-3, labelled "0", "1-2" and "3". maxCount stays 0 when the
     * count map is empty. One bin puts every field under the single label "0-maxCount".
     */
    private void createHistogramSeries(int bins) {
        LinkedHashMap<String, List<String>> countOfMissingValuesBinned = new LinkedHashMap<>();
        int maxCount = 0;

        if(getComputedData().getDisplayedCountOfMissingVals().size() > 0)
            maxCount = Collections.max(getComputedData().getDisplayedCountOfMissingVals().values());

        //if number of bins = 1, all values belong in 0-max count range
        if(bins == 1){
            List<String> fields = new ArrayList<>();
            for( Map.Entry pair: getComputedData().getDisplayedCountOfMissingVals().entrySet()) {
                fields.add(pair.getKey().toString());
            }
            countOfMissingValuesBinned.put("0-" + maxCount, fields);
        }else {
            // Writing the clamped value back fires the text listener. When maxCount is 0, the
            // written "0" is cleared, which leaves the field empty.
            if(bins > maxCount) {
                bins = maxCount;
                noOfBins.setText(Integer.toString(maxCount));
            }

            bins--; // special case for representing 0 missing values (0 is not in the loop)

            // Maps each range's inclusive start to its inclusive end. Insertion order keeps the
            // bars in ascending range order.
            LinkedHashMap<Integer, Integer> binRanges = new LinkedHashMap<>();

            // bins based on max count
            if(maxCount == 0) {
                // special case for representing 0 missing values
                binRanges.put(0, 0);
            }else {
                // Example: maxCount 10 and 5 bins gives bins 4 after the decrement, so binSize is
                // 2.5. The ranges are 0-0, 1-3, 4-5, 6-8 and 9-10, which makes five bars in all.
                // A maxCount of 1 leaves no bins after the decrement; its one range is then 1-1.
                double binSize = (double) maxCount / Math.max(bins, 1);

                // special case for representing 0 missing values
                binRanges.put(0, 0);
                binRanges.put(1, (int) Math.ceil(binSize));

                for (int i = 1; i < bins; i++) {
                    // Each range starts one past the previous range's end, ceil(i * binSize), and
                    // ends at ceil((i + 1) * binSize).
                    binRanges.put((int) Math.ceil(i * binSize) + 1, (int) Math.ceil((i + 1) * binSize));
                }
            }

            // Every range scans the whole count map, so the cost is ranges times fields. A field
            // lands in whichever inclusive range holds its count.
            for (Map.Entry<Integer, Integer> range : binRanges.entrySet()) {
                List<String> fields = new ArrayList<>();
                for (Map.Entry<String, Integer> pair : getComputedData().getDisplayedCountOfMissingVals().entrySet()) {
                    if (pair.getValue() >= range.getKey() && pair.getValue() <= range.getValue()) {
                        fields.add(pair.getKey());

                    }
                }
                // The labels made here are parsed back by sortSeriesDefault: the number before the
                // dash, or the whole label, is the lower bound.
                if (range.getKey() == 0) {
                    countOfMissingValuesBinned.put("0", fields);
                } else if (range.getKey() < range.getValue()) {
                    countOfMissingValuesBinned.put(range.getKey().toString() + "-" + range.getValue().toString(), fields);
                } else {
                    countOfMissingValuesBinned.put(range.getKey().toString(), fields);
                }
            }
        }
        List<XYChart.Data<String, Number>> dataList = new ArrayList<>();
        // The shared series is cleared and refilled rather than replaced, so getDataSeries keeps
        // returning the same object.
        getDataSeries().getData().clear();

        for (Map.Entry<String, List<String>> entry : countOfMissingValuesBinned.entrySet()) {
            List<String> fieldNames = entry.getValue();
            // Bar height is the number of fields in the range, and the field-name list rides along
            // as the data item's extra value.
            dataList.add(new XYChart.Data<>(entry.getKey(), fieldNames.size(), fieldNames));
        }

        getDataSeries().getData().addAll(dataList);
    }

    private void addScaleGroup() {
        // The id is the enum's string form, which updateBarChart turns back with valueOf.
        linear.setId(VisualizationTab.ScaleType.LINEAR.toString());
        linear.setToggleGroup(scaleGroup);
        log.setId(VisualizationTab.ScaleType.LOG.toString());
        log.setToggleGroup(scaleGroup);

        getControlVbox().getChildren().addAll(new Label("Y-Axis Type: "), linear,
                log, new Separator());
    }

    private void addValueHistogramSortGroup() {
        defaultOrder.setId(VisualizationTab.SortType.DEFAULT_ORDER.toString());
        defaultOrder.setToggleGroup(sortGroup);
        countOrder.setId(VisualizationTab.SortType.COUNT_ORDER.toString());
        countOrder.setToggleGroup(sortGroup);

        getControlVbox().getChildren().addAll(new Label("Sort By: "), defaultOrder, countOrder, new Separator());
    }

    @Override
    public void setScaleType(VisualizationTab.ScaleType scaleType) {
        super.setScaleType(scaleType);
        for (Toggle toggle: scaleGroup.getToggles()) {
            // Selecting a different toggle fires the scaleGroup listener, which rebuilds the
            // chart. Selecting the one already chosen fires nothing.
            if(((RadioButton)toggle).getId().equals(scaleType.toString())) {
                toggle.setSelected(true);
                break;
            }
        }
    }

    @Override
    public void setSortType(VisualizationTab.SortType sortType) {
        super.setSortType(sortType);
        for (Toggle toggle: sortGroup.getToggles()) {
            // Works the same way as the scale lookup, against the sort toggles.
            if(((RadioButton)toggle).getId().equals(sortType.toString())) {
                toggle.setSelected(true);
                break;
            }
        }
    }

    private void updateBarChart(BarChart<String, Number> bc) {
        // The old bars are discarded, so any selection on them is cleared before the new chart
        // replaces the pane content.
        getNodeSelection().getSelectionModel().clear();
        getPane().getChildren().clear();
        getPane().getChildren().add(bc);
        // The values come from the toggles already selected, so these setters change no selection
        // and do not re-enter the listeners.
        setSortType(VisualizationTab.SortType.valueOf(((RadioButton) sortGroup.getSelectedToggle()).getId()));
        setScaleType(VisualizationTab.ScaleType.valueOf(((RadioButton) scaleGroup.getSelectedToggle()).getId()));

        // Records one comma-separated line with date, time, session, tab id, visualization type,
        // chart size, sort and scale.
        MyUtilities.logUserInteraction(MyUtilities.getCurrentDate() + "," + MyUtilities.getCurrentTime() + "," + MainACE.getSessionID() +
                ",Visualization,Update,,," + getTab().getId() + "," + getVizType() + "," + getChartHeightText() + "," + getChartWidthText() + "," + getSortType() + "," + getScaleType());
    }

    private void addNumberOfBins() {
        Button updateViz = new Button("Update");

        getControlVbox().getChildren().addAll(new Label("Number of Bins: "), noOfBins, updateViz, new Separator());
        noOfBins.textProperty().addListener((observable, oldValue, newValue) -> {
            // Setting the stripped text re-runs this listener with the cleaned value.
            if (!newValue.matches("\\d*")) {
                noOfBins.setText(newValue.replaceAll("[^\\d]", ""));
            }
            // A value of zero, or one beyond int range, is cleared, so a bin count of 0 can never be
            // submitted. The Enter and Update handlers ignore an empty field.
            if (StringUtils.isNumeric(newValue) && NumberUtils.toInt(noOfBins.getText(), 0) == 0) {noOfBins.setText("");}
        });

        noOfBins.setOnKeyReleased(event -> {
            if (event.getCode() == KeyCode.ENTER) {
                // Acts on key release, and only when the field holds a value.
                if (!noOfBins.getText().trim().isEmpty()) updateChart();
            }
        });
        updateViz.setOnAction(event -> {
            if (!noOfBins.getText().trim().isEmpty()) updateChart();
        });
    }

    private void updateChart() {
        MainACE.getScene().getRoot().requestFocus();
        noOfBins.setText(noOfBins.getText());
        // The text is non-empty digits here. createHistogramSeries may still lower the count to
        // the largest value count.
        createHistogramSeries(Integer.parseInt(noOfBins.getText()));

        // Uses the sort type stored in the superclass, which updateBarChart keeps in step with the
        // selected radio.
        if (getSortType().equals(VisualizationTab.SortType.DEFAULT_ORDER))
            sortSeriesDefault();
        else if (getSortType().equals(VisualizationTab.SortType.COUNT_ORDER))
            sortSeriesCount();

        BarChart<String, Number> bc = createBarChart(getScaleType(), chartDetails, true, false);
        // Tooltips are attached to the nodes of the newly built chart before it is swapped in.
        getDataSeries().getData().forEach(bar -> {
            CustomTooltip t;
            if(getComputedData().isMissingOrPresentDataMode())
                t = new CustomTooltip("Number of "+(getComputedData().isMissingDataMode() ? "missing " : "")+
                    "values: " + bar.getXValue() +
                    "\nNumber of fields: " + bar.getYValue());
            else
                t = new CustomTooltip("Set Cardinality: " + bar.getXValue() + "\nNumber of Sets: " + getNumFormatter().format(bar.getYValue()));
            CustomTooltip.install(bar.getNode(), t);
        });
        updateBarChart(bc);
    }

    /**
     * Orders bars by their range's lower bound, for example "0", "1-3", "4-5" by 0, 1 and 4. The
     * bounds are never negative, so subtraction does not overflow.
     */
    private void sortSeriesDefault() {
        getDataSeries().getData().sort((o1, o2) -> {
            int value1;
            if(StringUtils.isNumeric(o1.getXValue())) value1 = Integer.parseInt(o1.getXValue());
            else {
                int dashIndex1 = o1.getXValue().indexOf("-");
                value1 = Integer.parseInt(o1.getXValue().substring(0, dashIndex1));
            }
            int value2;
            if(StringUtils.isNumeric(o2.getXValue())) value2 = Integer.parseInt(o2.getXValue());
            else {
                int dashIndex2 = o2.getXValue().indexOf("-");
                value2 = Integer.parseInt(o2.getXValue().substring(0, dashIndex2));
            }
            return value1 - value2;
        });
    }

    private void sortSeriesCount() {
        // Orders bars from tallest to shortest by their field count.
        getDataSeries().getData().sort((o1, o2) -> o2.getYValue().intValue() - o1.getYValue().intValue());
    }
}
