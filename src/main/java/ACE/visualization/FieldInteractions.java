/*
 * Declares one method for removing fields, taking an all-fields flag and a string.
 */
package ACE.visualization;

public interface FieldInteractions {
    void removeFields(boolean removeAll, String m);
}
