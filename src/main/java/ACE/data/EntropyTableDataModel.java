/*
 * Holds one row of the entropy table, storing the category, the counts of records with and without
 * the combination, and the entropy value as JavaFX properties. Each value has a plain getter and
 * an xxxProperty accessor, following the JavaFX property naming pattern, so table columns can read
 * and observe the values.
 */
package ACE.data;

import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;

// Data model class to show data in the entropy (model) table
public class EntropyTableDataModel {
    private final SimpleStringProperty category;
    private final SimpleIntegerProperty recordsWithCombination;
    private final SimpleIntegerProperty recordsWithoutCombination;
    private final SimpleDoubleProperty entropy;

    /**
     * Only category, the two record counts and entropy are stored in properties.
     */
    public EntropyTableDataModel (String category, int totalRows, int recordsWithCombination, int recordsWithoutCombination, double entropy) {
        this.category = new SimpleStringProperty(category);
        this.recordsWithCombination = new SimpleIntegerProperty(recordsWithCombination);
        this.recordsWithoutCombination = new SimpleIntegerProperty(recordsWithoutCombination);
        this.entropy = new SimpleDoubleProperty(entropy);
    }

    public String getCategory() {
        return category.get();
    }

    /**
     * The live property object is returned, so a bound table cell sees any change made through it.
     */
    public SimpleStringProperty categoryProperty() {
        return category;
    }

    public int getRecordsWithCombination() {
        return recordsWithCombination.get();
    }

    public SimpleIntegerProperty recordsWithCombinationProperty() {
        return recordsWithCombination;
    }

    public int getRecordsWithoutCombination() {
        return recordsWithoutCombination.get();
    }

    public SimpleIntegerProperty recordsWithoutCombinationProperty() {
        return recordsWithoutCombination;
    }

    public double getEntropy() {
        return entropy.get();
    }

    public SimpleDoubleProperty entropyProperty() {
        return entropy;
    }


}
