package ACE.visualization;

import ACE.MainACE;
import ACE.MyUtilities;
import ACE.data.AnalysisAction;
import ACE.data.CategoryEntropy;
import ACE.data.ComputedData;
import ACE.data.EntropyTableDataModel;
import ACE.data.MergeCategories;
import ACE.data.MissingCombination;
import ACE.data.TagRecords;
import ACE.data.VizCreation;
import ACE.interaction.NodeSelectionBarChartClassification;
import ACE.ui_components.CustomTab;
import ACE.ui_components.CustomTooltip;

import it.unimi.dsi.fastutil.ints.IntOpenHashSet;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import javafx.beans.binding.Bindings;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.chart.BarChart;
import javafx.scene.chart.XYChart;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceDialog;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.RadioButton;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.Separator;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextFormatter;
import javafx.scene.control.TitledPane;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.util.converter.NumberStringConverter;

/**
 * Class to visualise the entropy of each category of a selected field. The
 * field may have been selected after clicking one or more sets in the Combination
 * Matrix or the Elements of Sets. In the former case, the category may contain
 * both missing and present values with respect to the selected sets. The
 * entropy in this case is determined using the distribution of both missing
 * and present values. In the latter case, the category may be present in
 * none, some or all of the selected sets. The entropy in this case is
 * determined using the uniformity of inclusion of these elements across each
 * set; i.e. predictability of whether or not a record contains that category,
 * given the sets the user has selected.
 */
public class CombinationEntropy extends BarChartTab implements TaggingInteractions {
    
    // Class variables
    private ToggleGroup sortGroup = new ToggleGroup();
    private RadioButton alphaOrder = new RadioButton("Alphabetical");
    private RadioButton entropyOrder = new RadioButton("Entropy");
    private ToggleGroup tableChartGroup = new ToggleGroup();
    private RadioButton chart = new RadioButton("Bar chart");    
    private RadioButton table = new RadioButton("Table");
    private Spinner<Integer> precision = new Spinner(0, 5, 1);
    /**
     * The button label depends on the data mode, which is already known when the fields are set
     * up.
     */
    private Button recompute = new Button(getComputedData().isMissingOrPresentDataMode() ? "Recompute categories" : "Recompute sets");
    private Label precisionLabel = new Label("Rounding Precision for Category Grouping: ");
    private ToggleGroup precisionGroup = new ToggleGroup();
    private RadioButton precisionDP = new RadioButton("Decimal Places");
    private RadioButton precisionSF = new RadioButton("Significant Figures");
    private RadioButton precisionBinCount = new RadioButton("Bin Count");
    private Separator precisionSeparator = new Separator();
    private Label dateFormatLabel = new Label("Date Format: ");
    private ComboBox<String> dateFormat = new ComboBox<>();
    private Label dateAggregationLabel = new Label("Date Aggregation: ");
    private ComboBox<String> dateAggregation = new ComboBox<>();
    private Separator dateSeparator = new Separator();
    private HashMap<String, CategoryEntropy> entropyOfCategories = new LinkedHashMap<>();
    private HashMap<String, String> chartDetails = new HashMap<>();
    private HashMap<String, String> groupNameMapping = new HashMap<>();
    private TableView<EntropyTableDataModel> categoriesTable;
    private int selectedRecords = 0;
    private List<MissingCombination> selectedCombs;
    private String selectedField;
    private static final String MISSING_CATEGORY = "Missing Category";
   
    private boolean isNumericRange = false;
    private boolean isDateField = false;
    private boolean sortListenerAdded = false;
    
    // Getters
    
    public List<MissingCombination> getSelectedCombs() {
        return selectedCombs;
    }

    public String getSelectedField() {
        return selectedField;
    }        
              

    /**
     * Constructor taking the index of the origin tab.
     * @param computedData the object that stores all the computed values,
     * instances and objects that were computed when the application state was
     * changed
     * @param combs the set of MissingCombinations that were selected by the
     * user
     * @param field the selected field for which entropy of each of its
     * categories will be computed
     * @param sortType the sort type for this instance
     * @param chartOrTable whether the visualization should be rendered as a
     * bar chart or a table
     * @param originTab the index of the origin tab
     */
    public CombinationEntropy(ComputedData computedData, List<MissingCombination> combs, String field, SortType sortType, String chartOrTable, int originTab) {
        super("Entropy", sortType, null, computedData);        
        initialise(combs, field, chartOrTable, 1, originTab + "");        
    }

    /**
     * Constructor taking the parameters of a previous visualization.
     * @param computedData the object that stores all the computed values,
     * instances and objects that were computed when the application state was
     * changed
     * @param combs the set of MissingCombinations that were selected by the
     * user
     * @param field the selected field for which entropy of each of its
     * categories will be computed
     * @param sortType the sort type for this instance
     * @param chartOrTable whether the visualization should be rendered as a
     * bar chart or a table
     * @param parameters when updating an existing visualization, this object
     * contains the previous parameters that were used
     */
    public CombinationEntropy(ComputedData computedData, List<MissingCombination> combs, String field, SortType sortType, String chartOrTable, HashMap<String, String> parameters) {
        super("Entropy", sortType, null, computedData);        
        // The default precision of 1 is used when no precision was saved, for example for date
        // fields.
        int precision = 1;
        String originTab = "";
        if (parameters != null) {
            if (parameters.containsKey("precision")) {
                setPrecisionData(parameters.get("precision"), parameters.get("precision_mode"));
                precision = Integer.parseInt(parameters.get("precision"));
            } else if (parameters.containsKey("date_format")) {
                setDateFormatData(parameters.get("date_format"), parameters.get("date_aggregation"));
            }
            if (parameters.containsKey("origin_tab") && !parameters.get("origin_tab").isEmpty())
                originTab = parameters.get("origin_tab");
        }
        initialise(combs, field, chartOrTable, precision, originTab);        
    } 

    /**
     * Initialiser for class.
     * @param combs the set of MissingCombinations that were selected by the
     * user
     * @param field the selected field for which entropy of each of its
     * categories will be computed
     * @param chartOrTable whether the visualization should be rendered as a
     * bar chart or a table
     * @param numericRoundingPrecision the amount of rounding applied to the
     * category value of a record
     * @param originTab the index of the origin tab
     */
    private void initialise(List<MissingCombination> combs, String field, 
            String chartOrTable, int numericRoundingPrecision, String originTab) {        
        if (chartOrTable == null)
            chartOrTable = "barChart";
        selectedField = field;
        selectedCombs = combs;
        populateDatasetSummaryTP(null);
        addTableChartGroup();
        
        
        addEntropySortGroup();     
        addSelectedCombinationTP();
        if (selectedField != null) {

            // Get the previous groupings of the field of interest. The group name mapping 
            // is in the form of: <original category name, new category name>. If this hashmap
            // contains data, then the category names have been merged with each other
            groupNameMapping = getComputedData().getMergedCategories(field);

            // Compute entropy values for each category based on the selected field            
            computeEntropy(selectedField, numericRoundingPrecision);
            // With a known field and a chart requested, the chart is drawn straight away without
            // asking for a field.
            if (chartOrTable.equals("barChart")) {
                chart.setSelected(true);

                createCombinationEntropyViz();
            } else {
                table.setSelected(true);
                createCombinationEntropyTable();
            }
        } else {

            
            boolean selectionMade = selectFieldToComputeEntropy();
            if (selectionMade) {
                VizCreation vizCreationAction = (VizCreation) getComputedData().getAnalysisAction();
                int noOfSelectedRecords = 0;
                for (MissingCombination comb : selectedCombs)
                    noOfSelectedRecords += comb.getRowNumbers().size();
                vizCreationAction.setVizType("Entropy");
                List<String> names = new ArrayList<>();
                for (MissingCombination comb : selectedCombs)
                    names.add(comb.getName().toString());
                
                vizCreationAction.addParameters("Selection", names);
                vizCreationAction.addParameters("Field", selectedField);
                // An origin tab already stored on the action is kept and not overwritten.
                if (vizCreationAction.getParameters("origin_tab") == null || vizCreationAction.getParameters("origin_tab").isEmpty())
                    vizCreationAction.addParameters("origin_tab", originTab);

                vizCreationAction.setActionDetails("Selected field: " + selectedField
                    + " - No. of selected combinations: " + selectedCombs.size()
                    + " - No. of selected records: " + noOfSelectedRecords);
                computeEntropy(selectedField, numericRoundingPrecision);
                if (tableChartGroup.getSelectedToggle() == table)
                    createCombinationEntropyTable();
                else
                    createCombinationEntropyViz();
            } else {
                return;
            }
        }        
        logVizCreation();
    }
    
    /**
     * Compute entropy values for each category based on the selected field.
     * @param field the name of the field
     * @param numericRoundingPrecision the rounding applied to each category
     * value of a record
     */
    private void computeEntropy(String field, int numericRoundingPrecision) {        
        
        // Tagged records in any existing tab are excluded from the calculation.
        IntOpenHashSet taggedRecords = new IntOpenHashSet();
        for (int i = 0; i < getTabPane().getTabs().size(); i++) {
            CustomTab t = (CustomTab) getTabPane().getTabs().get(i);
            AnalysisAction aa = t.getVizTab().getComputedData().getAnalysisAction();
            if (aa.getTaggedRecords() != null)
                taggedRecords.addAll(aa.getTaggedRecords());
        }

        // Hidden records are also excluded from the calculation.
        IntOpenHashSet hiddenRecords = getComputedData().getHiddenRecords();
        // Union of the row numbers of all selected combinations; a row in more than one
        // combination is counted only once here.
        IntOpenHashSet selectedMissingCombRows = new IntOpenHashSet();
        selectedCombs.forEach(comb -> selectedMissingCombRows.addAll(comb.getRowNumbers()));
                
        // Use this variable to store categories and their corresponding presence or absence values
        Map<String, IntOpenHashSet> categories = new LinkedHashMap<>();
        
        // Retrieve all the categories that exist for this field
        // Quote the field name so names with spaces or mixed case can be used as a column
        // identifier.
        String selectedColumn = "\"" + field + "\"";
        try (ResultSet columnRS = MainACE.getFxmlController().getQCDB().selectFromTable(MainACE.getFxmlController().getTableName(), selectedColumn)) {
            isNumericRange = MyUtilities.isNumericResultSet(columnRS);
            // A field is treated as a date only when its column name contains "date", whatever its
            // values are; a date field that holds numbers is handled as a date, not as a number.
            isDateField = columnRS.getMetaData().getColumnName(1).toLowerCase().trim().contains("date");
 
            // Check if the data contained in the field is numeric. If so,
            // display a numeric input for specifying the rounding precision
            // of category values
            if (isDateField)
                addDateElement(isNumericRange);
            else if (isNumericRange)
                addPrecisionElement();
            
            // Bins are computed only when the bin count mode is chosen. In that case the ranges
            // are worked out first, and determineBinSizes reads the whole result set before
            // rewinding it.
            LinkedHashMap<Double, Double> binSizes = null;
            if (isNumericRange && !isDateField && precisionBinCount.isSelected())
                binSizes = determineBinSizes((int) precision.getValue(), columnRS, taggedRecords, hiddenRecords);
            
            // Row numbers from the result set serve as record identifiers, so they must match the
            // numbering used by the tagged, hidden and combination row sets.
            while (columnRS.next()) {
                // Skip records that are tagged in any tab or hidden
                if (taggedRecords.contains(columnRS.getRow()))
                    continue;
                else if(hiddenRecords.contains(columnRS.getRow()))
                    continue;
                
                String category = columnRS.getString(1);
                // Treat empty values as a missing category
                if (Objects.equals(category, "")) {
                    category = MISSING_CATEGORY;
                }
                
                // Check if the category for this record has been merged with any others categories
                // If so, replace the category for this record with the generalised category
                if (isDateField) {
                    category = getCategoryDate(category);
                } else if (isNumericRange) {
                    // The value is rounded (or binned) first, as the merged categories are named by
                    // the rounded values
                    if (precisionBinCount.isSelected()) { // Determine what category value the bin range is linked to
                        category = getCategory(category, binSizes);
                    } else {
                        // Do not modify category values whose value is a missing category string
                        if (!category.equals(MISSING_CATEGORY) && !MyUtilities.isInteger(category)) {
                            category = MyUtilities.roundDoubleAsString(Double.parseDouble(category), numericRoundingPrecision,
                                precisionDP.isSelected());
                        }
                    }
                    category = getCategoryGrouping(category);
                } else {
                    category = getCategoryGrouping(category);
                }
                
                // Check if there already exists an entry for this category
                if (categories.containsKey(category)) {
                    // The category exists already
                    IntOpenHashSet catsRows = categories.get(category);
                    catsRows.add(columnRS.getRow());
                    categories.put(category, catsRows);
                } else {
                    // Category does not exist yet
                    IntOpenHashSet catsRows = new IntOpenHashSet();
                    catsRows.add(columnRS.getRow());
                    categories.put(category, catsRows);
                }
            }
        } catch (Exception e) {
            MyUtilities.exceptionDialog(e, false);
        }
            
        // Using the variable that stores categories, for each category, obtain the count of missing and present values
        // and compute its entropy using the data distribution
        for (Map.Entry<String, IntOpenHashSet> category : categories.entrySet()) {
            IntOpenHashSet missingValues = new IntOpenHashSet();
            for (int row : selectedMissingCombRows) {
                if (category.getValue().contains(row)) {
                    missingValues.add(row);
                }
            }
            IntOpenHashSet presentValues = new IntOpenHashSet(category.getValue());
            presentValues.removeAll(missingValues);
            double entropy = MyUtilities.computeEntropy(presentValues.size(), missingValues.size());        
            // Entropy is stored rounded to 4 decimal places; sorting and display use this rounded
            // value.
            CategoryEntropy catEntropy = new CategoryEntropy(category.getKey(), category.getValue(), missingValues, presentValues, MyUtilities.roundDouble(entropy, 4));
            entropyOfCategories.put(category.getKey(), catEntropy);
        }        
    }  
    
    /**
     * Determine the category value which the bin range inherits.
     * @param category the category value of a record
     * @param binMappings the bin ranges of the data values
     * @return the matching bin range
     */
    private String getCategory(String category, LinkedHashMap<Double, Double> binMappings) {                
        if (!Objects.equals(category, "") && MyUtilities.isNumber(category)) {
            double categoryValue = Double.parseDouble(category);

            // Ranges are checked in the order they were inserted, and the first range containing
            // the value wins.
            for (Map.Entry<Double, Double> potentialCategory : binMappings.entrySet()) {              
                if (categoryValue >= potentialCategory.getKey() && categoryValue <= potentialCategory.getValue())
                    return MyUtilities.roundDouble(potentialCategory.getKey(), 2) + " - " + MyUtilities.roundDouble(potentialCategory.getValue(), 2);      

            } 
            // A numeric value outside every range gets its own "Error: " category instead of being
            // dropped, so it still appears with its rows.
            return "Error: " + category;
        }
        // Empty or non-numeric values, including the missing category string itself, fall into the
        // single missing category that the bin count made room for.
        return MISSING_CATEGORY;
    }   
    
    /**
     * Get the resultant date value based on the date format or date aggregation
     * in question.
     * @param category the category value of the record
     * @return the date value
     */
    private String getCategoryDate(String category) {        
        try {
            if (Objects.equals(category, "") || Objects.equals(category, MISSING_CATEGORY)) {
                return MISSING_CATEGORY;
            }
            // The patterns come from the combo box items, and the selected index is used directly;
            // this assumes an item is always selected, which addDateElement ensures.
            SimpleDateFormat formatter = new SimpleDateFormat(dateFormat.getItems().get(dateFormat.getSelectionModel().getSelectedIndex()));
            String mode = dateAggregation.getItems().get(dateAggregation.getSelectionModel().getSelectedIndex());
            // With no aggregation the raw text is returned without being parsed, so differently
            // written forms of the same date stay separate categories.
            if (mode.equals("None")) {
                return category;
            } else {
                // The date is turned into day, month and year in the system default time zone, so
                // categories can change with the zone the application runs in.
                Date categoryValue = formatter.parse(category.toLowerCase().trim());
                LocalDate localDate = categoryValue.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
                int day = localDate.getDayOfMonth(), month = localDate.getMonthValue(), year = localDate.getYear();
                DayOfWeek dayOfWeek = localDate.getDayOfWeek();

                switch (mode) {
                    case "Month/Year":
                        return month + "/" + year;
                    case "Year":
                        return (year + "");
                    case "Day of Week": {
                        String dayOfWeekStr = dayOfWeek.toString().toLowerCase();
                        // Turns the enum name into a capitalised word, for example MONDAY becomes
                        // Monday, which the "E" pattern in sortSeriesAlphabetical can parse back.
                        dayOfWeekStr = (dayOfWeekStr.charAt(0) + "").toUpperCase() + dayOfWeekStr.substring(1);
                        return (dayOfWeekStr);
                    }
                    // The default case only covers aggregation values outside the listed ones; its
                    // output is day/month/year without zero padding.
                    default:
                        return (day + "/" + month + "/" + year);
                }
            }
        } catch (ParseException e) {
           e.printStackTrace();
           return("Error: " + category);
        }    
    }

    /**
     * Get the resultant category based on whether the category value has been
     * grouped with another category.
     * @param category the category value of a record
     * @return a category that has possibly been grouped with another category
     */
    private String getCategoryGrouping(String category) {        
        // Null, empty and the missing category string all map to the single missing category, so
        // merging can never rename missing values.
        if (category == null || category.isEmpty() || category.equals(MISSING_CATEGORY))
            return MISSING_CATEGORY;

        if (groupNameMapping.containsKey(category)) {
            return groupNameMapping.get(category);
        } else {
            return category;
        }
    }
    
    /**
     * Computes the bin ranges that the entropy visualization can display.
     * @param binsAskedFor the number of bins requested by the user
     * @param columnRS the corresponding dataset that contains a single field
     * from which the bin sizes will be extracted
     * @param taggedRecords the records that were tagged to be excluded
     * @param hiddenRecords the records that were hidden to be excluded
     * @return a linked hash map of bin size ranges
     * @throws SQLException if the result set cannot be read
     */
    private LinkedHashMap<Double, Double> determineBinSizes(int binsAskedFor, ResultSet columnRS, IntOpenHashSet taggedRecords, IntOpenHashSet hiddenRecords) throws SQLException {        
        // Start min at the largest double and max at the most negative one so the first numeric
        // value read replaces both; if no numeric value is found, min stays above max and the
        // ranges built below are inverted.
        double minValue = Double.MAX_VALUE, maxValue = -Double.MAX_VALUE;
        int binCount = binsAskedFor;        
        boolean nonNumericBucketNeeded = false;
        
        // First, determine the boundaries of the dataset
        while (columnRS.next()) {
            String category = columnRS.getString(1);
            // Non-numeric values, including empty strings, are counted before the tagged and
            // hidden checks, so a tagged or hidden non-numeric record still reserves a bucket for
            // them.
            if (!MyUtilities.isNumber(category.trim())) {
                nonNumericBucketNeeded = true;
                continue;
            }    
            
            double categoryValue = Double.parseDouble(category);
            // Skip records that are tagged in any tab or hidden
            if (taggedRecords.contains(columnRS.getRow()))
                continue;
            else if (hiddenRecords.contains(columnRS.getRow()))
                continue;
            
            if (categoryValue > maxValue)
                maxValue = categoryValue;
            if (categoryValue < minValue)
                minValue = categoryValue;
        }
        // One of the requested bins is given up to the non-numeric bucket, unless only one bin was
        // asked for. For example, 5 bins asked for with some blank values leaves 4 numeric bins.
        if (nonNumericBucketNeeded && binCount != 1)
            binCount--;
        // The result set is rewound so the caller's loop reads every row again from the start;
        // without this the caller would see no rows at all.
        columnRS.beforeFirst();

        // Now, create splits in the data range between the two calculated boundaries
        if (binCount == 1) {
            LinkedHashMap<Double, Double> binRanges = new LinkedHashMap<>();
            binRanges.put(minValue, maxValue);
            return binRanges;
        } else {
            LinkedHashMap<Double, Double> binRanges = new LinkedHashMap<>();
            // Each bin covers an equal slice of the range. For example, min 0, max 100 and 4 bins
            // give a size of 25, with ranges 0-25, 25-50, 50-75 and 75-100.
            double binSize = (maxValue - minValue) / binCount;
            // This entry is keyed by the minimum, so the first pass of the loop below writes the
            // same key again and replaces its value with the real upper bound.
            binRanges.put(minValue, binSize);
            
            for (int i = 0; i < binCount; i++) {
                // The last bin ends exactly at the maximum so rounding cannot leave it out
                double upperBound = i == binCount - 1 ? maxValue : (i + 1) * binSize + minValue;
                // Adjacent bins share a boundary value, and getCategory tests the ranges in
                // insertion order, so a value lying exactly on a boundary goes to the lower bin.
                binRanges.put((i * binSize) + minValue, upperBound);
            }
            return binRanges;
        }
    }

    /**
     * Draws the bar chart of the categories and their respective entropy
     * levels.
     */
    private void createCombinationEntropyViz() {
        alphaOrder.setDisable(false);
        entropyOrder.setDisable(false);
        if (getSortType() == null)
            setSortType(SortType.ENTROPY_ORDER);
        getChartHeight().setDisable(false);
        getChartWidth().setDisable(false);
        setNodeSelection(new NodeSelectionBarChartClassification(this));
        List<XYChart.Data<String, Number>> dataList = new ArrayList<>();
        // Categories with no rows in the selected combinations are left out of the chart, but the
        // table further down still lists them.
        entropyOfCategories.forEach((e, v) -> {
            if (v.getRecordsWithCombination().size() > 0)
                dataList.add(new XYChart.Data<>(v.getCategory(), v.getEntropy(), v));
        });

        getDataSeries().getData().clear();
        getDataSeries().getData().addAll(dataList);
        
        // Set chart settings before creating a bar chart
        if (getComputedData().isMissingOrPresentDataMode()) {
            chartDetails.put("title", "Entropy of each category of \"" + selectedField + "\"");
            chartDetails.put("xAxisLabel", "Categories");
        } else {
            chartDetails.put("title", "Entropy of each set of \"" + selectedField + "\"");
            chartDetails.put("xAxisLabel", "Sets");
        }
        chartDetails.put("yAxisLabel", "Entropy");
        
        // Sort the series
        if (Objects.equals(getSortType(), SortType.ALPHA_ORDER)) {
            sortSeriesAlphabetical();
            alphaOrder.setSelected(true);
        } else {
            sortSeriesEntropy();
            entropyOrder.setSelected(true);
        }
        
        BarChart<String, Number> barChart = createBarChart(ScaleType.LINEAR, chartDetails, true, true);
        getPane().getChildren().clear();
        getPane().getChildren().add(barChart);
        
        // Apply a tooltip to each of the data points
        getDataSeries().getData().forEach(bar -> {
            CustomTooltip t;
            if (getComputedData().isMissingOrPresentDataMode())
                t = new CustomTooltip("Category: " + bar.getXValue()
                    + "\nEntropy: " + bar.getYValue()
                    + "\nRecords with the " + (getComputedData().isMissingDataMode() ? "missing " : "") + "combination(s): " + getNumFormatter().format(((CategoryEntropy) bar.getExtraValue()).getRecordsWithCombination().size())
                    + "\nRecords without the " + (getComputedData().isMissingDataMode() ? "missing " : "") + "combination(s): " + getNumFormatter().format(((CategoryEntropy) bar.getExtraValue()).getRecordsWithoutCombination().size()));
            else
                t = new CustomTooltip("Category: " + bar.getXValue()
                    + "\nEntropy: " + bar.getYValue()
                    + "\nElements with the intersection(s): " + getNumFormatter().format(((CategoryEntropy) bar.getExtraValue()).getRecordsWithCombination().size())
                    + "\nElements without the intersection(s): " + getNumFormatter().format(((CategoryEntropy) bar.getExtraValue()).getRecordsWithoutCombination().size()));
            CustomTooltip.install(bar.getNode(), t);
        });
        
        // Add listener for radio buttons, only once, as the chart is drawn again on every recompute
        // or switch back from the table
        if (!sortListenerAdded) {
            sortListenerAdded = true;
            sortGroup.selectedToggleProperty().addListener((observable, oldToggle, newToggle) -> {
                if (newToggle == alphaOrder)
                    sortSeriesAlphabetical();
                else
                    sortSeriesEntropy();
                BarChart<String, Number> bc = createBarChart(ScaleType.LINEAR, chartDetails, true, true);
                updateBarChart(bc);
            });
        }
    }
    
    /**
     * Draws the table view for the categories and their respective entropy
     * levels.
     */
    private void createCombinationEntropyTable() {        
        alphaOrder.setDisable(true);
        entropyOrder.setDisable(true);
        // Tables have no sort type; the sort buttons are disabled so the value stays null while
        // the table is shown.
        setSortType(null);
        getChartHeight().setDisable(true);
        getChartWidth().setDisable(true);
        
        categoriesTable = new TableView<>();
        categoriesTable.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        TableColumn<EntropyTableDataModel, String> category = new TableColumn<>("Category");
        category.prefWidthProperty().bind(categoriesTable.widthProperty().multiply(0.19));
        category.setCellValueFactory(new PropertyValueFactory<>("category"));
        TableColumn<EntropyTableDataModel, Integer> recordsWithComb = new TableColumn<>(getComputedData().isMissingOrPresentDataMode() ? "Records with the missing combination(s)" : "Elements with the overlap combination(s)");
        recordsWithComb.setStyle("-fx-alignment: CENTER-RIGHT;");
        MyUtilities.makeTableColumnNameWrappable(recordsWithComb);
        recordsWithComb.prefWidthProperty().bind(categoriesTable.widthProperty().multiply(0.3));
        recordsWithComb.setCellValueFactory(new PropertyValueFactory<>("recordsWithCombination"));
        TableColumn<EntropyTableDataModel, Integer> recordsWithoutComb = new TableColumn<>(getComputedData().isMissingOrPresentDataMode() ? "Records without the missing combination(s)" : "Elements without the overlap combination(s)");
        MyUtilities.makeTableColumnNameWrappable(recordsWithoutComb);
        recordsWithoutComb.setStyle("-fx-alignment: CENTER-RIGHT;");
        recordsWithoutComb.prefWidthProperty().bind(categoriesTable.widthProperty().multiply(0.3));
        recordsWithoutComb.setCellValueFactory(new PropertyValueFactory<>("recordsWithoutCombination"));
        TableColumn<EntropyTableDataModel, Double> entropy = new TableColumn<>("Entropy");
        entropy.setStyle("-fx-alignment: CENTER-RIGHT;");
        entropy.prefWidthProperty().bind(categoriesTable.widthProperty().multiply(0.19));
        entropy.setCellValueFactory(new PropertyValueFactory<>("entropy"));
                  
        categoriesTable.getColumns().add(category);
        categoriesTable.getColumns().add(recordsWithComb);
        categoriesTable.getColumns().add(recordsWithoutComb);
        categoriesTable.getColumns().add(entropy);
       
        ObservableList<EntropyTableDataModel> tableDataMaster = FXCollections.observableArrayList();
        // The count without the combination is worked out as total minus with, which equals the
        // size of the present set from computeEntropy.
        entropyOfCategories.forEach((e, v) ->
            tableDataMaster.add(new EntropyTableDataModel(v.getCategory(),
                v.getTotalRecords().size(), v.getRecordsWithCombination().size(),
                v.getTotalRecords().size() - v.getRecordsWithCombination().size(),
                v.getEntropy())));
        
        categoriesTable.setItems(tableDataMaster);
        
        VBox tableContainer = new VBox(10);
        // Add title for table (to reflect bar chart title)
        Label tableTitle = new Label("Entropy of each category of " + "\"" + selectedField + "\"");
        String fontSize = MainACE.getAppProperties().getString("vizTitleFontSize", "22");
        tableTitle.setStyle("-fx-font-size: " + fontSize + "pt" );
        tableContainer.getChildren().addAll(tableTitle, categoriesTable);
        tableContainer.setAlignment(Pos.TOP_CENTER);
        // The height leaves room for the tab headers, and the width is the scene width to the
        // right of the split pane divider, minus a small margin.
        tableContainer.setPrefHeight((int) (MainACE.getScene().getHeight() - getTabPane().getTabMaxHeight() * 2.8));
        tableContainer.setPrefWidth((int) (MainACE.getScene().getWidth() - MainACE.getScene().getWidth() * getSp().getDividerPositions()[0] - 10));
        
        // These bindings let the height and width fields resize the table, and let the table's
        // size update those fields.
        Bindings.bindBidirectional(getChartHeight().textProperty(), tableContainer.prefHeightProperty(), new NumberStringConverter());
        Bindings.bindBidirectional(getChartWidth().textProperty(), tableContainer.prefWidthProperty(), new NumberStringConverter());        
        
        categoriesTable.setPrefSize(tableContainer.getPrefWidth(), tableContainer.getPrefHeight());
        getPane().getChildren().clear();
        getPane().getChildren().add(tableContainer);        
        
        // Add context menu        
        ContextMenu menu = new ContextMenu();
        MenuItem tagSelected = new MenuItem ("Tag selected");
        MenuItem tagNotSelected = new MenuItem ("Tag not selected");
        MenuItem groupSelected = new MenuItem ("Group Selected");
        MenuItem saveTableData = new MenuItem ("Save Table Data");
        menu.getItems().addAll(tagSelected, tagNotSelected);
        // Grouping is offered only for fields that are not dates, because date categories come
        // from the format and aggregation instead.
        if (!isDateField) {
            menu.getItems().addAll(new SeparatorMenuItem(), groupSelected);
            groupSelected.setOnAction(e -> groupSelectedItemsTogether(null));
        }
        menu.getItems().addAll(new SeparatorMenuItem(), saveTableData);
        categoriesTable.setContextMenu(menu);
                
        tagSelected.setOnAction(e -> tagSelectedNotSelectedCategories(true));
        tagNotSelected.setOnAction(e -> tagSelectedNotSelectedCategories(false));        
        saveTableData.setOnAction(e -> writeTableDataToCSV());
    }
    
    /**
     * Write the entropy visualization's table data to a CSV file.
     */
    private void writeTableDataToCSV() {
        CustomTooltip.setShowTooltip(false);
        FileChooser fc = new FileChooser();
        fc.setInitialDirectory(MainACE.getFxmlController().getSelectedDirectory());
        FileChooser.ExtensionFilter extFilter = new FileChooser.ExtensionFilter("CSV files (*.csv)", "*.csv");        
        fc.getExtensionFilters().add(extFilter);
        
        if (persistantSaveGraphFolder != null && persistantSaveGraphFolder.exists()) 
            fc.setInitialDirectory(persistantSaveGraphFolder);  
        else {
            persistantSaveGraphFolder = new File(MainACE.getDynamicProps().getString("csvPath", 
                System.getProperty("user.home") + File.separator + "Desktop"));
            if (!persistantSaveGraphFolder.exists()) 
                persistantSaveGraphFolder = new File(System.getProperty("user.home") + File.separator + "Desktop");
        }               
        fc.setInitialDirectory(persistantSaveGraphFolder);
        File selectFile = fc.showSaveDialog(null);        

        if (selectFile != null) {
            try { 
                persistantSaveGraphFolder = selectFile.getParentFile();
                PrintWriter csvWriter = new PrintWriter(selectFile);
                String category = categoriesTable.getColumns().get(0).getText();
                String recordsWithComb = categoriesTable.getColumns().get(1).getText();
                String recordsWithoutComb = categoriesTable.getColumns().get(2).getText();
                String entropy = categoriesTable.getColumns().get(3).getText();
                // Values are joined with plain commas and no quoting, so a header or category
                // containing a comma will split into extra columns.
                csvWriter.println(category + "," + recordsWithComb + "," + recordsWithoutComb + "," + entropy);
                for (EntropyTableDataModel item : categoriesTable.getItems())
                    csvWriter.println( item.getCategory() + "," + item.getRecordsWithCombination() + "," +
                        item.getRecordsWithoutCombination() + "," + item.getEntropy());
                csvWriter.close();
            } catch (FileNotFoundException e) {
                MyUtilities.exceptionDialog(e, false);
            }
        }        
        CustomTooltip.setShowTooltip(true);
    }
    
    /**
     * Group together categories that have been selected in the chart or table.
     * @param groupName the name assigned to this group of categories
     */
    public void groupSelectedItemsTogether(String groupName) {  
        // This local copy is filled in and passed to the new tab, so the mapping of this tab is
        // left unchanged.
        HashMap<String, String> groupNameMapping = new HashMap<>(this.groupNameMapping);
        if (tableChartGroup.getSelectedToggle() == table) {
            // Grouping needs at least two selected categories; with one or none the method does
            // nothing.
            if (categoriesTable.getSelectionModel().getSelectedItems().size() <= 1)
                return;
        } else {
            if (getNodeSelection().getSelectionModel().getSelectedNodesNamesBar().size() <= 1)
                return;
        }
        
        if (groupName == null) {
            Optional<String> result = MyUtilities.userCommentDialog();
            if (!result.isPresent())
                return;
            groupName = result.get();
        }        
        
        // An empty name or the missing category name is refused, so a merged group can never share
        // the missing category's name.
        if (groupName.isEmpty() || groupName.equals(MISSING_CATEGORY))
            return;
                
        HashSet<String> selectedCatsNames;
        String groupNameForUse = groupName;
        if (tableChartGroup.getSelectedToggle() == table) {
            HashSet<String> selectedCatsNamesTemp = new HashSet<>();
            categoriesTable.getSelectionModel().getSelectedItems().forEach(row -> selectedCatsNamesTemp.add(row.getCategory()));
            selectedCatsNames = selectedCatsNamesTemp;
        } else            
            selectedCatsNames = getNodeSelection().getSelectionModel().getSelectedNodesNamesBar();

        
        // Get the categories that the user wishes to merge together and assign them the provided name
        entropyOfCategories.forEach((e, v) -> {
            if (selectedCatsNames.contains(v.getCategory())) {
               selectedCatsNames.add(v.getCategory());
               groupNameMapping.put(v.getCategory(), groupNameForUse);                    
            }
        });
        // Clear any existing visualisations and generate a new one 
        getPane().getChildren().clear();
        entropyOfCategories.clear();
        // This tab is recomputed with its own unchanged mapping; the merged result is shown in the
        // new tab created below.
        computeEntropy(selectedField, precision.getValue());
        if (tableChartGroup.getSelectedToggle() == table) {
            createCombinationEntropyTable();            
        } else {
            createCombinationEntropyViz();            
        }                

        // The action is deep-cloned, so the merge is recorded on a copy and the action of this tab
        // is left as it was.
        AnalysisAction action = (AnalysisAction) MyUtilities.deepCloneFBAO(getComputedData().getAnalysisAction());
        if (action instanceof VizCreation) {
            VizCreation vizAction = (VizCreation) action;
            MergeCategories mergeCategory = new MergeCategories(vizAction);
            // The precision or date settings are stored together with the merge so that the new
            // tab rebuilds its categories the same way.
            HashMap<String, String> parameters = new HashMap<>();
            parameters.put("origin_tab", getIndexPosition() + "");
            if (getControlVbox().getChildren().contains(precision)) {
                mergeCategory.addParameters("precision", precision.getValue() + "");
                mergeCategory.addParameters("precision_mode", ((RadioButton) precisionGroup.getSelectedToggle()).getId() + "");
                parameters.put("precision", precision.getValue() + "");
                parameters.put("precision_mode", ((RadioButton) precisionGroup.getSelectedToggle()).getId());
            } else if (getControlVbox().getChildren().contains(dateFormat)) {
                mergeCategory.addParameters("date_format", dateFormat.getValue() + "");
                mergeCategory.addParameters("date_aggregation", dateAggregation.getItems().get(dateAggregation.getSelectionModel().getSelectedIndex()) + "");
            }
            mergeCategory.getComputedData().setMergedCategories(selectedField, groupNameMapping);        
            mergeCategory.setMergedCategories(groupNameMapping);   
            mergeCategory.getComputedData().setAnalysisAction(mergeCategory);
            // Create a visualization for the merged categories
            new CombinationEntropy(mergeCategory.getComputedData(), selectedCombs, selectedField, getSortType(), "barChart", parameters);
        }    
        logVizUpdate();
    }
    
    /**
     * Tag the records belonging to the selected categories in the chart or
     * table. Handles cases that also include the not selected categories.
     * @param selected whether the user wishes to tag the selected categories
     * or not selected ones
     */
    private void tagSelectedNotSelectedCategories(boolean selected) {
        tagSelectedNotSelectedCategories(selected, null);
    }
    
    /**
     * Tag the records belonging to the selected categories in the chart or
     * table.
     * @param selected whether the user wishes to tag the selected categories
     * or not selected ones
     * @param userComment the user's comment for tagging these categories and
     * their respective records
     */    
    @Override
    public void tagSelectedNotSelectedCategories(boolean selected, String userComment) {
        // Selection is read only from the table, so tagging works on table rows whatever the
        // display mode is.
        HashSet<String> selectedCatsNames = new HashSet<>();
        categoriesTable.getSelectionModel().getSelectedItems().forEach(row -> selectedCatsNames.add(row.getCategory()));
        
        List<CategoryEntropy> categoriesToTag = new ArrayList<>();
            
        // Determine the categories that were selected by the user or not
        if (selected) {
            selectedCatsNames.forEach(category -> {
                if (entropyOfCategories.containsKey(category))
                    categoriesToTag.add(entropyOfCategories.get(category));
            });
        } else {
            entropyOfCategories.forEach((key, value) -> {
                if (!selectedCatsNames.contains(key))
                    categoriesToTag.add(value);
            });
        }
        
        // Get the records for the selected categories
        IntOpenHashSet selectedRecordsToTag = new IntOpenHashSet();
        // Only rows inside the selected combinations are tagged; rows of these categories that lie
        // outside the combinations stay untagged.
        categoriesToTag.forEach(c -> selectedRecordsToTag.addAll(c.getRecordsWithCombination()));
                
        if (selectedRecordsToTag.size() > 0) {
            if (userComment == null) {
                Optional<String> result = MyUtilities.userCommentDialog();
                if (!result.isPresent())
                    return;
                userComment = result.get();
            }
            
            // Get a cloned object of the ComputedData object
            ComputedData newComputedData = (ComputedData) MyUtilities.deepCloneFBAO(getComputedData());
            TagRecords newRecordTaggingAction = new TagRecords(getComputedData().getAnalysisAction().getActionNumber() + 1);
            List<String> taggedCategoriesNames = new ArrayList<>();
            categoriesToTag.forEach(c -> taggedCategoriesNames.add(c.getCategory()));
            String actionDetails = "No. of tagged records: " + selectedRecordsToTag.size() + " - Tagged categories: " + taggedCategoriesNames;
            if (selected)
                MyUtilities.logUserInteraction(MyUtilities.getCurrentDate() + "," + MyUtilities.getCurrentTime() + "," + MainACE.getSessionID() + ",Analysis,Tag,"
                    + "Selected categories" + "," + "\"" + actionDetails + "\"," + getTab().getId() + "," + getVizType() + ","
                    + getChartHeightText() + "," + getChartWidthText() + "," + getSortType() + "," + getScaleType());
            else
                MyUtilities.logUserInteraction(MyUtilities.getCurrentDate() + "," + MyUtilities.getCurrentTime() + "," + MainACE.getSessionID() + ",Analysis,Tag,"
                    + "Not selected categories" + "," + "\"" + actionDetails + "\"," + getTab().getId() + "," + getVizType() + ","
                    + getChartHeightText() + "," + getChartWidthText() + "," + getSortType() + "," + getScaleType());

            // Tag the records for the selected or not selected categories as particular records
            // These tagged records will be excluded from a new tabs computed data object
            int noOfTaggedCombs = 0;
            // First, update the MissingCombs based on these tagged records
            for (MissingCombination comb : selectedCombs) {
                if (!Collections.disjoint(comb.getRowNumbers(), selectedRecordsToTag)) {
                    // The displayed combination is looked up by name in the cloned data and the
                    // tagged rows are removed from it there.
                    MissingCombination displayedComb = newComputedData.getDisplayedMissingCombs().get(comb.getName().toString());
                    displayedComb.getRowNumbers().removeAll(selectedRecordsToTag);
                }
            }
            
            // Remove any combs with 0 records
            Iterator<MissingCombination> iter = newComputedData.getDisplayedMissingCombs().values().iterator();
            while (iter.hasNext()) {
                MissingCombination comb = iter.next();
                if (comb.getRowNumbers().size() == 0) {
                    iter.remove();
                    noOfTaggedCombs++;
                }
            }

            List<MissingCombination> newSelectedCombs = new ArrayList<>();
            // The selected combinations are deep-cloned before their rows are removed, so this
            // tab's selection keeps all its rows.
            selectedCombs.forEach(comb -> newSelectedCombs.add((MissingCombination) MyUtilities.deepCloneFBAO(comb)));
            for (MissingCombination comb : newSelectedCombs)
                if (!Collections.disjoint(comb.getRowNumbers(), selectedRecordsToTag))
                    comb.getRowNumbers().removeAll(selectedRecordsToTag);
            newSelectedCombs.removeIf(comb-> comb.getRowNumbers().size() == 0);
            
            // Fill in the tagging action
            newRecordTaggingAction.setVizType("Entropy");
            newRecordTaggingAction.setNoOfTaggedRecords(selectedRecordsToTag);
            newRecordTaggingAction.setNoOfTaggedCombinations(noOfTaggedCombs);
            newRecordTaggingAction.setUserComment(userComment);
            newRecordTaggingAction.setActionDetails(actionDetails);
            newRecordTaggingAction.setComputedData(newComputedData);
            // Add this tagging action to the computed data object
            newComputedData.setAnalysisAction(newRecordTaggingAction);
            
            // Update what the missing combs counts are based on the current remaining
            // combs that are left
            LinkedHashMap<String, Integer> newDisplayedCountOfMissingVals = new LinkedHashMap<>();                                   
            // Update missing values that were removed
            for (MissingCombination comb : newComputedData.getDisplayedMissingCombs().values()) {
                for (String field : comb.getName()) {  
                    if (newDisplayedCountOfMissingVals.containsKey(field)) {
                        // A record with this missing value already exists, so append to the current counter
                        int oldValue = newDisplayedCountOfMissingVals.get(field);
                        int newValue = oldValue + comb.getRowNumbers().size();
                        newDisplayedCountOfMissingVals.replace(field, oldValue, newValue);                                                    
                    } else {
                        // Missing value has not been stored yet 
                        newDisplayedCountOfMissingVals.put(field, comb.getRowNumbers().size());                                                                    
                    }
                }                        
            }                                            
            
            // Update with 0 values if a field was deleted
            newComputedData.getOriginalCountOfMissingVals().forEach((k, v) -> {
                if (!newDisplayedCountOfMissingVals.containsKey(k))
                    newDisplayedCountOfMissingVals.put(k, 0);
            });        
            
            newComputedData.setDisplayedCountOfMissingVals(newDisplayedCountOfMissingVals);
            // Create a visualization for the remaining records
            new CombinationEntropy(newComputedData, newSelectedCombs, selectedField,
                    null, "table", getIndexPosition());
        }
    }
    
    /**
     * Add functionality to the users to be able to set the number of digits
     * that will be used to round the category values of each record.
     */
    private void addPrecisionElement() {
        // Add UI components if they have not been added already
        if (!getControlVbox().getChildren().contains(precision) && groupNameMapping.isEmpty()) {
            precisionDP.setId("DP");
            precisionDP.setToggleGroup(precisionGroup);
            precisionSF.setId("SF");
            precisionSF.setToggleGroup(precisionGroup);
            precisionBinCount.setId("BinCount");
            precisionBinCount.setToggleGroup(precisionGroup);
            if (precisionGroup.getSelectedToggle() == null)
                precisionDP.setSelected(true);
            ArrayList<Node> items = new ArrayList<>();
            items.add(precisionLabel);
            items.add(precision);
            items.add(precisionDP);
            items.add(precisionSF);
            items.add(precisionBinCount);
            items.add(recompute);
            items.add(precisionSeparator);
            
            precision.setEditable(true);
            precision.setDisable(!groupNameMapping.isEmpty());
            precisionBinCount.setDisable(!groupNameMapping.isEmpty());
            precisionDP.setDisable(!groupNameMapping.isEmpty());
            precisionSF.setDisable(!groupNameMapping.isEmpty());
            recompute.setDisable(!groupNameMapping.isEmpty());

            // Only digit edits that keep the value within the factory's range are accepted. A
            // parse failure, such as an emptied field, puts the previous text back instead of
            // rejecting the change.
            TextFormatter<Object> textFormatter = new TextFormatter<>(c -> {
                if (c.getText().matches("\\d*") || c.getText().isEmpty()) {                                        
                    SpinnerValueFactory.IntegerSpinnerValueFactory factory = (SpinnerValueFactory.IntegerSpinnerValueFactory) precision.getValueFactory();
                    try{
                        Integer newVal = Integer.parseInt(c.getControlNewText());
                        return newVal < factory.getMin() || factory.getMax() < newVal ? null : c;
                    }catch(Exception ex){
                        c.setText(c.getControlText());
                        return c;
                    }                    
                }
                return null;
            });

            precision.getEditor().setTextFormatter(textFormatter);
            
            // The controls are inserted before the last two children of the control box, so those
            // two stay at the bottom.
            getControlVbox().getChildren().addAll(getControlVbox().getChildren().size() - 2, items);
            
            precisionBinCount.setOnAction(e -> {
                if (precisionBinCount.isSelected()) {
                    precisionLabel.setText("Number of Bins: ");
                    // Each mode gives the spinner its own range and clamps the current value into
                    // it: bins 1 to 250, decimal places 0 to 5, significant figures 1 to 6.
                    precision.setValueFactory(new SpinnerValueFactory.IntegerSpinnerValueFactory(1, 250, 
                        precision.getValue() < 1 ? 1 : precision.getValue()));
                }
            });
            
            precisionDP.setOnAction(e -> {
                if (precisionDP.isSelected()) {
                    precisionLabel.setText("Rounding Precision for Category Grouping: ");
                    precision.setValueFactory(new SpinnerValueFactory.IntegerSpinnerValueFactory(0, 5, 
                        precision.getValue() > 5 ? 5 : precision.getValue()));
                }
            });
            
            precisionSF.setOnAction(e -> {
                if (precisionSF.isSelected()) {
                    precisionLabel.setText("Rounding Precision for Category Grouping: ");
                    precision.setValueFactory(new SpinnerValueFactory.IntegerSpinnerValueFactory(1, 6, 
                        precision.getValue() > 6 ? 6 : precision.getValue() < 1 ? 1 : precision.getValue()));
                }
            });
            
            addRecomputeFunctionality();
        }
    }

    /**
     * Add functionality to the users to be able to resolve dates to their
     * target date format and a date aggregate.
     * @param isNumeric whether date values contain numeric fields
     */
    private void addDateElement(boolean isNumeric) {
        
        // Add UI components if they have not been added already
        if (!getControlVbox().getChildren().contains(dateFormat)) {
            dateFormat.getItems().add("dd/MM/yyyy");
            dateFormat.getItems().add("MM/dd/yyyy");
            dateFormat.getItems().add("yyyy-MM-dd");
            dateFormat.getItems().add("yyyy");

            dateAggregation.getItems().add("None");
            dateAggregation.getItems().add("Month/Year");
            dateAggregation.getItems().add("Year");
            dateAggregation.getItems().add("Day of Week");

            // A date column with numeric values is taken as years only, so the format and
            // aggregation are fixed to "yyyy" and "Year" and the controls are disabled.
            dateFormat.setDisable(isNumeric);
            dateAggregation.setDisable(isNumeric);
            recompute.setDisable(isNumeric);
            if (isNumeric) {
                dateAggregation.getSelectionModel().select(2);
                dateFormat.getSelectionModel().select(3);
            } else {
                dateAggregation.getSelectionModel().select(0);
                dateFormat.getSelectionModel().select(0);
            }           

            alphaOrder.setText("Date Order");

            ArrayList<Node> items = new ArrayList<>();
            items.add(dateFormatLabel);
            items.add(dateFormat);
            items.add(dateAggregationLabel);
            items.add(dateAggregation);
            items.add(recompute);
            items.add(dateSeparator);
            
            addRecomputeFunctionality();
            
            getControlVbox().getChildren().addAll(getControlVbox().getChildren().size() - 2, items);
        }        
    }
        
    /**
     * Add functionality to the recompute button. This updates the entropy
     * visualisation.
     */
    private void addRecomputeFunctionality() {
        // The recompute action rebuilds the entropy from the current control values. The
        // parameters are saved only for the chart, so a recompute done from the table view is not
        // stored in the action.
        recompute.setOnMouseClicked(event -> {
            if (table.isSelected()) {                
                getPane().getChildren().clear();
                entropyOfCategories.clear();
                computeEntropy(selectedField, precision.getValue());
                createCombinationEntropyTable(); 
                logVizUpdate();
            } else {
                getPane().getChildren().clear();
                entropyOfCategories.clear();
                computeEntropy(selectedField, precision.getValue());
                createCombinationEntropyViz();
                
                AnalysisAction action = getComputedData().getAnalysisAction();
                if (action instanceof VizCreation) {
                    VizCreation vizAction = (VizCreation) action;
                    if (getControlVbox().getChildren().contains(precision)) {
                        vizAction.addParameters("precision", precision.getValue() + "");
                        vizAction.addParameters("precision_mode", ((RadioButton) precisionGroup.getSelectedToggle()).getId() + "");
                    } else if (getControlVbox().getChildren().contains(dateFormat)) {
                        vizAction.addParameters("date_format", dateFormat.getValue() + "");
                        vizAction.addParameters("date_aggregation", dateAggregation.getItems().get(dateAggregation.getSelectionModel().getSelectedIndex()) + "");
                    }
                }
                logVizUpdate();
            }
        });
    }
    
    /**
     * Set the precision data from previously used parameters.
     * @param precisionStr the rounding precision
     * @param precisionMode the format of numerical values 
     */
    private void setPrecisionData(String precisionStr, String precisionMode) {
        addPrecisionElement();
        // The radio button whose id matches the saved mode is selected; the ids are DP, SF and
        // BinCount as set in addPrecisionElement.
        for (Toggle toggle : precisionGroup.getToggles()) {
            if (toggle instanceof RadioButton) {
                RadioButton radioToggle = (RadioButton) toggle;
                if (radioToggle.getId().equals(precisionMode)) {
                    radioToggle.setSelected(true);
                    break;
                }
            }                
        }
        // The spinner range must follow the mode, because a saved value outside the range is
        // clamped by the factory.
        if (precisionMode.equals("BinCount")) {
            precision.setValueFactory(new SpinnerValueFactory.IntegerSpinnerValueFactory(1, 250, Integer.parseInt(precisionStr)));                    
        } else {
            if (precisionMode.equals("SF")) {
                precision.setValueFactory(new SpinnerValueFactory.IntegerSpinnerValueFactory(1, 6, Integer.parseInt(precisionStr)));
            } else {
                precision.setValueFactory(new SpinnerValueFactory.IntegerSpinnerValueFactory(0, 5, Integer.parseInt(precisionStr)));
            }
        }
    }
    
    /**
     * Set the date format data from previously used parameters.
     * @param dateFormat the date format
     * @param dateAggregation the date aggregate
     */
    private void setDateFormatData(String dateFormat, String dateAggregation) {
        // A "yyyy" format marks the field as numeric years, which disables the date controls just
        // as addDateElement does for numeric dates.
        addDateElement(dateFormat.toLowerCase().trim().equals("yyyy"));
        this.dateFormat.getSelectionModel().select(dateFormat);
        this.dateAggregation.getSelectionModel().select(dateAggregation);
    }
    
    /**
     * Display radio buttons to allow the user to see the visualization
     * as a bar chart or a table view.
     */
    private void addTableChartGroup() {    
        table.setId("table");
        table.setToggleGroup(tableChartGroup);
        chart.setId("chart");
        chart.setToggleGroup(tableChartGroup);
        chart.setSelected(true);
        getControlVbox().getChildren().addAll(
            new Label("Display: "), chart, table, new Separator());
        // Add listener for radio buttons
        tableChartGroup.selectedToggleProperty().addListener((observable, oldToggle, newToggle) -> {
            if (newToggle == table) {
                createCombinationEntropyTable();
                logVizUpdate();
            } else {
                createCombinationEntropyViz();
                logVizUpdate();
            }
        });
    }
          
   /**
    * Display radio buttons to allow the user to sort the bars of the chart
    * alphabetically according to the category names or by their respective
    * entropy levels.
    */
    private void addEntropySortGroup() {
        entropyOrder.setId(SortType.ENTROPY_ORDER.toString());
        entropyOrder.setToggleGroup(sortGroup);
        entropyOrder.setSelected(true);
        alphaOrder.setId(SortType.ALPHA_ORDER.toString());
        alphaOrder.setToggleGroup(sortGroup);
        getControlVbox().getChildren().addAll(
            new Label("Sort By: "), entropyOrder, alphaOrder, new Separator());
    }
    
    /**
     * Add text displaying the number of combinations and their records that
     * formed the basis of the user's selection in the matrix.
     */
    private void addSelectedCombinationTP() {
        TitledPane selectedCombsTP = new TitledPane();
        selectedCombsTP.setText("Selected missing combination(s)");

        int noOfSelectedCombs = 0;
        for (MissingCombination comb : selectedCombs) {
            if (comb.getRowNumbers().size() > 0) {
                noOfSelectedCombs++;
                selectedRecords += comb.getRowNumbers().size();
            }
        }
        VBox selectedCombVBox = new VBox(5);
        selectedCombVBox.setPadding(new Insets(10));
        selectedCombVBox.getChildren().addAll(new Label("Number of combinations: " + getNumFormatter().format(noOfSelectedCombs)),    
            new Label("Number of records: " + getNumFormatter().format(selectedRecords)));
        selectedCombsTP.setContent(selectedCombVBox);
        getControlVbox().getChildren().addAll(selectedCombsTP, new Separator());
    }
    
    @Override
    public void setSortType(SortType sortType) {
        super.setSortType(sortType);
        // Only the toggle whose id matches the sort type is selected; a null sort type leaves the
        // buttons as they are.
        for (Toggle toggle : sortGroup.getToggles())
            if (sortType != null)
                if (((RadioButton) toggle).getId().equals(sortType.toString())) {
                    toggle.setSelected(true);
                    break;
                }
    }
    
    /**
    * Update the chart for the category and entropy values.
    * @param bc the updated bar chart
    */
    private void updateBarChart(BarChart<String, Number> bc) {
        getNodeSelection().getSelectionModel().clear();
        getPane().getChildren().clear();
        getPane().getChildren().add(bc);
        // The sort type is read back from the id of the selected button, which holds the SortType
        // name set in addEntropySortGroup.
        setSortType(SortType.valueOf(((RadioButton) sortGroup.getSelectedToggle()).getId()));
        logVizUpdate();
    }

    /**
     * Display a dialog asking the user to select a field for which its
     * entropy value will be computed for each of its categories.
     * @return whether the user selected a field
     */
    private boolean selectFieldToComputeEntropy() {
        ChoiceDialog<String> selectFields = new ChoiceDialog<>();
        
        if (getComputedData().isMissingOrPresentDataMode()) {
            MainACE.getFxmlController().setApplicationMode(getComputedData().getApplicationMode());
            Set<String> allFields = getComputedData().getDisplayedCountOfMissingVals().keySet();
            selectFields.getItems().addAll(allFields);
        } else if (getComputedData().isSetVisualizationMode()) {
            MainACE.getFxmlController().setApplicationMode(getComputedData().getApplicationMode());
            selectFields.getItems().addAll(getComputedData().getCategoricalFields());
        }
        selectFields.setHeaderText(null);
        if (getComputedData().isMissingOrPresentDataMode()) {
            selectFields.setTitle("Select a field to compute entropy");
            selectFields.setContentText("Select field:");
        } else {
            selectFields.setTitle("Select a set to compute entropy");
            selectFields.setContentText("Select set:");
        }
        
        Optional<String> result = selectFields.showAndWait();
        if (result.isPresent()) {
            selectedField = result.get();
            return true;
        } else
            getTabPane().getTabs().remove(getTabPane().getSelectionModel().getSelectedItem());
        return false;
    }
    
    /**
    * Sort the chart bars by their labels, or by date when the field holds dates.
    */
    private void sortSeriesAlphabetical() {        
        if (getControlVbox().getChildren().contains(dateFormat)) {
            String dateFormatStr = dateFormat.getItems().get(dateFormat.getSelectionModel().getSelectedIndex());             
            String mode = dateAggregation.getItems().get(dateAggregation.getSelectionModel().getSelectedIndex());
            // The sort pattern has to match the text that getCategoryDate produced for each
            // aggregation, otherwise parsing fails and the items are placed last.
            if (mode.equals("Month/Year"))
                dateFormatStr = "MM/yyyy";
            else if (mode.equals("Year"))
                dateFormatStr = "yyyy";
            else if (mode.equals("Day of Week"))
                dateFormatStr = "E";
            
            SimpleDateFormat formatter = new SimpleDateFormat(dateFormatStr);          
            getDataSeries().getData().sort((o1, o2) -> {
                try {
                    if (!mode.equals("Day of Week"))
                        return formatter.parse(o1.getXValue().toLowerCase().trim()).compareTo(formatter.parse(o2.getXValue().toLowerCase().trim()));
                    else {
                            Integer o1Day = formatter.parse((o1.getXValue()).toLowerCase().trim()).toInstant().atZone(ZoneId.systemDefault()).toLocalDate().getDayOfWeek().getValue();
                            Integer o2Day = formatter.parse((o2.getXValue()).toLowerCase().trim()).toInstant().atZone(ZoneId.systemDefault()).toLocalDate().getDayOfWeek().getValue();
                            return o1Day.compareTo(o2Day);
                        }
                    } catch (ParseException e) {
                        // Labels that cannot be parsed, such as the missing or error categories,
                        // are placed after every date and keep their order among themselves.
                        return Boolean.compare(formatter.parse(o1.getXValue().toLowerCase().trim(), new ParsePosition(0)) == null,
                            formatter.parse(o2.getXValue().toLowerCase().trim(), new ParsePosition(0)) == null);
                    }
            });
        } else
            getDataSeries().getData().sort(new AlphaSort());
    }

    /**
    * Sort the chart bars in ascending order of the entropy of the category.
    */
    private void sortSeriesEntropy() {
        // Sorting is ascending and relies on the y values being Double, which holds because the
        // entropy is stored as a double.
        getDataSeries().getData().sort(Comparator.comparingDouble(d -> (Double) d.getYValue()));
    }
    
    /**
     * Log the creation of this visualization.
     */
    @Override
    public void logVizCreation() {
        String details = "No. of selected combinations: " + selectedCombs.size() +
            " - No. of selected records: " + selectedRecords +
            " - Selected field: " + selectedField;
        MyUtilities.logUserInteraction(MyUtilities.getCurrentDate() + "," + MyUtilities.getCurrentTime() + "," + MainACE.getSessionID() + ",Visualization,Open,"
            + ((RadioButton) tableChartGroup.getSelectedToggle()).getText() + "," + "\"" + details + "\"," + getTab().getId() + ","
            + getVizType() + "," + getChartHeightText() + "," + getChartWidthText() + "," + getSortType() + "," + getScaleType());        
    }
    
    /**
     * Log an update to this visualization once the user makes a change
     * to it.
     */
    private void logVizUpdate() {
        String details = "No. of selected combinations: " + selectedCombs.size() +
            " - No. of selected records: " + selectedRecords +
            " - Selected field: " + selectedField;
        MyUtilities.logUserInteraction(MyUtilities.getCurrentDate() + "," + MyUtilities.getCurrentTime() + "," + MainACE.getSessionID() + ",Visualization,Update,"
            + ((RadioButton) tableChartGroup.getSelectedToggle()).getText() + "," + "\"" + details + "\"," + getTab().getId() + ","
            + getVizType() + "," + getChartHeightText() + "," + getChartWidthText() + "," + getSortType() + "," + getScaleType());
    }
    
    public boolean isNumericRange() {
        return isNumericRange;
    }
    
    public boolean isDateField() {
        return isDateField;
    }
       
}
