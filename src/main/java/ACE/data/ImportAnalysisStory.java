/*
 * Reads a JSON analysis story laid out as the exporter writes it and exposes its keys through
 * typed getters. Missing optional keys fall back to defaults: a comma delimiter, headers assumed
 * present, or zero tabs. Each entry of Actions is wrapped in the inner class, which reads that
 * action's own keys.
 */
package ACE.data;

import ACE.visualization.VisualizationTab;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import uk.ralvinex.lida.json.JsonObjectWrapper;
import uk.ralvinex.lida.json.JsonUtils;

public class ImportAnalysisStory extends JsonObjectWrapper {

    public ImportAnalysisStory(JSONObject data) {
        super(data);
    }
    
    public static ImportAnalysisStory importAnalysisStory(String filename) throws IOException {
        return new ImportAnalysisStory(JsonUtils.readJsonFromFile(filename));
    }
    
    public static ImportAnalysisStory importAnalysisStory(File file) throws IOException {
        return new ImportAnalysisStory(JsonUtils.readJsonFromFile(file));
    }
    
    public String getAnalysisFilename() {
        return getString("file");
    }
    
    public String getApplicationMode() {
        return getString("Mode");
    }
    
    public char getDelimiter() {
        // Only the first character is used, so a stored "\t" gives a tab. A missing key gives a
        // comma.
        if (getString("delimiter") != null) return getString("delimiter").charAt(0);
        return ',';
    }
    
    public boolean getHasHeaders() {
        return getBoolean("hasHeaders", true);
    }
    
    public int getVisualizationTabCount() {
        // The tab count comes from the Sorting array, which the exporter writes with one entry per
        // tab. A story without Sorting has no tabs.
        if (!json.has("Sorting")) return 0;
        return json.getJSONArray("Sorting").length();
    }
    
    public VisualizationTab.SortType getTabSorting(int index) {
        // An index past the end gives null, as does the string "null" that the exporter writes for
        // a tab with no sort type. Any other string must match an enum constant name, or valueOf
        // throws.
        if (json.getJSONArray("Sorting").length() - 1 < index) return null;
        String string = json.getJSONArray("Sorting").getString(index);
        if (string.equals("null")) return null;
        return VisualizationTab.SortType.valueOf(string);
    }
    
    public VisualizationTab.ScaleType getTabScaling(int index) {
        if (json.getJSONArray("Scaling").length() - 1 < index) return null;
        String string = json.getJSONArray("Scaling").getString(index);
        if (string.equals("null")) return null;
        return VisualizationTab.ScaleType.valueOf(string);
    }
    
    public int getActionCount() {
        return getInt("ActionCount");
    }
    
    public JSONArray getAnalysisActions() {
        // A count of 0 returns an empty array without reading the Actions key.
        if (getInt("ActionCount") == 0) return new JSONArray();
        return json.getJSONArray("Actions");
    }
    
    public ImportedAnalysisAction getAnalysisAction(int index) {
        // An index past the end of Actions gives null instead of throwing.
        if (json.getJSONArray("Actions").length() - 1 < index) return null;
        return new ImportedAnalysisAction(json.getJSONArray("Actions").getJSONObject(index));
    }
 
    public ArrayList<String> getSelectedFields() {
        return getJsonArrayAsStrings("SelectedFields");
    }
    
    public ArrayList<String> getCategoricalFields() {
        return getJsonArrayAsStrings("CategoricalFields");
    }
    
    public class ImportedAnalysisAction extends JsonObjectWrapper {
        
        public ImportedAnalysisAction(JSONObject data) {
            super(data);
        }
        
        public String getVizType() {
            return getString("VizType");
        }
        
        public String getActionType() {
            return getString("ActionType");
        }
        
        public String getActionDetails() {
            return getString("ActionDetails");
        }
        
        public int getActionNumber() {
            return getInt("ActionNumber");
        }
        
        public String getUserComment() {
            return getString("UserComment");
        }

        /**
         * Hide and unhide both read the shared "Combinations" key, and the action type decides
         * which meaning applies.
         */
        public ArrayList<String> getUnhideCombinations() {
            return getJsonArrayAsStrings("Combinations");
        }

        public ArrayList<String> getHideCombinations() {
            return getJsonArrayAsStrings("Combinations");
        }

        /**
         * Tagged and removed fields both read the shared "Fields" key written by the exporter.
         */
        public ArrayList<String> getTaggedFields() {
            return getJsonArrayAsStrings("Fields");
        }
        
        public ArrayList<String> getRemovedFields() {
            return getJsonArrayAsStrings("Fields");
        }
        
        public ArrayList<String> getParameters(String key) {
            // Returns null for an absent key, so callers can tell a missing parameter from an
            // empty list.
            if (json.has(key)) return getJsonArrayAsStrings(key);
            return null;
        }

        public HashMap<String, String> getParameterMap(String key) {
            if (json.has(key)) return getJsonStringHashMap(key);
            return null;
        }
    }

}
