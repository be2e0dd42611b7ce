package ACE.interaction;

import ACE.MainACE;
import ACE.MyUtilities;
import ACE.data.ComputedData;
import ACE.data.HideCombinations;
import ACE.data.MergeCategories;
import ACE.data.MissingCombination;
import ACE.data.TagCombination;
import ACE.data.VizCreation;
import ACE.visualization.BarChartTab;
import ACE.visualization.CombinationBC;
import ACE.visualization.CombinationCountHistogram;
import ACE.visualization.CombinationEntropy;
import ACE.visualization.CombinationInfoGainRatio;
import ACE.visualization.CombinationInteractions;
import ACE.visualization.CombinationLengthHistogram;
import ACE.visualization.VisualizationTab;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Optional;

import javafx.event.ActionEvent;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;

public class NodeSelectionBarChartCombs extends NodeSelectionBarChart implements CombinationInteractions{
    
    private MenuItem classifyCombInfoGain;
    private MenuItem classifyCombEntropy;
    
    public NodeSelectionBarChartCombs(VisualizationTab vizTab) {
        super(vizTab);
        classifyCombInfoGain = new MenuItem("Explain combination(s) - Info. gain ratio");
        classifyCombEntropy  = new MenuItem("Explain combination(s) - Entropy");
        populateContextMenu();
    }

    private void populateContextMenu() {
        MenuItem removeSelected     = new MenuItem("Tag selected");
        MenuItem removeNotSelected  = new MenuItem("Tag unselected");
        MenuItem hideSelected       = new MenuItem("Hide selected");
        MenuItem hideNotSelected    = new MenuItem("Hide unselected");
        
        MenuItem saveGraph          = new MenuItem("Save Graph Data");
        
        this.getContextMenu().getItems().addAll(removeSelected,removeNotSelected,new SeparatorMenuItem(),hideSelected,hideNotSelected,new SeparatorMenuItem(), classifyCombEntropy, classifyCombInfoGain);
        
        removeSelected.setOnAction((ActionEvent e)->{removeSelectedOrUnselectedCombs(true);});
        removeNotSelected.setOnAction((ActionEvent e)->{removeSelectedOrUnselectedCombs(false);});
        
        hideSelected.setOnAction((ActionEvent e)->{hideSelectedOrUnselectedCombs(true);});
        hideNotSelected.setOnAction((ActionEvent e)->{hideSelectedOrUnselectedCombs(false);});
        
        classifyCombInfoGain.setOnAction((ActionEvent e) -> classifyCombinationsInfoGain());
        classifyCombEntropy.setOnAction((ActionEvent e) -> classifyCombinationsEntropy());
        
        //Options only for bar charts, not matrices
        if(getVizTab() instanceof BarChartTab){
            this.getContextMenu().getItems().addAll(new SeparatorMenuItem(),saveGraph);
            saveGraph.setOnAction((ActionEvent e)->{((BarChartTab) getVizTab()).writeChartDataToCSV();});
        }
    }
    
    /**
     * Called from the context menu
     * @param selected - true --> Tag selected combinations, false --> Tag NON selected combinations
     */
    private void removeSelectedOrUnselectedCombs(Boolean selected){
        removeSelectedOrUnselectedCombs(selected, null);
    }
    
    /**
     * Tags the chosen combinations and removes them from display
     * @param selected - true --> Tag selected combinations, false --> Tag NON selected combinations
     * @param userComment - User given comment - set to null and a dialog will ask for the comment
     */
    @Override
    public void removeSelectedOrUnselectedCombs(Boolean selected, String userComment){
        if(userComment == null){
            Optional<String> result = MyUtilities.userCommentDialog();
            if(result.isPresent() == false)
                return;
            else
                userComment = result.get();
        }
        
        //Create new analysis action (sets also the computed data -- but create a deep copy to avoid affecting the original computed data)
        ComputedData newComputedData = (ComputedData) MyUtilities.deepCloneFBAO(getVizTab().getComputedData());
        
        HashMap<String, MissingCombination> newDisplayedMissingCombs = new HashMap<>(); //Missing combinations that will be stored to the new computed data    
        // The new action number is one more than the action that produced the current data, so
        // tagging continues the same tab's chain of actions.
        TagCombination newCombTaggingAction = new TagCombination(getVizTab().getComputedData().getAnalysisAction().getActionNumber() + 1);
        
        //Get selected combinations names
        HashSet<String> selectedMissingCombsNames = null;
        // Only these three chart types give a name set. With any other viz type,
        // selectedMissingCombsNames stays null and the loop below throws a NullPointerException.
        // The names must match comb.getName().toString(), which is the list form of the
        // combination's fields.
        switch(getVizTab().getVizType()){
            case "Combination BC":
                selectedMissingCombsNames = getSelectionModel().getSelectedNodesNamesBar();
                break;
            case "Comb. count histogram":
                selectedMissingCombsNames = getSelectionModel().getSelectedNodesNamesHistogram();
                break;
            case "Comb. length histogram":
                selectedMissingCombsNames = getSelectionModel().getSelectedNodesNamesLengthHistogram();
                break;
        }
        
        //Get selected and not selected combinations
        HashMap<String, MissingCombination> selectedMissingCombs   = new HashMap<>();
        HashMap<String, MissingCombination> unSelectedMissingCombs = new HashMap<>();
        // Every displayed combination ends up in exactly one of the two maps. So the tagged and
        // the kept combinations together always cover all that was displayed before.
        for(MissingCombination comb : newComputedData.getDisplayedMissingCombs().values()){
            if(selectedMissingCombsNames.contains(comb.getName().toString()))
                selectedMissingCombs.put(comb.getName().toString(), comb);
            else
                unSelectedMissingCombs.put(comb.getName().toString(), comb);
        }
        
        //Remove from display missing combinations the not relevant ones
        if(selected){
            newDisplayedMissingCombs.putAll(unSelectedMissingCombs);
            newCombTaggingAction.setTaggedCombinations(selectedMissingCombs);
            newCombTaggingAction.setUserComment(userComment);
        }
        else{
            newDisplayedMissingCombs.putAll(selectedMissingCombs);
            newCombTaggingAction.setTaggedCombinations(unSelectedMissingCombs);
            newCombTaggingAction.setUserComment(userComment);
        }
        // The displayed combinations are replaced, not merged. Tagged ones leave the display and
        // live on only in the tagging action, while hidden combinations are left as they were.
        newComputedData.setDisplayedMissingCombs(newDisplayedMissingCombs);
        
        //Set up new analysis action
        newCombTaggingAction.setComputedData(newComputedData);
        // The action and the data point to each other. Both links have to be set before the chart
        // is built, because the new tab reads its history from the data.
        newComputedData.setAnalysisAction(newCombTaggingAction);
        
        //Prepare updated count of missing vals
        LinkedHashMap<String, Integer> newDisplayedCountOfMissingValues = newComputedData.getDisplayedCountOfMissingVals();
        
        //Take from each attribute the number of records that have missing values in that attribute and are part of one of the selected or unselected combinations
        if(selected){
            for(MissingCombination comb : selectedMissingCombs.values()){ //For each combination
                List<String> combNameAsList = comb.getName(); //Fields of combination
                for(String fieldName : combNameAsList){ //for each field
                    if(newDisplayedCountOfMissingValues.containsKey(fieldName)){ //if that field exists as a key in the count of missing values
                        int oldValue = newDisplayedCountOfMissingValues.get(fieldName); //Remember old value
                        int newValue = oldValue - comb.getRowNumbers().size(); //Calculate new value -- the old one minus the count of rows of the specific combination, as the same rows will have missing values in more than one field (having a missing combination)
                        // replace(key, old, new) only writes when the stored value still equals
                        // oldValue. oldValue was read just above, so the write always happens
                        // here. The count can still go negative if the counts and the combination
                        // rows disagree.
                        newDisplayedCountOfMissingValues.replace(fieldName, oldValue, newValue); //Update the count of missing records for that field
                    }
                }
            }
        }
        else{            
            for(MissingCombination comb : unSelectedMissingCombs.values()){ //For each combination
                List<String> combNameAsList = comb.getName(); //Fields of combination
                for(String fieldName : combNameAsList){ //for each field
                    if(newDisplayedCountOfMissingValues.containsKey(fieldName)){ //if that field exists as a key in the count of missing values
                        int oldValue = newDisplayedCountOfMissingValues.get(fieldName); //Remember old value
                        int newValue = oldValue - comb.getRowNumbers().size(); //Calculate new value -- the old one minus the count of rows of the specific combination, as the same rows will have missing values in more than one field (having a missing combination)
                        newDisplayedCountOfMissingValues.replace(fieldName, oldValue, newValue); //Update the count of missing records for that field
                    }
                }
            }           
        }
        
        //Set up updated count of missing values
        newComputedData.setDisplayedCountOfMissingVals(newDisplayedCountOfMissingValues);
        
        //Set up action details
        StringBuilder actionDetails = new StringBuilder();
        // This counts rows over all tagged combinations. A row belongs to a single combination, so
        // no row is counted twice.
        int taggedRecords = 0;
        if(selected){
            for(MissingCombination comb : selectedMissingCombs.values())
                taggedRecords += comb.getRowNumbers().size();
            actionDetails.append("No. of tagged combinations: ").append(selectedMissingCombs.size()).append(" - No. of tagged records: ").append(taggedRecords);
            // The log line is comma separated. actionDetails is quoted because it holds " - ", and
            // the field order must stay as it is for whatever reads this log.
            MyUtilities.logUserInteraction(MyUtilities.getCurrentDate()               + "," +
                                           MyUtilities.getCurrentTime()               + "," +
                                           MainACE.getSessionID()                     + "," +
                                           "Analysis"                                 + "," +
                                           "Tag"                                      + "," +    
                                           "Selected combinations"                    + "," +
                                           "\""+actionDetails+"\""           + "," +
                                           getVizTab().getTab().getId()               + "," +
                                           getVizTab().getVizType()                   + "," +
                                           getVizTab().getChartHeightText()           + "," +
                                           getVizTab().getChartWidthText()            + "," +
                                           getVizTab().getSortType()                  + "," +
                                           getVizTab().getScaleType());
        }
        else{
            for(MissingCombination comb : unSelectedMissingCombs.values())
                taggedRecords += comb.getRowNumbers().size();
            actionDetails.append("No. of tagged combinations: ").append(unSelectedMissingCombs.size()).append(" - No. of tagged records: ").append(taggedRecords);
            MyUtilities.logUserInteraction(MyUtilities.getCurrentDate()               + "," +
                                           MyUtilities.getCurrentTime()               + "," +
                                           MainACE.getSessionID()                     + "," +
                                           "Analysis"                                 + "," +
                                           "Tag"                                      + "," +    
                                           "Unselected combinations"                  + "," +
                                           "\""+actionDetails+"\""         + "," +
                                           getVizTab().getTab().getId()               + "," +
                                           getVizTab().getVizType()                   + "," +
                                           getVizTab().getChartHeightText()           + "," +
                                           getVizTab().getChartWidthText()            + "," +
                                           getVizTab().getSortType()                  + "," +
                                           getVizTab().getScaleType());
        }
        
        // The selection is cleared before the redraw. Otherwise the old names would still be
        // selected when the new chart is drawn.
        getSelectionModel().clear();
        
        //Re-draw visualization after removing the missing combinations
        newCombTaggingAction.setActionDetails(actionDetails.toString());
        // Constructing the chart object builds and shows the new visualization, so the instance is
        // not kept. The bin count is read from the current tab, which means the cast has to match
        // the viz type checked in the case label.
        switch(getVizTab().getVizType()){
            case "Combination BC":
                newCombTaggingAction.setVizType("Combination BC");
                new CombinationBC(newComputedData, getVizTab().getSortType(), getVizTab().getScaleType());
                break;
            case "Comb. count histogram":
                newCombTaggingAction.setVizType("Comb. count histogram");
                // The cast is only valid because this case is reached only when the tab is a
                // CombinationCountHistogram.
                new CombinationCountHistogram(newComputedData, getVizTab().getSortType(), getVizTab().getScaleType(), ((CombinationCountHistogram)getVizTab()).getNoOfBins());
                break;
            case "Comb. length histogram":
                newCombTaggingAction.setVizType("Comb. length histogram");
                new CombinationLengthHistogram(newComputedData, getVizTab().getSortType(), getVizTab().getScaleType(), ((CombinationLengthHistogram)getVizTab()).getNoOfBins());
                break;
        }        
    }
    
    /**
     * Called from the context menu
     * @param selected - true --> Hide selected combinations, false --> Hide NON selected combinations
     */
    @Override
    public void hideSelectedOrUnselectedCombs(Boolean selected){
        //Create new analysis action (sets also the computed data -- but create a deep copy to avoid affecting the original computed data)
        ComputedData newComputedData = (ComputedData) MyUtilities.deepCloneFBAO(getVizTab().getComputedData());
        
        HashMap<String, MissingCombination> newDisplayedMissingCombs = new HashMap<>(); //Missing combinations that will be displayed 
        // This map belongs to the clone, so adding to it keeps earlier hidden combinations and
        // adds the new ones. That is unlike the displayed map, which is rebuilt from scratch.
        HashMap<String, MissingCombination> newHiddenMissingCombs = newComputedData.getHiddenMissingCombs();
        HideCombinations newCombHidingAction = new HideCombinations(getVizTab().getComputedData().getAnalysisAction().getActionNumber() + 1);
        // The action stores only names and row counts, not the combinations themselves. The
        // combinations are kept in the data's hidden map so they can be unhidden later.
        HashMap<String, Integer> hiddenCombinations = new HashMap<>(); //Hidden missing combs according to the relevant analysis action
                
        //Get selected and not selected combinations
        HashSet<String> selectedMissingCombsNames  = getSelectionModel().getSelectedNodesNames(getVizTab());
        HashMap<String, MissingCombination> selectedCombs   = new HashMap<>();
        HashMap<String, MissingCombination> notSelectedCombs = new HashMap<>();
        for(MissingCombination comb : newComputedData.getDisplayedMissingCombs().values()){
            if(selectedMissingCombsNames.contains(comb.getName().toString()))
                selectedCombs.put(comb.getName().toString(), comb);
            else
                notSelectedCombs.put(comb.getName().toString(), comb);
        }
        
        //Remove from display missing combinations the not relevant ones
        if(selected){
            newDisplayedMissingCombs.putAll(notSelectedCombs);
            // Hiding moves the combinations into the hidden map, while tagging drops them from the
            // data and keeps them only in the action.
            newHiddenMissingCombs.putAll(selectedCombs);
            selectedCombs.forEach((k,v)->{hiddenCombinations.put(k, v.getRowNumbers().size());});
        }
        else{
            newDisplayedMissingCombs.putAll(selectedCombs);
            newHiddenMissingCombs.putAll(notSelectedCombs);
            notSelectedCombs.forEach((k,v)->{hiddenCombinations.put(k, v.getRowNumbers().size());});       
        }
        // The hidden map holds only this action's hidden combinations, with their row counts.
        newCombHidingAction.setHiddenCombinations(hiddenCombinations);
        
        newComputedData.setDisplayedMissingCombs(newDisplayedMissingCombs);
        newComputedData.setHiddenMissingCombs(newHiddenMissingCombs);
        
        //Set up new analysis action
        newCombHidingAction.setComputedData(newComputedData);
        newComputedData.setAnalysisAction(newCombHidingAction);
        
        //Prepare updated count of missing vals
        LinkedHashMap<String, Integer> newDisplayedCountOfMissingValues = newComputedData.getDisplayedCountOfMissingVals();
        
        //Take from each attribute the number of records that have missing values in that attribute and are part of one of the hidden combinations
        for(MissingCombination comb : (selected ? selectedCombs : notSelectedCombs).values()){ //For each combination
            List<String> combNameAsList = comb.getName(); //Fields of combination
            for(String fieldName : combNameAsList){ //for each field
                if(newDisplayedCountOfMissingValues.containsKey(fieldName)){ //if that field exists as a key in the count of missing values
                    int oldValue = newDisplayedCountOfMissingValues.get(fieldName); //Remember old value
                    int newValue = oldValue - comb.getRowNumbers().size(); //Calculate new value -- the old one minus the count of rows of the specific combination, as the same rows will have missing values in more than one field (having a missing combination)
                    newDisplayedCountOfMissingValues.replace(fieldName, oldValue, newValue); //Update the count of missing records for that field
                }
            }
        }
        
        //Set up updated count of missing values
        newComputedData.setDisplayedCountOfMissingVals(newDisplayedCountOfMissingValues);
                        
        //Set up action details
        StringBuilder actionDetails = new StringBuilder();
        int hiddenRecords = 0;
        if(selected){
            for(MissingCombination comb : selectedCombs.values())
                hiddenRecords += comb.getRowNumbers().size();
            actionDetails.append("No. of hidden combinations: ").append(selectedCombs.size()).append(" - No. of hidden records: ").append(hiddenRecords);
            MyUtilities.logUserInteraction(MyUtilities.getCurrentDate()               + "," +
                                           MyUtilities.getCurrentTime()               + "," +
                                           MainACE.getSessionID()                     + "," +
                                           "Analysis"                                 + "," +
                                           "Hide"                                     + "," + 
                                           "Selected combinations"                    + "," +
                                           "\""+actionDetails+"\""           + "," +
                                           getVizTab().getTab().getId()               + "," +
                                           getVizTab().getVizType()                   + "," +
                                           getVizTab().getChartHeightText()           + "," +
                                           getVizTab().getChartWidthText()            + "," +
                                           getVizTab().getSortType()                  + "," +
                                           getVizTab().getScaleType());
        }
        else{
            for(MissingCombination comb : notSelectedCombs.values())
                hiddenRecords += comb.getRowNumbers().size();
            actionDetails.append("No. of hidden combinations: ").append(notSelectedCombs.size()).append(" - No. of hidden records: ").append(hiddenRecords);
            MyUtilities.logUserInteraction(MyUtilities.getCurrentDate()                   + "," +
                                           MyUtilities.getCurrentTime()                   + "," +
                                           MainACE.getSessionID()                         + "," +
                                           "Analysis"                                     + "," +
                                           "Hide"                                         + "," + 
                                           "Unselected combinations"                      + "," +
                                           "\""+actionDetails+"\""     + "," +
                                           getVizTab().getTab().getId()                   + "," +
                                           getVizTab().getVizType()                       + "," +
                                           getVizTab().getChartHeightText()               + "," +
                                           getVizTab().getChartWidthText()                + "," +
                                           getVizTab().getSortType()                      + "," +
                                           getVizTab().getScaleType());
        }
        
        //We have finished the hiding -- clear current selection
        getSelectionModel().clear();
        
        //Re-draw visualization after removing the missing combinations
        newCombHidingAction.setActionDetails(actionDetails.toString());
        switch(getVizTab().getVizType()){
            case "Combination BC":
                newCombHidingAction.setVizType("Combination BC");
                new CombinationBC(newComputedData, getVizTab().getSortType(), getVizTab().getScaleType());
                break;
            case "Comb. count histogram":
                newCombHidingAction.setVizType("Comb. count histogram");
                new CombinationCountHistogram(newComputedData, getVizTab().getSortType(), getVizTab().getScaleType(), ((CombinationCountHistogram)getVizTab()).getNoOfBins());
                break;
            case "Comb. length histogram":
                newCombHidingAction.setVizType("Comb. length histogram");
                new CombinationLengthHistogram(newComputedData, getVizTab().getSortType(), getVizTab().getScaleType(), ((CombinationLengthHistogram)getVizTab()).getNoOfBins());
                break;
        }       
    }
    
    /**
     * Unhides, within the same tab, currently hidden combinations
     * @param bins - Number of bins when histograms are used
     */
    @Override
    public void unhideCombinations(int bins){     
        // The unhiding is done by the tab itself, which owns the hidden combinations. This class
        // only passes the bin count through.
        getVizTab().unhideCombinations(bins);        
    }  
    
    /**
     * Called from the context menu
     * Prepares data and calls the visualization for Entropy based classification of the selected combinations
     */
    private void classifyCombinationsEntropy(){
        classifyCombinationsEntropy(null,null,null);
    }
    
    /**
     * Prepares data and calls the visualization for Entropy based classification of the selected combinations, possibly with a selected field beforehand
     * @param field - Selected field to order the combinations by -- set to null to have default order
     * @param parameters - Map with the preference values from re-running -- set to null for first run
     * @param combinationNameRemap - If one or more categories of the field are re-mapped to other categories -- set to null to have no re-mapping
     */
    @Override
    public void classifyCombinationsEntropy(String field, HashMap<String, String> parameters, HashMap<String, String> combinationNameRemap){
        //Create new analysis action (sets also the computed data -- but create a deep copy to avoid affecting the original computed data)
        ComputedData newComputedData = (ComputedData) MyUtilities.deepCloneFBAO(getVizTab().getComputedData());
        
        //Get selected combinations names
        List<MissingCombination> selectedCombs = new ArrayList<>();
        HashSet<String> selectedCombsNames = getSelectionModel().getSelectedNodesNames(getVizTab());
        
        //Get copy of selected combinations
        int noOfSelectedRecords = 0;
        // The combinations are read from the current tab's displayed set, each one deep cloned.
        // The new visualization can then change them without touching the source tab. If nothing
        // is selected, the list is empty.
        for(MissingCombination comb : getVizTab().getComputedData().getDisplayedMissingCombs().values()){
            if(selectedCombsNames.contains(comb.getName().toString()))
                selectedCombs.add((MissingCombination) MyUtilities.deepCloneFBAO(comb));               
        }
        for(MissingCombination comb : selectedCombs)
            noOfSelectedRecords += comb.getRowNumbers().size();
        
        //Set up new analysis action that simply has a new computed data
        VizCreation newVizCreationAction = new VizCreation(MainACE.getFxmlController().getTabPane().getTabs().size()+1);
        newVizCreationAction.setVizType("Entropy");
        
        //Set up action details
        newVizCreationAction.setActionDetails("No. of selected combinations: " + selectedCombs.size() + " - No. of selected records: " + noOfSelectedRecords);
        // new ArrayList is a raw copy of the selected names. It is a snapshot, so later changes to
        // the selection do not change the stored parameters.
        newVizCreationAction.addParameters("Selection", new ArrayList(selectedCombsNames));
        newVizCreationAction.addParameters("Field", field);
        // The source tab's index is stored as a string, so the new tab can be linked back to the
        // tab it came from.
        newVizCreationAction.addParameters("origin_tab", getVizTab().getIndexPosition()+"");
        
        //Set up new computed data
        newVizCreationAction.setComputedData(newComputedData);
        
        //In case of merged categories, put them to the action
        if(combinationNameRemap!=null){
            // The VizCreation is wrapped, so the action becomes a MergeCategories while keeping
            // the details already set. It is reassigned before setAnalysisAction so that the
            // wrapped action is the one recorded.
            newVizCreationAction = new MergeCategories(newVizCreationAction);
            newComputedData.setMergedCategories(field, combinationNameRemap);
            ((MergeCategories) newVizCreationAction).setMergedCategories(combinationNameRemap);
        }
        
        //Set up analysis action
        newComputedData.setAnalysisAction(newVizCreationAction);                
        
        //Draw visualization for the selected combinations
        new CombinationEntropy(newComputedData, selectedCombs, field != null && !field.isEmpty() ?  field : null, VisualizationTab.SortType.COUNT_ORDER, "barChart", parameters);
    }
    
    /**
     * Called from the context menu
     * Prepares data and calls the visualization for information gain ratio based analysis of the selected combinations
     */
    private void classifyCombinationsInfoGain(){
        classifyCombinationsInfoGain(null);
    }
    
    /**
     * Prepares data and calls the visualization for information gain ratio based analysis of the selected combinations
     * @param fields - previously selected fields for the visualization - set to null for a first run
     */
    @Override
    public void classifyCombinationsInfoGain(List<String> fields){
        //Create new analysis action (sets also the computed data -- but create a deep copy to avoid affecting the original computed data)
        ComputedData newComputedData = (ComputedData) MyUtilities.deepCloneFBAO(getVizTab().getComputedData());
        
        //Get selected combinations names
        List<MissingCombination> selectedCombs    = new ArrayList<>();
        HashSet<String> selectedCombsNames = getSelectionModel().getSelectedNodesNames(getVizTab());
        
        //Get copy of selected combinations
        int noOfSelectedRecords = 0;
        for(MissingCombination comb : getVizTab().getComputedData().getDisplayedMissingCombs().values()){
            if(selectedCombsNames.contains(comb.getName().toString()))
                selectedCombs.add((MissingCombination) MyUtilities.deepCloneFBAO(comb));               
        }
        for(MissingCombination comb : selectedCombs)
            noOfSelectedRecords += comb.getRowNumbers().size();
        
        //Set up new analysis action that simply has a new computed data
        VizCreation newVizCreationAction = new VizCreation(MainACE.getFxmlController().getTabPane().getTabs().size()+1);
        newVizCreationAction.setVizType("Information gain ratio");
        
        //Set up action details
        newVizCreationAction.setActionDetails("No. of selected combinations: " + selectedCombs.size() + " - No. of selected records: " + noOfSelectedRecords);
        newVizCreationAction.addParameters("Selection", new ArrayList(selectedCombsNames));
        // Fields may be null on a first run, and null is stored as is.
        newVizCreationAction.addParameters("Fields",   fields);
        newVizCreationAction.addParameters("origin_tab", getVizTab().getIndexPosition()+"");
        
        //Set up new computed data
        newVizCreationAction.setComputedData(newComputedData);
        
        //Set up analysis action
        newComputedData.setAnalysisAction(newVizCreationAction);                
        
        //Draw visualization for the selected combinations
        new CombinationInfoGainRatio(newComputedData, selectedCombs, fields, VisualizationTab.SortType.INFO_GAIN_ORDER);        
    }
}
