/*
 * Records which combinations a hide action hid, each mapped to its record count. The total
 * hidden-record count is the sum of those counts, and the details text defaults to empty.
 */
package ACE.data;

import java.util.HashMap;

public class HideCombinations extends AnalysisAction {

    private HashMap<String, Integer> hiddenCombinations = new HashMap<>();
    private String actionDetails = "";
    
    public HideCombinations(int actionNumber) {
        super(actionNumber, "Hide combination(s)");
    }
    
    @Override
    public HashMap<String, Integer> getHiddenCombinations() {
        return hiddenCombinations;
    }

    public void setHiddenCombinations(HashMap<String, Integer> hiddenCombinations) {
        this.hiddenCombinations = hiddenCombinations;
    }
    
    @Override
    public Integer getNoOfHiddenRecords() {
        // For example, counts of 4 and 6 give 10, and an empty map gives 0.
        Integer hiddenRecords = 0;
        
        for(Integer records: hiddenCombinations.values()) {
            hiddenRecords += records;
        }
        
        return hiddenRecords;
    }

    @Override
    public String getActionDetails() {
        return actionDetails;
    }

    public void setActionDetails(String actionDetails) {
        this.actionDetails = actionDetails;
    }
}
