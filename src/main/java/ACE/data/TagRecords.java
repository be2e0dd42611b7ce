/*
 * Records one "Tag record(s)" step of the analysis: the row numbers and category names that were
 * tagged, how many combinations were tagged, and the action's details and user comment. The
 * collection fields start empty, and each setter swaps in the caller's object, so later changes
 * the caller makes to it show through the getters.
 */
package ACE.data;

import it.unimi.dsi.fastutil.ints.IntOpenHashSet;

import java.util.HashSet;

/**
 * This action class keeps track of which records and categories were tagged.
 */
public class TagRecords extends AnalysisAction
{
    private IntOpenHashSet taggedRecords = new IntOpenHashSet();
    private HashSet<String> taggedCategories = new HashSet<>();
    /**
     * Boxed, so it stays null until setNoOfTaggedCombinations is called.
     */
    private Integer noOfTaggedCombinations;

    /**
     * Unlike the set fields, this starts null until setActionDetails is called.
     */
    private String actionDetails;

    // The comment entered by the user upon saving this action
    private String userComment;

    public TagRecords(int actionNumber)
    {
        super(actionNumber, "Tag record(s)");
    }

    @Override
    public IntOpenHashSet getTaggedRecords() {
        return taggedRecords;
    }

    /**
     * Despite its name, this replaces the whole set of tagged row numbers with the given set
     * rather than storing a count.
     */
    public void setNoOfTaggedRecords(IntOpenHashSet taggedRecords) {
        this.taggedRecords = taggedRecords;
    }

    @Override
    public Integer getNoOfTaggedCombinations()
    {
        return noOfTaggedCombinations;
    }

    public void setNoOfTaggedCombinations(Integer noOfTaggedCombinations) {
        this.noOfTaggedCombinations = noOfTaggedCombinations;
    }

    @Override
    public String getActionDetails() {
        return actionDetails;
    }

    public void setActionDetails(String actionDetails) {
        this.actionDetails = actionDetails;
    }

    @Override
    public String getUserComment() {
        return userComment;
    }

    public void setUserComment(String userComment) {
        this.userComment = userComment;
    }

    @Override
    public HashSet<String> getTaggedCategories()
    {
        return taggedCategories;
    }

    public void setTaggedCategories(HashSet<String> taggedCategories) {
        this.taggedCategories = taggedCategories;
    }
}
