package ACE.visualization;

import ACE.MyUtilities;

import java.util.Comparator;

import javafx.scene.chart.XYChart;

// Sort with special treatment for mixtures of alphabetic and numeric bins: numeric bins come first.
public class AlphaSort implements Comparator<XYChart.Data<String, ?>> {
    @Override
    public int compare(XYChart.Data<String, ?> o1, XYChart.Data<String, ?> o2) {
        String o1Value = o1.getXValue();
        String o2Value = o2.getXValue();

        // Assume that a hyphen separates a bin range when using bin aggregation; compare on the lower bound.
        if (o1Value.contains("-")) {
            // A bin label such as "10 - 20" is compared as "10".
            o1Value = o1Value.split("-")[0].trim();
        }

        if (o2Value.contains("-")) {
            o2Value = o2Value.split("-")[0].trim();
        }

        boolean o1Numeric = MyUtilities.isNumber(o1Value);
        boolean o2Numeric = MyUtilities.isNumber(o2Value);

        if (o1Numeric && o2Numeric) {
            // Sorts by numeric value, so "2-4" comes before "10-12", which string order would
            // reverse.
            return Double.valueOf(Double.parseDouble(o1Value)).compareTo(Double.valueOf(Double.parseDouble(o2Value)));
        } else {
            if (o1Numeric) {
                return -1;
            }

            if (o2Numeric) {
                return 1;
            }
            // When neither value is numeric, the order is case-sensitive and lexicographic.
            return o1Value.compareTo(o2Value);
        }
    }
}
