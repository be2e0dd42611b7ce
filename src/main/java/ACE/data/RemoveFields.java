package ACE.data;

import java.util.HashMap;

/**
 * This action class keeps track of which fields were removed and the number of records
 * that were removed from the table as a result.
 */
public class RemoveFields extends AnalysisAction
{
    /**
     * Keys are removed field names. Values are the number of records removed for that field.
     */
    private HashMap<String, Integer> removedFields = new HashMap<>();

    // The comment entered by the user upon saving this action
    private String userComment;

    // The details of this action
    private String actionDetails = "";

    // Removed fields mapped to the number of records removed
    @Override
    public HashMap<String, Integer> getRemovedFields() {
        return removedFields;
    }

    /**
     * The given map is stored itself, so later changes by the caller show up here.
     */
    public void setRemovedFields(HashMap<String, Integer> removedFields)
    {
        this.removedFields = removedFields;
    }

    /**
     * Null until setUserComment is called, whereas actionDetails starts as an empty string.
     */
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

    public RemoveFields(int actionNumber)
    {
        super(actionNumber, "Remove Field(s)");
    }
}
