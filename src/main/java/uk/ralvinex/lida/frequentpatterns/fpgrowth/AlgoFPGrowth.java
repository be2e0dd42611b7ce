package uk.ralvinex.lida.frequentpatterns.fpgrowth;

import it.unimi.dsi.fastutil.ints.Int2IntMap;
import it.unimi.dsi.fastutil.ints.Int2IntOpenHashMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * FP-Growth: finds every frequent itemset by building an FP-tree of the transactions and mining
 * it recursively through conditional FP-trees.
 * <p>
 * The support rule, shared with {@link AlgoFPMax} and {@link AlgoFPClose}: an itemset is frequent
 * when its absolute support (the number of transactions that contain it) is at least
 * {@code ceil(minimumSupport * transactionCount)}, where every transaction counts, empty ones
 * included. Example: a support of 0.3 over 7 transactions needs 3 of them.
 */
public class AlgoFPGrowth extends FrequentPatternAlgorithm {

   public AlgoFPGrowth() {
      FRIENDLY_CLASS_NAME = "FP Growth";
   }

   /**
    * Runs FP-Growth.
    * 
    * @param input A list of transactions, each a list of item indexes
    * @param minimumSupport Minimum support threshold, as a fraction (0..1) of the transactions
    * @return every frequent itemset with its absolute support, grouped by length
    */
   @Override
   public Itemsets run(final ArrayList<IntArrayList> input, final double minimumSupport) {
      FPTree tree = buildTree(this, input, minimumSupport);
      Itemsets patterns = new Itemsets();
      // buildTree resets and recounts transactionCount, so the threshold must be computed after
      // it.
      fpgrowth(tree, new IntArrayList(), absoluteMinimumSupport(minimumSupport, transactionCount), patterns);
      return patterns;
   }

   /**
    * Adds every frequent itemset made of the prefix and items of the tree, then mines each
    * item's conditional tree. Items are taken from the least to the most frequent.
    */
   private void fpgrowth(final FPTree tree, final IntArrayList prefix, final int minimumSupport,
         final Itemsets patterns) {
      // From the end of the header list: least frequent item first.
      for (int i = tree.headerList.size() - 1; i >= 0; i--) {
         int item = tree.headerList.getInt(i);
         prefix.add(item);
         // The prefix is in mining order; Itemset sorts its own copy.
         patterns.addItemset(new Itemset(prefix.toIntArray(), tree.getSupport(item)));
         FPTree conditionalTree = tree.conditionalTree(item, tree.conditionalSupports(item), minimumSupport);
         if (!conditionalTree.isEmpty()) {
            fpgrowth(conditionalTree, prefix, minimumSupport, patterns);
         }
         // The prefix is shared with the recursive calls, so the added item must be taken off
         // before the next one.
         prefix.removeInt(prefix.size() - 1);
      }
   }

   /**
    * The smallest absolute support that counts as frequent: ceil(minimumSupport *
    * transactionCount). A tiny tolerance keeps floating-point error in the product (0.07 * 100 =
    * 7.000000000000001) from raising the threshold by one.
    */
   static int absoluteMinimumSupport(final double minimumSupport, final int transactionCount) {
      // Example: 0.3 * 7 = 2.1, which rounds up to 3. A support of 0 gives ceil(-1e-9) = 0, so
      // every item that was counted is kept.
      return (int) Math.ceil(minimumSupport * transactionCount - 1e-9);
   }

   /**
    * Counts the items of the input (resetting the algorithm's transaction count first) and builds
    * the FP-tree of all transactions over the frequent items.
    */
   static FPTree buildTree(final FrequentPatternAlgorithm algorithm, final ArrayList<IntArrayList> input,
         final double minimumSupport) {
      algorithm.transactionCount = 0;
      Int2IntOpenHashMap mapSupport = algorithm.scanDatabaseToDetermineFrequencyOfSingleItems(input);
      // The threshold depends on the transaction count left by the scan, so it must come after the
      // scan.
      FPTree tree = new FPTree(mapSupport, absoluteMinimumSupport(minimumSupport, algorithm.transactionCount));
      for (IntArrayList transaction : input) {
         tree.addTransaction(transaction, 1);
      }
      return tree;
   }

   /**
    * A node of an FP-tree: one item on a path, with the number of transactions sharing the path
    * down to it.
    */
   static final class FPNode {
      final int item;
      /**
       * Starts at zero; addTransaction adds the path's count on every node it passes.
       */
      int count = 0;
      final FPNode parent;
      final List<FPNode> children = new ArrayList<>();
      /** the next node of the tree holding the same item */
      FPNode nodeLink = null;

      /**
       * The root holds item -1 and no parent; upward walks stop by comparing with root, not by a
       * null parent.
       */
      FPNode(final int item, final FPNode parent) {
         this.item = item;
         this.parent = parent;
      }

      /**
       * A linear search over the children; returns null when no child holds the item.
       */
      FPNode getChild(final int item) {
         for (FPNode child : children) {
            if (child.item == item) {
               return child;
            }
         }
         return null;
      }
   }

   /**
    * An FP-tree over the frequent items of a (conditional) database. Each path from the root
    * lists items from the most to the least frequent; the nodes of each item are chained through
    * their node links from the header table.
    */
   static final class FPTree {
      final FPNode root = new FPNode(-1, null);
      /** the items of the tree, most frequent first, ties by ascending index */
      final IntArrayList headerList = new IntArrayList();
      /** the first node of each item */
      private final Int2ObjectOpenHashMap<FPNode> headerLinks = new Int2ObjectOpenHashMap<>();
      /** the last node of each item, where the next node gets linked */
      private final Int2ObjectOpenHashMap<FPNode> lastLinks = new Int2ObjectOpenHashMap<>();
      /** the support of each item of the tree */
      private final Int2IntOpenHashMap itemSupport = new Int2IntOpenHashMap();
      /** the position of each item in the header list */
      private final Int2IntOpenHashMap rank = new Int2IntOpenHashMap();

      /**
       * Creates an empty tree over the items whose support is at least minimumSupport.
       */
      FPTree(final Int2IntMap supports, final int minimumSupport) {
         for (Int2IntMap.Entry entry : supports.int2IntEntrySet()) {
            // Items below the threshold get no header entry, support or rank, so addTransaction
            // drops them.
            if (entry.getIntValue() >= minimumSupport) {
               headerList.add(entry.getIntKey());
               itemSupport.put(entry.getIntKey(), entry.getIntValue());
            }
         }
         // The tie-break by index gives every transaction the same item order, so equal item sets
         // share one path.
         headerList.sort((a, b) -> {
            int bySupport = Integer.compare(itemSupport.get(b), itemSupport.get(a));
            return bySupport != 0 ? bySupport : Integer.compare(a, b);
         });
         for (int i = 0; i < headerList.size(); i++) {
            // rank maps each item to its header position; sorting ranks is what sorts a
            // transaction.
            rank.put(headerList.getInt(i), i);
         }
      }

      boolean isEmpty() {
         return headerList.isEmpty();
      }

      int getSupport(final int item) {
         // An item not in the tree gives the map's default return value, 0 unless changed.
         return itemSupport.get(item);
      }

      /**
       * Adds a transaction (or a prefix path) with the given count; items not in the tree are
       * left out and the rest are put in header list order.
       */
      void addTransaction(final IntList items, final int count) {
         // Sized for every item; length counts only the items the tree keeps.
         int[] ranks = new int[items.size()];
         int length = 0;
         for (int i = 0; i < items.size(); i++) {
            int item = items.getInt(i);
            if (rank.containsKey(item)) {
               ranks[length++] = rank.get(item);
            }
         }
         Arrays.sort(ranks, 0, length);
         FPNode current = root;
         for (int i = 0; i < length; i++) {
            int item = headerList.getInt(ranks[i]);
            FPNode child = current.getChild(item);
            // A new node is appended to its item's node-link chain; the item's first node goes
            // into headerLinks.
            if (child == null) {
               child = new FPNode(item, current);
               current.children.add(child);
               FPNode last = lastLinks.get(item);
               if (last == null) {
                  headerLinks.put(item, child);
               } else {
                  last.nodeLink = child;
               }
               lastLinks.put(item, child);
            }
            // The count is added on every node of the path, whether it is new or existing.
            child.count += count;
            current = child;
         }
      }

      /**
       * The support of every item in the conditional pattern base of an item, i.e. in the paths
       * leading to its nodes, each path counted as often as its node.
       */
      Int2IntOpenHashMap conditionalSupports(final int item) {
         Int2IntOpenHashMap supports = new Int2IntOpenHashMap();
         for (FPNode node = headerLinks.get(item); node != null; node = node.nodeLink) {
            // Only the ancestors are counted, not the node's own item. Each path adds the node's
            // count, so a node with count 4 adds 4 to every item above it.
            for (FPNode ancestor = node.parent; ancestor != root; ancestor = ancestor.parent) {
               supports.addTo(ancestor.item, node.count);
            }
         }
         return supports;
      }

      /**
       * Builds the conditional FP-tree of an item from the paths leading to its nodes, keeping
       * only the items of supports whose support is at least minimumSupport.
       */
      FPTree conditionalTree(final int item, final Int2IntMap supports, final int minimumSupport) {
         FPTree tree = new FPTree(supports, minimumSupport);
         // No item of the base is frequent, so there is no point in walking the paths.
         if (tree.isEmpty()) {
            return tree;
         }
         IntArrayList path = new IntArrayList();
         for (FPNode node = headerLinks.get(item); node != null; node = node.nodeLink) {
            path.clear();
            for (FPNode ancestor = node.parent; ancestor != root; ancestor = ancestor.parent) {
               // The path is collected leaf to root; addTransaction puts it back in header order
               // and drops the items this tree does not keep.
               path.add(ancestor.item);
            }
            // A node directly under the root gives an empty path, which adds nothing.
            tree.addTransaction(path, node.count);
         }
         return tree;
      }

      /**
       * @return whether no node of the tree has more than one child
       */
      boolean isSinglePath() {
         // Only first children are followed, and it stops at the first branching. An empty tree
         // counts as a single path.
         for (FPNode node = root; !node.children.isEmpty(); node = node.children.get(0)) {
            if (node.children.size() > 1) {
               return false;
            }
         }
         return true;
      }

      /**
       * @return the count of the deepest node, which for a single path tree is the support of
       *         all its items together
       */
      int deepestCount() {
         // Follows first children only, so on a branching tree this is the count at the end of the
         // first path.
         FPNode node = root;
         while (!node.children.isEmpty()) {
            node = node.children.get(0);
         }
         return node.count;
      }
   }
}
