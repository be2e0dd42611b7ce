/*
 * Builds a heatmap tab of frequent itemsets: each row is one itemset, labelled by its sorted
 * column names, and each x-axis column is a field or set that some itemset contains. The
 * constructor puts the sort radio buttons and the field filter panel in the shared control box,
 * then builds the chart by turning every displayed itemset into one cell per member field,
 * ordering rows and columns by the chosen sort and installing tooltips. A listener on the sort
 * group rebuilds the chart for each new choice. The BEA and OLO orders may go through R, and when
 * that link fails a warning is shown and the count/dataset order is drawn instead. The
 * inclusive/exclusive toggles and clicks on the field list replace the node selection with the
 * cells whose itemset matches the chosen fields.
 */
package ACE.visualization;

import ACE.MainACE;
import ACE.MyUtilities;
import ACE.data.ComputedData;
import ACE.data.HeatmapDatumDetails;
import ACE.interaction.NodeSelectionHeatmapCombs;
import ACE.interaction.NodeSelectionModel;
import ACE.ui_components.CustomTooltip;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;

import javafx.beans.value.ObservableValue;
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

import uk.ralvinex.lida.frequentpatterns.fpgrowth.Itemset;

public class ItemSetHeatmap extends HeatmapTab {
    /**
     * Six sort options; each gets the id of its SortType and joins the inherited sort group, and
     * the sort listener tells them apart by identity.
     */
    private RadioButton lengthDatasetOrder, lengthAlphaOrder, countDatasetOrder, countAlphaOrder, beaOrder, oloOrder;
    private TitledPane filteringTitledPane;
    private ToggleGroup filterToggleGroup;
    /**
     * Matching rules for the field filter, kept in their own group so they never change the sort;
     * inclusive starts selected.
     */
    private RadioButton inclusive, exclusive;
    /**
     * Holds the distinct column names in first-seen order across the displayed itemsets; a name's
     * position here is its column index in the 0/1 matrix given to seriation, and the index the
     * returned column order points back to.
     */
    private List<String> columnsInCombsList;//added to record the name of columns included in the combinations
    /**
     * Refilled on every BEA or OLO run with more than one itemset; the x-axis comparator ranks
     * each column by its position here.
     */
    private List<String> sortedColListAlgo;//added for algorithmic sort Bea and Olo

    public TitledPane getFilteringTitledPane() {
        return filteringTitledPane;
    }

    /**
     * Call order matters: the sort buttons must be in the sort group before the chart build
     * selects one, and the controls appear in the control box in call order, sort options first,
     * then the filter.
     */
    public ItemSetHeatmap(ComputedData computedData, SortType sortType) throws OutOfMemoryError {
        super("Itemset heatmap", sortType, null, computedData);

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
        addCombFilteringTP();//added to filter the fields with missing or not-missing values
        // Runs last because it selects a sort button and only then attaches the sort listener, so
        // that initial selection does not trigger a second build.
        createCombinationHeatMapViz();
    }

    //create the overall heatmap viz.
    private void createCombinationHeatMapViz() throws OutOfMemoryError {
        setNodeSelection(new NodeSelectionHeatmapCombs(this));
        // Copies the displayed itemsets into an indexable list so BEA and OLO can address rows by
        // position; the sort listener captures this same list for every later re-sort.
        List<Itemset> displayedFrequentItemSets = new ObjectArrayList<>(getComputedData().getDisplayedFrequentItemSets().values());

        // Item values are numeric strings, each parsed and mapped through the index map to a
        // column name; the LinkedHashSet drops repeats but keeps first-seen order, e.g. itemsets
        // {3,7} and {7,2}, with 3→price, 7→room and 2→area, give price, room, area.
        LinkedHashSet<String> columnsInCombs = new LinkedHashSet<String>();
        for (Itemset comb : getComputedData().getDisplayedFrequentItemSets().values()) {

            List<String> combNameList = comb.getItemsAsString();
            for (String column : combNameList) {
                columnsInCombs.add(getComputedData().getIndexMap().get(Integer.parseInt(column)));
            }
        }

        //the columns that are included in combinations as list
        columnsInCombsList = new ArrayList<>(columnsInCombs);

        // Dataset order is the key order of the original missing-value count map; originalOrder
        // ranks a column by its index there, a linear lookup on each comparison.
        List<String> originalColumnsList = new ObjectArrayList<>(getComputedData().getOriginalCountOfMissingVals().keySet());

        // Plain String.compareTo, so it is case-sensitive and uppercase names come before
        // lowercase ones, e.g. "Zip" before "age".
        Comparator<String> alphabeticalOrder = new Comparator<String>() {
            @Override
            public int compare(String o1, String o2) {
                return o1.compareTo(o2);
            }
        };

        Comparator<String> originalOrder = Comparator.comparing(originalColumnsList::indexOf);

        // Each itemset gives one cell per member field: x is that field's column name, y is the
        // itemset's column names sorted and printed as a list, and the extra value carries the
        // itemset length and absolute support shared by all its cells. Items 3 and 7 mapping to
        // room and price give two cells, at x=room and x=price, both on row [price, room].
        List<XYChart.Data<String, String>> dataList = new ObjectArrayList<>(displayedFrequentItemSets.size());
        for (Itemset itemset : displayedFrequentItemSets) {
            HeatmapDatumDetails hmDatumDetails = new HeatmapDatumDetails(itemset.getItemsAsString(getComputedData().getIndexMap()).size(), itemset.getAbsoluteSupport());
            for (String field : itemset.getItemsAsString()) {
                List<String> itemsetAsList = itemset.getItemsAsString(getComputedData().getIndexMap());
                // Sorting gives all cells of one itemset the same canonical row label, which the
                // exclusive filter later splits back into names.
                Collections.sort(itemsetAsList);
                dataList.add(new XYChart.Data(getComputedData().getIndexMap().get(Integer.parseInt(field)), itemsetAsList.toString(), hmDatumDetails));
            }
        }

        // Clearing first makes the new cells replace the series content instead of adding to it.
        getDataSeries().getData().clear();
        getDataSeries().getData().addAll(dataList);

        HashMap<String, String> chartDetails = new HashMap<>();

        //get correct algorithm name
        String algorithmName = "";
        // The algorithm name is the toString of a fresh instance of the configured mining class;
        // if instantiation fails the stack trace is printed and the title shows an empty name.
        try {
            algorithmName = getComputedData().getFpAlgorithmClass().newInstance().toString();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        // Missing/present mode labels the chart by fields and combinations, the other mode by sets
        // and intersections; support is stored as a fraction and shown as a percentage, so 0.05
        // becomes 5.0%.
        if (getComputedData().isMissingOrPresentDataMode()) {
            chartDetails.put("title", "Frequent Itemset Heatmap - " + algorithmName + " - " + getComputedData().getSupport() * 100 + "% Support - Number of Itemsets = " + getComputedData().getDisplayedFrequentItemSets().size());
            chartDetails.put("xAxisLabel", "Fields");

            chartDetails.put("yAxisLabel", "Combinations");
            chartDetails.put("tooltipX", "Combination: ");
            chartDetails.put("tooltipY", "\n\nNumber of records: ");

        }
        else {
            chartDetails.put("title", "Intersections Heatmap - " + algorithmName + " - " + getComputedData().getSupport() * 100 + "% Support - Number of Itemsets = " + getComputedData().getDisplayedFrequentItemSets().size());
            chartDetails.put("xAxisLabel", "Sets");
            chartDetails.put("yAxisLabel", "Number of Intersections");
            chartDetails.put("tooltipX", "Sets: ");
            chartDetails.put("tooltipY", "\n\nNumber of intersections: ");
        }

        try {
            // Each case first puts the rows in order in the series (by length, count or
            // seriation), then builds the chart with the column comparator for the x-axis, marks
            // the matching radio button and adds the chart to the pane.
            if (Objects.equals(getSortType(), SortType.LENGTH_DATASET_ORDER)) {
                sortSeriesLength();
                Heatmap<String, String> hm = createHeatmap(originalOrder, chartDetails);
                lengthDatasetOrder.setSelected(true);
                getPane().getChildren().add(hm);
                logVizCreation();
            }
            else if (Objects.equals(getSortType(), SortType.LENGTH_ALPHA_ORDER)) {
                sortSeriesLength();
                Heatmap<String, String> hm = createHeatmap(alphabeticalOrder, chartDetails);
                lengthAlphaOrder.setSelected(true);
                getPane().getChildren().add(hm);
                logVizCreation();
            }
            else if (Objects.equals(getSortType(), SortType.COUNT_DATASET_ORDER)) {
                sortSeriesCount();
                Heatmap<String, String> hm = createHeatmap(originalOrder, chartDetails);
                countDatasetOrder.setSelected(true);
                getPane().getChildren().add(hm);
                logVizCreation();
            }
            else if (Objects.equals(getSortType(), SortType.COUNT_ALPHA_ORDER)) {
                sortSeriesCount();
                Heatmap<String, String> hm = createHeatmap(alphabeticalOrder, chartDetails);
                countAlphaOrder.setSelected(true);
                getPane().getChildren().add(hm);
                logVizCreation();
            }
            //algorithmic sort
            else if (Objects.equals(getSortType(), SortType.BEA)) {
                sortSeriesAlgo(displayedFrequentItemSets, "bea");
                // The comparator reads sortedColListAlgo, so sortSeriesAlgo has to fill it before
                // the chart is created.
                Heatmap<String, String> hm = createHeatmap(Comparator.comparing(sortedColListAlgo::indexOf), chartDetails);
                beaOrder.setSelected(true);
                getPane().getChildren().add(hm);
                logVizCreation();
            }
            else if (Objects.equals(getSortType(), SortType.OLO)) {
                sortSeriesAlgo(displayedFrequentItemSets, "olo");
                Heatmap<String, String> hm = createHeatmap(Comparator.comparing(sortedColListAlgo::indexOf), chartDetails);
                oloOrder.setSelected(true);
                getPane().getChildren().add(hm);
                logVizCreation();
            }

        } catch (RConnectionFailedException e) {
            //if connection failed, show the warning and sort by count, dataset order
            Alert rConnectionFailed = new Alert(Alert.AlertType.WARNING);
            // Gives the dialog the application's stylesheet so it matches the rest of the
            // interface.
            rConnectionFailed.getDialogPane().getScene().getStylesheets().add("/css/ACE.css");
            rConnectionFailed.setResizable(true);
            rConnectionFailed.setTitle("The link to R failed");
            rConnectionFailed.setHeaderText(null);
            // When the cause is a missing R package, it sits two causes down, and its message is
            // shown as the library name.
            if (e.getCause() != null && e.getCause().getCause() != null && e.getCause().getCause() instanceof PackageNotInstalledException) {
                rConnectionFailed.setContentText("WARNING: The link to R failed, the " + e.getCause().getCause().getMessage() + " library was not installed.");
            }
            else {
                rConnectionFailed.setContentText("WARNING: The link to R failed, so the sort was not applied.");
            }
            rConnectionFailed.show();
            // Falls back to count/dataset order: the radio group is switched to that option so the
            // controls match, then the rows are re-sorted and the chart replaced.
            this.countDatasetOrder.fire();
            this.countDatasetOrder.setSelected(true);
            sortSeriesCount();
            Heatmap<String, String> hm = createHeatmap(originalOrder, chartDetails);
            updateHeatMap(hm);
        }

        boolean missingDataMode = getComputedData().isMissingOrPresentDataMode();//fields(true) or sets(false)?

        //handle tooltip for combinations heat map
        CustomTooltip t = new CustomTooltip("");
        // A single tooltip object serves all cells, each install with its own text; the share is
        // the itemset's count over the total record count, e.g. 250 of 1000 records gives 25,
        // rounded to two decimals.
        for (XYChart.Data<String, String> rect : dataSeries.getData()) {
            Number numberOfRecords = ((HeatmapDatumDetails) rect.getExtraValue()).getCombCount();
            if (missingDataMode) {
                CustomTooltip.install(rect.getNode(), t, "Combination: " + rect.getYValue() + "\nNumber of records: " + getNumFormatter().format(numberOfRecords) + " (" + MyUtilities.roundDouble((numberOfRecords.doubleValue() / ComputedData.getTotalRecords()) * 100, 2) + "%)");
            }
            else {
                CustomTooltip.install(rect.getNode(), t, "Intersection: " + rect.getYValue() + "\nNumber of elements: " + getNumFormatter().format(numberOfRecords) + " (" + MyUtilities.roundDouble((numberOfRecords.doubleValue() / ComputedData.getTotalRecords()) * 100, 2) + "%)");
            }
            t.setMaxWidth(1200);
            t.setWrapText(true);

        }

        //re-sort the heatmap when another sort option is selected
        getSortGroup().selectedToggleProperty().addListener(
                (observable, sort_old_toggle, sort_new_toggle) -> {
                    // Each new choice rebuilds from scratch: the series rows are re-sorted, then a
                    // new chart with the matching column comparator replaces the current one; a
                    // null new toggle matches no branch and changes nothing.
                    try {
                        if (sort_new_toggle == lengthDatasetOrder) {

                            sortSeriesLength();
                            Heatmap<String, String> hm = createHeatmap(originalOrder, chartDetails);
                            updateHeatMap(hm);
                        }
                        else if (sort_new_toggle == lengthAlphaOrder) {

                            sortSeriesLength();
                            Heatmap<String, String> hm = createHeatmap(alphabeticalOrder, chartDetails);
                            updateHeatMap(hm);
                        }
                        else if (sort_new_toggle == countDatasetOrder) {

                            sortSeriesCount();
                            Heatmap<String, String> hm = createHeatmap(originalOrder, chartDetails);
                            updateHeatMap(hm);
                        }
                        else if (sort_new_toggle == countAlphaOrder) {

                            sortSeriesCount();
                            Heatmap<String, String> hm = createHeatmap(alphabeticalOrder, chartDetails);
                            updateHeatMap(hm);
                        }
                        else if (sort_new_toggle == beaOrder) {
                            // Seriation runs on the itemset list captured at build time, not on
                            // the current series order.
                            sortSeriesAlgo(displayedFrequentItemSets, "bea");
                            Heatmap<String, String> hm = createHeatmap(Comparator.comparing(sortedColListAlgo::indexOf), chartDetails);
                            updateHeatMap(hm);
                        }
                        else if (sort_new_toggle == oloOrder) {
                            sortSeriesAlgo(displayedFrequentItemSets, "olo");
                            Heatmap<String, String> hm = createHeatmap(Comparator.comparing(sortedColListAlgo::indexOf), chartDetails);
                            updateHeatMap(hm);
                        }

                    } catch (RConnectionFailedException e) {
                        //if connection failed, show the warning and sort by count, dataset order
                        Alert rConnectionFailed = new Alert(Alert.AlertType.WARNING);
                        rConnectionFailed.getDialogPane().getScene().getStylesheets().add("/css/ACE.css");
                        rConnectionFailed.setResizable(true);
                        rConnectionFailed.setTitle("The link to R failed");
                        rConnectionFailed.setHeaderText(null);
                        if (e.getCause() != null && e.getCause().getCause() != null && e.getCause().getCause() instanceof PackageNotInstalledException) {
                            rConnectionFailed.setContentText("WARNING: The link to R failed, the " + e.getCause().getCause().getMessage() + " library was not installed.");
                        }
                        else {
                            rConnectionFailed.setContentText("WARNING: The link to R failed, so the sort was not applied.");
                        }
                        rConnectionFailed.show();
                        // Switches the group to the count/dataset option so the controls show the
                        // fallback order that is actually drawn.
                        this.countDatasetOrder.fire();
                        this.countDatasetOrder.setSelected(true);
                        sortSeriesCount();
                        Heatmap<String, String> hm = createHeatmap(originalOrder, chartDetails);
                        updateHeatMap(hm);
                    }
                });
    }

    /**
     * Gives each sort button the id of its SortType, joins it to the inherited sort group and
     * lists all six under a label, count options first. OLO is disabled when R is not configured,
     * because only BEA has a Java fallback.
     */
    private void addSortGroupCombHeatmap() {
        countDatasetOrder.setId(SortType.COUNT_DATASET_ORDER.toString());
        countDatasetOrder.setToggleGroup(getSortGroup());
        countAlphaOrder.setId(SortType.COUNT_ALPHA_ORDER.toString());
        countAlphaOrder.setToggleGroup(getSortGroup());
        lengthDatasetOrder.setId(SortType.LENGTH_DATASET_ORDER.toString());
        lengthDatasetOrder.setToggleGroup(getSortGroup());
        lengthAlphaOrder.setId(SortType.LENGTH_ALPHA_ORDER.toString());
        lengthAlphaOrder.setToggleGroup(getSortGroup());
        //adding oloOrder and beaOrder
        beaOrder.setId(SortType.BEA.toString());
        beaOrder.setToggleGroup(getSortGroup());
        oloOrder.setId(SortType.OLO.toString());
        oloOrder.setToggleGroup(getSortGroup());

        //if not configured for R, disable the OLO
        oloOrder.setDisable(!isRConfiguredCorrectly());

        //Sort Control
        getControlVbox().getChildren().addAll(new Label("Sort By: "), countDatasetOrder, countAlphaOrder, lengthDatasetOrder, lengthAlphaOrder, beaOrder, oloOrder, new Separator());
    }


    /**
     * Reorders the series rows and fills sortedColListAlgo by seriating a 0/1 matrix with one row
     * per itemset and one column per entry of columnsInCombsList. BEA goes through R when it is
     * configured and through sortUsingBea otherwise; OLO always goes through R. The result map
     * holds "rowOrder" and "colOrder" index arrays. With one itemset or none, no seriation runs,
     * the series is rebuilt in the given order and sortedColListAlgo keeps its previous content.
     */
    private void sortSeriesAlgo(List<Itemset> itemsets, String algorithm) throws RConnectionFailedException {
        boolean isRConfigured = isRConfiguredCorrectly();
        ObjectArrayList<Itemset> tempItemsets = new ObjectArrayList<Itemset>();
        // The matrix height comes from the displayed-itemset map, while the loop below fills rows
        // by position in the passed list.
        int rows = getComputedData().getDisplayedFrequentItemSets().values().size();
        if (itemsets.size() > 1) {
            int[][] combMatrix = new int[rows][columnsInCombsList.size()];
            for (int i = 0; i < itemsets.size(); i++) {
                List<String> combNameList = itemsets.get(i).getItemsAsString();
                for (String field : combNameList) {
                    String columnName = getComputedData().getIndexMap().get(Integer.parseInt(field));
                    // Cell [i][j] becomes 1 when itemset i contains column j; all other cells stay
                    // 0.
                    if (columnsInCombsList.contains(columnName))
                        combMatrix[i][columnsInCombsList.indexOf(columnName)] = 1;

                }
            }

            // Flattened row by row into comma-separated digits: rows [1,0,1] and [0,1,1] give
            // 1,0,1,0,1,1 once the trailing comma is cut, and the row and column counts passed
            // with it let the shape be rebuilt.
            StringBuilder combVec = new StringBuilder();
            for (int i = 0; i < combMatrix.length; i++) {//this step for transforming into string
                for (int j = 0; j < combMatrix[0].length; j++)
                    combVec.append(combMatrix[i][j]).append(",");
            }

            String combVector = combVec.substring(0, combVec.length() - 1);
            HashMap<String, int[]> rowsAndColumnsOrder = null;
            if (algorithm.equals("bea")) {
                if (isRConfigured)
                    rowsAndColumnsOrder = seriateBEA(combVector, rows, columnsInCombsList.size());
                else
                    rowsAndColumnsOrder = sortUsingBea(combMatrix);
            }
            else if (algorithm.equals("olo")) {
                rowsAndColumnsOrder = seriateOLO(combVector, rows, columnsInCombsList.size());
            }

            if (sortedColListAlgo.size() > 0)//If there is a previous record, first clear it
                sortedColListAlgo.clear();

            // Indices from R are treated as 1-based and shifted down by one, while indices from
            // the Java BEA are used as they are; e.g. colOrder [2,1,3] from R over price, room,
            // area gives room, price, area.
            for (int i = 0; i < columnsInCombsList.size(); i++) {//Set the order of Column names based on the generated indices by algorithms
                if (isRConfigured)
                    sortedColListAlgo.add(columnsInCombsList.get(rowsAndColumnsOrder.get("colOrder")[i] - 1));
                else
                    sortedColListAlgo.add(columnsInCombsList.get(rowsAndColumnsOrder.get("colOrder")[i]));
            }

            // Rows are reordered the same way, picking itemsets by the row indices into
            // tempItemsets.
            for (int i = 0; i < itemsets.size(); i++) {//Set the order of rows based on the generated indices by algorithms
                if (isRConfigured)
                    tempItemsets.add(itemsets.get(rowsAndColumnsOrder.get("rowOrder")[i] - 1));
                else
                    tempItemsets.add(itemsets.get(rowsAndColumnsOrder.get("rowOrder")[i]));
            }
            // The cells are rebuilt from the reordered itemsets, so the order of the series itself
            // carries the new row order.
            getDataSeries().getData().clear();
            for (Itemset itemset : tempItemsets) {
                HeatmapDatumDetails hmDatumDetails = new HeatmapDatumDetails(itemset.getItemsAsString().size(), itemset.getAbsoluteSupport());
                for (String field : itemset.getItemsAsString()) {
                    getDataSeries().getData().add(new XYChart.Data(getComputedData().getIndexMap().get(Integer.parseInt(field)), itemset.getItemsAsString(getComputedData().getIndexMap()).toString(), hmDatumDetails));

                }
            }
        }
        else {
            // With fewer than two itemsets there is nothing to seriate, so the cells are rebuilt
            // in the incoming order.
            getDataSeries().getData().clear();
            for (Itemset itemset : itemsets) {
                HeatmapDatumDetails hmDatumDetails = new HeatmapDatumDetails(itemset.getItemsAsString().size(), itemset.getAbsoluteSupport());
                for (String field : itemset.getItemsAsString()) {
                    getDataSeries().getData().add(new XYChart.Data(getComputedData().getIndexMap().get(Integer.parseInt(field)), itemset.getItemsAsString(getComputedData().getIndexMap()).toString(), hmDatumDetails));
                }
            }

        }

    }

    /**
     * Builds the field filter: a multi-select list of fields with missing values and an
     * inclusive/exclusive toggle pair. A toggle change and a mouse click on the list both drop the
     * current node selection and build a new one from the cells that match the selected names
     * under the active rule, logging the count when any cell matched.
     */
    private void addCombFilteringTP() {
        if (getComputedData().isMissingOrPresentDataMode()) {
            filteringTitledPane.setText("Fields");
        }
        else {
            filteringTitledPane.setText("Sets");
        }
        // The expanded state comes from the application properties and defaults to collapsed.
        filteringTitledPane.setExpanded(MainACE.getAppProperties().getBoolean("combinationFilteringTitledPaneExpanded", false));
        inclusive.setToggleGroup(filterToggleGroup);
        // Selected before the toggle listener is attached, so this default runs no filter.
        inclusive.setSelected(true);
        exclusive.setToggleGroup(filterToggleGroup);

        getControlVbox().getChildren().addAll(new Label(getComputedData().isMissingOrPresentDataMode() ? "Filter by field(s):" : "Filter by set(s):"), inclusive, exclusive, filteringTitledPane, new Separator());

        //display the fields that with missing values
        LinkedHashSet<String> fieldsWithMissingValues = new LinkedHashSet<String>();
        // Lists only fields whose displayed missing count is above zero, in the map's iteration
        // order.
        getComputedData().getDisplayedCountOfMissingVals().entrySet().forEach((entry) -> {
            if (entry.getValue() > 0)
                fieldsWithMissingValues.add(entry.getKey());
        });
        ListView<String> columnList = new ListView<String>();
        columnList.getItems().addAll(fieldsWithMissingValues);
        // Multiple selection lets a rule combine several field names at once.
        columnList.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        columnList.setPrefHeight(210);
        filteringTitledPane.setContent(columnList);

        //reapply the filter when switching between inclusive and exclusive
        filterToggleGroup.selectedToggleProperty().addListener((ObservableValue<? extends Toggle> obs, Toggle filter_old_toggle, Toggle filter_new_toggle) -> {
            // Reads the list's current selection when the event fires, so a filter always reflects
            // what is highlighted now.
            ObservableList<String> selectedColumns = columnList.getSelectionModel().getSelectedItems();
            NodeSelectionModel selectionModel = new NodeSelectionModel();
            getNodeSelection().getSelectionModel().clear();
            // Inclusive marks every cell whose combination label (e.g. [room, price]) holds any
            // selected field name.
            if (filter_new_toggle == inclusive) {
                getDataSeries().getData().forEach(dataItem -> {
                    Node node = dataItem.getNode();
                    // Storing the datum as user data links each cell node back to its data for the
                    // selection model.
                    node.setUserData(dataItem);
                    if (holdsAnyField(dataItem.getYValue(), selectedColumns))
                        selectionModel.add(node);
                });
                columnList.requestFocus();//give the focus back to the list
            }
            else if (filter_new_toggle == exclusive) {
                getDataSeries().getData().forEach(dataItem -> {
                    Node node = dataItem.getNode();
                    node.setUserData(dataItem);
                    String combName = dataItem.getYValue();
                    // Strips the brackets from the list-style row label and splits on commas with
                    // any surrounding whitespace, so "[price, room]" becomes price and room; the
                    // cell is selected when MyUtilities.equalLists finds that list equal to the
                    // selection.
                    combName = combName.substring(1, combName.length() - 1);
                    List<String> combNameList = new ArrayList<>(Arrays.asList(combName.split("\\s*,\\s*")));
                    if (MyUtilities.equalLists(combNameList, selectedColumns)) {
                        selectionModel.add(node);
                    }
                });
                columnList.requestFocus();//give the focus back to the list
            }
            // Installing the new model replaces the one cleared above, so earlier picks do not
            // carry over.
            getNodeSelection().setSelectionModel(selectionModel);
            //To log 'no. of selected combinations'
            if (selectionModel.size() > 0) {
                // Logs the number of selected node names reported by getSelectedNodesNamesHeat.
                logSelectionViaTP("No. of selected combinations: " + selectionModel.getSelectedNodesNamesHeat().size());
            }
        });

        //To handle multiple selection via list view
        columnList.setOnMouseClicked(e -> {
            // Applies the same matching as the toggle listener, reading the active rule from the
            // group; it runs on every click, even when the selection did not change.
            ObservableList<String> selectedColumns = columnList.getSelectionModel().getSelectedItems();
            NodeSelectionModel selectionModel = new NodeSelectionModel();
            getNodeSelection().getSelectionModel().clear();
            if (filterToggleGroup.getSelectedToggle() == inclusive) {
                getDataSeries().getData().forEach(dataItem -> {
                    Node node = dataItem.getNode();
                    node.setUserData(dataItem);
                    if (holdsAnyField(dataItem.getYValue(), selectedColumns))
                        selectionModel.add(node);
                });
            }
            else if (filterToggleGroup.getSelectedToggle() == exclusive) {
                getDataSeries().getData().forEach(dataItem -> {
                    Node node = dataItem.getNode();
                    node.setUserData(dataItem);
                    String combName = dataItem.getYValue();
                    combName = combName.substring(1, combName.length() - 1);
                    List<String> combNameList = new ArrayList<String>(Arrays.asList(combName.split("\\s*,\\s*")));
                    if (MyUtilities.equalLists(combNameList, selectedColumns)) {
                        selectionModel.add(node);
                    }
                });
            }
            getNodeSelection().setSelectionModel(selectionModel);

            if (selectionModel.size() > 0) {
                logSelectionViaTP("No. of selected combinations: " + selectionModel.getSelectedNodesNamesHeat().size());
            }
        });
    }


    private void logSelectionViaTP(String selection) {
        // Writes one comma-separated record: date, time, session id, the fixed fields Analysis,
        // Select and Via filtering titled-pane, the quoted selection text, then tab id, viz type,
        // chart height and width, sort type and scale type; the quotes keep commas in the text
        // within one field.
        MyUtilities.logUserInteraction(MyUtilities.getCurrentDate() + "," + MyUtilities.getCurrentTime() + "," + MainACE.getSessionID() + ",Analysis,Select,Via filtering titled-pane,\"" + selection + "\"," + this.getTab().getId() + "," + this.getVizType() + "," + this.getChartHeightText() + "," + this.getChartWidthText() + "," + this.getSortType() + "," + this.getScaleType());
    }
}
