/*
 * Holds, for one category, a set of record numbers, their split into records with and without a
 * given combination, and an entropy value the caller supplies. Only the constructor sets the
 * fields, and there are no setters. The sets are stored by reference, so changes made through a
 * getter's result show up in this object.
 */
package ACE.data;

import it.unimi.dsi.fastutil.ints.IntOpenHashSet;

public class CategoryEntropy
{
   private String category;
   private IntOpenHashSet totalRecords;
   private IntOpenHashSet recordsWithCombination;
   private IntOpenHashSet recordsWithoutCombination;
   private double entropy;

   public String getCategory()
   {
      return category;
   }

   public IntOpenHashSet getTotalRecords()
   {
      return totalRecords;
   }

   public IntOpenHashSet getRecordsWithCombination()
   {
      return recordsWithCombination;
   }

   public IntOpenHashSet getRecordsWithoutCombination()
   {
      return recordsWithoutCombination;
   }

   public double getEntropy()
   {
      return entropy;
   }

   public CategoryEntropy(String catName, IntOpenHashSet totalRows,
                          IntOpenHashSet combExist, IntOpenHashSet combDoesNotExist, double entropy)
   {
      this.category = catName;
      this.totalRecords = totalRows;
      this.recordsWithCombination = combExist;
      this.recordsWithoutCombination = combDoesNotExist;
      this.entropy = entropy;
   }
}
