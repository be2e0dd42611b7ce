package ACE.data;

import ACE.MyUtilities;

import java.util.HashMap;

public class MergeCategories extends VizCreation {

    // Keep track of merged categories so we can store this as an action detail
    private HashMap<String, String> mergedCategories;

    public MergeCategories(int actionNumber) {
        super(actionNumber, "Merge Categories");
    }

    /**
     * Builds a merge step on top of an Entropy visualization. It keeps the Entropy viz type, so
     * the exporter's Entropy branch still records it, and it takes the next action number.
     */
    public MergeCategories(VizCreation vizAction) {
        super(vizAction.getActionNumber(), "Entropy");

        addParameters("Selection", vizAction.getParameters("Selection"));
        addParameters("Field", vizAction.getParameters("Field"));
        setActionDetails(vizAction.getActionDetails());
        setActionNumber(getActionNumber() + 1);

        // Clone the computed data from the base action
        ComputedData newComputedData = (ComputedData)MyUtilities.deepCloneFBAO(vizAction.getComputedData());
        newComputedData.setAnalysisAction(this);
        setComputedData(newComputedData);
    }

    public HashMap<String, String> getMergedCategories() {
        return mergedCategories;
    }

    public void setMergedCategories(HashMap<String, String> mergedCategories) {
        this.mergedCategories = mergedCategories;
    }
}
