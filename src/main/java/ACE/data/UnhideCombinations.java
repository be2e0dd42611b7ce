package ACE.data;

import java.util.HashMap;

/**
 * This action class keeps track of which combinations were unhidden and the number of records
 * that were unhidden as a result.
 */
public class UnhideCombinations extends AnalysisAction
{
    /**
     * Keys are unhidden combinations. Values are the number of records unhidden for each.
     */
    private HashMap<String, Integer> unhiddenCombinations = new HashMap<>();

    // The details of this action
    private String actionDetails = "";

    public UnhideCombinations(int actionNumber)
    {
        super(actionNumber, "Unhide combination(s)");
    }

    @Override
    public HashMap<String, Integer> getUnhiddenCombinations() {
        return unhiddenCombinations;
    }

    public void setUnhiddenCombinations(HashMap<String, Integer> unhiddenCombinations)
    {
        this.unhiddenCombinations = unhiddenCombinations;
    }

    @Override
    public Integer getNoOfUnhiddenRecords() {
        // Sums all values and gives 0 for an empty map. For example, {A=3, B=5} gives 8. A null
        // value throws NullPointerException on unboxing.
        Integer unhiddenRecords = 0;
        for (Integer records : unhiddenCombinations.values())
            unhiddenRecords += records;
        return unhiddenRecords;
    }

    @Override
    public String getActionDetails() {
        return actionDetails;
    }

    public void setActionDetails(String actionDetails) {
        this.actionDetails = actionDetails;
    }

}
