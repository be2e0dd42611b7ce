/*
 * Builds a bar chart tab in which each bar is one displayed missing-value combination (or set
 * intersection), with the bar's height being its row count and its extra value being its field
 * count. The constructor first wires the scale, sort and filtering controls into the shared
 * control box, then builds the chart, so that the radio buttons already belong to their groups
 * when the initial sort and scale are selected. The scale and sort listeners re-sort the shared
 * data series and then swap in a freshly built chart. The filtering pane rebuilds the node
 * selection from the fields picked in a list, matching them inclusively or exclusively against
 * each bar's label.
 */
package ACE.visualization;

import ACE.MainACE;
import ACE.MyUtilities;
import ACE.data.ComputedData;
import ACE.data.MissingCombination;
import ACE.interaction.NodeSelectionBarChartCombs;
import ACE.interaction.NodeSelectionModel;
import ACE.ui_components.CustomTooltip;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;

import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.chart.BarChart;
import javafx.scene.chart.XYChart;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.RadioButton;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.Separator;
import javafx.scene.control.TitledPane;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleGroup;

public class CombinationBC extends BarChartTab {
    private ToggleGroup scaleGroup = new ToggleGroup();
    private RadioButton linear = new RadioButton("Linear");
    private RadioButton log = new RadioButton("Logarithmic");

    private ToggleGroup sortGroup = new ToggleGroup();
    private RadioButton lengthOrder = new RadioButton("Combination Length");
    /**
     * Field initializers run after the superclass constructor, so the computed data handed to it
     * is already available for choosing this label.
     */
    private RadioButton countOrder = new RadioButton(getComputedData().isMissingOrPresentDataMode() ? "Number of records" : "Number of Elements");

    /**
     * Read once from the application properties and reused for every chart rebuild; it defaults to
     * hidden tick labels.
     */
    private boolean xAxisTickLabelsVisible = MainACE.getAppProperties().getBoolean("combinationCountXAxisTickLabelsVisible", false);

    private TitledPane filteringTitledPane = new TitledPane();
    private ToggleGroup filterToggleGroup = new ToggleGroup();
    private RadioButton inclusive = new RadioButton("Inclusive");
    private RadioButton exclusive = new RadioButton("Exclusive");

    public TitledPane getFilteringTitledPane() {
        return filteringTitledPane;
    }

    public CombinationBC(ComputedData computedData, VisualizationTab.SortType sortType, VisualizationTab.ScaleType scaleType) {
        super("Combination BC", sortType, scaleType, computedData);
        populateDatasetSummaryTP(null);
        addScaleGroup();
        addCombinationCountSortGroup();
        addCombFilteringTP();
        createCombinationCountViz();
    }

    /**
     * The chart is built after the constructor has added the controls; the two listeners are
     * attached only at the end, so the initial radio selections made here do not trigger a
     * rebuild.
     */
    private void createCombinationCountViz() {
        setNodeSelection(new NodeSelectionBarChartCombs(this));
        // Prepare data for the bar chart
        List<XYChart.Data<String, Number>> dataList = new ObjectArrayList<>();
        // Populate dataList from computed data (extra value holds the combination length)
        for (MissingCombination comb : getComputedData().getDisplayedMissingCombs().values()) {
            // The label is the combination's name in string form, for example "[room, price]",
            // which the exclusive filter later parses back into field names; the extra value is
            // the combination's size, for example 2, and is boxed as an Integer, as the length
            // sort expects.
            dataList.add(new XYChart.Data<>(comb.getName().toString(), comb.getRowNumbers().size(), comb.getName().size()));
        }

        // Sorting happens on the plain list before it enters the series, so the chart is first
        // drawn in the chosen order.
        applySelectedSortType(dataList);

        getDataSeries().getData().clear();
        getDataSeries().getData().addAll(dataList);

        // Create the bar chart with appropriate chart details
        HashMap<String, String> chartDetails = new HashMap<>();

        if(getComputedData().isMissingOrPresentDataMode()) {
            chartDetails.put("title", "Combination Bar Chart");
            chartDetails.put("xAxisLabel", "Combinations");
            chartDetails.put("yAxisLabel", "Number of records");
        } else {
            chartDetails.put("title", "Intersection Bar Chart");
            chartDetails.put("xAxisLabel", "Intersections");
            chartDetails.put("yAxisLabel", "Number of Intersections");
        }

        BarChart<String, Number> barChart = createBarChart(getScaleType(), chartDetails, xAxisTickLabelsVisible, false);

        setScaleTypeRadioButtons();

        getPane().getChildren().add(barChart);

        logVizCreation();

        // A single tooltip object is shared by every bar, and each install call supplies that
        // bar's own text.
        CustomTooltip t = new CustomTooltip("");
        XYChart.Data<String, Number> bar;
        Iterator<XYChart.Data<String, Number>> iterator = this.getDataSeries().getData().iterator();
        while (iterator.hasNext()) {
            bar = iterator.next();
            if(this.getComputedData().isMissingOrPresentDataMode()) {
                // The percentage is the bar's count over the total record count, rounded to two
                // places; for example, 25 rows out of 200 records shows "(12.5%)".
                CustomTooltip.install(bar.getNode(), t, "Combination: " + bar.getXValue() + "\nNumber of records: " +
                        this.getNumFormatter().format(bar.getYValue()) + " (" + MyUtilities.roundDouble(bar.getYValue().doubleValue() / ComputedData.getTotalRecords() * 100.0, 2) + "%)");
            } else {
                CustomTooltip.install(bar.getNode(), t, "Intersection: " + bar.getXValue() + "\nNumber of elements: " +
                        this.getNumFormatter().format(bar.getYValue()) + " (" + MyUtilities.roundDouble(bar.getYValue().doubleValue() / ComputedData.getTotalRecords() * 100.0, 2) + "%)");
            }
            t.setMaxWidth(1200);
            t.setWrapText(true);
        }

        // Changing the scale also re-applies the current sort, then rebuilds the chart with the
        // new axis type, reusing the titles and labels captured in chartDetails.
        scaleGroup.selectedToggleProperty().addListener((observable, oldToggle, newToggle) -> {
            if (sortGroup.getSelectedToggle() == lengthOrder) {
                sortSeriesLength();
            } else sortSeriesCount();

            BarChart<String, Number> bc = createBarChart(newToggle == linear ? VisualizationTab.ScaleType.LINEAR : VisualizationTab.ScaleType.LOG, chartDetails, xAxisTickLabelsVisible, false);
            updateBarChart(bc);
        });

        // Changing the sort re-orders the live series in place and rebuilds the chart with
        // whichever scale button is currently selected.
        sortGroup.selectedToggleProperty().addListener((observable, oldToggle, newToggle) -> {
            if (newToggle == lengthOrder) {
                sortSeriesLength();
            } else sortSeriesCount();

            BarChart<String, Number> bc = createBarChart(scaleGroup.getSelectedToggle() == linear ? VisualizationTab.ScaleType.LINEAR : VisualizationTab.ScaleType.LOG, chartDetails, xAxisTickLabelsVisible, false);
            updateBarChart(bc);
        });
    }

    /**
     * If the stored sort type is neither length nor count, the list keeps the map's iteration
     * order and no sort button is selected.
     */
    private void applySelectedSortType(List<XYChart.Data<String, Number>> list) {
        // apply the selected sort type
        if (Objects.equals(getSortType(), VisualizationTab.SortType.LENGTH_ORDER)) {
            sortSeriesLength(list);
            lengthOrder.setSelected(true);
        } else if (Objects.equals(getSortType(), VisualizationTab.SortType.COUNT_ORDER)) {
            sortSeriesCount(list);
            countOrder.setSelected(true);
        }
    }

    /**
     * Any scale other than LINEAR selects the logarithmic button.
     */
    private void setScaleTypeRadioButtons() {
        if(Objects.equals(getScaleType(), VisualizationTab.ScaleType.LINEAR)) {
            linear.setSelected(true);
        } else log.setSelected(true);
    }

    private void addScaleGroup() {
        // The button ids are set to the enum names so that updateBarChart can turn the selected
        // button back into a ScaleType with valueOf.
        linear.setId(VisualizationTab.ScaleType.LINEAR.toString());
        linear.setToggleGroup(scaleGroup);

        log.setId(VisualizationTab.ScaleType.LOG.toString());
        log.setToggleGroup(scaleGroup);

        getControlVbox().getChildren().addAll(new Label("Y-Axis Type: "), linear, log, new Separator());
    }

    private void addCombinationCountSortGroup() {
        // As with the scale buttons, the ids must match the SortType constant names for the
        // valueOf round trip in updateBarChart.
        countOrder.setId(VisualizationTab.SortType.COUNT_ORDER.toString());
        countOrder.setToggleGroup(sortGroup);

        lengthOrder.setId(VisualizationTab.SortType.LENGTH_ORDER.toString());
        lengthOrder.setToggleGroup(sortGroup);

        getControlVbox().getChildren().addAll(new Label("Sort By: "), countOrder, lengthOrder, new Separator());
    }

    @Override
    public void setScaleType(VisualizationTab.ScaleType scaleType) {
        super.setScaleType(scaleType);
        for (Toggle toggle : scaleGroup.getToggles()) {
            RadioButton radioButton = (RadioButton) toggle;
            if (radioButton.getId().equals(scaleType.toString())) {
                toggle.setSelected(true);
                break;
            }
        }
    }

    @Override
    public void setSortType(VisualizationTab.SortType sortType) {
        super.setSortType(sortType);
        for (Toggle toggle : sortGroup.getToggles()) {
            RadioButton radioButton = (RadioButton) toggle;
            if (radioButton.getId().equals(sortType.toString())) {
                toggle.setSelected(true);
                break;
            }
        }
    }

    /**
     * The old selection is cleared before the old chart is removed, so no selected nodes from the
     * discarded chart stay in the model.
     */
    private void updateBarChart(BarChart<String, Number> bc) {
        getNodeSelection().getSelectionModel().clear();
        getPane().getChildren().clear();
        getPane().getChildren().add(bc);
        // preserve the chosen sort and scale types for the updated bar chart
        setSortType(SortType.valueOf(((RadioButton) sortGroup.getSelectedToggle()).getId()));
        // Both types are read back from the selected buttons, which keeps the stored sort and
        // scale equal to what the user picked.
        setScaleType(ScaleType.valueOf(((RadioButton) scaleGroup.getSelectedToggle()).getId()));

        // Writes one comma-separated interaction record; the empty fields keep the columns aligned
        // with the selection records written by logSelectionViaTP.
        MyUtilities.logUserInteraction(MyUtilities.getCurrentDate() + "," + MyUtilities.getCurrentTime() + "," + MainACE.getSessionID() +
                ",Visualization,Update,,," + this.getTab().getId() + "," + this.getVizType() + "," + this.getChartHeightText() +
                "," + this.getChartWidthText() + "," + this.getSortType() + "," + this.getScaleType());
    }

    /**
     * The "Fields" and "Sets" wording follows the same data-mode switch that chooses the chart
     * titles.
     */
    private void addCombFilteringTP() {
        if(this.getComputedData().isMissingOrPresentDataMode()) {
            filteringTitledPane.setText("Fields");
        } else {
            filteringTitledPane.setText("Sets");
        }
        filteringTitledPane.setExpanded(MainACE.getAppProperties().getBoolean("combinationFilteringTitledPaneExpanded", false));
        // ToggleGroup for switching between inclusive and exclusive selection
        inclusive.setToggleGroup(filterToggleGroup);
        inclusive.setSelected(true); // set inclusive mode to default
        exclusive.setToggleGroup(filterToggleGroup);
        this.getControlVbox().getChildren().addAll(new Label(this.getComputedData().isMissingOrPresentDataMode() ? "Filter by field(s):" : "Filter by set(s):"), inclusive, exclusive, filteringTitledPane, new Separator());

        // Only keys with a count above zero are listed; the LinkedHashSet keeps the map's
        // iteration order and drops any duplicates.
        LinkedHashSet<String> fieldsWithMissingValues = new LinkedHashSet<>();
        this.getComputedData().getDisplayedCountOfMissingVals().forEach((key, value) -> {
            if (value > 0) {
                fieldsWithMissingValues.add(key);
            }
        });

        ListView<String> columnList = new ListView<>();
        columnList.getItems().addAll(fieldsWithMissingValues);
        columnList.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        columnList.setPrefHeight(210);
        filteringTitledPane.setContent(columnList);

        // listener for the ToggleGroup to handle an inclusion or exclusion selection event
        this.filterToggleGroup.selectedToggleProperty().addListener((observable, oldToggle, newToggle) -> {
            ObservableList<String> selectedColumns = columnList.getSelectionModel().getSelectedItems();
            // A fresh model is filled and then swapped in, replacing the old selection rather than
            // adding to it.
            NodeSelectionModel selectionModel = new NodeSelectionModel();

            this.getNodeSelection().getSelectionModel().clear();

            if (newToggle == inclusive) {
                this.getDataSeries().getData().forEach(dataItem -> {
                    Node node = dataItem.getNode();
                    // Each node is given its data item as user data, so the bar's data can be
                    // reached from the chart node.
                    node.setUserData(dataItem);
                    // Inclusive matches the field names of the label (e.g. [room, price]), so a bar
                    // holding any selected field is added once.
                    if (holdsAnyField(dataItem.getXValue(), selectedColumns)) {
                        selectionModel.add(node);
                    }
                });
                // Focus is returned to the list after clicking a radio button, so the user can
                // keep adjusting the field selection.
                columnList.requestFocus();
            } else if (newToggle == exclusive) {
                this.getDataSeries().getData().forEach(dataItem -> {
                    Node node = dataItem.getNode();
                    node.setUserData(dataItem);
                    // Retrieve the name of the combination (e.g. [room, price]) and remove the square brackets to result in "room, price"
                    String combName = dataItem.getXValue();
                    // Only the first and last characters are cut off, which relies on the label
                    // form built in createCombinationCountViz; for the label "[]" the split yields
                    // a one-element list holding an empty string.
                    combName = combName.substring(1, combName.length() - 1);
                    // Split the result using a comma as a delimiter to result in list ["room", "price"]
                    List<String> combNameList = new ObjectArrayList<>(Arrays.asList(combName.split("\\s*,\\s*")));
                    // if the lists are equal, add the node to the selectionModel
                    if (MyUtilities.equalLists(combNameList, selectedColumns)) {
                        selectionModel.add(node);
                    }
                });
                columnList.requestFocus();
            }

            this.getNodeSelection().setSelectionModel(selectionModel);

            // Nothing is logged when the filter matches no bar.
            if (selectionModel.size() > 0) {
                logSelectionViaTP("No. of selected combinations: " + selectionModel.getSelectedNodesNamesBar().size());
            }
        });

        // Every click in the list rebuilds the selection from scratch using the current filter
        // mode; with no mode selected the new model stays empty.
        columnList.setOnMouseClicked(e -> {
            ObservableList<String> selectedColumns = columnList.getSelectionModel().getSelectedItems();
            NodeSelectionModel selectionModel = new NodeSelectionModel();

            this.getNodeSelection().getSelectionModel().clear();
            // The new model is still empty at this point, so this clear has no effect on the
            // result.
            selectionModel.clear();

            if (this.filterToggleGroup.getSelectedToggle() == inclusive) {
                this.getDataSeries().getData().forEach(dataItem -> {
                    Node node = dataItem.getNode();
                    node.setUserData(dataItem);
                    if (holdsAnyField(dataItem.getXValue(), selectedColumns)) {
                        selectionModel.add(node);
                    }
                });
            } else if (this.filterToggleGroup.getSelectedToggle() == exclusive) {
                this.getDataSeries().getData().forEach(dataItem -> {
                    Node node = dataItem.getNode();
                    node.setUserData(dataItem);
                    // Retrieve the name of the combination (e.g. [room, price]) and remove the square brackets to result in "room, price"
                    String combName = dataItem.getXValue();
                    combName = combName.substring(1, combName.length() - 1);
                    // Split the result using a comma as a delimiter to result in list ["room", "price"]
                    List<String> combNameList = new ObjectArrayList<>(Arrays.asList(combName.split("\\s*,\\s*")));
                    // if the lists are equal, add the node to the selectionModel
                    if (MyUtilities.equalLists(combNameList, selectedColumns)) {
                        selectionModel.add(node);
                    }
                });
            }

            this.getNodeSelection().setSelectionModel(selectionModel);

            if (selectionModel.size() > 0) {
                logSelectionViaTP("No. of selected combinations: " + selectionModel.getSelectedNodesNamesBar().size());
            }
        });
    }

    /**
     * Sorts by the extra value (combination size) in descending order; for example, lengths 1, 3
     * and 2 end up ordered 3, 2, 1.
     */
    private void sortSeriesLength(List<XYChart.Data<String, Number>> list)
    {
        list.sort(Comparator.comparingInt((XYChart.Data<String, Number> o) -> (Integer) o.getExtraValue()).reversed());
    }

    /**
     * Sorts by row count in descending order, comparing the counts as ints; for example, counts 5,
     * 40 and 12 become 40, 12, 5.
     */
    private void sortSeriesCount(List<XYChart.Data<String, Number>> list)
    {
        list.sort((o1, o2) -> o2.getYValue().intValue() - o1.getYValue().intValue());
    }

    /**
     * Same ordering as the list overload, but applied in place to the live series used by the
     * listeners.
     */
    private void sortSeriesLength()
    {
        getDataSeries().getData().sort(Comparator.comparingInt((XYChart.Data<String, Number> o) -> (Integer) o.getExtraValue()).reversed());
    }

    /**
     * In-place counterpart of the count sort, used when the sort or scale buttons change.
     */
    private void sortSeriesCount()
    {
        getDataSeries().getData().sort((o1, o2) -> o2.getYValue().intValue() - o1.getYValue().intValue());
    }

    private void logSelectionViaTP(String selection)
    {
        // The selection text is wrapped in quotes inside the comma-separated record, followed by
        // the same tab, chart-size, sort and scale columns as the update record.
        MyUtilities.logUserInteraction(MyUtilities.getCurrentDate() + "," + MyUtilities.getCurrentTime() + "," + MainACE.getSessionID()
                + ",Analysis,Select,Via filtering titled-pane,\"" + selection + "\"," + this.getTab().getId() + "," + this.getVizType()
                + "," + this.getChartHeightText() + "," + this.getChartWidthText() + "," + this.getSortType() + "," + this.getScaleType());
    }
}
