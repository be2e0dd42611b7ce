package uk.ralvinex.lida.frequentpatterns.fpgrowth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.unimi.dsi.fastutil.ints.IntArrayList;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

class FrequentPatternAlgorithmTest {

   /**
    * Seven transactions, one of them empty, items given out of order. At a support of 0.3 an
    * itemset needs ceil(0.3 * 7) = 3 transactions (without the empty one it would need 2, and
    * {1, 3}, {2, 3} and {0, 1, 3} would turn frequent). Item 4 occurs once.
    */
   private static ArrayList<IntArrayList> transactions() {
      ArrayList<IntArrayList> input = new ArrayList<>();
      input.add(IntArrayList.of(2, 0, 1));
      input.add(IntArrayList.of(0, 1, 2));
      input.add(IntArrayList.of(3, 2, 1, 0));
      input.add(IntArrayList.of(1, 3, 0));
      input.add(IntArrayList.of(0, 3));
      input.add(IntArrayList.of(4, 3, 2));
      input.add(new IntArrayList());
      return input;
   }

   /**
    * Maps each itemset, as its item list, to its support, checking that it sits on the level of
    * its length.
    */
   private static Map<String, Integer> supports(final Itemsets itemsets) {
      Map<String, Integer> supports = new TreeMap<>();
      List<List<Itemset>> levels = itemsets.getLevels();
      for (int length = 0; length < levels.size(); length++) {
         for (Itemset itemset : levels.get(length)) {
            // Level i must hold only itemsets of i items, so a misplaced itemset fails here rather
            // than as a wrong map.
            assertEquals(length, itemset.getItemsAsString().size());
            supports.put(itemset.getItemsAsString().toString(), itemset.getAbsoluteSupport());
         }
      }
      return supports;
   }

   @Test
   void fpGrowthFindsEveryFrequentItemset() throws Exception {
      // These are the nine itemsets in at least 3 transactions. {1, 3}, {2, 3} and {0, 1, 3} have
      // 2, and item 4 has 1.
      Map<String, Integer> expected = new TreeMap<>(Map.of(
            "[0]", 5, "[1]", 4, "[2]", 4, "[3]", 4,
            "[0, 1]", 4, "[0, 2]", 3, "[0, 3]", 3, "[1, 2]", 3,
            "[0, 1, 2]", 3));
      AlgoFPGrowth algorithm = new AlgoFPGrowth();
      assertEquals(expected, supports(algorithm.run(transactions(), 0.3)));
      // The empty transaction is counted, and this count of 7 is what sets the threshold at 3.
      assertEquals(7, algorithm.getTransactionCount());
   }

   @Test
   void fpMaxFindsOnlyMaximalItemsets() throws Exception {
      // Every other frequent itemset lies inside {0, 1, 2} or {0, 3}.
      assertEquals(Map.of("[0, 1, 2]", 3, "[0, 3]", 3), supports(new AlgoFPMax().run(transactions(), 0.3)));
   }

   @Test
   void fpCloseFindsOnlyClosedItemsets() throws Exception {
      // {1} (4, as {0, 1}), {0, 2} and {1, 2} (3, as {0, 1, 2}) are not closed.
      assertEquals(Map.of("[0]", 5, "[2]", 4, "[3]", 4, "[0, 1]", 4, "[0, 3]", 3, "[0, 1, 2]", 3),
            supports(new AlgoFPClose().run(transactions(), 0.3)));
   }

   @Test
   void nothingIsFrequentAboveTheMostCommonItem() throws Exception {
      // ceil(0.8 * 7) = 6, while item 0 is in 5 transactions.
      for (FrequentPatternAlgorithm algorithm : new FrequentPatternAlgorithm[] {
            new AlgoFPGrowth(), new AlgoFPMax(), new AlgoFPClose() }) {
         // The message names the algorithm that failed.
         assertTrue(supports(algorithm.run(transactions(), 0.8)).isEmpty(), algorithm.getClass().getSimpleName());
      }
   }
}
