package ACE.data;

import java.util.ArrayList;
import java.util.List;

// Class for passing extra data into the length histogram

public class LengthHistogramExtraData {

    private List<String> combNames = new ArrayList<String>();

    // Returns a list of the names of the combinations of the same length as this
    // histogram
    public List<String> getCombNames() {
        return combNames;
    }

    private int totalTransactions = 0;

    // Returns the count of the total number of transactions
    public int getTotalTransactions() {
        return totalTransactions;
    }

    public LengthHistogramExtraData(List<String> cNames, int totalTrans) {
        combNames = cNames;
        totalTransactions = totalTrans;
    }
}
