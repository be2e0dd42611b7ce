package ACE.visualization;

import java.util.HashMap;
import java.util.List;

/**
 * This interface is used in all the combination manipulation combination class views.
 */
public interface CombinationInteractions {

    /**
     * Performing the deletion of the selected/unselected combinations
     * Updating the combination indexes and their color accordingly (if combinations are constrained, then also updating the boolean queries)
     * Updating the Combination multi-select list view and the selected checkboxes accordingly
     * @param selected - flag to indicate whether the selected combinations or unselected combinations
     * @param queryName - query name
     */
    void removeSelectedOrUnselectedCombs(Boolean selected, String queryName);

    /**
     * Performing the hiding of the selected/unselected combinations
     * Updating the combination indexes and their color accordingly (if combinations are constrained, then also updating the boolean queries)
     * Updating the Combination multi-select list view and the selected checkboxes accordingly
     * @param selected - flag to indicate whether the selected combinations or unselected combinations
     */
    void hideSelectedOrUnselectedCombs(Boolean selected);

    /**
     * Updating the combination indexes and their color accordingly
     * @param index - the index of the combination to be unhidden
     */
    void unhideCombinations(int index);

    /**
     * Updating the combination indexes and their color accordingly
     * Updating the Combination multi-select list view and the selected checkboxes accordingly
     * @param classField - the classification field selected by the user
     * @param selectedClasses - hash map with classification tags mapped to classification types
     * @param abbreviatedClasses - hash map with abbreviated classification tags
     */
    void classifyCombinationsEntropy(String classField, HashMap<String, String> selectedClasses, HashMap<String, String> abbreviatedClasses);

    /**
     * Updating the combination indexes and their color accordingly
     * @param selectedClasses - list of classification tags
     */
    void classifyCombinationsInfoGain(List<String> selectedClasses);
}
