/*
 * Serializable base class for a recorded user analysis step. It holds an action number, an action
 * type, an optional visualization type and the computed data the step produced. The tagged,
 * hidden, removed, comment and detail getters all return null here, so each subclass overrides
 * only those that fit its action type.
 */
package ACE.data;

import it.unimi.dsi.fastutil.ints.IntOpenHashSet;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;

public abstract class AnalysisAction implements Serializable
{
    private int actionNumber;
    private String actionType, vizType;
    /**
     * No constructor sets this, so it stays null until setComputedData is called.
     */
    private ComputedData computedData;

    public int getActionNumber()
    {
        return actionNumber;
    }
    public void setActionNumber(int actionNumber)
    {
        this.actionNumber = actionNumber;
    }

    public String getActionType()
    {
        return actionType;
    }
    public void setActionType(String actionType)
    {
        this.actionType = actionType;
    }

    public String getVizType()
    {
        return vizType;
    }
    public void setVizType(String vizType)
    {
        this.vizType = vizType;
    }

    public ComputedData getComputedData()
    {
        return computedData;
    }
    public void setComputedData(ComputedData computedData)
    {
        this.computedData =computedData;
    }

    /**
     * Callers must handle null from these getters for any action type that does not override them.
     */
    public HashMap<String, MissingCombination> getTaggedCombinations()
    {
        return null;
    }
    public Integer getNoOfTaggedCombinations()
    {
        return null;
    }
    public IntOpenHashSet getTaggedRecords()
    {
        return null;
    }
    public HashSet<String> getTaggedCategories()
    {
        return null;
    }
    public HashMap<String, Integer> getHiddenCombinations()
    {
        return null;
    }
    public Integer getNoOfHiddenRecords()
    {
        return null;
    }
    public HashMap<String, Integer> getUnhiddenCombinations()
    {
        return null;
    }
    public Integer getNoOfUnhiddenRecords()
    {
        return null;
    }
    public HashMap<String, Integer> getRemovedFields()
    {
        return null;
    }
    public String getUserComment()
    {
        return null;
    }
    public String getActionDetails()
    {
        return null;
    }

    /**
     * The constructors are package-private, so only classes in ACE.data can subclass this; this
     * form leaves vizType null.
     */
    AnalysisAction(int actionNum, String actionType)
    {
        this.actionNumber = actionNum;
        this.actionType = actionType;
    }

    AnalysisAction(int actionNum, String actionType, String vizType)
    {
        this.actionNumber = actionNum;
        this.actionType = actionType;
        this.vizType = vizType;
    }
}
