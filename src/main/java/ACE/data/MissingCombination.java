package ACE.data;

import it.unimi.dsi.fastutil.ints.IntOpenHashSet;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;

/**
 * This class represents a single uniquely tagged multi-item combination.
 *
 * A MissingCombination's name and row numbers are directly mutable.
 */
public class MissingCombination implements Serializable
{
    // Name field may include a single item (e.g., Toyota) for a univariate tag, or it may have
    // multiple items (e.g., Chevrolet + Convertible + 35000) for a multi-variate tag.
    private List<String> name;
    // The set of row numbers in the database that belong to this combination
    private IntOpenHashSet rowNumbers;

    /**
     * Both arguments are stored as given, not copied, so later changes to the list or set on
     * either side are shared.
     */
    public MissingCombination(List<String> name, IntOpenHashSet rowNumbers)
    {
        this.name = name;
        this.rowNumbers = rowNumbers;
    }

    public List<String> getName()
    {
        return name;
    }

    public void setName(List<String> name)
    {
        this.name = name;
    }

    public IntOpenHashSet getRowNumbers()
    {
        return rowNumbers;
    }

    public void setRowNumbers(IntOpenHashSet rowNumbers)
    {
        this.rowNumbers = rowNumbers;
    }

    /**
     * Builds a new set, so the combinations' own sets are left unchanged. A row in several
     * combinations appears once, and an empty collection gives an empty set.
     */
    public static IntOpenHashSet mergeRowNumbers(Collection<MissingCombination> missingCombinations)
    {
        // Combine the row numbers from all of the Missing Combinations
        IntOpenHashSet answer = new IntOpenHashSet();
        for (MissingCombination missingCombination : missingCombinations)
            answer.addAll(missingCombination.getRowNumbers());
        return answer;
    }

}
