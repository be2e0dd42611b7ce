package ACE.interaction;

import ACE.MainACE;
import ACE.MyUtilities;
import ACE.data.ComputedData;
import ACE.data.HideCombinations;
import ACE.data.MergeCategories;
import ACE.data.MissingCombination;
import ACE.data.TagCombination;
import ACE.data.VizCreation;
import ACE.visualization.CombinationEntropy;
import ACE.visualization.CombinationHeatmap;
import ACE.visualization.CombinationInfoGainRatio;
import ACE.visualization.CombinationInteractions;
import ACE.visualization.HeatmapTab;
import ACE.visualization.ItemSetHeatmap;
import ACE.visualization.VisualizationTab;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;

import uk.ralvinex.lida.frequentpatterns.fpgrowth.FrequentPatternAlgorithm;

/**
 * This class adds functionalities to the Node Selection Heatmap class.
 *
 */
public class NodeSelectionHeatmapCombs extends NodeSelectionHeatMap implements CombinationInteractions {

    //menu items related to combination heatmap only
    private MenuItem classifyCombInfoGain =
            new MenuItem("Explain combination(s) - Info. gain ratio");
    private MenuItem classifyCombEntropy =
            new MenuItem("Explain combination(s) - Entropy");
    private MenuItem saveGraph = new MenuItem("Save Graph Data");

    public NodeSelectionHeatmapCombs(VisualizationTab vizTab) {
        super(vizTab);
        populateContextMenu();
    }

    /**
     * Combination specific features
     */
    private void populateContextMenu() {
        //the context menu which appears when right clicking a cell
        MenuItem removeSelected = new MenuItem("Tag selected");
        MenuItem removeNotSelected = new MenuItem("Tag unselected");
        MenuItem hideSelected = new MenuItem("Hide selected");
        MenuItem hideNotSelected = new MenuItem("Hide unselected");

        //add menu items to the context menu object
        getContextMenu().getItems().addAll(removeSelected, removeNotSelected,
                new SeparatorMenuItem(), hideSelected, hideNotSelected, new SeparatorMenuItem(),
                classifyCombEntropy, classifyCombInfoGain, new SeparatorMenuItem(), saveGraph);

        //event when clicking the context menu for tagging combinations
        removeSelected.setOnAction(event -> {
            removeSelectedOrUnselectedCombs(true);
        });
        removeNotSelected.setOnAction(event -> {
            removeSelectedOrUnselectedCombs(false);
        });

        //event when clicking the context menu for hiding combinations
        hideSelected.setOnAction(event -> {
            hideSelectedOrUnselectedCombs(true);
        });
        hideNotSelected.setOnAction(event -> {
            hideSelectedOrUnselectedCombs(false);
        });

        classifyCombInfoGain.setOnAction(event -> {
            classifyCombinationsInfoGain();
        });

        classifyCombEntropy.setOnAction(event -> {
            classifyCombinationsEntropy();
        });

        saveGraph.setOnAction(event -> {
            ((HeatmapTab) getVizTab()).writeChartDataToCSV();
        });
    }

    /**
     * Description: tags combinations that are either selected or not selected.
     * @param selected if true then tag selected combinations, if false then tag all combinations except the selected ones
     */
    private void removeSelectedOrUnselectedCombs(Boolean selected) {
        removeSelectedOrUnselectedCombs(selected, null);
    }

    /**
     * Description: tags combinations that are either selected or not selected.
     * @param selected if true then tag selected combinations, if false then tag all combinations except the selected ones
     * @param userComment if null then ask user to input a comment
     */
    @Override
    public void removeSelectedOrUnselectedCombs(Boolean selected, String userComment) {
        if (userComment == null) {
            Optional<String> result = MyUtilities.userCommentDialog();
            if (!result.isPresent()) {
                return;
            } else {
                userComment = result.get();
            }            
        }

        // The current computed data is deep-cloned so the new action owns its own copy; every
        // change below touches only the clone, leaving the previous action's data intact for
        // earlier states.
        ComputedData newComputedData = (ComputedData) MyUtilities.deepCloneFBAO(getVizTab().getComputedData());
        HashMap<String, MissingCombination> newDisplayedMissingCombs = new HashMap<>();//the displayed missing comb hashmaps to insert in the new computed data
        // The new action number is one past the current action's number, so actions form an
        // increasing sequence per tab.
        TagCombination newCombTaggingAction = new TagCombination(getVizTab().getComputedData().getAnalysisAction().getActionNumber() + 1);

        //get the combination names for the combinations on the heatmap
        HashSet<String> selectedCombsNames = getSelectionModel().getSelectedNodesNamesHeat();
        HashMap<String, MissingCombination> selectedCombs = new HashMap<>();//contains the combinations selected
        HashMap<String, MissingCombination> notSelectedMissingCombs = new HashMap<>();//contains the combinations not selected

        // Combinations are matched by the string form of their name list, the same form the
        // heatmap cells carry as their y value. Every displayed combination lands in exactly one
        // of the two maps.
        for (MissingCombination comb : newComputedData.getDisplayedMissingCombs().values()) {
            if (selectedCombsNames.contains(comb.getName().toString())) {
                selectedCombs.put(comb.getName().toString(), comb);
            } else {
                notSelectedMissingCombs.put(comb.getName().toString(), comb);
            }
        }

        // Whichever side is tagged leaves the displayed set; the other side becomes the complete
        // new displayed map.
        if (selected) {//true if removing selected, else removing the ones not selected
            newDisplayedMissingCombs.putAll(notSelectedMissingCombs);
            newCombTaggingAction.setTaggedCombinations(selectedCombs);
            newCombTaggingAction.setUserComment(userComment);
        } else {
            newDisplayedMissingCombs.putAll(selectedCombs);
            newCombTaggingAction.setTaggedCombinations(notSelectedMissingCombs);
            newCombTaggingAction.setUserComment(userComment);
        }

        newComputedData.setDisplayedMissingCombs(newDisplayedMissingCombs);//insert the new determined displayed missing combinations in the new computed data

        newCombTaggingAction.setComputedData(newComputedData);
        newComputedData.setAnalysisAction(newCombTaggingAction);
        // This map belongs to the clone, so decrementing it in place does not change the counts of
        // the previous action.
        LinkedHashMap<String, Integer> newDisplayedCountOfMissingValues = newComputedData.getDisplayedCountOfMissingVals();

        //update counts of missing values
        if (selected) {
            // Each tagged combination lowers the count of every field in its name by its row
            // count. Example: a combination over fields A and B with 12 rows lowers both A and B
            // by 12.
            for (MissingCombination comb : selectedCombs.values()) {
                List<String> combNameAsList = comb.getName();
                for (String fieldName : combNameAsList) {
                    if (newDisplayedCountOfMissingValues.containsKey(fieldName)) {
                        int oldValue = newDisplayedCountOfMissingValues.get(fieldName);//see what value is associated with the key in the updated count hashmap
                        int newValue = oldValue - comb.getRowNumbers().size();//get the new value that the key will have
                        // replace with the old value only swaps if the entry still holds oldValue,
                        // which it does here because nothing else writes to the map in between.
                        newDisplayedCountOfMissingValues.replace(fieldName, oldValue, newValue);//replace the value associated to the key at that moment with the new one                            
                    }
                }
            }
        } else {
            for (MissingCombination comb : notSelectedMissingCombs.values()) {
                List<String> combNameAsList = comb.getName();
                for (String fieldName : combNameAsList) {
                    if (newDisplayedCountOfMissingValues.containsKey(fieldName)) {
                        int oldValue = newDisplayedCountOfMissingValues.get(fieldName);//see what value is associated with the key in the updated count hashmap
                        int newValue = oldValue - comb.getRowNumbers().size();//get the new value that the key will have
                        newDisplayedCountOfMissingValues.replace(fieldName, oldValue, newValue);//replace the value associated to the key at that moment with the new one                            
                    }
                }
            }
        }
        newComputedData.setDisplayedCountOfMissingVals(newDisplayedCountOfMissingValues);

        //the details about what was done, used in record where the analysis action was done
        StringBuilder actionDetails = new StringBuilder();
        int taggedRecords = 0;

        if (selected) {
            for (MissingCombination comb : selectedCombs.values()) {
                taggedRecords += comb.getRowNumbers().size();
            }

            actionDetails.append("No. of tagged combinations: ").append(selectedCombs.size())
                    .append(" - No. of tagged records: ").append(taggedRecords);

            MyUtilities.logUserInteraction(
                    MyUtilities.getCurrentDate() + "," + MyUtilities.getCurrentTime() + ","
                    + MainACE.getSessionID() + ","
                    + "Analysis,Tag,Selected combinations,"
                    + "\"" + actionDetails + "\","
                    + getVizTab().getTab().getId() + ","
                    + getVizTab().getVizType() + ","
                    + getVizTab().getChartHeightText() + ","
                    + getVizTab().getChartWidthText() + ","
                    + getVizTab().getSortType() + ","
                    + getVizTab().getScaleType());
        } else {
            for (MissingCombination comb : notSelectedMissingCombs.values()) {
                taggedRecords += comb.getRowNumbers().size();
            }

            actionDetails.append("No. of tagged combinations: ").append(notSelectedMissingCombs.size())
                    .append(" - No. of tagged records: ").append(taggedRecords);

            MyUtilities.logUserInteraction(
                    MyUtilities.getCurrentDate() + "," + MyUtilities.getCurrentTime() + ","
                    + MainACE.getSessionID() + ","
                    + "Analysis,Tag,Unselected combinations,"
                    + "\"" + actionDetails + "\","
                    + getVizTab().getTab().getId() + ","
                    + getVizTab().getVizType() + ","
                    + getVizTab().getChartHeightText() + ","
                    + getVizTab().getChartWidthText() + ","
                    + getVizTab().getSortType() + ","
                    + getVizTab().getScaleType());

        }
        // The selection is cleared before the new visualization is built, so no highlighted node
        // from the old chart stays selected.
        getSelectionModel().clear();

        newCombTaggingAction.setActionDetails(actionDetails.toString());

        //check what type of visualization this is, recompute the correct one depending on it
        try {
            // Only combination and itemset heatmaps are rebuilt; for any other tab type the new
            // data is prepared but no visualization is created.
            if (getVizTab() instanceof CombinationHeatmap) {
                newCombTaggingAction.setVizType("Combination heatmap");
                new CombinationHeatmap(newComputedData, getVizTab().getSortType());
            } else if (getVizTab() instanceof ItemSetHeatmap) {
                newCombTaggingAction.setVizType("Itemset heatmap");
                // Itemset heatmaps need the frequent itemsets recomputed on the reduced data,
                // using a fresh instance of the same algorithm class and the stored support value.
                FrequentPatternAlgorithm algorithm = newComputedData.getFpAlgorithmClass().newInstance();
                MainACE.getFxmlController().computeFrequentItemsetAnalysisData(newComputedData, algorithm, newComputedData.getSupport());
                new ItemSetHeatmap(newComputedData, getVizTab().getSortType());
            }
        } catch (InstantiationException | IllegalAccessException | OutOfMemoryError e) {
            MyUtilities.exceptionDialog(new Exception(e), false);
        }
    }

    /**
     * Description: Hides combinations that are either selected or not selected.
     * @param selected if true then hide selected combinations, if false then hide all combinations except the selected ones
     */
    @Override
    public void hideSelectedOrUnselectedCombs(Boolean selected) {
        // Works on a deep clone, as tagging does; hidden combinations are kept in the hidden map
        // rather than dropped, so they can be shown again later.
        ComputedData newComputedData = (ComputedData) MyUtilities.deepCloneFBAO(getVizTab().getComputedData());
        HashMap<String, MissingCombination> newDisplayedMissingCombs = new HashMap<>();//the visible missing comb hashmaps to insert in the new computed data
        // The clone's hidden map is extended in place, so combinations hidden by earlier actions
        // stay hidden.
        HashMap<String, MissingCombination> newHiddenMissingCombs = newComputedData.getHiddenMissingCombs();
        HideCombinations newCombHidingAction = new HideCombinations(getVizTab().getComputedData().getAnalysisAction().getActionNumber() + 1);
        // Maps each hidden combination name to its row count, recorded on the hiding action.
        HashMap<String, Integer> hiddenCombinations = new HashMap<>();

        //get the combination names for the combinations on the heatmap
        HashSet<String> selectedCombsNames = getSelectionModel().getSelectedNodesNamesHeat();
        HashMap<String, MissingCombination> selectedCombs = new HashMap<>();//contains the combinations selected
        HashMap<String, MissingCombination> notSelectedCombs = new HashMap<>();//contains the combinations not selected

        for (MissingCombination comb : newComputedData.getDisplayedMissingCombs().values()) {
            if (selectedCombsNames.contains(comb.getName().toString())) {
                selectedCombs.put(comb.getName().toString(), comb);
            } else {
                notSelectedCombs.put(comb.getName().toString(), comb);
            }
        }

        if (selected) {//true if removing selected, else removing the ones not selected
            newDisplayedMissingCombs.putAll(notSelectedCombs);
            newHiddenMissingCombs.putAll(selectedCombs);

            selectedCombs.forEach((k, v) -> {
                hiddenCombinations.put(k, v.getRowNumbers().size());
            });
        } else {
            newDisplayedMissingCombs.putAll(selectedCombs);
            newHiddenMissingCombs.putAll(notSelectedCombs);

            notSelectedCombs.forEach((k, v) -> {
                hiddenCombinations.put(k, v.getRowNumbers().size());
            });
        }

        newCombHidingAction.setHiddenCombinations(hiddenCombinations);
        newComputedData.setDisplayedMissingCombs(newDisplayedMissingCombs);//insert the new determined displayed missing combinations in the new computed data
        newComputedData.setHiddenMissingCombs(newHiddenMissingCombs);
        // Set here as a default and overwritten below for itemset heatmaps.
        newCombHidingAction.setVizType("Combination heatmap");
        newCombHidingAction.setComputedData(newComputedData);

        newComputedData.setAnalysisAction(newCombHidingAction);
        LinkedHashMap<String, Integer> newDisplayedCountOfMissingValues = newComputedData.getDisplayedCountOfMissingVals();

        //update counts of missing values
        for (MissingCombination comb : (selected ? selectedCombs : notSelectedCombs).values()) {
            List<String> combNameAsList = comb.getName();
            for (String fieldName : combNameAsList) {
                if (newDisplayedCountOfMissingValues.containsKey(fieldName)) {
                    int oldValue = newDisplayedCountOfMissingValues.get(fieldName);//see what value is associated with the key in the updated count hashmap
                    int newValue = oldValue - comb.getRowNumbers().size();//get the new value that the key will have
                    newDisplayedCountOfMissingValues.replace(fieldName, oldValue, newValue);//replace the value associated to the key at that moment with the new one                            
                }
            }
        }
        newComputedData.setDisplayedCountOfMissingVals(newDisplayedCountOfMissingValues);

        //the details about what was done, used in record where the analysis action was done
        StringBuilder actionDetails = new StringBuilder();

        //the number of records that were hidden
        int hiddenRecords = 0;

        if (selected) {
            for (MissingCombination comb : selectedCombs.values()) {
                hiddenRecords += comb.getRowNumbers().size();
            }

            actionDetails.append("No. of hidden combinations: ").append(selectedCombs.size())
                    .append(" - No. of hidden records: ").append(hiddenRecords);
            MyUtilities.logUserInteraction(
                    MyUtilities.getCurrentDate() + "," + MyUtilities.getCurrentTime() + ","
                    + MainACE.getSessionID() + ","
                    + "Analysis,Hide,Selected combinations,"
                    + "\"" + actionDetails + "\","
                    + getVizTab().getTab().getId() + ","
                    + getVizTab().getVizType() + ","
                    + getVizTab().getChartHeightText() + ","
                    + getVizTab().getChartWidthText() + ","
                    + getVizTab().getSortType() + ","
                    + getVizTab().getScaleType());
        } else {
            for (MissingCombination comb : notSelectedCombs.values()) {
                hiddenRecords += comb.getRowNumbers().size();
            }

            actionDetails.append("No. of hidden combinations: ").append(notSelectedCombs.size())
                    .append(" - No. of hidden records: ").append(hiddenRecords);
            MyUtilities.logUserInteraction(
                    MyUtilities.getCurrentDate() + "," + MyUtilities.getCurrentTime() + ","
                    + MainACE.getSessionID() + ","
                    + "Analysis,Hide,Unselected combinations,"
                    + "\"" + actionDetails + "\","
                    + getVizTab().getTab().getId() + ","
                    + getVizTab().getVizType() + ","
                    + getVizTab().getChartHeightText() + ","
                    + getVizTab().getChartWidthText() + ","
                    + getVizTab().getSortType() + ","
                    + getVizTab().getScaleType());
        }

        newCombHidingAction.setActionDetails(actionDetails.toString());
        getSelectionModel().clear();

        //check what type of visualization this is, recompute the correct one depending on it
        try {
            if (getVizTab() instanceof CombinationHeatmap) {
                newCombHidingAction.setVizType("Combination heatmap");
                new CombinationHeatmap(newComputedData, getVizTab().getSortType());
            } else if (getVizTab() instanceof ItemSetHeatmap) {
                newCombHidingAction.setVizType("Itemset heatmap");
                FrequentPatternAlgorithm algorithm = newComputedData.getFpAlgorithmClass().newInstance();
                MainACE.getFxmlController().computeFrequentItemsetAnalysisData(newComputedData, algorithm, newComputedData.getSupport());
                new ItemSetHeatmap(newComputedData, getVizTab().getSortType());
            }
        } catch (InstantiationException | IllegalAccessException | OutOfMemoryError e) {
            MyUtilities.exceptionDialog(new Exception(e), false);
        }
    }

    /**
     * Unhide combinations according to the given number of bins.
     * @param bins the number of bins
     */
    @Override
    public void unhideCombinations(int bins) {
        // Unhiding is delegated entirely to the tab.
        getVizTab().unhideCombinations(bins);
    }

    /**
     * Method for entropy explanations.
     * Works for: combination heatmap, itemset heatmap.
     * Description: classify information categories according to selected combinations using entropy.
     */
    private void classifyCombinationsEntropy() {
        classifyCombinationsEntropy(null, null, null);
    }

    /**
     * Method for entropy explanations.
     * Works for: combination heatmap, itemset heatmap.
     * Description: classify information categories according to selected combinations using entropy.
     * @param field name of the field we are interested in, the information category to explain
     * @param parameters interface parameters
     * @param combinationNameRemap if not null, the categories of the field are merged using this remap
     */
    @Override
    public void classifyCombinationsEntropy(String field,
                                            HashMap<String, String> parameters,
                                            HashMap<String, String> combinationNameRemap) {
        ComputedData newComputedData = (ComputedData) MyUtilities.deepCloneFBAO(getVizTab().getComputedData());
        // The action number is one past the current number of tabs, since this action opens a new
        // tab.
        VizCreation newVizCreationAction = new VizCreation(MainACE.getFxmlController().getTabPane().getTabs().size() + 1);
        newVizCreationAction.setComputedData(newComputedData);
        
        //merge the categories when a remap is given
        if (combinationNameRemap != null) {
            // The plain creation action is wrapped in a merge action, and the field's categories
            // are merged in the cloned data before the entropy view is built.
            newVizCreationAction = new MergeCategories(newVizCreationAction);
            newComputedData.setMergedCategories(field, combinationNameRemap);
            ((MergeCategories) newVizCreationAction).setMergedCategories(combinationNameRemap);
        }
        newComputedData.setAnalysisAction(newVizCreationAction);

        //get the selected combinations from the selected cells in the heatmap
        List<MissingCombination> selectedCombs = new ArrayList<>();
        // Each selected name is checked against every displayed combination, and matches are
        // deep-cloned so the explanation cannot alter the source tab's combinations.
        getSelectionModel().getSelectedNodesNamesHeat().forEach(combName -> {
            for (MissingCombination comb : getVizTab().getComputedData().getDisplayedMissingCombs().values()) {
                if (Objects.equals(comb.getName().toString(), combName)) {
                    selectedCombs.add((MissingCombination) MyUtilities.deepCloneFBAO(comb));
                }
            }
        });
        
        //the interface parameters
        if (parameters == null) {
            // Default parameters record only the index of the tab the explanation came from.
            parameters = new HashMap<>();
            parameters.put("origin_tab", getVizTab().getIndexPosition() + "");
        }

        // An empty field name is passed on as null.
        new CombinationEntropy(newComputedData, selectedCombs,
                field != null && !field.isEmpty() ? field : null,
                VisualizationTab.SortType.COUNT_DATASET_ORDER, "barChart", parameters);
    }

    /**
     * Method for information gain ratio explanations.
     * Works for: combination heatmap, itemset heatmap.
     * Description: classify information categories according to selected combinations using info. gain ratio.
     */
    private void classifyCombinationsInfoGain() {
        classifyCombinationsInfoGain(null);
    }

    /**
     * Method for information gain ratio explanations.
     * Works for: combination heatmap, itemset heatmap.
     * Description: classify information categories according to selected combinations using info. gain ratio.
     * @param fields list of fields (information categories) to explain from the selected combinations
     */
    @Override
    public void classifyCombinationsInfoGain(List<String> fields) {
        // Unlike the entropy version, no category merging is applied; a null field list is passed
        // through unchanged.
        ComputedData newComputedData = (ComputedData) MyUtilities.deepCloneFBAO(getVizTab().getComputedData());
        VizCreation newVizCreationAction = new VizCreation(MainACE.getFxmlController().getTabPane().getTabs().size() + 1);
        newComputedData.setAnalysisAction(newVizCreationAction);
        newVizCreationAction.setComputedData(newComputedData);
        
        //get the selected combinations from the selected cells in the heatmap
        List<MissingCombination> selectedCombs = new ArrayList<>();
        getSelectionModel().getSelectedNodesNamesHeat().forEach(combName -> {
            for (MissingCombination comb : getVizTab().getComputedData().getDisplayedMissingCombs().values()) {
                if (Objects.equals(comb.getName().toString(), combName)) {
                    selectedCombs.add((MissingCombination) MyUtilities.deepCloneFBAO(comb));
                }
            }
        });

        new CombinationInfoGainRatio(newComputedData, selectedCombs, fields,
                VisualizationTab.SortType.INFO_GAIN_ORDER);
    }

}
