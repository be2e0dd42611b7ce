package ACE.data;

import ACE.MainACE;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntOpenHashSet;

import java.io.Serializable;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLSyntaxErrorException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import javafx.concurrent.Task;

import uk.ralvinex.lida.frequentpatterns.fpgrowth.AlgoFPGrowth;
import uk.ralvinex.lida.frequentpatterns.fpgrowth.FrequentPatternAlgorithm;
import uk.ralvinex.lida.frequentpatterns.fpgrowth.Itemset;
import uk.ralvinex.lida.frequentpatterns.fpgrowth.Itemsets;

public class ComputedData implements Serializable {
	
	//TODO Move StatsPane's data here
	
	public enum ApplicationMode {SET_VISUALIZATION, MISSING_DATA, PRESENT_DATA}
	private ApplicationMode applicationMode = ApplicationMode.MISSING_DATA;
	private static int totalFields;
	private static int totalRecords;
	private int initialRecordsWithMissingData;
	private LinkedHashMap<String, Integer> originalCountOfMissingVals = new LinkedHashMap<>();
	private List<String> categoricalFields = new ArrayList<>();
	private LinkedHashMap<String, Integer> removedCountOfMissingVals = new LinkedHashMap<>(); // The removed fields (or sets) with their counts, not row numbers
	private LinkedHashMap<String, Integer> displayedCountOfMissingVals = new LinkedHashMap<>();
	private HashMap<String, MissingCombination> displayedMissingCombs = new HashMap<>();
	private HashMap<String, Itemset> displayedFrequentItemSets = new HashMap<>();
	private HashMap<Integer, String> indexMap = new HashMap<>();
	private Class<? extends FrequentPatternAlgorithm> fpAlgorithmClass = null;
	private double support = Double.NaN;
	private HashMap<String, MissingCombination> hiddenMissingCombs = new HashMap<>(); // We should add deleted combinations all along the 3 steps to this data structure
	private HashMap<String, HashMap<String, String>> mergedCategories = new HashMap<>();
	private int currentRecordsWithMissingData;
	private AnalysisAction analysisAction; ///TODO Split this into 2 classes
	private SelectFields selectFieldsAnalysisAction = null;
	//TODO Add selectPairs to support analysis (Numeric/Categorical PCPs or Scatter plots, Bar Charts)
	// On adding such a class, change isMissingOrPresentDataMode and isSetVisualizationMode methods

	/** 
	 * @return the totalFields
	 */
	public static int getTotalFields() {
		return totalFields;
	}

	/** 
	 * @return the totalRecords
	 */
	public static int getTotalRecords() {
		return totalRecords;
	}

	/**
	 * @param totalFields the totalFields to set
	 */
	public static void setTotalFields(int totalFields) {
		ComputedData.totalFields = totalFields;
	}

	/**
	 * @param totalRecords the totalRecords to set
	 */
	public static void setTotalRecords(int totalRecords) {
		ComputedData.totalRecords = totalRecords;
	}

	/** 
	 * @return the categoricalFields
	 */
	public List<String> getCategoricalFields() {
		return categoricalFields;
	}

	/**
	 * @param categoricalFields the categoricalFields to set
	 */
	public void setCategoricalFields(List<String> categoricalFields) {
		this.categoricalFields = categoricalFields;
	}

	/** A representation of the table and tools presented to the user */
	/** 
	 * @return the applicationMode
	 */
	public ApplicationMode getApplicationMode() {
		return applicationMode;
	}

	/**
	 * @return true if applicationMode is MISSING_DATA or PRESENT_DATA, otherwise true if there are
	 * no categorical fields and no field selection analysis
	 * See {@link #getApplicationMode()}
	 */
	public boolean isMissingOrPresentDataMode() {
		// Any mode other than SET_VISUALIZATION also counts here when there are no categorical
		// fields and no field selection.
		if(getApplicationMode() != null && (getApplicationMode().equals(ApplicationMode.MISSING_DATA) || getApplicationMode().equals(ApplicationMode.PRESENT_DATA)))
			return true;
		else if(categoricalFields.isEmpty() && getSelectFieldsAnalysisAction() == null) // TODO Change this once we support analysis on Present data
			return true;
		else
			return false;
	}
	
	/**
	 * @return true if applicationMode is SET_VISUALIZATION, otherwise true if there are
	 * categorical fields and a field selection analysis
	 * See {@link #getApplicationMode()}
	 */
	public boolean isSetVisualizationMode() {
		if(getApplicationMode() != null && getApplicationMode().equals(ApplicationMode.SET_VISUALIZATION))
			return true;
		else if(!categoricalFields.isEmpty() && getSelectFieldsAnalysisAction() != null) // TODO add ScatterPlot, etc for other types of analysis
			return true;
		else
			return false;
	}
	
	/** 
	 * 
	 * @return true if applicationMode is MissingData
	 */
	public boolean isMissingDataMode() {
		// Throws if the mode has been set to null.
		return applicationMode.equals(ApplicationMode.MISSING_DATA);
	}

	/**
	 * @return the initialRecordsWithMissingData
	 */
	public int getInitialRecordsWithMissingData() {
		return initialRecordsWithMissingData;
	}

	/**
	 * @param recordsWithMissingData the recordsWithMissingData to set
	 */
	public void setInitialRecordsWithMissingData(int recordsWithMissingData) {
		this.initialRecordsWithMissingData = recordsWithMissingData;
	}

	/**
	 * @return the currentRecordsWithMissingData
	 */
	public int getCurrentRecordsWithMissingData() {
		return currentRecordsWithMissingData;
	}

	/**
	 * @param currentRecordsWithMissingData the currentRecordsWithMissingData to set
	 */
	public void setCurrentRecordsWithMissingData(int currentRecordsWithMissingData) {
		this.currentRecordsWithMissingData = currentRecordsWithMissingData;
	}

	/**
	 * @return the originalCountOfMissingVals
	 */
	public LinkedHashMap<String, Integer> getOriginalCountOfMissingVals() {
		return originalCountOfMissingVals;
	}	

	/**
	 * @return the removedCountOfMissingVals
	 */
	public LinkedHashMap<String, Integer> getRemovedCountOfMissingVals() {
		return removedCountOfMissingVals;
	}

	/**
	 * @param removedCountOfMissingVals the removedCountOfMissingVals to set
	 */
	public void setRemovedCountOfMissingVals(
			LinkedHashMap<String, Integer> removedCountOfMissingVals) {
		this.removedCountOfMissingVals = removedCountOfMissingVals;
	}

	/**
	 * @return the displayedCountOfMissingVals
	 */
	public LinkedHashMap<String, Integer> getDisplayedCountOfMissingVals() {
		return displayedCountOfMissingVals;
	}

	/**
	 * @param displayedCountOfMissingVals the displayedCountOfMissingVals to set
	 */
	public void setDisplayedCountOfMissingVals(
			LinkedHashMap<String, Integer> displayedCountOfMissingVals) {
		this.displayedCountOfMissingVals = displayedCountOfMissingVals;
	}
	
	private int getSetMembershipColumnPos(ResultSet resultSet) throws SQLException {
		// -1 means no set membership column, which callers check to choose per-column booleans
		// instead.
		int setMembershipIndexPos = -1;
		// Check if there is a "set_membership" column. If it is present use this to assign set membership;
		for(int i = 1; i <= resultSet.getMetaData().getColumnCount(); i++)
			if(resultSet.getMetaData().getColumnName(i).equals(MainACE.getAppProperties().getString("set_membership_column_name", "set_membership"))) {
				setMembershipIndexPos = i;
				break;
			}
		return setMembershipIndexPos;
	}
	
	public Task<Void> computePresentData(ResultSet resultSet) {
		applicationMode = ApplicationMode.PRESENT_DATA;
		return computeMissingnessAndPresentData(resultSet, false);
	}
	
	public Task<Void> computeMissingness(ResultSet resultSet) {
		applicationMode = ApplicationMode.MISSING_DATA;
		return computeMissingnessAndPresentData(resultSet, true);
	}
	
	/**
	 * The work runs when the returned Task is run, not on this call; repeated runs add to the
	 * existing counts and combinations rather than resetting them.
	 */
	public Task<Void> computeMissingnessAndPresentData(ResultSet resultSet, boolean missingDataMode) {
		Task<Void> task = new Task<Void>() {

			@Override
			public Void call() throws Exception {
				if(missingDataMode)
					applicationMode = ApplicationMode.MISSING_DATA;
				else
					applicationMode = ApplicationMode.PRESENT_DATA;
				
				ResultSetMetaData metaData = resultSet.getMetaData();
				int columnsNumber = metaData.getColumnCount();
				// Counts start at zero so that columns never missing still appear, in result-set
				// order, in the count map.
				for(int i = 1; i <= columnsNumber; i++) // Map the columns with their names, and set initial counts to zero
					originalCountOfMissingVals.put(metaData.getColumnName(i), 0);
				List<String> calculatedCombNames = new ArrayList<>();
				while (resultSet.next()) {
					// Create missing combinations in sequence
					for(int i = 1; i <= columnsNumber; i++) {
						// An empty string counts as missing in missing-data mode and as present
						// otherwise; a SQL NULL makes getString return null and this call throw.
						if(resultSet.getString(i).isEmpty() == missingDataMode) {
							String columnName = metaData.getColumnName(i);
							calculatedCombNames.add(columnName);
							// Every column was seeded with zero above, so get never returns null
							// here.
							originalCountOfMissingVals.replace(columnName, originalCountOfMissingVals.get(columnName), originalCountOfMissingVals.get(columnName) + 1) ;
						}
					}
					if(!calculatedCombNames.isEmpty()) {
						initialRecordsWithMissingData++;
						// The key is the List's toString, e.g. columns A and C give "[A, C]", so
						// the same columns in the same order always land in one combination;
						// column order follows the result set, so no sort is needed here.
						String key = calculatedCombNames.toString();
						if(displayedMissingCombs.containsKey(key)) // If group of missing values exists combine it with existing combination
							displayedMissingCombs.get(key).getRowNumbers().add(resultSet.getRow());
						else { // else init new combination, add the row numbers, and add to existing combs
							IntOpenHashSet rowNumber = new IntOpenHashSet();
							rowNumber.add(resultSet.getRow());
							displayedMissingCombs.put(key, new MissingCombination(calculatedCombNames, rowNumber));
						}
						// A fresh list is made only after a combination is stored, because
						// MissingCombination keeps the list passed to it; clearing it would alter
						// the stored combination.
						calculatedCombNames = new ArrayList<>();
					}
					// Progress is measured against the static total, which must be set before the
					// task runs or progress stays undefined.
					updateProgress(resultSet.getRow(), getTotalRecords());
				}
				// Set displayedCountOfMissingVals = originalCountOfMissingVals
				// TODO How do we deal with equality here when loading workspace?
				setDisplayedCountOfMissingVals(originalCountOfMissingVals);
				setCurrentRecordsWithMissingData(initialRecordsWithMissingData);
				return null;
			}
			
		};
		return task;
	}
	
	public Task<Void> computeSetIntersections(ResultSet resultSet) {
		applicationMode = ApplicationMode.SET_VISUALIZATION;
		Task<Void> task = new Task<Void>() {
			@Override
			public Void call() throws Exception {
				int setMembershipIndexPos = getSetMembershipColumnPos(resultSet);
				while (resultSet.next()) {
					List<String> missingCombName;
					// Create missing combinations based on positive boolean values in the row
					if(setMembershipIndexPos != -1) // Set membership value present
						missingCombName = new ArrayList<>(Arrays.asList(resultSet.getString(setMembershipIndexPos).split("\\|")));
					else {
						missingCombName = new ArrayList<>();
						for(int i = 1; i <= resultSet.getMetaData().getColumnCount(); i++) 
							try {
								if(resultSet.getBoolean(i))
									missingCombName.add(resultSet.getMetaData().getColumnName(i));
							} catch (SQLSyntaxErrorException e) {
								// Fails should only occur for "ID" Column
								continue;
							}
						if(missingCombName.isEmpty()) // No value is missing
							missingCombName.add(""); /// R Dependency on set_membership = "" rows
					}
					// Sorting makes the toString key independent of column order in the set
					// membership value, e.g. "B|A" and "A|B" both give "[A, B]".
					Collections.sort(missingCombName);
					missingCombName.forEach(i -> {
						if(originalCountOfMissingVals.containsKey(i)) // If the set is already counted, increment its count
							originalCountOfMissingVals.put(i, originalCountOfMissingVals.get(i) + 1);
						else { // else start counting it
							originalCountOfMissingVals.put(i, 1);
						}
					});
					
					// Every row is counted here, including rows in no set, unlike the missing-data
					// scan which counts only rows with at least one match.
					initialRecordsWithMissingData++;
					// If group of missing values exists combine it with existing combination
					IntOpenHashSet rowNumber = new IntOpenHashSet();
					// This set is only used when the key is new; for an existing key the row is
					// added to the stored set instead.
					rowNumber.add(resultSet.getRow());
					if(displayedMissingCombs.containsKey(missingCombName.toString()))
						displayedMissingCombs.get(missingCombName.toString()).getRowNumbers().add(resultSet.getRow());
					else // else init new combination, add the row number, and add to existing combs
						displayedMissingCombs.put(missingCombName.toString(), new MissingCombination(missingCombName, rowNumber));
						
					updateProgress(resultSet.getRow(), getTotalRecords());
				}
				setDisplayedCountOfMissingVals(originalCountOfMissingVals);
				setCurrentRecordsWithMissingData(initialRecordsWithMissingData);
				return null;
			}
		};
		return task;
	}
	/**
	 * Shortcut for {@link #computeFrequentItemset(FrequentPatternAlgorithm, ResultSet, double)} since the default algorithm will be FP-Growth.
	 * @param resultSet
	 * @param support
	 * @throws SQLException 
	 * @throws OutOfMemoryError
	 */
	public void computeFrequentItemset(ResultSet resultSet, double support) throws SQLException, OutOfMemoryError {
		computeFrequentItemset(new AlgoFPGrowth(), resultSet, support);
	}
	
	/**
	 * Run the {@link FrequentPatternAlgorithm} passed to the procedure
	 * @param algorithm The {@code FrequentPatternAlgorithm} to run, FP-Growth if null
	 * @param resultSet the table of present or missing data
	 * @param support Support threshold
	 * @throws SQLException if any of the SQL query fail
	 * @throws OutOfMemoryError if there is no enough allocated memory to store the resulting frequent items
	 */
	public void computeFrequentItemset(FrequentPatternAlgorithm algorithm, ResultSet resultSet, double support) throws SQLException, OutOfMemoryError {		
		///TODO Also add record support values iff 
		///TODO add data to a lazy loaded (cache)  column when annotate evaluation is first ran.
		///TODO Only run if >90% memory
		displayedFrequentItemSets = new HashMap<>(); // A new map, since an out-of-memory run leaves none
		// The result set must be scrollable, because earlier scans leave the cursor after the last
		// row.
		resultSet.beforeFirst();
		// Compute related subgroups 
		int setMembershipIndexPos = getSetMembershipColumnPos(resultSet);
		ArrayList<IntArrayList> itemsetList = new ArrayList<>();
		HashMap<Integer, String> indexMap = new HashMap<>();
		HashMap<String, Integer> reverseIndexMap = new HashMap<>();
		int lastSeen = 0;
		while(resultSet.next()) 
			if(!MissingCombination.mergeRowNumbers(hiddenMissingCombs.values()).contains(resultSet.getRow())) {
				IntArrayList missingCombIndexes = new IntArrayList();
				if(setMembershipIndexPos != -1) { // Set membership value present
					// A row can hold several sets separated by "|"; each one becomes one item, and
					// rows with none of them still add an empty itemset.
					List<String> missingCombName = new ArrayList<>(Arrays.asList(resultSet.getString(setMembershipIndexPos).split("\\|"))); // Recreate the original data set membership value
					Collections.sort(missingCombName); // Sorted as the hidden and tagged keys are
					for(String missingCombination: missingCombName) {
						// The hidden and tagged checks use the whole row's key while the removed
						// check uses a single set name, so one excluded set name drops only that
						// item but an excluded row key drops all of them.
						if( !missingCombination.isEmpty()  && !removedCountOfMissingVals.keySet().contains(missingCombination) &&
								!hiddenMissingCombs.keySet().contains(missingCombName.toString()) &&
								(getAnalysisAction().getTaggedCombinations() == null || !getAnalysisAction().getTaggedCombinations().keySet().contains(missingCombName.toString()))) { /// R Dependency on set_membership = "" rows? Any value not present in the displayed combs set is CCM or hidden
							// Item indexes are handed out in first-seen order starting at 0, e.g.
							// sets "A" then "B" get 0 and 1, and indexMap turns them back into
							// names for the itemset keys.
							if(!reverseIndexMap.containsKey(missingCombination)) {
								indexMap.put(lastSeen, missingCombination);
								reverseIndexMap.put(missingCombination, lastSeen);
								lastSeen++;
							}
							Integer index = reverseIndexMap.get(missingCombination);
							missingCombIndexes.add(index);
						}
					}
				} else { // We need to create and keep track of indexes for all columns that are set in the row
					List<String> missingCombName = new ArrayList<>();
					for(int i = 1; i <= resultSet.getMetaData().getColumnCount(); i++) 
						try {
							if(!removedCountOfMissingVals.keySet().contains(resultSet.getMetaData().getColumnLabel(i))) {
								if(resultSet.getBoolean(i)) {
									// Without a set membership column the JDBC column number
									// itself is the item index, so indexes start at 1 and may have
									// gaps.
									indexMap.put(i, resultSet.getMetaData().getColumnName(i));
									reverseIndexMap.put(resultSet.getMetaData().getColumnName(i), i);
									missingCombIndexes.add(i);
									missingCombName.add(resultSet.getMetaData().getColumnName(i));
								}
							}
						} catch (SQLSyntaxErrorException e) {
							// Fails (longvarchar cannot be converted to Boolean) should only occur for "ID" Column
							continue;
						}
					// Inappropriate Record, ignore
					if(missingCombIndexes.isEmpty() || hiddenMissingCombs.keySet().contains(missingCombName.toString()) || 
							removedCountOfMissingVals.keySet().contains(missingCombName.toString()) || 
							(getAnalysisAction().getTaggedCombinations() != null && getAnalysisAction().getTaggedCombinations().keySet().contains(missingCombName.toString())))
						continue;
				}
				itemsetList.add(missingCombIndexes);
			}
		
		if(algorithm == null) //Default to FPGrowth
			algorithm = new AlgoFPGrowth();
		
		try {
			Itemsets sets = algorithm.run(itemsetList, support);
			for(List<Itemset> level : sets.getLevels()) {
				for(Itemset itemset: level) {
					// Keys are built with this run's index map, so they must be read together with
					// getIndexMap after the run.
					displayedFrequentItemSets.put(itemset.toString(indexMap), itemset);
				}
			}
		} catch(OutOfMemoryError ex) {
			// The map is dropped before rethrowing so its memory can be reclaimed; callers then
			// see null until the next run.
			displayedFrequentItemSets = null; // Remove list 
			System.gc(); // Don't wait for hint, do it now!
			throw ex; // re-throw
		} catch (Throwable e) { // Should never get here since all occurrences of OOM are already handled
			// FIXME Show the error to the end user
			e.printStackTrace();
			displayedFrequentItemSets.clear(); // Drop the partial results
		}
		// The index map, support and algorithm are stored only after a successful run, so after an
		// out-of-memory error they still describe the previous run.
		this.indexMap = indexMap;
		this.support = support;
		fpAlgorithmClass = algorithm.getClass();
	}
	
	/**
	 * @return the global missing combinations index, which allows for integers to represent each missing combination. 
	 * Useful for the FP-Growth algorithm.
	 */
	public HashMap<Integer, String> getIndexMap() {
		return indexMap;
	}

	/**
	 * @return the displayedFrequentItemSets: A {@code HashMap<String, Itemset>} whose keys are the subgroups associated with the set of frequent items. 
	 */
	public HashMap<String, Itemset> getDisplayedFrequentItemSets() {
		return displayedFrequentItemSets;
	}

	/**
	 * @return the class of the algorithm last used to compute the frequent itemsets
	 */
	public Class<? extends FrequentPatternAlgorithm> getFpAlgorithmClass() {
		return fpAlgorithmClass;
	}

	/**
	 * @return the support
	 */
	public double getSupport() {
		return support;
	}

	/**
	 * @return the displayedMissingCombs
	 */
	public HashMap<String, MissingCombination> getDisplayedMissingCombs() {
		return displayedMissingCombs;
	}

	/**
	 * @param displayedMissingCombs the displayedMissingCombs to set
	 */
	public void setDisplayedMissingCombs(
			HashMap<String, MissingCombination> displayedMissingCombs) {
		this.displayedMissingCombs = displayedMissingCombs;
	}

	/**
	 * @return the hiddenMissingCombs
	 */
	public HashMap<String, MissingCombination> getHiddenMissingCombs() {
		return hiddenMissingCombs;
	}

	/**
	 * @param hiddenMissingCombs the hiddenMissingCombs to set
	 */
	public void setHiddenMissingCombs(
			HashMap<String, MissingCombination> hiddenMissingCombs) {
		this.hiddenMissingCombs = hiddenMissingCombs;
		
	}
	
	public AnalysisAction getAnalysisAction() {
		return analysisAction;
	}

	public void setAnalysisAction(AnalysisAction analysisAction) {
		this.analysisAction = analysisAction;
	}

	public SelectFields getSelectFieldsAnalysisAction() {
		return selectFieldsAnalysisAction;
	}

	public void setSelectFieldsAnalysisAction(
			SelectFields selectFieldsAnalysisAction) {
		this.selectFieldsAnalysisAction = selectFieldsAnalysisAction;
	}

	/**
	 * @return a HashSet containing all rowNumbers that are in the hidden combinations
	 */
	public IntOpenHashSet getHiddenRecords() {
		IntOpenHashSet hiddenRecords = new IntOpenHashSet();
		for(MissingCombination hiddenComb : hiddenMissingCombs.values()) {
			hiddenRecords.addAll(hiddenComb.getRowNumbers());
		}
		return hiddenRecords;
	}

	/**
	 * @return the mergedCategories
	 */
	public HashMap<String, HashMap<String, String>> getMergedCategories() {
		return mergedCategories;
	}
	
	/**
	 * 
	 * @param fieldName
	 * @return The merged categories of this categorical field, returns an empty HashMap if no such categories exist
	 */
	public HashMap<String, String> getMergedCategories(String fieldName) {
		HashMap<String, String> answer = mergedCategories.get(fieldName);
		// The fallback map is not stored, so changes to it are lost.
		return (answer != null) ? answer : new HashMap<>();
	}

	public void setMergedCategories(String fieldName, HashMap<String, String> mergedCategories) {
		// An empty mapping is never stored, so getMergedCategories returns a fresh empty map for
		// that field instead.
		if(!mergedCategories.isEmpty()) 
			this.mergedCategories.put(fieldName, mergedCategories);
	}

}
