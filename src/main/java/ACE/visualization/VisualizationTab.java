/*
 * Base class of every chart tab. The constructor sets the application mode from the computed data,
 * adds a numbered, coloured tab to the shared tab pane with a split pane (control column left,
 * chart right), and disables older tabs when this tab's data differs from the tab before it.
 * Subclasses fill the chart pane and call populateDatasetSummaryTP. Its unhide button copies the
 * data, moves hidden combinations into the displayed ones and constructs a chart of the same type,
 * which adds a further tab. Closing works only for the newest tab, or for an older VizCreation tab
 * that is not first.
 */
package ACE.visualization;

import ACE.MainACE;
import ACE.MyUtilities;
import ACE.data.AnalysisAction;
import ACE.data.ComputedData;
import ACE.data.MissingCombination;
import ACE.data.TagCombination;
import ACE.data.TagRecords;
import ACE.data.UnhideCombinations;
import ACE.data.VizCreation;
import ACE.interaction.NodeSelection;
import ACE.ui_components.CustomTab;

import java.io.File;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;

import javafx.collections.ObservableList;
import javafx.event.Event;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.control.SplitPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

public abstract class VisualizationTab {

    /**
     * Read once when the object is created, before the constructor body runs, so
     * createTabInterface can add the tab to it.
     */
    private TabPane tabPane = MainACE.getFxmlController().getTabPane();
    private String vizType;
    private ComputedData computedData;
    private SortType sortType;
    private ScaleType scaleType;
    private CustomTab tab;
    private TabID tabID;
    private SplitPane sp = new SplitPane();
    /**
     * Fraction of the split pane given to the control column; without the property it is 0.20, so
     * a fifth of the width.
     */
    private double spDividerPosition = MainACE.getAppProperties().getDouble("splitPaneDividerDefaultPosition", 0.20);
    private Pane pane = new Pane();
    private VBox controlVbox = new VBox(6);
    private GridPane memUsageGP = new GridPane();
    private ProgressBar memUsagePB = new ProgressBar();
    private TitledPane datasetSummaryTP = new TitledPane();
    private TextField chartHeight = new TextField();
    private TextField chartWidth = new TextField();
    private NodeSelection nodeSelection;
    /**
     * Grouping pattern with no decimals, so 12345 is shown as "12,345"; used for every count in
     * the summary.
     */
    private DecimalFormat numFormatter = new DecimalFormat("#,###");
    /**
     * Static, so one value is shared by every tab and subclass; it starts as null.
     */
    protected static File persistantSaveGraphFolder = null;

    TabPane getTabPane() {
        return tabPane;
    }

    public String getVizType() {
        return vizType;
    }

    public ComputedData getComputedData() {
        return computedData;
    }

    public void setComputedData(ComputedData computedData) {
        this.computedData = computedData;
    }

    public SortType getSortType() {
        return sortType;
    }

    public void setSortType(SortType sortType) {
        this.sortType = sortType;
    }

    public ScaleType getScaleType() {
        return scaleType;
    }

    public void setScaleType(ScaleType scaleType) {
        this.scaleType = scaleType;
    }

    public CustomTab getTab() {
        return tab;
    }

    private TabID getTabID() {
        return tabID;
    }

    SplitPane getSp() { return sp; }

    public Pane getPane() {
        return pane;
    }

    public VBox getControlVbox() {
        return controlVbox;
    }

    TextField getChartHeight() {
        return chartHeight;
    }

    /**
     * Strips commas, so "1,200" gives "1200". The null branch is not reached through this class,
     * which assigns the field at declaration and never reassigns it.
     */
    public String getChartHeightText() {
        if (chartHeight != null) {
            return chartHeight.getText().replace(",", "");
        } else {
            return null;
        }
    }

    TextField getChartWidth() {
        return chartWidth;
    }

    public String getChartWidthText() {
        if (chartWidth != null) {
            return chartWidth.getText().replace(",", "");
        } else {
            return null;
        }
    }

    public NodeSelection getNodeSelection() {
        return nodeSelection;
    }

    void setNodeSelection(NodeSelection nodeSelection) {
        this.nodeSelection = nodeSelection;
    }

    DecimalFormat getNumFormatter() {
        return numFormatter;
    }

    /**
     * Order matters: computedData must be set before createTabInterface, which compares it with
     * the previous tab's data. createTabInterface creates and selects the tab that
     * limitPrevTabsFunctionality and the close handler rely on.
     */
    public VisualizationTab(String vizType, SortType sortType, ScaleType scaleType, ComputedData computedData) {

        this.vizType = vizType;
        this.sortType = sortType;
        this.scaleType = scaleType;
        this.computedData = computedData;
        // Missing or present data mode passes the data's own mode on; set visualization forces
        // SET_VISUALIZATION; in any other case the current mode is left as it was.
        if (this.getComputedData().isMissingOrPresentDataMode()) {
            MainACE.getFxmlController().setApplicationMode(this.getComputedData().getApplicationMode());
        } else if (this.getComputedData().isSetVisualizationMode()) {
            MainACE.getFxmlController().setApplicationMode(ComputedData.ApplicationMode.SET_VISUALIZATION);
        }

        // create interface objects for visualization
        createTabInterface();

        // If this analysis changed the missing data, disable the controls of the earlier tabs
        limitPrevTabsFunctionality();

        // manage what causes a tab to close
        tab.setOnCloseRequest(event -> tabCloseDecision(event));

        // numeric validation for chart height & width text fields (allows only digits, rejects zero)
        chartHeight.textProperty().addListener((observable, oldValue, newValue) -> {
            // Runs in two passes. Setting stripped text fires this listener again with digits
            // only. A value that is zero, such as "0" or "000", or beyond int range is then
            // replaced by the previous text, so a chart size of zero is never kept. An empty field
            // is allowed.
            if (!newValue.matches("\\d*")) {
                chartHeight.setText(newValue.replaceAll("[^\\d]", ""));
            }
            if (StringUtils.isNumeric(newValue)) {
                // On the second pass the previous text is the pasted one being stripped, such as
                // "a0"; putting it back would strip it again, endlessly, so the field is emptied.
                if (NumberUtils.toInt(chartHeight.getText(), 0) == 0) {
                    chartHeight.setText(oldValue.matches("\\d*") ? oldValue : "");
                }
            }
        });
        // Same two-pass rule as the height field: typing "12a" sets "12", which passes on the
        // second call; typing "0" into an empty field puts back the empty old text.
        chartWidth.textProperty().addListener((observable, oldValue, newValue) -> {
            if (!newValue.matches("\\d*")) {
                chartWidth.setText(newValue.replaceAll("[^\\d]", ""));
            }
            if (StringUtils.isNumeric(newValue)) {
                if (NumberUtils.toInt(chartWidth.getText(), 0) == 0) {
                    chartWidth.setText(oldValue.matches("\\d*") ? oldValue : "");
                }
            }
        });
    }

    /**
     * Linear scan of the main controller's tab pane by equals; returns -1 once this tab is no
     * longer in the pane.
     */
    public int getIndexPosition() {
        ObservableList<Tab> tabs = MainACE.getFxmlController().getTabPane().getTabs();
        for (int i = 0; i < tabs.size(); i++) {
            if (tabs.get(i).equals(this.getTab())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Only the tab title uses this. vizType itself keeps the missing-data name, which
     * unhideCombinations and the logs rely on. Outside missing or present mode, "Combination BC"
     * is titled "Inters. BC", and any name not listed becomes "Unknown Type".
     */
    private String vizTypeRemapper(String vizType) {
        if (this.getComputedData().isMissingOrPresentDataMode()) {
            return vizType;
        } else {
            switch (vizType) {
                case "Value BC":
                    return "Set BC";
                case "Value count histogram":
                    return "Set card. histogram";
                case "Combination BC":
                    return "Inters. BC";
                case "Comb. count histogram":
                    return "Inters. card. histogram";
                case "Comb. length histogram":
                    return "Inters. degree histogram";
                case "Combination heatmap":
                    return "Inters. heatmap";
                case "Itemset heatmap":
                    return "Itemset heatmap";
                case "Info. gain ratio":
                case "Entropy":
                    return vizType;
                default:
                    return "Unknown Type";
            }
        }
    }

    private void createTabInterface() {
        // The ID pairs a number with a letter. The first tab is "1a". A tab whose displayed
        // missing counts and merged categories equal those of the last tab in the pane keeps its
        // number and colour and takes the next letter ("1b"). Otherwise it takes the next number
        // with letter 'a' ("2a") and the colour for that number.
        tabID = new TabID();

        String tabIDString;
        if (tabPane.getTabs().size() == 0) {
            tabID.number = 1;
            tabIDString = Integer.toString(tabID.number) + tabID.letter;
            tab = new CustomTab(tabIDString + ". " + vizTypeRemapper(vizType), MyUtilities.getColour(tabID.number), this);
        } else {
            // Compares with the last tab in the pane, not the selected one; the cast assumes every
            // tab in the pane is a CustomTab.
            CustomTab previousTab = (CustomTab) tabPane.getTabs().get(tabPane.getTabs().size() - 1);
            int previousTabNo = previousTab.getVizTab().getTabID().number;
            ComputedData previousTabComputedData = previousTab.getVizTab().getComputedData();

            if (computedData.getDisplayedCountOfMissingVals().equals(previousTabComputedData.getDisplayedCountOfMissingVals())
                    && computedData.getMergedCategories().equals(previousTabComputedData.getMergedCategories())) {
                tabID.number = previousTabNo;
                int previousTabIDLetter = previousTab.getVizTab().getTabID().letter;
                tabID.letter = (char) (previousTabIDLetter + 1);
                tabIDString = Integer.toString(tabID.number) + tabID.letter;
                tab = new CustomTab(tabIDString + ". " + vizTypeRemapper(vizType), previousTab.getColour(), this);
            } else {
                tabID.number = previousTabNo + 1;
                tabIDString = Integer.toString(tabID.number) + tabID.letter;
                tab = new CustomTab(tabIDString + ". " + vizTypeRemapper(vizType), MyUtilities.getColour(tabID.number), this);
            }
        }

        // This ID string, such as "1b", is what the log lines write through getTab().getId().
        tab.setId(tabIDString);
        tabPane.getTabs().add(tab);
        sp.setDividerPosition(0, spDividerPosition);
        tab.setContent(sp);
        // Selecting the new tab here is what lets limitPrevTabsFunctionality find it through the
        // selected index.
        tabPane.getSelectionModel().select(tab);
        tabPane.setPrefHeight(MainACE.getScene().getHeight());

        ScrollPane controlScrollPane = new ScrollPane();
        controlVbox.setPadding(new Insets(10, 10, 10, 10));
        controlScrollPane.setContent(controlVbox);

        ScrollPane chartScrollPane = new ScrollPane();
        chartScrollPane.setContent(pane);
        sp.getItems().addAll(controlScrollPane, chartScrollPane);
        // Scene width is read once, so the binding follows only the divider: at 0.20 and a
        // 1500-pixel scene the column is 0.20 × 1500 − 30 = 270 pixels wide.
        controlVbox.prefWidthProperty().bind(sp.getDividers().get(0).positionProperty().multiply(MainACE.getScene().getWidth()).subtract(30));

        memUsagePB.setPrefHeight(30);
        memUsagePB.setMinWidth(300);
        // The bar is bound to the shared memory property, whose value is used as a progress
        // fraction. Below 0.7 it is styled green, otherwise red; the listener below redoes this on
        // every change.
        if (MainACE.getUsedMemoryMBProp().getValue() < 0.7) {
            memUsagePB.getStyleClass().add("green-bar");
        } else {
            memUsagePB.getStyleClass().add("red-bar");
        }
        memUsagePB.progressProperty().bind(MainACE.getUsedMemoryMBProp());
        memUsagePB.progressProperty().addListener((obs, oldValue, newValue) -> {
            if (newValue.doubleValue() < 0.7) {
                // removeAll drops every copy of the opposite class, so only the new colour's rule
                // applies.
                memUsagePB.getStyleClass().removeAll("red-bar");
                memUsagePB.getStyleClass().add("green-bar");
            } else {
                memUsagePB.getStyleClass().removeAll("green-bar");
                memUsagePB.getStyleClass().add("red-bar");
            }
        });

        // The first column is 300 − 40 = 260 pixels wide. The bar spans both columns, with "0%"
        // under its left end and "100%" under its right.
        memUsageGP.getColumnConstraints().add(new ColumnConstraints(memUsagePB.getMinWidth() - 40));
        memUsageGP.add(new Label("Approximate memory usage:"), 0, 0, 2, 1);
        memUsageGP.add(memUsagePB, 0, 1, 2, 1);
        memUsageGP.add(new Label("0%"), 0, 2);
        memUsageGP.add(new Label("100%"), 1, 2);

        controlVbox.getChildren().addAll(memUsageGP, new Separator());

        datasetSummaryTP.setText("Dataset summary");
        // Only the expanded state is set here; the content comes later from
        // populateDatasetSummaryTP.
        datasetSummaryTP.setExpanded(MainACE.getAppProperties().getBoolean("datasetSummaryTitledPaneExpanded", true));
        controlVbox.getChildren().addAll(datasetSummaryTP, new Separator(),
                new Label("Chart Height: "), chartHeight,
                new Label("Chart Width: "), chartWidth, new Separator());
    }

    /**
     * The newest tab may always close; it first re-enables older tabs, then removes itself. An
     * older tab closes only if its analysis action is a VizCreation and it is not the first tab.
     * Otherwise the event is consumed and the tab stays.
     */
    private void tabCloseDecision(Event e) {
        // This tab's own position, since its close button may be clicked while another tab is
        // selected. The tab pane's own removal afterwards finds the tab gone.
        int selectedTabIndex = getIndexPosition();
        if (selectedTabIndex == tabPane.getTabs().size() - 1) {  // this tab is the last one / most recent
            reinstatePrevTabsFunctionality();
            // CSV log line: date, time, session, category, action, two empty fields, tab ID and
            // viz type.
            MyUtilities.logUserInteraction(MyUtilities.getCurrentDate() + "," + MyUtilities.getCurrentTime() + "," + MainACE.getSessionID() + ",Visualization,Close,,," + this.getTab().getId() + "," + this.vizType);
            // A tab no longer in the pane has index -1. With an empty pane, -1 also equals size -
            // 1, which is why the negative case is caught here.
            if (selectedTabIndex >= 0) { // don't remove an already removed tab
                tabPane.getTabs().remove(selectedTabIndex);
            } else {
                e.consume();
            }
        } else {
            // selectedTabIndex is this tab's own position, so this reads this tab's own analysis
            // action.
            AnalysisAction aa = ((CustomTab) tabPane.getTabs().get(selectedTabIndex)).getVizTab().getComputedData().getAnalysisAction();
            if (aa instanceof VizCreation && selectedTabIndex != 0) {
                MyUtilities.logUserInteraction(MyUtilities.getCurrentDate() + "," + MyUtilities.getCurrentTime() + "," + MainACE.getSessionID() + ",Visualization,Close,,," + this.getTab().getId() + "," + this.vizType);
                tabPane.getTabs().remove(selectedTabIndex);
            } else {
                e.consume();
            }
        }
    }

    // only keep the functionality of the last tab running such an analysis that makes changes to the missing data
    private void limitPrevTabsFunctionality() {
        // The selected tab is the one just added by createTabInterface. If its displayed missing
        // counts or merged categories differ from the tab just before it, every other tab loses
        // its titled panes and chart content. The memory bar and size fields stay enabled because
        // only TitledPane children are disabled.
        int currentTabIndex = tabPane.getSelectionModel().getSelectedIndex();
        if (currentTabIndex > 0) {
            CustomTab previousTab = (CustomTab) tabPane.getTabs().get(currentTabIndex - 1);
            ComputedData previousTabComputedData = previousTab.getVizTab().getComputedData();
            if (!computedData.getDisplayedCountOfMissingVals().equals(previousTabComputedData.getDisplayedCountOfMissingVals())
                    || !computedData.getMergedCategories().equals(previousTabComputedData.getMergedCategories())) {
                tabPane.getTabs().forEach(t -> {
                    if (t != tab) {  // disable control pane
                        ((CustomTab) t).getVizTab().getControlVbox().getChildren().forEach(child -> {
                            if (child instanceof TitledPane) {
                                child.setDisable(true);
                            }
                        });
                        // Item 1 of each split pane is the chart scroll pane added second in
                        // createTabInterface.
                        ScrollPane vizSP = (ScrollPane) ((CustomTab) t).getVizTab().getSp().getItems().get(1);
                        vizSP.getContent().setDisable(true);
                    }
                });
            }
        }
    }

    // reactivate the tabs whose data matches the tab before the one being closed
    private void reinstatePrevTabsFunctionality() {
        // This must run before this tab is removed, because it reads the tab just before it.
        int currentTabIndex = getIndexPosition();
        // Every tab whose data equals that of the tab before the closing one is re-enabled, this
        // tab too if it matches. Example: closing 2a after 1a and 1b re-enables 1a and 1b.
        if (currentTabIndex > 0) {
            CustomTab previousTab = (CustomTab) tabPane.getTabs().get(currentTabIndex - 1);
            ComputedData previousTabComputedData = previousTab.getVizTab().getComputedData();
            tabPane.getTabs().forEach(t -> {
                ComputedData computedData = ((CustomTab) t).getVizTab().getComputedData();
                if (computedData.getDisplayedCountOfMissingVals().equals(previousTabComputedData.getDisplayedCountOfMissingVals()) &&
                        computedData.getMergedCategories().equals(previousTabComputedData.getMergedCategories())) {
                    ((CustomTab) t).getVizTab().getControlVbox().getChildren().forEach(child -> {
                        if (child instanceof TitledPane) {
                            child.setDisable(false);
                        }
                    });
                    ScrollPane vizSP = (ScrollPane) ((CustomTab) t).getVizTab().getSp().getItems().get(1);
                    vizSP.getContent().setDisable(false);
                }
            });
        }
    }

    /**
     * Percentages are rounded to two places: 37 of 1,200 records gives 37 / 1200 × 100 = 3.0833,
     * shown as 3.08%. Tagged counts are summed over every tab in the pane, while the hidden counts
     * come from this tab's data only.
     */
    void populateDatasetSummaryTP(Integer bins) {
        int totalFields = ComputedData.getTotalFields();
        int removedFields = computedData.getRemovedCountOfMissingVals().size();
        double removeFieldsPercentage = MyUtilities.roundDouble((double) removedFields / totalFields * 100, 2);
        int totalRecords = ComputedData.getTotalRecords();
        int recordsWithMissingVals = computedData.getCurrentRecordsWithMissingData();
        double recordsWithMissingValsPercentage = MyUtilities.roundDouble((double) recordsWithMissingVals / totalRecords * 100, 2);
        int hiddenRecords = computedData.getHiddenRecords().size();
        double hiddenRecordsPercentage = MyUtilities.roundDouble((double) hiddenRecords / totalRecords * 100, 2);
        int taggedRecords = 0;
        int taggedCombs = 0;
        for (int i = 0; i < this.getTabPane().getTabs().size(); i++) {
            AnalysisAction aa = ((CustomTab) this.getTabPane().getTabs().get(i)).getVizTab().getComputedData().getAnalysisAction();
            // A TagCombination contributes the size of its combination list; a TagRecords
            // contributes its reported count of combinations. Both add their tagged records.
            if (aa instanceof TagCombination) {
                taggedCombs += aa.getTaggedCombinations().size();
                taggedRecords += aa.getTaggedRecords().size();
            } else if (aa instanceof TagRecords) {
                taggedCombs += aa.getNoOfTaggedCombinations();
                taggedRecords += aa.getTaggedRecords().size();
            }
        }
        double taggedRecordsPercentage = MyUtilities.roundDouble((double) taggedRecords / totalRecords * 100, 2);
        int hiddenCombs = computedData.getHiddenMissingCombs().size();

        Label totalFieldsLabel = null;
        Label removedFieldsLabel = null;
        // The field labels exist only in missing or present mode and stay null otherwise; the null
        // check before adding them relies on this.
        if (this.getComputedData().isMissingOrPresentDataMode()) {
            totalFieldsLabel = new Label((computedData.isMissingOrPresentDataMode() ? "Total fields: " : "Total sets: ") + numFormatter.format(totalFields));
            removedFieldsLabel = new Label((computedData.isMissingOrPresentDataMode() ? "Removed fields: " : "Removed sets: ") + numFormatter.format(removedFields) + " (" + removeFieldsPercentage + "%)");
        }
        Label totalRecordsLabel = new Label((computedData.isMissingOrPresentDataMode() ? "Total records: " : "Total elements: ") + numFormatter.format(totalRecords));
        Label recordsWithMissingValsLabel;
        if (computedData.isMissingOrPresentDataMode()) {
            // Missing data mode says "Records with missing data:"; present data mode drops
            // "missing".
            recordsWithMissingValsLabel = new Label("Records with " + (this.getComputedData().isMissingDataMode() ? "missing " : "") + "data: " + numFormatter.format(recordsWithMissingVals) + " (" + recordsWithMissingValsPercentage + "%)");
        } else {
            recordsWithMissingValsLabel = new Label("Elements with set membership: " + numFormatter.format(recordsWithMissingVals) + " (" + recordsWithMissingValsPercentage + "%)");
        }

        Label taggedRecordsLabel = new Label((computedData.isMissingOrPresentDataMode() ? "Tagged records: " : "Tagged elements: ") + numFormatter.format(taggedRecords) + " (" + taggedRecordsPercentage + "%)");
        Label hiddenRecordsLabel = new Label((computedData.isMissingOrPresentDataMode() ? "Hidden records: " : "Hidden elements: ") + numFormatter.format(hiddenRecords) + " (" + hiddenRecordsPercentage + "%)");
        Label taggedCombsLabel = new Label((computedData.isMissingOrPresentDataMode() ? "Tagged combinations: " : "Tagged intersections: ") + numFormatter.format(taggedCombs));
        Label hiddenCombsLabel = new Label((computedData.isMissingOrPresentDataMode() ? "Hidden combinations: " : "Hidden intersections: ") + numFormatter.format(hiddenCombs));
        Button unhideCombinations = new Button(computedData.isMissingOrPresentDataMode() ? "Unhide combination(s)" : "Unhide intersection(s)");
        // Enabled only while this tab's data has hidden combinations.
        unhideCombinations.setDisable(true);
        if (computedData.getHiddenMissingCombs().size() > 0) {
            unhideCombinations.setDisable(false);
        }
        VBox datasetSummaryVbox = new VBox(5);
        datasetSummaryVbox.setPadding(new Insets(5, 5, 5, 5));
        datasetSummaryVbox.setMinSize(300, 210);
        if (totalFieldsLabel != null && removedFieldsLabel != null) {
            datasetSummaryVbox.getChildren().addAll(totalFieldsLabel, removedFieldsLabel);
        }
        datasetSummaryVbox.getChildren().addAll(totalRecordsLabel, taggedRecordsLabel,
                hiddenRecordsLabel, recordsWithMissingValsLabel,
                taggedCombsLabel, hiddenCombsLabel, new Separator(),
                unhideCombinations);
        datasetSummaryTP.setContent(datasetSummaryVbox);

        // bins is kept for the histogram subclasses, which need it when they are rebuilt.
        unhideCombinations.setOnAction(e -> unhideCombinations(bins));
    }

    /**
     * Works on a copy so this tab keeps its data; the new action is numbered one past the current
     * tab count. Each hidden combination adds its row count to every named field found in the
     * displayed counts: hidden [a, b] with 5 rows raises a from 10 to 15. Its rows then join a
     * displayed combination of the same name, or the combination is added as new, and the hidden
     * map is emptied. With nothing hidden, the block is skipped and the chart is rebuilt from the
     * unchanged copy.
     */
    public void unhideCombinations(Integer bins) {

        // work on a deep copy so the current tab's data stays unchanged
        ComputedData newComputedData = (ComputedData) MyUtilities.deepCloneFBAO(computedData);

        UnhideCombinations newCombinationUnhidingAction = new UnhideCombinations(this.getTabPane().getTabs().size() + 1);
        if (computedData.getHiddenMissingCombs().size() > 0) {

            LinkedHashMap<String, Integer> newDisplayedCountOfMissingVals = newComputedData.getDisplayedCountOfMissingVals();
            HashMap<String, MissingCombination> newHiddenMissingCombs = newComputedData.getHiddenMissingCombs();

            //update the number of missing entries per column
            for (MissingCombination comb : newHiddenMissingCombs.values()) {
                for (String field : comb.getName()) {
                    // Fields absent from the displayed counts are skipped rather than added.
                    if (newDisplayedCountOfMissingVals.containsKey(field)) {
                        int oldValue = newDisplayedCountOfMissingVals.get(field);
                        int newValue = oldValue + comb.getRowNumbers().size();
                        newDisplayedCountOfMissingVals.replace(field, oldValue, newValue);
                    }
                }
            }
            newComputedData.setDisplayedCountOfMissingVals(newDisplayedCountOfMissingVals);

            HashMap<String, Integer> unhiddenCombinations = new HashMap<String, Integer>();
            // Row counts are taken from this tab's own data and keyed like the hidden map, e.g. a
            // combination with 5 rows maps to 5.
            this.computedData.getHiddenMissingCombs().forEach((k, v) -> {
                unhiddenCombinations.put(k, v.getRowNumbers().size());
            });
            newCombinationUnhidingAction.setUnhiddenCombinations(unhiddenCombinations);

            newCombinationUnhidingAction.setComputedData(newComputedData);
            newComputedData.setAnalysisAction(newCombinationUnhidingAction);

            HashMap<String, MissingCombination> newDisplayedMissingCombs = newComputedData.getDisplayedMissingCombs();
            // add newly unhidden combinations to the already displayed combination
            for (MissingCombination comb : newComputedData.getHiddenMissingCombs().values()) {
                // Merging by name string means a combination already displayed keeps one entry,
                // with the unhidden rows appended.
                if (newDisplayedMissingCombs.containsKey(comb.getName().toString())) {
                    newDisplayedMissingCombs.get(comb.getName().toString()).getRowNumbers().addAll(comb.getRowNumbers());
                } else {
                    newDisplayedMissingCombs.put(comb.getName().toString(), comb);
                }
            }
            // After the merge the hidden map of the copy is emptied, so the new tab shows no
            // hidden combinations.
            newComputedData.setDisplayedMissingCombs(newDisplayedMissingCombs);

            // remove combinations from the hidden collection
            newHiddenMissingCombs.clear();
            newComputedData.setHiddenMissingCombs(newHiddenMissingCombs);

            // Total of unhidden records, e.g. two combinations of 5 and 3 rows give 8.
            int unHiddenRecords = 0;
            for (Integer combRecords : unhiddenCombinations.values()) {
                unHiddenRecords += combRecords;
            }
            // Counted from this tab's data, not from the copy whose hidden map was just emptied.
            String actionDetails = "No. of unhidden combinations: " + computedData.getHiddenMissingCombs().size()
                    + " - No. of unhidden records: " + unHiddenRecords;
            newCombinationUnhidingAction.setActionDetails(actionDetails);
            MyUtilities.logUserInteraction(MyUtilities.getCurrentDate() + "," + MyUtilities.getCurrentTime() + "," + MainACE.getSessionID() + ",Analysis,Unhide,,\"" + actionDetails + "\"," +
                    this.getTab().getId() + "," + this.vizType + "," + this.getChartHeightText() + "," + this.getChartWidthText() + "," + sortType + "," + scaleType);
        }

        // generating visualizations again on screen triggered from its own tab
        if (Objects.equals(vizType, "Value BC")) {
            // The chart class is chosen from the original vizType; constructing it runs this
            // class's constructor, which adds and selects a new tab.
            newCombinationUnhidingAction.setVizType("Value BC");
            new ValueBC(newComputedData, this.sortType, this.scaleType);
        } else if (Objects.equals(vizType, "Value count histogram")) {
            newCombinationUnhidingAction.setVizType("Value count histogram");
            new ValueHistogram(newComputedData, this.sortType, this.scaleType, bins);
        } else if (Objects.equals(vizType, "Combination BC")) {
            newCombinationUnhidingAction.setVizType("Combination BC");
            new CombinationBC(newComputedData, this.sortType, this.scaleType);
        } else if (Objects.equals(vizType, "Comb. count histogram")) {
            newCombinationUnhidingAction.setVizType("Comb. count histogram");
            new CombinationCountHistogram(newComputedData, this.sortType, this.scaleType, bins);
        } else if (Objects.equals(vizType, "Comb. length histogram")) {
            newCombinationUnhidingAction.setVizType("Comb. length histogram");
            new CombinationLengthHistogram(newComputedData, this.sortType, this.scaleType, bins);
        } else if (Objects.equals(vizType, "Combination heatmap")) {
            newCombinationUnhidingAction.setVizType("Combination heatmap");
            // An OutOfMemoryError while building a heatmap is caught and dropped, so no new chart
            // appears and no error reaches the caller.
            try {
                new CombinationHeatmap(newComputedData, this.sortType);
            } catch (OutOfMemoryError ignored) {
            }
        } else if (Objects.equals(vizType, "Itemset heatmap")) {
            newCombinationUnhidingAction.setVizType("Itemset heatmap");
            try {
                new ItemSetHeatmap(newComputedData, this.sortType);
            } catch (OutOfMemoryError ignored) {
            }
        } else if (vizType.equals("Info. gain ratio")) {
            newCombinationUnhidingAction.setVizType("Info. gain ratio");
            // The casts mean these two names must only ever be the vizType of those subclasses.
            List<String> selectedFields = ((CombinationInfoGainRatio) this).getSelectedFields();
            List<MissingCombination> selectedCombs = ((CombinationInfoGainRatio) this).getSelectedCombs();
            new CombinationInfoGainRatio(newComputedData, selectedCombs, selectedFields, this.sortType);
        } else if (vizType.equals("Entropy")) {
            newCombinationUnhidingAction.setVizType("Entropy");
            List<MissingCombination> selectedCombs = ((CombinationEntropy) this).getSelectedCombs();
            String selectedField = ((CombinationEntropy) this).getSelectedField();
            // The Entropy chart also receives this tab's current position in the pane.
            new CombinationEntropy(newComputedData, selectedCombs, selectedField, this.sortType, "barChart", getIndexPosition());
        }
    }

    /**
     * Same CSV layout as the close log, followed by chart height and width text, sort type and
     * scale type.
     */
    public void logVizCreation() {
        MyUtilities.logUserInteraction(MyUtilities.getCurrentDate() + "," + MyUtilities.getCurrentTime() + "," + MainACE.getSessionID() + ",Visualization,Open,,," +
                this.getTab().getId() + "," + this.getVizType() + "," + this.getChartHeightText() + "," + this.getChartWidthText() + "," + this.getSortType() + "," + this.getScaleType());
    }

    /**
     * number is shared by consecutive tabs with equal data; letter starts at 'a' and counts up
     * within a number.
     */
    private class TabID {
        int number;
        char letter = 'a';
    }

    public enum ScaleType {
        LOG, LINEAR
    }

    public enum SortType {
        LENGTH_DATASET_ORDER, LENGTH_ALPHA_ORDER, LENGTH_ORDER, COUNT_DATASET_ORDER, COUNT_ALPHA_ORDER, COUNT_ORDER, BEA, OLO, ENTROPY_ORDER, DATA_SET_ORDER, DEFAULT_ORDER, INFO_GAIN_ORDER, ALPHA_ORDER
    }

    /**
     * Whether a combination label (e.g. [room, price]) holds any of the given field names; the
     * inclusive filter of the combination charts.
     */
    protected static boolean holdsAnyField(String combName, List<String> fieldNames) {
        // Drops the first and last characters (the brackets) and splits on commas with any
        // surrounding spaces. "[room, price]" with ["price"] gives room and price, so the result
        // is true. An empty list always gives false; a name shorter than two characters makes
        // substring throw StringIndexOutOfBoundsException.
        return Arrays.asList(combName.substring(1, combName.length() - 1).split("\\s*,\\s*")).stream().anyMatch(fieldNames::contains);
    }
}
