/*
 * Lets callers ask an implementation for its number of bins.
 */
package ACE.visualization;

public interface BinAggregation {
    public int getNoOfBins();
}
