/*
 * Removes fields from a bar chart, using a context menu to remove either the selected or the
 * unselected fields, plus a graph-data export on bar chart tabs. A removal first gets a user
 * comment, then works on a deep clone of the tab's computed data. It moves the affected fields'
 * missing-value counts from displayed to removed and strips those fields from every displayed and
 * hidden missing combination. Combinations that end up with the same fields are merged, the
 * records with missing values are recounted, and the step is stored as a new analysis action.
 * Finally the step is logged and a new chart of the same kind is drawn from the clone.
 */
package ACE.interaction;

import ACE.MainACE;
import ACE.MyUtilities;
import ACE.data.ComputedData;
import ACE.data.MissingCombination;
import ACE.data.RemoveFields;
import ACE.visualization.BarChartTab;
import ACE.visualization.FieldInteractions;
import ACE.visualization.ValueBC;
import ACE.visualization.ValueHistogram;
import ACE.visualization.VisualizationTab;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;

public class NodeSelectionBarChartFields extends NodeSelectionBarChart implements FieldInteractions {
	
	public NodeSelectionBarChartFields(VisualizationTab vizTab) {
		super(vizTab);
		// The menu is built once per selection object, so its handlers always act on the tab
		// passed to this constructor.
		addContextMenu();
	}
	
	private void addContextMenu() {
		//initial insertion
		MenuItem removeSelected = new MenuItem("Remove selected");
		MenuItem removeNotSelected = new MenuItem("Remove unselected");
		// Created every time but only shown and wired when the tab is a bar chart tab.
		MenuItem saveGraph = new MenuItem("Save Graph Data");
		getContextMenu().getItems().addAll(removeSelected, removeNotSelected);
		
		removeSelected.setOnAction(e -> {
			removeFields(true);			
		});
		
		removeNotSelected.setOnAction(e -> {
			removeFields(false);	
		});
		
		if (getVizTab() instanceof BarChartTab) {			
			getContextMenu().getItems().addAll(new SeparatorMenuItem(), saveGraph);
			saveGraph.setOnAction(e -> {
				((BarChartTab) getVizTab()).writeChartDataToCSV();
			});
		}
		
	}
	
	private void removeFields(boolean selectedFields) {
		// A null comment makes the overload ask the user for one.
		removeFields(selectedFields , null);		
	}
	
	@Override
	public void removeFields(boolean selectedFields, String userComment) {		

		/*
		 * 
		 * USER COMMENT & DEEP CLONES
		 * 
		 */
		if (userComment==null) {
			// Cancelling the dialog returns before any data is cloned, so nothing changes.
			Optional<String> result = MyUtilities.userCommentDialog();
			if(result.isPresent()) {
				userComment = result.get();
			} else {
				return;
			}
		}		
		
		// All edits below go to this clone, while the removed-field counts built later are read
		// from the tab's own data.
		ComputedData newComputedData = (ComputedData)MyUtilities.deepCloneFBAO(getVizTab().getComputedData());            
			
		//objects that will be added to the new fields
		LinkedHashMap<String, Integer> newDisplayedCountOfMissingValues = new LinkedHashMap<>();
		// Starts from the counts already removed, so removals add up over successive actions
		// instead of replacing earlier ones.
		LinkedHashMap<String, Integer> newRemovedCountOfMissingVals = newComputedData.getRemovedCountOfMissingVals();
		HashMap<String, MissingCombination> newDisplayedMissingCombs;
		HashMap<String, MissingCombination> newHiddenMissingCombs;
		int newRecordsWithMissingValues;
		
		// Numbered one past the action that produced the current data.
		RemoveFields newFieldRemoval = new RemoveFields(getVizTab().getComputedData().getAnalysisAction().getActionNumber() + 1);
		HashSet<String> selectedFieldsNames = null;
		// Filled only when unselected fields are removed, and it is then the set that gets
		// stripped from combinations.
		HashSet<String> notSelectedFieldsNames = new HashSet<>();
		StringBuilder actionDetails;
		
		/*
		 * 
		 * DISPLAYED COUNT OF VALS
		 * 
		 */
		
		selectedFieldsNames = getSelectionModel().getSelectedNodesNames(getVizTab());
		
		//fill up the count of missing vals
		for (Object o: newComputedData.getDisplayedCountOfMissingVals().entrySet()) {
			Map.Entry pair = (Map.Entry)o;				
					
			if (selectedFields) {	//remove selected attributes
				if (selectedFieldsNames.contains(pair.getKey())) {
					// For example, with fields A and B shown and A selected, A's count moves here
					// and B's count stays displayed.
					newRemovedCountOfMissingVals.put(pair.getKey().toString(), (int)pair.getValue()); 
				} else {
					newDisplayedCountOfMissingValues.put(pair.getKey().toString(), (int)pair.getValue());
				}
			} else { //remove not selected attributes
				if (selectedFieldsNames.contains(pair.getKey())) {
					newDisplayedCountOfMissingValues.put(pair.getKey().toString(), (int)pair.getValue());
				} else {
					// Only fields that were actually displayed can end up here.
					notSelectedFieldsNames.add(pair.getKey().toString());
					newRemovedCountOfMissingVals.put(pair.getKey().toString(), (int)pair.getValue()); 
				}				
			}				
		}
		newComputedData.setDisplayedCountOfMissingVals(newDisplayedCountOfMissingValues);
		newComputedData.setRemovedCountOfMissingVals(newRemovedCountOfMissingVals);
		
		/*  
		 * 
		 * DISPLAYED/HIDDEN MISSING COMBINATIONS//HEATMAP SPECIFIC
		 * 
		 * Iterate through all combinations and remove applicable fields from their names;
		 * construct new HashMap with the pattern as key and missing comb. as values.
		 * 
		 */
	
		newDisplayedMissingCombs = new HashMap<>();
		newHiddenMissingCombs = new HashMap<>();
		
		for (MissingCombination comb : newComputedData.getDisplayedMissingCombs().values()) { 
			// Remove the given column name	from the list of its fields
			if (selectedFields) {
				for (String column : selectedFieldsNames) {
					// Edits the cloned combination's field list in place, so the same object can
					// be reused as the merged entry below.
					comb.getName().remove(column);			
				}
				
			} else {
				for (String column : notSelectedFieldsNames) {
					comb.getName().remove(column);	
				}
			}

			// A combination whose fields were all removed is dropped, so its rows no longer count
			// as having missing values.
			if (comb.getName().size() > 0) { //pattern is valid
				// Keys are the list's string form, so for example [A,B] and [A,C] with B and C
				// removed both become [A], and the second one's rows are added to the first.
				if (newDisplayedMissingCombs.containsKey(comb.getName().toString())) { // Add the rows of this comb to the map		
					newDisplayedMissingCombs.get(comb.getName().toString()).getRowNumbers().addAll(comb.getRowNumbers());
				} else {
					newDisplayedMissingCombs.put(comb.getName().toString(), comb);
				}
			}
		}
		
		// Hidden combinations are stripped in the same way but kept only in missing-or-present
		// mode, so in any other mode the hidden map ends empty.
		for ( MissingCombination comb :  newComputedData.getHiddenMissingCombs().values()) {
					
			if (selectedFields) {
				for (String column : selectedFieldsNames) {
					comb.getName().remove(column);			
				}					
			} else {
				for (String column : notSelectedFieldsNames) {
					comb.getName().remove(column);			
				}	
			}
			
			//clear selection
			getSelectionModel().clear();
			//filter data for the visualisation selected
			
			if (getVizTab().getComputedData().isMissingOrPresentDataMode()) { //add valid comb
				// An empty list is dropped here too, matching the displayed case.
				if (comb.getName().size() > 0) { 
					if (newHiddenMissingCombs.containsKey(comb.getName().toString())) {	// Add the rows of this comb to the map
						newHiddenMissingCombs.get(comb.getName().toString()).getRowNumbers().addAll(comb.getRowNumbers());
					} else {
						newHiddenMissingCombs.put(comb.getName().toString(), comb);
					}
				}
			}

		}
		
		newComputedData.setDisplayedMissingCombs(newDisplayedMissingCombs);
		newComputedData.setHiddenMissingCombs(newHiddenMissingCombs);	
		
		/*
		 * 
		 * NUMBER OF RECORDS WITH MISSING VALUES - sum of all records with missing vals in both diplayed and hidden maps
		 * 
		 */
		
		newRecordsWithMissingValues = 0;
		
		// Sums the row counts of both maps, e.g. displayed combinations with 3 and 2 rows plus a
		// hidden one with 1 give 6.
		for(MissingCombination comb : newDisplayedMissingCombs.values()) {
			newRecordsWithMissingValues += comb.getRowNumbers().size();			
		}
		
		for(MissingCombination comb : newHiddenMissingCombs.values()) {
			newRecordsWithMissingValues += comb.getRowNumbers().size();			
		}
		
		newComputedData.setCurrentRecordsWithMissingData(newRecordsWithMissingValues);
		
		/*
		 * 
		 * SET the COMPUTED DATA and ANALYSIS ACTION
		 * 
		 */
		
		newFieldRemoval.setUserComment(userComment);
		// Maps each removed field to its count before removal.
		HashMap<String, Integer> removedFields = new HashMap<>();
		
		if(selectedFields) {
			selectedFieldsNames.forEach(f -> {
				// This reads the tab's original data, not the clone whose displayed map no longer
				// holds these fields.
				removedFields.put(f, getVizTab().getComputedData().getDisplayedCountOfMissingVals().get(f));
			});
		} else {
			notSelectedFieldsNames.forEach(f -> {
				removedFields.put(f, getVizTab().getComputedData().getDisplayedCountOfMissingVals().get(f));
			});
		}
		
		newFieldRemoval.setRemovedFields(removedFields);			
		
		newFieldRemoval.setComputedData(newComputedData);
		newComputedData.setAnalysisAction(newFieldRemoval);
		
		
		/*
		 * 
		 * LOG USER INTERACTION & draw NEW visualization
		 * 
		 */
		
		actionDetails = new StringBuilder();
		
		if (selectedFields) {
			actionDetails.append("Removed fields: ").append(selectedFieldsNames.toString());
			
			// One comma-separated log record; the field list is quoted because its string form
			// contains commas, and the user comment goes last.
			MyUtilities.logUserInteraction(
					MyUtilities.getCurrentDate() + "," + 
					MyUtilities.getCurrentTime() + "," + 
					MainACE.getSessionID() + "," + 
					"Analysis,Remove,Selected,"
					+ "\"" + actionDetails + "\"" + "," + 
					getVizTab().getTab().getId() + "," +
					getVizTab().getVizType() + "," +
					getVizTab().getChartHeightText() + "," + 
					getVizTab().getChartWidthText() + "," + 
					getVizTab().getSortType() + "," + 
					getVizTab().getScaleType() + "," +
					userComment);
		} else {
			actionDetails.append("Removed fields: ").append(notSelectedFieldsNames.toString());
			MyUtilities.logUserInteraction(MyUtilities.getCurrentDate() + "," + 
					MyUtilities.getCurrentTime() + "," + 
					MainACE.getSessionID() + "," + 
					"Analysis,Remove,Unselected," + 
					"\"" + actionDetails + "\"" + "," +  
					getVizTab().getTab().getId() + "," +
					getVizTab().getVizType() + "," + 
					getVizTab().getChartHeightText() + "," +
					getVizTab().getChartWidthText() + "," +  
					getVizTab().getSortType() + "," + 
					getVizTab().getScaleType() + "," +
					userComment);
		}
		
		// Selection is cleared again after logging, since it was only used to pick the fields.
		getSelectionModel().clear();	
		newFieldRemoval.setActionDetails(actionDetails.toString());
		
		// Only value bar charts and value histograms are redrawn from the clone; other tab types
		// get no new chart here.
		if(getVizTab() instanceof ValueBC) {
			newFieldRemoval.setVizType("Value BC");
			// new BC rendering
			new ValueBC(newComputedData, 
					getVizTab().getSortType(), 
					getVizTab().getScaleType()
					);
			} else if (getVizTab() instanceof ValueHistogram) {
				newFieldRemoval.setVizType("Value count histogram");
				// Passes the current bin count so the new histogram keeps the same binning.
				new ValueHistogram(newComputedData, 
						getVizTab().getSortType(), 
						getVizTab().getScaleType(),
						((ValueHistogram)getVizTab()).getNoOfBins()
						);
			}
		
	} //end method removeFields

}
