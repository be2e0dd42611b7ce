package ACE.ui_components;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import javafx.scene.chart.ValueAxis;
import javafx.util.StringConverter;

/**
 * A base-10 logarithmic number axis with fixed bounds. Major ticks sit at the powers of ten inside
 * the bounds and minor ticks at 2 to 9 times each power. Both bounds must be above 0; a value of 0
 * or below has no position (NaN), so a chart leaves it out.
 */
public class LogarithmicAxis extends ValueAxis<Number> {
    private final DecimalFormat labelFormat = new DecimalFormat("#,##0.##########");

    /**
     * The bounds are fixed: the axis does not range itself to the data.
     */
    public LogarithmicAxis(double lowerBound, double upperBound) {
        super(lowerBound, upperBound);
    }

    /**
     * The range is the pair {lower bound, upper bound}.
     */
    @Override
    protected Object getRange() {
        return new double[] {getLowerBound(), getUpperBound()};
    }

    @Override
    protected void setRange(Object range, boolean animate) {
        // The range must be a two-element double array in the form getRange returns.
        double[] bounds = (double[]) range;
        setLowerBound(bounds[0]);
        setUpperBound(bounds[1]);
    }

    /**
     * The powers of ten between the bounds, both included, e.g. 0.1, 1, 10, 100 for the bounds
     * 0.1 and 500.
     */
    @Override
    protected List<Number> calculateTickValues(double length, Object range) {
        double[] bounds = (double[]) range;
        List<Number> ticks = new ArrayList<>();
        // The floor and ceiling widen the exponent range to cover both bounds. For 0.1 and 500,
        // exponents -1 to 3 are tried, and 1000 is then dropped by the bounds check.
        for (int exponent = (int) Math.floor(Math.log10(bounds[0])); exponent <= Math.ceil(Math.log10(bounds[1])); exponent++) {
            double tick = powerOfTen(exponent);
            if (tick >= bounds[0] && tick <= bounds[1]) {
                ticks.add(tick);
            }
        }
        return ticks;
    }

    /**
     * 2 to 9 times each power of ten, where inside the bounds.
     */
    @Override
    protected List<Number> calculateMinorTickMarks() {
        List<Number> minorTicks = new ArrayList<>();
        double lowerBound = getLowerBound();
        double upperBound = getUpperBound();
        // The strict < skips the decade that starts at or above the upper bound. For bounds 1 and
        // 100, exponents 0 and 1 are visited, giving ticks from 2 to 90.
        for (int exponent = (int) Math.floor(Math.log10(lowerBound)); exponent < Math.ceil(Math.log10(upperBound)); exponent++) {
            double power = powerOfTen(exponent);
            for (int multiple = 2; multiple <= 9; multiple++) {
                // A product can miss its decimal value slightly, e.g. 3 * 0.1 is
                // 0.30000000000000004, so a tick right at a bound can fall outside it.
                double tick = multiple * power;
                if (tick >= lowerBound && tick <= upperBound) {
                    minorTicks.add(tick);
                }
            }
        }
        return minorTicks;
    }

    /**
     * Uses the tick label formatter when one is set; otherwise grouped thousands and no trailing
     * zeros, e.g. "0.1", "1" and "1,000".
     */
    @Override
    protected String getTickMarkLabel(Number value) {
        StringConverter<Number> formatter = getTickLabelFormatter();
        if (formatter != null) {
            return formatter.toString(value);
        }
        return labelFormat.format(value);
    }

    /**
     * The position is linear in log10 of the value: the lower bound is at the bottom (vertical)
     * or left (horizontal) end and the upper bound at the other end.
     */
    @Override
    public double getDisplayPosition(Number value) {
        // log10 of 0 is -Infinity and of a negative value NaN, so such values get NaN directly.
        if (value.doubleValue() <= 0) {
            return Double.NaN;
        }
        double fraction = (Math.log10(value.doubleValue()) - logLowerBound()) / (logUpperBound() - logLowerBound());
        // Screen y grows downward, so a vertical axis flips the fraction. For bounds 1 and 100 and
        // a length of 200, the value 10 sits at 100.
        return getSide().isVertical() ? getLength() * (1 - fraction) : getLength() * fraction;
    }

    @Override
    public Number getValueForDisplay(double displayPosition) {
        double fraction = getSide().isVertical() ? 1 - displayPosition / getLength() : displayPosition / getLength();
        // This is the inverse of getDisplayPosition: the fraction is mapped back into log space
        // and raised to a power of 10.
        return Math.pow(10, logLowerBound() + fraction * (logUpperBound() - logLowerBound()));
    }

    private double getLength() {
        return getSide().isVertical() ? getHeight() : getWidth();
    }

    private double logLowerBound() {
        return Math.log10(getLowerBound());
    }

    private double logUpperBound() {
        return Math.log10(getUpperBound());
    }

    /**
     * Parsed from its decimal form, so 10^-1 is exactly the double written 0.1 and compares equal
     * to a bound of 0.1.
     */
    private static double powerOfTen(int exponent) {
        return Double.parseDouble("1E" + exponent);
    }
}
