/*
 * Adds context-menu actions to bar charts for two kinds of visualization tab, chosen by the tab's
 * viz type string. On an "Info. gain ratio" chart, a single selected bar opens a new "Entropy" tab
 * for that field over the tab's selected combinations, using a deep-cloned copy of the computed
 * data. On an "Entropy" chart, the records behind the selected or unselected category bars are
 * tagged. Tagging removes those records from a cloned copy of the displayed combinations, recounts
 * missing values per field and builds a new entropy tab from the result. Tagging reads
 * selectedCombs and selectedField, which the entropy branch caches when the menu is built.
 */
package ACE.interaction;

import ACE.MainACE;
import ACE.MyUtilities;
import ACE.data.CategoryEntropy;
import ACE.data.ComputedData;
import ACE.data.MissingCombination;
import ACE.data.TagRecords;
import ACE.data.VizCreation;
import ACE.visualization.BarChartTab;
import ACE.visualization.CombinationEntropy;
import ACE.visualization.CombinationInfoGainRatio;
import ACE.visualization.TaggingInteractions;
import ACE.visualization.VisualizationTab;

import it.unimi.dsi.fastutil.ints.IntOpenHashSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Optional;

import javafx.scene.chart.XYChart;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;

public class NodeSelectionBarChartClassification extends NodeSelectionBarChart implements TaggingInteractions {
    private MenuItem computeEntropy = new MenuItem("Compute entropy");
    private MenuItem tagSelected = new MenuItem("Tag selected");
    private MenuItem tagNotSelected = new MenuItem("Tag unselected");
    private MenuItem groupSelected = new MenuItem("Group Selected");
    private MenuItem saveGraph = new MenuItem("Save Graph Data");

    /**
     * Combinations and field analysed by the entropy tab; tagging uses them to rebuild the next
     * tab, and compute-entropy overwrites them before use.
     */
    private List<MissingCombination> selectedCombs;
    private String selectedField;

    public NodeSelectionBarChartClassification(VisualizationTab vizTab) {
        super(vizTab);
        // Runs after super so that getVizTab() and the context menu already exist.
        populateContextMenu(getVizTab().getVizType());
    }

    private void populateContextMenu(String vizType) {
        // Any viz type other than the two handled here gets no items from this class.
        if (vizType.equals("Info. gain ratio")) {
            getContextMenu().getItems().addAll(computeEntropy, new SeparatorMenuItem(), saveGraph);

            saveGraph.setOnAction(e -> {
                ((BarChartTab) getVizTab()).writeChartDataToCSV();
            });

            // Compute entropy is enabled only when a selection exists and it names exactly one
            // bar, since one bar is one field; selecting two bars disables it.
            getSelectionModel().selectionChangedProperty().addListener((observable, oldValue, newValue) -> {
                if (newValue && getSelectionModel().getSelectedNodesNamesBar().size() == 1) {
                    computeEntropy.setDisable(false);
                } else {
                    computeEntropy.setDisable(true);
                }
            });

            computeEntropy.setOnAction(e -> {
                selectedCombs = ((CombinationInfoGainRatio) getVizTab()).getSelectedCombs();
                selectedField = getSelectionModel().getSelectedNodesNamesBar().iterator().next();

                // The new tab and its creation action are tied to this copy in both directions
                // below, not to this tab's data.
                ComputedData newComputedData = (ComputedData) MyUtilities.deepCloneFBAO(getVizTab().getComputedData());
                // Numbered one past the current tab count.
                VizCreation newVizCreationAction = new VizCreation(MainACE.getFxmlController().getTabPane().getTabs().size() + 1, "Entropy");

                // Total rows across the selected combinations, used only in the details text;
                // combinations with 3 and 5 rows give 8.
                int noOfSelectedRecords = 0;
                for (MissingCombination comb : selectedCombs)
                    noOfSelectedRecords += comb.getRowNumbers().size();

                List<String> names = new ArrayList<>();
                for (MissingCombination comb : selectedCombs)
                    names.add(comb.getName().toString());

                newVizCreationAction.addParameters("Selection", names);
                newVizCreationAction.addParameters("Field", selectedField);
                // The origin tab's index is stored as a string parameter and also passed to the
                // CombinationEntropy constructor.
                newVizCreationAction.addParameters("origin_tab", getVizTab().getIndexPosition() + "");
                newVizCreationAction.setActionDetails("Selected field: " + selectedField + " - No. of selected combinations: " + selectedCombs.size() + " - No. of selected records: " + noOfSelectedRecords);
                newVizCreationAction.setComputedData(newComputedData);
                newComputedData.setAnalysisAction(newVizCreationAction);

                // The constructed object is not stored here.
                new CombinationEntropy(newComputedData, selectedCombs, selectedField, VisualizationTab.SortType.ENTROPY_ORDER, "barChart", getVizTab().getIndexPosition());
            });
        } else if (vizType.equals("Entropy")) {
            getContextMenu().getItems().addAll(tagSelected, tagNotSelected);

            tagSelected.setOnAction(e -> {
                tagSelectedNotSelectedCategories(true);
            });

            tagNotSelected.setOnAction(e -> {
                tagSelectedNotSelectedCategories(false);
            });

            // Grouping is offered only for non-date fields, and grouping and saving only when the
            // tab is a CombinationEntropy.
            if (getVizTab() instanceof CombinationEntropy) {
                if (!((CombinationEntropy) getVizTab()).isDateField())
                    getContextMenu().getItems().addAll(new SeparatorMenuItem(), groupSelected);

                getContextMenu().getItems().addAll(new SeparatorMenuItem(), saveGraph);

                saveGraph.setOnAction(e -> {
                    ((BarChartTab) getVizTab()).writeChartDataToCSV();
                });

                groupSelected.setOnAction(e -> {
                    ((CombinationEntropy) getVizTab()).groupSelectedItemsTogether(null);
                });
            }
            
            // Cached so that tagging can rebuild an entropy tab with the same field and
            // combinations.
            selectedCombs = ((CombinationEntropy) getVizTab()).getSelectedCombs();
            selectedField = ((CombinationEntropy) getVizTab()).getSelectedField();
        }
    }

    /**
     * Menu handlers pass a null comment, so the user is asked for one.
     */
    private void tagSelectedNotSelectedCategories(boolean selected) {
        tagSelectedNotSelectedCategories(selected, null);
    }

    @Override
    public void tagSelectedNotSelectedCategories(boolean selected, String userComment) {
        HashSet<String> selectedCatsNames = new HashSet<>(getSelectionModel().getSelectedNodesNamesBar());
        List<XYChart.Data<String, Number>> chartData = new ArrayList<>(((BarChartTab) getVizTab()).getDataSeries().getData());
        HashSet<CategoryEntropy> categoriesToTag = new HashSet<>();

        // With selected true, categories whose bar name is selected are collected, otherwise the
        // remaining ones; each bar's extra value holds its CategoryEntropy.
        for (XYChart.Data<String, Number> d : chartData) {
            if (selected) {
                if (selectedCatsNames.contains(d.getXValue()))
                    categoriesToTag.add((CategoryEntropy) chartData.get(chartData.indexOf(d)).getExtraValue());
            } else {
                if (!selectedCatsNames.contains(d.getXValue()))
                    categoriesToTag.add((CategoryEntropy) chartData.get(chartData.indexOf(d)).getExtraValue());
            }
        }

        // Union of record numbers, so a record shared by two categories counts once: {1,2} and
        // {2,3} give 3 records.
        IntOpenHashSet selectedRecordsToTag = new IntOpenHashSet();
        categoriesToTag.forEach(c -> selectedRecordsToTag.addAll(c.getRecordsWithCombination()));

        // Nothing happens when no records result, for example when tagging selected bars with
        // nothing selected.
        if (selectedRecordsToTag.size() > 0) {
            // Cancelling the dialog abandons the whole tag action.
            if (userComment == null) { // comment not spcified yet
                Optional<String> result = MyUtilities.userCommentDialog();
                if (result.isPresent())
                    userComment = result.get();
                else
                    return;
            }

            ComputedData newComputedData = (ComputedData) MyUtilities.deepCloneFBAO(getVizTab().getComputedData());
            // Numbered one past the action that produced the current data.
            TagRecords newRecordTaggingAction = new TagRecords(getVizTab().getComputedData().getAnalysisAction().getActionNumber() + 1);

            List<String> taggedCategoriesNames = new ArrayList<>();
            categoriesToTag.forEach(c -> taggedCategoriesNames.add(c.getCategory()));

            String actionDetails = "No. of tagged records: " + selectedRecordsToTag.size() + " - Tagged categories: " + taggedCategoriesNames;

            if (selected) {
                // Logs a CSV row in which the details are quoted because the category list
                // contains commas; the two branches differ only in "Selected" or "Unselected".
                MyUtilities.logUserInteraction(MyUtilities.getCurrentDate() + "," + MyUtilities.getCurrentTime() + "," + MainACE.getSessionID() + ",Analysis,Tag,Selected categories,\"" + actionDetails + "\"," + getVizTab().getTab().getId() + "," + getVizTab().getVizType() + "," + getVizTab().getChartHeightText() + "," + getVizTab().getChartWidthText() + "," + getVizTab().getSortType() + "," + getVizTab().getScaleType());
            } else
                MyUtilities.logUserInteraction(MyUtilities.getCurrentDate() + "," + MyUtilities.getCurrentTime() + "," + MainACE.getSessionID() + ",Analysis,Tag,Unselected categories,\"" + actionDetails + "\"," + getVizTab().getTab().getId() + "," + getVizTab().getVizType() + "," + getVizTab().getChartHeightText() + "," + getVizTab().getChartWidthText() + "," + getVizTab().getSortType() + "," + getVizTab().getScaleType());

            int noOfTaggedCombs = 0;

            // Only the selected combinations that share a tagged record are changed, looked up by
            // name string in the copied displayed map.
            for (MissingCombination comb : selectedCombs) {
                if (!Collections.disjoint(comb.getRowNumbers(), selectedRecordsToTag)) { // the combination has tagged records; update it
                    MissingCombination displayedComb = newComputedData.getDisplayedMissingCombs().get(comb.getName().toString());
                    displayedComb.getRowNumbers().removeAll(selectedRecordsToTag);
                }
            }

            // Every displayed combination left with no rows is dropped and counted as a tagged
            // combination.
            Iterator<MissingCombination> iter = newComputedData.getDisplayedMissingCombs().values().iterator();
            while (iter.hasNext()) {
                if (iter.next().getRowNumbers().size() == 0) {
                    iter.remove();
                    noOfTaggedCombs++;
                }
            }

            // The next tab's selection is built from clones of the current one, with the same
            // record removal; a combination with rows {1,2}, both tagged, is dropped.
            List<MissingCombination> newSelectedCombs = new ArrayList<>();
            selectedCombs.forEach(comb -> newSelectedCombs.add((MissingCombination) MyUtilities.deepCloneFBAO(comb)));

            for (MissingCombination comb : newSelectedCombs) { // update the new selected combinations
                if (!Collections.disjoint(comb.getRowNumbers(), selectedRecordsToTag)) {
                    comb.getRowNumbers().removeAll(selectedRecordsToTag);
                }
            }
            newSelectedCombs.removeIf(comb -> comb.getRowNumbers().size() == 0); // if some combination contains no records (after tagging), remove it

            newRecordTaggingAction.setVizType("Entropy");
            newRecordTaggingAction.setNoOfTaggedRecords(selectedRecordsToTag);
            newRecordTaggingAction.setNoOfTaggedCombinations(noOfTaggedCombs);
            newRecordTaggingAction.setTaggedCategories(new HashSet<>(taggedCategoriesNames));
            newRecordTaggingAction.setUserComment(userComment);
            newRecordTaggingAction.setActionDetails(actionDetails);
            newRecordTaggingAction.setComputedData(newComputedData);
            newComputedData.setAnalysisAction(newRecordTaggingAction);

            // Recounts missing values per field: each combination adds its row count to every
            // field in its name, so [A,B] with 4 rows plus [A] with 2 rows gives A=6 and B=4.
            LinkedHashMap<String, Integer> newDisplayedCountOfMissingVals = new LinkedHashMap<>();
            for (MissingCombination comb : newComputedData.getDisplayedMissingCombs().values()) {
                for (String field : comb.getName()) {
                    if (newDisplayedCountOfMissingVals.containsKey(field)) {
                        int oldValue = newDisplayedCountOfMissingVals.get(field);
                        int newValue = oldValue + comb.getRowNumbers().size();
                        newDisplayedCountOfMissingVals.put(field, newValue);
                    } else
                        newDisplayedCountOfMissingVals.put(field, comb.getRowNumbers().size());
                }
            }
            // Fields that appear in the original counts but in no remaining combination get 0, so
            // every original field keeps an entry.
            newComputedData.getOriginalCountOfMissingVals().forEach((k, v) -> {
                if (!newDisplayedCountOfMissingVals.containsKey(k))
                    newDisplayedCountOfMissingVals.put(k, 0);
            });

            newComputedData.setDisplayedCountOfMissingVals(newDisplayedCountOfMissingVals);

            // The old selection is cleared before the new entropy tab is built from the pruned
            // combinations.
            getSelectionModel().clear();
            new CombinationEntropy(newComputedData, newSelectedCombs, selectedField, VisualizationTab.SortType.ENTROPY_ORDER, "barChart", getVizTab().getIndexPosition());
        }
    }
}
