package uk.ralvinex.lida.clustering;

import java.util.Arrays;
import java.util.Random;

public class Bea {

/**
 * Reorder rows of binary relation matrix such that energy of new matrix is maximal.
 * 
 * This is the rbea algorithm from the paper
 * "Order-preserving clustering over multiple time course experiments".
 * 
 * @param matrix matrix of arbitrary size
 * @return a BeaResult object containing the process output - the new matrix and ordering info
 */
public BeaResult rbea(final double[][] matrix) {

   // Needs at least one row with at least one column: an empty matrix fails here or at nextInt(n)
   // below.
   int n = matrix.length;
   int m = matrix[0].length;

   double[][] answerMatrix;
   int[] newOrdering;
   boolean[] stillToPlace;

   double maxSimilarity;
   double similarity1 = 0D;
   double similarity2 = 0D;
   double similarity3;

   int rowsStillToPlaceCount;
   int rowsPlacedCount;
   int indexOfFirstRowPlaced;
   int insrt;
   int iplrow = -1;

   answerMatrix = new double[n][m];
   newOrdering = new int[n];
   stillToPlace = new boolean[n];

   Random r = new Random();
   // The seed row is random, so repeated calls on the same matrix can return different orderings
   // and energies.
   indexOfFirstRowPlaced = r.nextInt(n);

   Arrays.fill(stillToPlace, true);
   Arrays.fill(newOrdering, -1);

   rowsPlacedCount = 1;
   rowsStillToPlaceCount = n - 1;

   for (int j = 0; j < m; j++) {
      answerMatrix[0][j] = matrix[indexOfFirstRowPlaced][j];
   }

   stillToPlace[indexOfFirstRowPlaced] = false;
   newOrdering[0] = indexOfFirstRowPlaced;

   while (rowsStillToPlaceCount >= 1) {

      // Sentinel below any score expected here; a score that never exceeds it leaves insrt and
      // iplrow unchanged.
      maxSimilarity = -100000D;
      insrt = 0;

      for (int irow = 0; irow < n; irow++) {
         if (stillToPlace[irow]) {
            similarity1 = 0D;
            for (int j = 0; j < m; j++) {
               similarity1 += matrix[irow][j] * answerMatrix[0][j];
            }// end for
            // With one row placed, the last placed row is row 0, already scored by similarity1.
            if (rowsPlacedCount > 1) {
               similarity2 = 0D;
               for (int j = 0; j < m; j++) {
                  similarity2 += matrix[irow][j] * answerMatrix[rowsPlacedCount - 1][j];
               }// end for
            }

            if (rowsPlacedCount >= 2) {
               // Gap k lies between placed rows k and k+1.
               for (int k = 0; k < rowsPlacedCount - 1; k++) {
                  similarity3 = 0D;
                  for (int j = 0; j < m; j++) {
                     similarity3 += matrix[irow][j]
                           * (answerMatrix[k][j] + answerMatrix[k + 1][j]);
                  }// end for

                  if (similarity3 > maxSimilarity) {
                     maxSimilarity = similarity3;
                     insrt = k + 1;
                     iplrow = irow;
                  }// end if
               }// end for
            }

            // End placements count double because the row then has one neighbour, not two.
            // Example: dot product 3 with row 0 scores 6.
            similarity1 = 2D * similarity1;
            similarity2 = 2D * similarity2;

            if (similarity1 > maxSimilarity) {
               maxSimilarity = similarity1;
               insrt = 0;
               iplrow = irow;
            }

            // ">=" lets the end slot win ties.
            if (similarity2 >= maxSimilarity) {
               maxSimilarity = similarity2;
               insrt = rowsPlacedCount;
               iplrow = irow;
            }

         }
      }// The loop which gets max similarity and location of filling

      // The row iplrow is inserted at location insrt
      if (insrt == 0) {
         // new matrix = old matrix with one more row inserted at top
         for (int l = rowsPlacedCount; l >= 1; l--) {
            newOrdering[l] = newOrdering[l - 1];
            for (int j = 0; j < m; j++) {
               answerMatrix[l][j] = answerMatrix[l - 1][j];
            }// end for
         }

         for (int j = 0; j < m; j++) {
            answerMatrix[0][j] = matrix[iplrow][j];
         }

         stillToPlace[iplrow] = false;
         newOrdering[0] = iplrow;
         rowsPlacedCount++;
         rowsStillToPlaceCount--;

      } else if (insrt == rowsPlacedCount) {
         // new matrix = old matrix with one row inserted at end
         for (int j = 0; j < m; j++) {
            answerMatrix[rowsPlacedCount][j] = matrix[iplrow][j];
         }

         stillToPlace[iplrow] = false;
         newOrdering[rowsPlacedCount] = iplrow;
         rowsPlacedCount++;
         rowsStillToPlaceCount--;

      } else {
         // new matrix with row inserted in middle
         for (int l = rowsPlacedCount - 1; l >= insrt; l--) {
            newOrdering[l + 1] = newOrdering[l];
            for (int j = 0; j < m; j++) {
               answerMatrix[l + 1][j] = answerMatrix[l][j];
            }// end for
         }
         for (int j = 0; j < m; j++) {
            answerMatrix[insrt][j] = matrix[iplrow][j];
         }
         stillToPlace[iplrow] = false;
         newOrdering[insrt] = iplrow;
         rowsPlacedCount++;
         rowsStillToPlaceCount--;

      }// end if else if else

   }

   // ordering[p] is the input row index now at position p.
   return new BeaResult(answerMatrix, newOrdering);
}

/**
 * Reorder matrix by columns such that energy of new matrix is maximal.
 * 
 * This is the cbea algorithm from the paper
 * "Order-preserving clustering over multiple time course experiments".
 * 
 * @param matrix original data matrix
 * @return a BeaResult object containing the ordered matrix and the new column ordering
 */
public BeaResult cbea(final double[][] matrix) {

   int n = matrix.length;
   int m = matrix[0].length;
   double[][] answerMatrix;
   int[] newOrdering;
   boolean[] stillToPlace;
   double maxSimilarity;
   double similarity1 = 0D;
   double similarity2 = 0D;
   double similarity3;
   int colsStillToPlaceCount;
   int colsPlacedCount;
   int indexOfFirstColPlaced;

   int insrt;

   int jplcol = -1;

   answerMatrix = new double[n][m];
   newOrdering = new int[m];
   stillToPlace = new boolean[m];

   Random r = new Random();
   // Same seeding as rbea, on columns; m must be at least 1.
   indexOfFirstColPlaced = r.nextInt(m);

   Arrays.fill(stillToPlace, true);
   Arrays.fill(newOrdering, -1);
   colsPlacedCount = 1;
   colsStillToPlaceCount = m - 1;

   for (int i = 0; i < n; i++) {
      answerMatrix[i][0] = matrix[i][indexOfFirstColPlaced];
   }// Fill first column of the answer matrix

   stillToPlace[indexOfFirstColPlaced] = false;
   newOrdering[0] = indexOfFirstColPlaced;

   while (colsStillToPlaceCount >= 1) {

      maxSimilarity = -100000D;
      insrt = 0;

      for (int jcol = 0; jcol < m; jcol++) {
         if (stillToPlace[jcol]) {

            // Determine similarity with first inserted column
            similarity1 = 0D;
            for (int i = 0; i < n; i++) {
               similarity1 += matrix[i][jcol] * answerMatrix[i][0];
            }

            if (colsPlacedCount > 1) { // Similarity with last inserted column
               similarity2 = 0D;
               for (int i = 0; i < n; i++) {
                  similarity2 += matrix[i][jcol] * answerMatrix[i][colsPlacedCount - 1];
               }
            } // end if

            if (colsPlacedCount >= 2) { // Middle Similarity
               for (int k = 0; k < colsPlacedCount - 1; k++) { // Next column determination
                  similarity3 = 0D;
                  for (int i = 0; i < n; i++) {
                     similarity3 += matrix[i][jcol]
                           * (answerMatrix[i][k] + answerMatrix[i][k + 1]);
                  }// end for i

                  if (similarity3 > maxSimilarity) {
                     maxSimilarity = similarity3;
                     insrt = k + 1;
                     jplcol = jcol;
                  }// End if similarity3
               }// end for k
            }// end if colsPlcdcnt

            // Adjacency of the column to be inserted at either end counts double
            similarity1 = (2D) * similarity1;
            similarity2 = (2D) * similarity2;

            if (similarity1 > maxSimilarity) {
               maxSimilarity = similarity1;
               insrt = 0;
               jplcol = jcol;
            }

            // Ties favour appending at the right-hand end.
            if (similarity2 >= maxSimilarity) {
               maxSimilarity = similarity2;
               insrt = colsPlacedCount;
               jplcol = jcol;
            }

         } // end if stillToPlace[jcol]
      }// The loop which gets max similarity and location of filling

      // The column jplcol is inserted at location insrt
      if (insrt == 0) {
         // new matrix = old matrix with one more column inserted at left
         for (int l = colsPlacedCount; l >= 1; l--) {
            newOrdering[l] = newOrdering[l - 1];
            for (int i = 0; i < n; i++) {
               answerMatrix[i][l] = answerMatrix[i][l - 1];
            }
         }

         for (int i = 0; i < n; i++) {
            answerMatrix[i][0] = matrix[i][jplcol];
         }

         stillToPlace[jplcol] = false;
         newOrdering[0] = jplcol;
         colsPlacedCount++;
         colsStillToPlaceCount--;

      } else if (insrt == colsPlacedCount) {
         // new matrix = old matrix with one column inserted at RHS
         for (int i = 0; i < n; i++) {
            answerMatrix[i][colsPlacedCount] = matrix[i][jplcol];
         }

         stillToPlace[jplcol] = false;
         newOrdering[colsPlacedCount] = jplcol;
         colsPlacedCount++;
         colsStillToPlaceCount--;

      } else {
         // new matrix with column inserted in middle
         for (int l = colsPlacedCount - 1; l >= insrt; l--) {
            newOrdering[l + 1] = newOrdering[l];
            for (int i = 0; i < n; i++) {
               answerMatrix[i][l + 1] = answerMatrix[i][l];
            }
         } // end for l

         for (int i = 0; i < n; i++) {
            answerMatrix[i][insrt] = matrix[i][jplcol];
         }// end for i

         stillToPlace[jplcol] = false;
         newOrdering[insrt] = jplcol;
         colsPlacedCount++;
         colsStillToPlaceCount--;

      }// end if else if else

   }


   // ordering[p] is the input column index now at position p.
   return new BeaResult(answerMatrix, newOrdering);
}

/** This class provides a wrapper for the attributes of a rbea/cbea result. */
public class BeaResult {
   private double[][] matrix;
   private int[] ordering;

   BeaResult(final double[][] matrix, final int[] ordering) {
      this.matrix = matrix;
      this.ordering = ordering;
   }

   public double[][] getMatrix() {
      // Returns the stored array itself, not a copy.
      return matrix;
   }

   public int[] getOrdering() {
      return ordering;
   }

   /** Returns the energy of the new matrix in this instance */
   public double getEnergy() {
      // Inherits energy's requirement of a matrix at least 2 by 2.
      return energy(matrix);
   }
}

/** returns the energy of the given matrix */
public double energy(final double[][] matrix) {

   int n = matrix.length; // number of rows
   int m = matrix[0].length; // number of columns

   double energy = 0.0;

   // top left corner
   energy += matrix[0][0] * (matrix[0][1] + matrix[1][0]);
   // top right corner
   energy += matrix[0][m - 1] * (matrix[0][m - 2] + matrix[1][m - 1]);
   // bottom left corner
   energy += matrix[n - 1][0] * (matrix[n - 2][0] + matrix[n - 1][1]);
   // bottom right corner
   energy += matrix[n - 1][m - 1] * (matrix[n - 2][m - 1] + matrix[n - 1][m - 2]);

   // rest of top edge
   for (int j = 1; j < m - 1; j++) {
      energy += matrix[0][j] * (matrix[0][j - 1] + matrix[0][j + 1] + matrix[1][j]);
      // rest of bottom edge
      energy += matrix[n - 1][j] * (matrix[n - 1][j - 1] + matrix[n - 1][j + 1] + matrix[n - 2][j]);
   }

   // rest of left edge
   for (int i = 1; i < n - 1; i++) {
      energy += matrix[i][0] * (matrix[i - 1][0] + matrix[i + 1][0] + matrix[i][1]);
      // rest of right edge
      energy += matrix[i][m - 1] * (matrix[i - 1][m - 1] + matrix[i + 1][m - 1] + matrix[i][m - 2]);
   }

   // middle section
   for (int i = 1; i < n - 1; i++) {
      for (int j = 1; j < m - 1; j++) {
         energy += matrix[i][j]
               * (matrix[i - 1][j] + matrix[i + 1][j] + matrix[i][j - 1] + matrix[i][j + 1]);
      }
   }

   return energy;
}



}
