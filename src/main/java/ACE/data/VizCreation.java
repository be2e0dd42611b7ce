/*
 * Records one "Create visualization" step, with its details text and its parameters stored as
 * lists of strings under string keys.
 */
package ACE.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * This action class is used for actions of the "Create Visualization" event,
 * storing the parameters of the created visualization by key.
 */
public class VizCreation extends AnalysisAction
{
    private String actionDetails = "";
    /**
     * Each key maps to exactly one list, so storing under a key that is already present discards
     * its old list.
     */
    private HashMap<String, List<String>> parameters = new HashMap<>();

    public VizCreation(int actionNum)
    {
        super(actionNum, "Create visualization");
    }

    public VizCreation(int actionNum, String vizType)
    {
        super(actionNum, "Create visualization", vizType);
    }

    @Override
    public String getActionDetails() {
        return actionDetails;
    }

    public void setActionDetails(String actionDetails) {
        this.actionDetails = actionDetails;
    }

    /**
     * Returns null for a key that was never added.
     */
    public List<String> getParameters(String key)
    {
        return this.parameters.get(key);
    }

    public void addParameters(String key, List<String> parameters)
    {
        this.parameters.put(key, parameters);
    }

    /**
     * Wraps the single value in a new one-element list, replacing any list already stored for the
     * key.
     */
    public void addParameters(String key, String parameter)
    {
        ArrayList<String> parameters = new ArrayList<>();
        parameters.add(parameter);
        this.parameters.put(key, parameters);
    }
}
