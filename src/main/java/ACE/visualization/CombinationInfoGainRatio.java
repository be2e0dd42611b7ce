package ACE.visualization;

import ACE.MainACE;
import ACE.MyUtilities;
import ACE.data.AnalysisAction;
import ACE.data.CategoryEntropy;
import ACE.data.ComputedData;
import ACE.data.MissingCombination;
import ACE.data.VizCreation;
import ACE.interaction.NodeSelectionBarChartClassification;
import ACE.ui_components.CustomTab;
import ACE.ui_components.CustomTooltip;

import it.unimi.dsi.fastutil.ints.IntOpenHashSet;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.chart.BarChart;
import javafx.scene.chart.XYChart;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.RadioButton;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.Separator;
import javafx.scene.control.TitledPane;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

/**
 * CombinationInfoGainRatio class extends BarChartTab to display the information gain ratio of each field.
 * The information gain ratio is calculated based on the selected missing combinations and fields.
 */
public class CombinationInfoGainRatio extends BarChartTab {

    // The sort group used to sort the series based on different criteria.
    private ToggleGroup sortGroup = new ToggleGroup();

    // Radio buttons used to sort the series.
    private RadioButton dataSetOrder = new RadioButton("Dataset"),
            alphaOrder = new RadioButton("Alphabetical"),
            infoGainOrder  = new RadioButton("Information gain ratio");
    
    private TitledPane infoGainTP = new TitledPane();

    // The list view used to display the columns (fields).
    private ListView<String> fieldsListView = new ListView<>();

    // The selected combinations and fields to compute the information gain ratio.
    private int selectedRecords = 0;
    private List<String> selectedFields;
    private List<MissingCombination> selectedCombs;

    // The constant used to represent the missing category.
    private static final String MISSING_CATEGORY = "Missing Category";

    /**
     * Returns the selected missing combinations.
     * @return List of MissingCombination objects
     */
    public List<MissingCombination> getSelectedCombs() {
        return selectedCombs;
    }

    /**
     * Returns the selected fields.
     * @return List of field names
     */
    List<String> getSelectedFields() {
        return selectedFields;
    }


    /**
     * Constructor to initialize the CombinationInfoGainRatio class.
     * @param computedData The computed data
     * @param combs The selected combinations
     * @param fields The selected fields
     * @param sortType The sort type
     */
    public CombinationInfoGainRatio(ComputedData computedData, List<MissingCombination> combs, List<String> fields,
                                    SortType sortType) {

        super("Info. gain ratio", sortType, null, computedData);

        // Initialize the selected combinations and fields.
        this.selectedCombs = combs;
        this.selectedFields = fields;

        // Populate the dataset summary titled pane
        populateDatasetSummaryTP(null);
        // Add information gain sort group
        addInfoGainSortGroup();
        // Add the selected combination titled pane
        addSelectedCombinationTP();
        // Clicking anywhere in the control panel clears the field list selection.
        getControlVbox().setOnMouseClicked(e -> fieldsListView.getSelectionModel().clearSelection());

        // When fields are supplied, the chart is built at once. Otherwise a modal dialog asks for
        // fields, and the chart is built only after Calculate is pressed with at least one field
        // selected.
        if (selectedFields != null){
            // Create the information gain series
            createInfoGainSeries();
            // Create the combination information gain visualization
            createCombinationInfoGainViz();
        } else {
            // Make the user to select which fields to compute the information gain for.
            selectFieldsToComputeInfoGain();
        }

    }

    /**
     * Creates the combination information gain visualization.
     */
    private void createCombinationInfoGainViz(){

        // Set the node selection to the bar chart.
        setNodeSelection(new NodeSelectionBarChartClassification(CombinationInfoGainRatio.this));

        // Set the details of the bar chart based on the 
        // Application mode and title chart accordingly
        HashMap<String, String> chartDetails = new HashMap<>();
        chartDetails.put("title", getComputedData().isMissingOrPresentDataMode() ? 
            "Information gain ratio of each field" : "Information gain ratio of each set");
        chartDetails.put("xAxisLabel", getComputedData().isMissingOrPresentDataMode() ?
            "Fields" : "Sets");
        chartDetails.put("yAxisLabel", "Information gain ratio");

        // Sort the series based on the sort type
        if (Objects.equals(this.getSortType(), SortType.DATA_SET_ORDER)){
            sortSeriesDataset();
            dataSetOrder.setSelected(true);
        } else if (Objects.equals(this.getSortType(), SortType.ALPHA_ORDER)){
            sortSeriesAlphabetical();
            alphaOrder.setSelected(true);
        } else if (Objects.equals(this.getSortType(), SortType.INFO_GAIN_ORDER)){
            sortSeriesInfoGain();
            infoGainOrder.setSelected(true);
        }

        // Create the bar chart.
        BarChart<String, Number> barChart = createBarChart(ScaleType.LINEAR, chartDetails, true, true);
        // The previous chart is removed so only one chart is shown in the pane.
        getPane().getChildren().clear();
        getPane().getChildren().add(barChart);

        // Log the visualization creation.
        logVizCreation();

        // Add tooltips to the bars.
        getDataSeries()
                .getData()
                .forEach(bar -> {
                    CustomTooltip t;
                    if (getComputedData().isMissingOrPresentDataMode()) {
                        t = new CustomTooltip("Field: " + bar.getXValue() + "\nInformation gain ratio: " + bar.getYValue());
                    } else {
                        t = new CustomTooltip("Field: " + bar.getXValue() + "\nInformation gain ratio: " + bar.getYValue());
                    }
                    CustomTooltip.install(bar.getNode(), t);
                });

        // Add listeners to the sort group to update the bar chart when the
        // user selects a different sort option.
        sortGroup.selectedToggleProperty().addListener((observable, sortOldToggle, sortNewToggle) -> {
            if (sortNewToggle == dataSetOrder) {
                sortSeriesDataset();

            } else if (sortNewToggle == alphaOrder) {

                sortSeriesAlphabetical();

            } else {

                sortSeriesInfoGain();

            }

            BarChart<String, Number> bc = createBarChart(ScaleType.LINEAR, chartDetails, true, true);
            updateBarChart(bc);
        });
    }

    /**
     * Method to create the information gain series.
     * This method is used to calculate the information gain ratio of each field
     * based on the selected combinations and fields.
     */
    private void createInfoGainSeries() {
        // Get the tagged records from all tabs and the hidden records
        IntOpenHashSet taggedRecords = new IntOpenHashSet();
        // Tags from every open tab are gathered, not only this tab's, so a row tagged anywhere is
        // left out of the calculation. Each tab is assumed to be a CustomTab.
        for (int i = 0; i < getTabPane().getTabs().size(); i++) {
            AnalysisAction aa = ((CustomTab)getTabPane().getTabs().get(i)).getVizTab().getComputedData().getAnalysisAction();
            if (aa.getTaggedRecords() != null){
                taggedRecords.addAll(aa.getTaggedRecords());
            }
        }
        IntOpenHashSet hiddenRecords = getComputedData().getHiddenRecords();
        IntOpenHashSet selectedMissingCombsRows = new IntOpenHashSet();
        selectedCombs.forEach(comb -> selectedMissingCombsRows.addAll(comb.getRowNumbers()));
        // Initialize the data list to store the information gain ratio of each field.
        List<XYChart.Data<String, Number>> dataList = new ArrayList<>();

        // Calculate the total number of records in the dataset.
        int totalRecords = 0;
        try {
            int rowCount = MainACE.getFxmlController().getQCDB().getRowCount(MainACE.getFxmlController().getTableName());
            // Records excluded by tags or hiding are subtracted so the proportions below are taken
            // over the same rows the category scan keeps. A row both tagged and hidden is
            // subtracted once.
            IntOpenHashSet excludedRecords = new IntOpenHashSet(taggedRecords);
            excludedRecords.addAll(hiddenRecords);
            totalRecords = rowCount - excludedRecords.size();
        } catch (Exception e) {
            MyUtilities.exceptionDialog(e, false );
        }

        // Traverse the columns to calculate the information gain ratio.
        for (String field : selectedFields) {
            // Initialize the categories map where key is category and value is set of rows.
            Map<String, IntOpenHashSet> categories = new LinkedHashMap<>();
            // Initialize the entropy of categories map where key is category and
            // value is categoryEntropy object which contains the total records,
            // missing values, present values and entropy of the category.
            HashMap<String, CategoryEntropy> entropyOfCategories = new HashMap<>();

            // Quote the column name, doubling any embedded quotes
            String selectedColumn = "\"" + field.replace("\"", "\"\"") + "\"";
            try (ResultSet columnRS = MainACE.getFxmlController().getQCDB().selectFromTable(
                        MainACE.getFxmlController().getTableName(), selectedColumn)) {
                while (columnRS.next()){
                    // ResultSet.getRow() is 1-based, so tagged and hidden row numbers must use the
                    // same 1-based row numbering as the table scan, or the wrong records are
                    // skipped.
                    if (taggedRecords.contains(columnRS.getRow()) || hiddenRecords.contains(columnRS.getRow())){
                        continue;
                    }
                    // Null, empty and already-missing values all map to MISSING_CATEGORY, so the
                    // empty-string check on the next line should not be reached by the values
                    // shown here.
                    String category = getCategoryGrouping(field, columnRS.getString(1));
                    if (Objects.equals(category, "")){
                        category += MISSING_CATEGORY;
                    }
                    // Categories is a LinkedHashMap, so categories keep the order in which they
                    // first appear in the scan. Rows merged by getCategoryGrouping share one set.
                    if (categories.containsKey(category)){
                        IntOpenHashSet catsRows = categories.get(category);
                        catsRows.add(columnRS.getRow());
                        categories.put(category, catsRows);
                    } else {
                        IntOpenHashSet catsRows = new IntOpenHashSet();
                        catsRows.add(columnRS.getRow());
                        categories.put(category, catsRows);
                    }
                }
            } catch (Exception e) {
                MyUtilities.exceptionDialog(e, false );
            }

            // Traverse the categories map to calculate the entropy of
            // each category.
            for (Map.Entry<String, IntOpenHashSet> category : categories.entrySet()){
                IntOpenHashSet missingValues = new IntOpenHashSet();
                // Traverse the selected missing combinations to find
                // the missing values in the category.
                for (int row : selectedMissingCombsRows){
                    if (category.getValue().contains(row)){
                        missingValues.add(row);
                    }
                }
                IntOpenHashSet presentValues = new IntOpenHashSet(category.getValue());
                presentValues.removeAll(missingValues);
                double entropy = MyUtilities.computeEntropy(presentValues.size(), missingValues.size());
                CategoryEntropy catEntropy = new CategoryEntropy(
                        category.getKey(), category.getValue(), missingValues, presentValues, MyUtilities.roundDouble(entropy, 5));
                entropyOfCategories.put(category.getKey(), catEntropy);
            }

            // Calculate the information gain ratio

            // Entropy of the dataset before splitting:
            double entropyBefore = MyUtilities.computeEntropy(
                    selectedMissingCombsRows.size(), totalRecords - selectedMissingCombsRows.size());
            double entropyAfter = 0;
            double splitInfo = 0;
            double gainRatio;
            // A field with a single category cannot split the data, and its split info would be
            // log2(1) = 0. The ratio is set to 0 instead of dividing by zero.
            if (entropyOfCategories.size() > 1){
                // Calculate the entropy of the dataset after splitting by field
                for (CategoryEntropy catEntropy : entropyOfCategories.values()){
                    // Each category is weighted by its share of the remaining records. For
                    // example, 300 of 1000 rows contributes 0.3 times that category's entropy.
                    entropyAfter +=
                            ((double) catEntropy.getTotalRecords().size() / totalRecords)
                                    * catEntropy.getEntropy();
                    // Split info is the sum of p·log2(p), which is never positive. The division
                    // below uses its absolute value to get the usual positive intrinsic value, so
                    // the ratio keeps the sign of the gain.
                    splitInfo +=
                            ((double) catEntropy.getTotalRecords().size() / totalRecords)
                                    * (MyUtilities.log2((double) catEntropy.getTotalRecords().size() / totalRecords));
                }
                // Calculate information gain ratio
                double infoGain = entropyBefore - entropyAfter;
                // If totalRecords stayed 0 because the row count query failed, the weights above
                // are not finite, and neither is this ratio.
                gainRatio = infoGain / Math.abs(splitInfo);
            } else {
                gainRatio = 0;
            }
            // Create a data point for the information gain ratio of the field
            // and add it to the data list.
            dataList.add(new XYChart.Data<>(field, MyUtilities.roundDouble(gainRatio, 4)));
        }
        // Update the dataSeries with the created data list.
        getDataSeries().getData().clear();
        getDataSeries().getData().addAll(dataList);
    }

    /**
     * Method to get the merged category name. If the category is a merged category,
     *     then it returns the merged category name.
     *  * @param field The feature field name
     *  * @param category The original category value
     * @return The merged category or the original category
     */
    private String getCategoryGrouping(String field, String category){
        // A value that equals MISSING_CATEGORY is treated the same as an absent value, so merged
        // category lookups are never applied to missing data.
        if (category == null || category.isEmpty() || category.equals(MISSING_CATEGORY)) return MISSING_CATEGORY;
        else {
            if (getComputedData().getMergedCategories(field) == null){
                return category;
            } else {
                if (getComputedData().getMergedCategories(field).containsKey(category)){
                    return getComputedData().getMergedCategories(field).get(category);
                } else {
                    return category;
                }
            }
        }
    }

    /**
     * Adds a sort group to indicate how the series in the bar chart should be sorted.
     */
    private void addInfoGainSortGroup() {
        // The ids store the SortType names so setSortType and updateBarChart can map between
        // toggles and sort types.
        infoGainOrder.setId(SortType.INFO_GAIN_ORDER.toString());
        infoGainOrder.setToggleGroup(this.sortGroup);

        dataSetOrder.setId(SortType.DATA_SET_ORDER.toString());
        dataSetOrder.setToggleGroup(this.sortGroup);

        alphaOrder.setId(SortType.ALPHA_ORDER.toString());
        alphaOrder.setToggleGroup(this.sortGroup);

        getControlVbox().getChildren().addAll(new Label("Sort By: "),
                infoGainOrder, dataSetOrder, alphaOrder, new Separator());
    }


    /**
     * Sets the sort type and the group that is supposed to be selected
     * @param sortType the sort type of this visualization
     */
    @Override
    public void setSortType(SortType sortType) {
        super.setSortType(sortType);
        for (Toggle toggle : sortGroup.getToggles()) {
            if(((RadioButton) toggle).getId().equals(sortType.toString())) {
                toggle.setSelected(true);
                // Toggle ids are set from distinct SortType names in addInfoGainSortGroup, so at
                // most one toggle can match.
                return; // return here since we are guaranteed that it cannot occur twice
            }
        }
    }

    /**
     * Updates the bar chart with a new bar chart.
     * @param bc the new bar chart
     */
    private void updateBarChart(BarChart<String,Number> bc) {
        // remove selection from nodeSelection node as the series has changed
        getNodeSelection().getSelectionModel().clear();
        getPane().getChildren().clear();
        getPane().getChildren().add(bc);
        // The sort type is read back from the selected toggle's id, which holds a SortType name,
        // so valueOf always succeeds for these toggles.
        setSortType(SortType.valueOf(((RadioButton)sortGroup.getSelectedToggle()).getId()));
        String details =
                "No of selected combination: " + selectedCombs.size() +
                        " - No of selected records: " + selectedRecords +
                        " - Selected fields: " + selectedFields.toString();
        MyUtilities.logUserInteraction(MyUtilities.getCurrentDate() + "," + MyUtilities.getCurrentTime() + "," + MainACE.getSessionID() +
                ",Visualization,Update,,\"" + details + "\"," +
                getTab().getId() + "," + getVizType() + "," + getChartHeightText() + "," + getChartWidthText() + "," +
                getSortType() + "," + getScaleType());
    }

    /**
     * Select fields to compute the information gain ratio.
     */
    private void selectFieldsToComputeInfoGain(){
        ListView<String> fieldsList = new ListView<>();
        // Get all the fields (the displayed fields in missing or present data mode,
        // the categorical fields in set visualization mode).
        if (getComputedData().isMissingOrPresentDataMode()){
            // The application mode is switched to match this data before the field list is filled.
            // Missing or present data mode lists the displayed fields, and set visualization mode
            // lists the categorical fields.
            MainACE.getFxmlController().setApplicationMode(getComputedData().getApplicationMode());
            Set<String> allFields = getComputedData().getDisplayedCountOfMissingVals().keySet();
            fieldsList.getItems().addAll(allFields);
        } else if (getComputedData().isSetVisualizationMode()){
            MainACE.getFxmlController().setApplicationMode(ComputedData.ApplicationMode.SET_VISUALIZATION);
            fieldsList.getItems().addAll(getComputedData().getCategoricalFields());
        }
        fieldsList.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        // Use the custom dialog pane style.
        fieldsList.getStyleClass().add("custom-dialog-pane");
        Button calculateInfoGain = new Button("Calculate");
        calculateInfoGain.getStyleClass().add("custom-dialog-pane");
        Label selectFieldsLabel = new Label("Select field(s) to calculate information gain ratio:");
        selectFieldsLabel.getStyleClass().add("custom-dialog-pane");
        VBox selectFieldsVBox = new VBox(10);
        selectFieldsVBox.setPrefSize(400, 450);
        selectFieldsVBox.setPadding(new Insets(10));
        selectFieldsVBox.getChildren().addAll(selectFieldsLabel, fieldsList, calculateInfoGain);
        selectFieldsVBox.setAlignment(Pos.CENTER);
        Stage selectFieldsStage = new Stage();
        selectFieldsStage.setTitle("Select field(s)");
        selectFieldsStage.setResizable(false);
        selectFieldsStage.initStyle(StageStyle.UTILITY);
        selectFieldsStage.initModality(Modality.APPLICATION_MODAL);
        Scene scene = new Scene(selectFieldsVBox);
        scene.getStylesheets().add("/css/ACE.css");
        selectFieldsStage.setScene(scene);
        selectFieldsStage.show();
        // Closing the dialog without calculating removes the currently selected tab, which is
        // expected to be this visualization's new tab.
        selectFieldsStage.setOnCloseRequest(event -> getTabPane().getTabs().remove(getTabPane().getSelectionModel().getSelectedItem()));

        calculateInfoGain.setOnAction(e -> {
            infoGainTP.setExpanded(true);
            selectedFields = new ArrayList<>(fieldsList.getSelectionModel().getSelectedItems());
            // An empty selection leaves the dialog open and changes nothing except that
            // selectedFields becomes an empty list.
            if (selectedFields.size() > 0){
                selectFieldsStage.close();
                // Create the series.
                createInfoGainSeries();
                // Create the combination information gain visualization.
                createCombinationInfoGainViz();
                // Update the analysis action.
                VizCreation vizCreationAction = (VizCreation) getComputedData().getAnalysisAction();
                int noOfSelectedRecords = 0;
                for (MissingCombination comb : selectedCombs){
                    noOfSelectedRecords += comb.getRowNumbers().size();
                }
                vizCreationAction.setVizType("Information gain ratio");
                List<String> names = new ArrayList<>();
                for (MissingCombination comb : selectedCombs){
                    names.add(comb.getName().toString());
                }
                vizCreationAction.addParameters("Selection", names);
                vizCreationAction.addParameters("Fields", selectedFields);
                vizCreationAction.setActionDetails("Selected fields: " + selectedFields +
                        " - No. of selected combinations: " + selectedCombs.size() +
                        " - No. of selected records: " + noOfSelectedRecords);
            }
        });
    }

    /**
     * Adds a titled pane to the control VBox that displays the details
     * of the selected missing combination.
     */
    private void addSelectedCombinationTP(){

        TitledPane selectedCombsTP = new TitledPane();
        selectedCombsTP.setText("Selected missing combinations");
        int noOfSelectedCombs = selectedCombs.size();
        // The record count sums each combination's rows. It matches the distinct row count only if
        // combinations do not share rows.
        selectedRecords = 0;
        for (MissingCombination comb : selectedCombs){
            selectedRecords += comb.getRowNumbers().size();
        }
        VBox selectedCombVBox = new VBox(5);
        selectedCombVBox.setPadding(new Insets(10));
        selectedCombVBox.getChildren().addAll(
                new Label("Number of combinations: " + this.getNumFormatter().format(noOfSelectedCombs)),
                new Label("Number of records: " + this.getNumFormatter().format(selectedRecords)));
        selectedCombsTP.setContent(selectedCombVBox);

        this.getControlVbox().getChildren().addAll(selectedCombsTP, new Separator());

    }

    /**
     * Sort the series by dataset order.
     */
    private void sortSeriesDataset(){
        List<String> fields = new ArrayList<>(getComputedData().getOriginalCountOfMissingVals().keySet());
        // Fields are ordered by their position in the original missing-value counts. A field not
        // found there has index -1 and sorts first.
        getDataSeries().getData().sort(Comparator.comparing(item -> fields.indexOf(item.getXValue())));
    }

    /**
     * Sort the series by alphabetical order.
     */
    private void sortSeriesAlphabetical(){
        getDataSeries().getData().sort(Comparator.comparing(XYChart.Data::getXValue));
    }

    /**
     * Sort the series by information gain ratio.
     */
    private void sortSeriesInfoGain(){
        // This cast assumes every y value is a Double. The values come from roundDouble, so that
        // holds for the series built here. The list is reversed so the highest ratio comes first.
        getDataSeries().getData().sort(Comparator.comparingDouble((XYChart.Data<String, Number> d) -> (double) d.getYValue()).reversed());
    }


    /**
     * Method to log the visualization creation.
     */
    @Override
    public void logVizCreation(){
        String details =
                "No of selected combination: " + selectedCombs.size() +
                " - No of selected records: " + selectedRecords +
                " - Selected fields: " + selectedFields.toString();
        MyUtilities.logUserInteraction(MyUtilities.getCurrentDate() + "," + MyUtilities.getCurrentTime() + "," +
                        MainACE.getSessionID() + ",Visualization,Open,,\"" + details + "\"," + getTab().getId() + "," + getVizType() + "," +
            getChartHeightText() + "," + getChartWidthText() + "," + getSortType() + "," + getScaleType());

    }
}
