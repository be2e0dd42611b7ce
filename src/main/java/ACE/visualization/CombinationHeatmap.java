package ACE.visualization;

import ACE.MainACE;
import ACE.MyUtilities;
import ACE.data.ComputedData;
import ACE.data.HeatmapDatumDetails;
import ACE.data.MissingCombination;
import ACE.interaction.NodeSelectionHeatmapCombs;
import ACE.interaction.NodeSelectionModel;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;

import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.chart.XYChart;
import javafx.scene.control.Alert;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.RadioButton;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.Separator;
import javafx.scene.control.TitledPane;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleGroup;

/**
 * The displayed missing combinations (or intersections) as a heatmap: one row per combination and
 * one column per field (or set) that appears in any of them, a cell where the combination holds
 * the field.
 */
public class CombinationHeatmap extends HeatmapTab {
    /**
     * Each button's id is set to a SortType name, which the sort listener turns back into a
     * SortType.
     */
    private RadioButton lengthDatasetOrder, lengthAlphaOrder, countDatasetOrder, countAlphaOrder, beaOrder, oloOrder;
    private TitledPane filteringTitledPane;
    private ToggleGroup filterToggleGroup;
    private RadioButton inclusive, exclusive;
    private List<String> columnsInCombsList;//the fields that appear in the combinations, in dataset order
    private List<String> sortedColListAlgo;//the column order found by the algorithmic sorts
    /**
     * Titles, axis labels and tooltip prefixes, built once and reused by every re-sort of this
     * tab.
     */
    private HashMap<String, String> chartDetails;

    public TitledPane getFilteringTitledPane() {
        return filteringTitledPane;
    }

    /**
     * The controls must exist before createCombinationHeatMapViz, which selects the button
     * matching the sort type and adds the sort listener.
     */
    public CombinationHeatmap(ComputedData computedData, SortType sortType) throws OutOfMemoryError {
        super("Combination heatmap", sortType, null, computedData);

        lengthDatasetOrder = new RadioButton("Dataset(x-axis) vs. length(y-axis)");
        lengthAlphaOrder = new RadioButton("Alphabetical(x-axis) vs. length(y-axis)");
        countDatasetOrder = new RadioButton("Dataset(x-axis) vs. count(y-axis)");
        countAlphaOrder = new RadioButton("Alphabetical(x-axis) vs. count(y-axis)");
        beaOrder = new RadioButton("Bond Energy");
        oloOrder = new RadioButton("Optimal-Leaf-Ordering");
        filteringTitledPane = new TitledPane();
        filterToggleGroup = new ToggleGroup();
        inclusive = new RadioButton("Inclusive");
        exclusive = new RadioButton("Exclusive");
        sortedColListAlgo = new ArrayList<>();

        populateDatasetSummaryTP(null);
        addSortGroupCombHeatmap();
        addCombFilteringTP();
        createCombinationHeatMapViz();
    }

    //create the overall heatmap viz.
    private void createCombinationHeatMapViz() throws OutOfMemoryError {
        setNodeSelection(new NodeSelectionHeatmapCombs(this));

        // The columns are the fields that appear in any combination, in dataset order.
        List<String> datasetColumnsList = new ObjectArrayList<>(getComputedData().getDisplayedCountOfMissingVals().keySet());
        // The set keeps each field once, however many combinations hold it.
        LinkedHashSet<String> columnsInCombs = new LinkedHashSet<>();
        for (MissingCombination comb : getComputedData().getDisplayedMissingCombs().values()) {
            columnsInCombs.addAll(comb.getName());
        }
        columnsInCombsList = new ArrayList<>(columnsInCombs);
        // Sorting by index in the displayed counts puts a field that is absent from that map at
        // index -1, before all others.
        columnsInCombsList.sort(Comparator.comparing(datasetColumnsList::indexOf));

        // One cell per field of each combination; the cells of a combination share its name as y
        // value and one details object.
        List<XYChart.Data<String, String>> dataList = new ObjectArrayList<>();
        for (MissingCombination comb : getComputedData().getDisplayedMissingCombs().values()) {
            // Shared by all cells of the row: a combination [A, B] with 40 records gives cells A
            // and B, both with length 2 and count 40.
            HeatmapDatumDetails hmDatumDetails = new HeatmapDatumDetails(comb.getName().size(), comb.getRowNumbers().size());
            for (String field : comb.getName()) {
                // Rows are keyed by this "[A, B]" string here, in sortSeriesAlgo and in
                // selectViaFilter, so combinations whose names print alike share one row.
                dataList.add(new XYChart.Data<>(field, comb.getName().toString(), hmDatumDetails));
            }
        }
        // Cleared first so the series holds only the cells built here.
        getDataSeries().getData().clear();
        getDataSeries().getData().addAll(dataList);

        chartDetails = new HashMap<>();
        if (getComputedData().isMissingOrPresentDataMode()) {
            chartDetails.put("title", "Combination Heatmap - Number of Combinations = " + getComputedData().getDisplayedMissingCombs().size());
            chartDetails.put("xAxisLabel", "Fields");
            chartDetails.put("yAxisLabel", "Combinations");
            chartDetails.put("tooltipX", "Combination: ");
            chartDetails.put("tooltipY", "\n\nNumber of records: ");
        }
        else {
            chartDetails.put("title", "Intersections Heatmap - Number of Intersections = " + getComputedData().getDisplayedMissingCombs().size());
            chartDetails.put("xAxisLabel", "Sets");
            chartDetails.put("yAxisLabel", "Intersections");
            chartDetails.put("tooltipX", "Intersection: ");
            chartDetails.put("tooltipY", "\n\nNumber of elements: ");
        }

        Heatmap<String, String> hm;
        try {
            hm = sortAndCreateHeatmap(getSortType());
        } catch (RConnectionFailedException e) {
            //if the link to R failed, show the warning and sort by count, dataset order
            showRConnectionFailedWarning(e);
            // Setting the sort type first makes the loop below select the count, dataset order
            // button.
            setSortType(SortType.COUNT_DATASET_ORDER);
            sortSeriesCount();
            hm = createHeatmap(Comparator.comparing(datasetColumnsList::indexOf), chartDetails);
        }
        // The button is selected before the listener below is added, so this neither sorts nor
        // builds a second heatmap. A sort type with no matching button leaves every button
        // unselected.
        for (Toggle toggle : getSortGroup().getToggles()) {
            if (((RadioButton) toggle).getId().equals(getSortType().toString())) {
                toggle.setSelected(true);
            }
        }
        getPane().getChildren().add(hm);
        logVizCreation();

        //re-sort the heatmap when another sort option is selected
        getSortGroup().selectedToggleProperty().addListener((observable, sort_old_toggle, sort_new_toggle) -> {
            try {
                // updateHeatMap reads the sort type back from the selected button.
                updateHeatMap(sortAndCreateHeatmap(SortType.valueOf(((RadioButton) sort_new_toggle).getId())));
            } catch (RConnectionFailedException e) {
                showRConnectionFailedWarning(e);
                // Runs this listener again, which sorts by count, dataset order.
                countDatasetOrder.setSelected(true);
            }
        });
    }

    /**
     * Sorts the rows (and, for the algorithmic sorts, the columns) as the sort type says and
     * builds the heatmap. A sort type that is none of the heatmap's sorts sorts by count, dataset
     * order.
     */
    private Heatmap<String, String> sortAndCreateHeatmap(SortType sortType) throws RConnectionFailedException {
        // indexOf scans the list on every comparison.
        Comparator<String> datasetOrder = Comparator.comparing(columnsInCombsList::indexOf);
        Comparator<String> alphabeticalOrder = Comparator.naturalOrder();
        switch (sortType) {
            case LENGTH_DATASET_ORDER:
                sortSeriesLength();
                return createHeatmap(datasetOrder, chartDetails);
            case LENGTH_ALPHA_ORDER:
                sortSeriesLength();
                return createHeatmap(alphabeticalOrder, chartDetails);
            case COUNT_ALPHA_ORDER:
                sortSeriesCount();
                return createHeatmap(alphabeticalOrder, chartDetails);
            case BEA:
            case OLO:
                sortSeriesAlgo(sortType);
                // sortSeriesAlgo fills sortedColListAlgo before this comparator reads it.
                return createHeatmap(Comparator.comparing(sortedColListAlgo::indexOf), chartDetails);
            // COUNT_DATASET_ORDER is handled here too.
            default:
                sortSeriesCount();
                return createHeatmap(datasetOrder, chartDetails);
        }
    }

    /**
     * Reorders the combinations (rows) and the fields (columns) by bond energy or optimal leaf
     * ordering of the matrix with a 1 where a combination holds a field. The column order is left
     * in sortedColListAlgo for the x-axis comparator. With fewer than two combinations there is
     * nothing to order.
     */
    private void sortSeriesAlgo(SortType algorithm) throws RConnectionFailedException {
        sortedColListAlgo.clear();
        // Starts as dataset order, which stays the column order when there is nothing to order.
        sortedColListAlgo.addAll(columnsInCombsList);
        // This one list fixes each combination's matrix row and also maps the returned row order
        // back, so both use the same order.
        List<MissingCombination> combs = new ObjectArrayList<>(getComputedData().getDisplayedMissingCombs().values());
        if (combs.size() < 2) {
            return;
        }

        // Rows are combinations and columns are fields: [A, B] and [B] over columns A, B give {{1,
        // 1}, {0, 1}}.
        int[][] combMatrix = new int[combs.size()][columnsInCombsList.size()];
        for (int i = 0; i < combs.size(); i++) {
            for (String field : combs.get(i).getName()) {
                combMatrix[i][columnsInCombsList.indexOf(field)] = 1;
            }
        }
        // The orders come back as indexes starting at 0, whichever path ran.
        HashMap<String, int[]> rowsAndColumnsOrder = seriate(combMatrix, algorithm);

        sortedColListAlgo.clear();
        for (int column : rowsAndColumnsOrder.get("colOrder")) {
            sortedColListAlgo.add(columnsInCombsList.get(column));
        }
        HashMap<String, Integer> rowPositions = new HashMap<>();
        int[] rowOrder = rowsAndColumnsOrder.get("rowOrder");
        for (int position = 0; position < rowOrder.length; position++) {
            // Keyed by the name string, the same as each cell's y value.
            rowPositions.put(combs.get(rowOrder[position]).getName().toString(), position);
        }
        // Every cell's y value must be in rowPositions, or unboxing the null throws. The sort is
        // stable, so the cells within a row keep their order.
        getDataSeries().getData().sort(Comparator.comparingInt(dataItem -> rowPositions.get(dataItem.getYValue())));
    }

    private void showRConnectionFailedWarning(RConnectionFailedException e) {
        Alert rConnectionFailed = new Alert(Alert.AlertType.WARNING);
        rConnectionFailed.getDialogPane().getScene().getStylesheets().add("/css/ACE.css");
        rConnectionFailed.setResizable(true);
        rConnectionFailed.setTitle("The link to R failed");
        rConnectionFailed.setHeaderText(null);
        // runSeriation reports a missing package as an RConnectionFailedException caused by an
        // IOException caused by a PackageNotInstalledException, whose message is shown.
        if (e.getCause() != null && e.getCause().getCause() instanceof PackageNotInstalledException) {
            rConnectionFailed.setContentText("WARNING: The link to R failed, the " + e.getCause().getCause().getMessage() + " library was not installed.");
        }
        else {
            rConnectionFailed.setContentText("WARNING: The link to R failed, so the sort was not applied.");
        }
        // show() does not wait, so the caller goes on with the fallback sort while the warning is
        // open.
        rConnectionFailed.show();
    }

    private void addSortGroupCombHeatmap() {
        // The ids must be SortType names, because SortType.valueOf parses them when a button is
        // selected.
        countDatasetOrder.setId(SortType.COUNT_DATASET_ORDER.toString());
        countDatasetOrder.setToggleGroup(getSortGroup());
        countAlphaOrder.setId(SortType.COUNT_ALPHA_ORDER.toString());
        countAlphaOrder.setToggleGroup(getSortGroup());
        lengthDatasetOrder.setId(SortType.LENGTH_DATASET_ORDER.toString());
        lengthDatasetOrder.setToggleGroup(getSortGroup());
        lengthAlphaOrder.setId(SortType.LENGTH_ALPHA_ORDER.toString());
        lengthAlphaOrder.setToggleGroup(getSortGroup());
        beaOrder.setId(SortType.BEA.toString());
        beaOrder.setToggleGroup(getSortGroup());
        oloOrder.setId(SortType.OLO.toString());
        oloOrder.setToggleGroup(getSortGroup());

        //if not configured for R, disable the OLO
        oloOrder.setDisable(!isRConfiguredCorrectly());

        //Sort Control
        getControlVbox().getChildren().addAll(new Label("Sort By: "), countDatasetOrder, countAlphaOrder, lengthDatasetOrder, lengthAlphaOrder, beaOrder, oloOrder, new Separator());
    }

    private void addCombFilteringTP() {
        if (getComputedData().isMissingOrPresentDataMode()) {
            filteringTitledPane.setText("Fields");
        }
        else {
            filteringTitledPane.setText("Sets");
        }
        filteringTitledPane.setExpanded(MainACE.getAppProperties().getBoolean("combinationFilteringTitledPaneExpanded", false));
        inclusive.setToggleGroup(filterToggleGroup);
        // Selected before the listener below exists, so no filtering happens at start.
        inclusive.setSelected(true);
        exclusive.setToggleGroup(filterToggleGroup);

        getControlVbox().getChildren().addAll(new Label(getComputedData().isMissingOrPresentDataMode() ? "Filter by field(s):" : "Filter by set(s):"), inclusive, exclusive, filteringTitledPane, new Separator());

        //display the fields that with missing values
        LinkedHashSet<String> fieldsWithMissingValues = new LinkedHashSet<>();
        // Only fields with at least one missing value are offered.
        getComputedData().getDisplayedCountOfMissingVals().forEach((key, value) -> {
            if (value > 0)
                fieldsWithMissingValues.add(key);
        });
        ListView<String> columnList = new ListView<>();
        columnList.getItems().addAll(fieldsWithMissingValues);
        columnList.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        columnList.setPrefHeight(210);
        filteringTitledPane.setContent(columnList);

        //reapply the filter when switching between inclusive and exclusive
        filterToggleGroup.selectedToggleProperty().addListener((observable, filter_old_toggle, filter_new_toggle) -> {
            selectViaFilter(columnList.getSelectionModel().getSelectedItems(), filter_new_toggle);
            columnList.requestFocus();//give the focus back to the list
        });

        //To handle multiple selection via list view
        columnList.setOnMouseClicked(e -> selectViaFilter(columnList.getSelectionModel().getSelectedItems(), filterToggleGroup.getSelectedToggle()));
    }

    /**
     * Selects the rows of the combinations that hold any of the selected fields (inclusive) or
     * exactly the selected fields (exclusive). A row's cells are added once per matching field.
     */
    private void selectViaFilter(ObservableList<String> selectedColumns, Toggle filter) {
        NodeSelectionModel selectionModel = new NodeSelectionModel();
        // The new model replaces the old one, so each filter starts from an empty selection.
        getNodeSelection().getSelectionModel().clear();
        getDataSeries().getData().forEach(dataItem -> {
            Node node = dataItem.getNode();
            node.setUserData(dataItem);
            // The combination name "[A, B]" as the list [A, B].
            String combName = dataItem.getYValue();
            // "[A, B]" loses its brackets and splits at commas and the spaces round them into [A,
            // B]. "[]" gives a list holding one empty string.
            List<String> combNameList = new ArrayList<>(Arrays.asList(combName.substring(1, combName.length() - 1).split("\\s*,\\s*")));
            // Inclusive matches the combination's field names, as the combination bar chart does.
            if (filter == inclusive) {
                if (combNameList.stream().anyMatch(selectedColumns::contains)) {
                    // Every cell of a matching row is added, so the whole row is selected.
                    selectionModel.add(node);
                }
            }
            else if (filter == exclusive && MyUtilities.equalLists(combNameList, selectedColumns)) {
                selectionModel.add(node);
            }
        });
        getNodeSelection().setSelectionModel(selectionModel);

        //To log 'no. of selected combinations'
        if (selectionModel.size() > 0) {
            MyUtilities.logUserInteraction(MyUtilities.getCurrentDate() + "," + MyUtilities.getCurrentTime() + "," + MainACE.getSessionID() + ",Analysis,Select,Via filtering titled-pane,\"No. of selected combinations: " + selectionModel.getSelectedNodesNamesHeat().size() + "\"," + this.getTab().getId() + "," + this.getVizType() + "," + this.getChartHeightText() + "," + this.getChartWidthText() + "," + this.getSortType() + "," + this.getScaleType());
        }
    }
}
