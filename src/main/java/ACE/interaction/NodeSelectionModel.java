package ACE.interaction;

import ACE.data.LengthHistogramExtraData;
import ACE.visualization.CombinationBC;
import ACE.visualization.CombinationCountHistogram;
import ACE.visualization.CombinationLengthHistogram;
import ACE.visualization.ValueBC;
import ACE.visualization.ValueHistogram;
import ACE.visualization.VisualizationTab;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.scene.Node;
import javafx.scene.chart.XYChart;

/**
 * Keeps track of selected nodes.
 *
 */
public class NodeSelectionModel {
    
    //list of selected nodes
    private Set<Node> selection = new HashSet<>();    
    //is fired when the selection has changed    
    private BooleanProperty selectionChanged = new SimpleBooleanProperty();
    
    /**
     * True while a selection change is being signalled; listeners observe the property below.
     */
    public boolean isSelectionChanged() {
        return selectionChanged.get();
    }
    
    public BooleanProperty selectionChangedProperty() {
        return selectionChanged;
    }
    
    /**
     * Sets whether the selection has changed.
     *
     * @param selectionChanged the new value of the property
     */
    void setSelectionChanged(boolean selectionChanged) {
        this.selectionChanged.set(selectionChanged);
    }

    /**
     * Highlights the node if it isn't highlighted yet and adds it to the selection.
     * A node without visible height is resized to a height of one.
     *
     * @param node the node to select
     */    
    public void add(Node node) {
        // The style class is added only once, so repeated adds leave the node with a single
        // highlight class.
        if (!node.getStyleClass().contains("highlightNode")) {
            node.getStyleClass().add("highlightNode");
        }
        
        // A node with zero or infinite height is given a height of one so a highlighted bar stays
        // visible and clickable.
        if (node.getLayoutBounds().getHeight() == 0
                || Double.isInfinite(node.getLayoutBounds().getHeight())) {
           node.resize(node.getBoundsInParent().getWidth(), 1);
        }
        
        selection.add(node);
    }
    
    /**
     * Method to select/unselect a single node.
     *
     * @param node to select or unselect.
     */
    public void invertSelection(Node node) {
        if (contains(node)) {
            remove(node);
        } else {
            add(node);
        }
    }
    
    /**
     * Check if a node is selected.
     *
     * @param node to check for.
     * @return true of it is selected.
     */
    public boolean contains(Node node) {
        return selection.contains(node);
    }
    
    /**
     * Remove the node from the selection.
     *
     * @param node the node to deselect
     */    
    public void remove(Node node) {
        // Removing the style class clears the highlight even if the node was not in the set.
        node.getStyleClass().remove("highlightNode");//remove the highlightnode style class
        selection.remove(node);
    }
    
    /**
     * Removes all from the selection.
     */
    public void clear() {
        // Each node is removed through remove so its highlight class is also cleared; iterating
        // and removing from the set directly would throw a concurrent modification error.
        while (!selection.isEmpty()) {
            remove(selection.iterator().next());
        }
    }
    
    /**
     * The size of the selection.
     *
     * @return the number of nodes in the selection.
     */
    public int size() {
        return selection.size();
    }
    
    /**
     * Get the selected nodes.
     *
     * @return the selected nodes.
     */    
    private List<Node> getSelectedNodes() {
        // Returns a copy, so callers can index it without affecting the selection. HashSet order
        // is not stable across changes.
        return new ArrayList<>(selection);
    }
    
    /**
     * Get the names of the selected nodes from the value, histogram or bar graph.
     *
     * @return a set with all the names of the selected nodes
     */
    public HashSet<String> getSelectedNodesNames(VisualizationTab vizTab) {

        //check what kind of visualization we are dealing with and process nodes accordingly
        if(vizTab instanceof ValueBC){
            return getSelectedNodesNamesBar();
        }else if(vizTab instanceof ValueHistogram){
            return getSelectedNodesNamesHistogram();
        }else if(vizTab instanceof CombinationCountHistogram){
            return getSelectedNodesNamesHistogram();
        }else if(vizTab instanceof CombinationLengthHistogram){
            // In missing-or-present mode the length histogram's extra value is a plain name list,
            // as in other histograms.
            if (vizTab.getComputedData().isMissingOrPresentDataMode()) {
                return getSelectedNodesNamesHistogram();
            } else {                
                return getSelectedNodesNamesLengthHistogram();
            }
        } else if(vizTab instanceof CombinationBC){
            return getSelectedNodesNamesBar();
        }
        
        // Any other tab type yields an empty set.
        return new HashSet<>();
    }    
    
    /**
     * Method used for the histogram graphs.
     *
     * @return a hashset with the node names
     */
    public HashSet<String> getSelectedNodesNamesHistogram() {
        XYChart.Data<String, Number> dataItem;//used for Histogram graph
        HashSet<String> nodesNames = new HashSet<>();
        
        //go through every selected node
        for (int i = 0; i < selection.size(); i++) {
            // Each selected node's user data must be an XYChart.Data whose extra value is a list
            // of combination names; otherwise the cast fails.
            dataItem = (XYChart.Data<String, Number>) getSelectedNodes().get(i).getUserData();//get the XYChart.Data for the selected node
            nodesNames.addAll((List<String>) dataItem.getExtraValue());//add the extra values to the hashset
        }
        return nodesNames;
    }
    
    /**
     * Method used for the length histogram graph.
     *
     * @return a hashset with the node names
     */
    HashSet<String> getSelectedNodesNamesLengthHistogram() {
        XYChart.Data<String, Number> dataItem;//used for Histogram graph
        HashSet<String> nodesNames = new HashSet<>();
        
        //go through every selected node
        for (int i = 0; i < selection.size(); i++) {
            dataItem = (XYChart.Data<String, Number>) getSelectedNodes().get(i).getUserData();//get the XYChart.Data for the selected node
            
            // Length histogram bars may carry either a LengthHistogramExtraData or a plain name
            // list, so both are accepted.
            if (dataItem.getExtraValue() instanceof LengthHistogramExtraData) {//if the extra value is a LengthHistogramExtraData
                nodesNames.addAll(((LengthHistogramExtraData) dataItem.getExtraValue()).getCombNames());//get the string list of combination names from the length extra data
            } else {//otherwise it is a list of combination names
                nodesNames.addAll((List<String>) dataItem.getExtraValue());//add the extra values to the hashset
            }            
        }       
        return nodesNames;
    }

    /**
     * Method used for the bar charts.
     *
     * @return a hashset with the node names
     */
    public HashSet<String> getSelectedNodesNamesBar() {
        XYChart.Data<String, Number> dataItem;
        HashSet<String> nodesNames = new HashSet<>();
        
        //go through every selected node
        for (int i = 0; i < selection.size(); i++) {
            dataItem = (XYChart.Data<String, Number>) getSelectedNodes().get(i).getUserData();//get the XYChart.Data for the selected node
            // For bar charts the bar's category on the x axis is its name.
            nodesNames.add(dataItem.getXValue());//add name of the bar to the hashset            
        }
        return nodesNames;
    }
    
    /**
     * Method used for the heat map graphs.
     *
     * @return a hashset with the node names
     */
    public HashSet<String> getSelectedNodesNamesHeat() {
        XYChart.Data<String, String> dataItem; //used for Heat Map
        HashSet<String> nodesNames = new HashSet<>();
        
        //go through every selected node
        for (int i = 0; i < selection.size(); i++) {
           dataItem = (XYChart.Data<String, String>) getSelectedNodes().get(i).getUserData();//get the XYChart.Data for the selected node
           // Heatmap cells carry the combination name as their y value, the same string form used
           // to match combinations when tagging or hiding.
           nodesNames.add(dataItem.getYValue());//add the y value name of the cell to the hashset           
        }
        return nodesNames;
    }
    
}
