/*
 * Declares one operation for tagging selected or unselected categories by name.
 */
package ACE.visualization;

public interface TaggingInteractions {
    void tagSelectedNotSelectedCategories(boolean tagSelected, String tagName);
}
