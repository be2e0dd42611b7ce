package uk.ralvinex.lida.frequentpatterns.fpgrowth;

import it.unimi.dsi.fastutil.ints.Int2IntOpenHashMap;
import it.unimi.dsi.fastutil.ints.IntArrayList;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * This is an abstract basic class for mining frequent patterns. 
 */

public abstract class FrequentPatternAlgorithm {
   /**
    * the size of the database which is the number of transactions from the input database.
    */
   protected int transactionCount = 0;

   /**
    * Static and not final, so a subclass or caller that reassigns it changes the name for every
    * instance.
    */
   protected static String FRIENDLY_CLASS_NAME = "Abstract Base Class";

   /** Runs the algorithm
    * @param input A list of transactions, defined as integer array lists
    * @param minimumSupport Minimum support threshold
    */
   public abstract Itemsets run(ArrayList<IntArrayList> input, double minimumSupport) 
		   throws IOException, OutOfMemoryError;

   /**
    * Method that scans the original input to find the items (1-itemsets) and their support.
    * Support is just count.
    * 
    * @param input The database to be scanned
    * @return Returns a map from each item to its support count
    */
   protected Int2IntOpenHashMap scanDatabaseToDetermineFrequencyOfSingleItems(final ArrayList<IntArrayList> input) {

      Int2IntOpenHashMap mapSupport = new Int2IntOpenHashMap();

      // Each IntArrayList is viewed as List<Integer>, so items are boxed while iterating.
      for (List<Integer> row : input) {
         for (Integer item : row) {            
            // The boxed get returns the map's default return value (0 unless changed) for absent
            // keys, not null. The null branch may never run.
            Integer count = mapSupport.get((int)item);
            if (count == null) {
               mapSupport.put((int)item, 1);
            } else {
               count++;
               mapSupport.put((int)item, (int)count);
            }
         }
         // Accumulates across calls and is never reset here, so scanning twice doubles the count.
         // Empty rows still count as transactions.
         transactionCount++;
      }
      return mapSupport;
   }

   public int getTransactionCount() {
      return this.transactionCount;
   }

   /**
    * Get the size of the database used for the last frequent itemset mining algorithm ran.
    * 
    * @return the number of transactions
    */
   public int getDatabaseSize() {
      return transactionCount;
   }
   
   /**
    * Returns null for null or an unrecognised string. Matching is exact and case-sensitive.
    */
   public static final Class<? extends FrequentPatternAlgorithm> translateSettingStringToClass(
         final String settingFileString) {
      if (settingFileString == null) {
         return null;
      }
      switch (settingFileString) {
         case "FP Growth":
            return AlgoFPGrowth.class;
         case "FP Max":
            return AlgoFPMax.class;
         case "FP Close":
            return AlgoFPClose.class;
         default:
            return null;
      }
   }

   public String getFriendlyClassName() {
      return FRIENDLY_CLASS_NAME;
   }
   
   @Override
   public String toString() {
      return FRIENDLY_CLASS_NAME;
   }

}
