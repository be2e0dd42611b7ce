package ACE.data;

import it.unimi.dsi.fastutil.ints.IntOpenHashSet;

import java.util.HashMap;

/**
 * This action class keeps track of which combinations were tagged and the records
 * belonging to them.
 */
public class TagCombination extends AnalysisAction
{
    /**
     * Maps a string key to the tagged combination, which also carries that combination's row
     * numbers.
     */
    private HashMap<String, MissingCombination> taggedCombinations = new HashMap<>();

    // The comment entered by the user upon saving this action
    private String userComment;

    // The details of this action
    private String actionDetails = "";

    public TagCombination(int actionNumber)
    {
        super(actionNumber, "Tag combination(s)");
    }

    /**
     * Returns the stored map itself, so callers can change the tagged combinations through it.
     */
    @Override
    public HashMap<String, MissingCombination> getTaggedCombinations()
    {
        return taggedCombinations;
    }

    public void setTaggedCombinations(HashMap<String, MissingCombination> taggedCombinations)
    {
        this.taggedCombinations = taggedCombinations;
    }

    // Union of the row numbers of all tagged combinations
    @Override
    public IntOpenHashSet getTaggedRecords()
    {
        // Built fresh on each call, so changing the result does not alter the stored combinations.
        // A row shared by several combinations counts once, and an empty map gives an empty set.
        IntOpenHashSet taggedRecords = new IntOpenHashSet();
        taggedCombinations.values().forEach(comb -> taggedRecords.addAll(comb.getRowNumbers()));
        return taggedRecords;
    }

    @Override
    public String getUserComment() {
        return userComment;
    }

    public void setUserComment(String userComment) {
        this.userComment = userComment;
    }

    @Override
    public String getActionDetails() {
        return actionDetails;
    }

    public void setActionDetails(String actionDetails) {
        this.actionDetails = actionDetails;
    }
}
