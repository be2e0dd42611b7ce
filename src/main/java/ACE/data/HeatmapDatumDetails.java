package ACE.data;

// Stores the details specific to an individual cell in the heatmap.
// A heatmap datum is specified by its length (x-axis) and number of combinations in that length (y-axis) which makes
// up its cell.

public class HeatmapDatumDetails {

    // The length on the xdata
    private int combLength;

    public int getCombLength() {
        return combLength;
    }

    // The number of combinations on the ydata
    private int combCount;

    public int getCombCount() {
        return combCount;
    }

    public HeatmapDatumDetails(int combLength, int combCount) {
        this.combLength = combLength;
        this.combCount = combCount;
    }


}
