package ACE.data;

import java.util.List;

/**
 * This action class records a field selection: the categorical fields of the data and the fields
 * the user selected for analysis.
 */
public class SelectFields extends AnalysisAction
{
    private List<String> categoricalFields;
    private List<String> selectedFields;

    /**
     * Both lists are stored as given, so later changes by the caller show up here.
     */
    public SelectFields(int actionNumber, List<String> categoricalFields, List<String> selectedFields)
    {
        super(actionNumber, "Select field(s)");
        this.categoricalFields = categoricalFields;
        this.selectedFields = selectedFields;
    }

    public List<String> getCategoricalFields()
    {
        // This returns the stored list itself, so changes made through it alter what this recorded
        // action holds.
        return categoricalFields;
    }

    public List<String> getSelectedFields()
    {
        return selectedFields;
    }
}
