/*
 * Unit tests of MyUtilities' static helpers. They run without the JavaFX window and use an
 * in-memory HSQLDB database for the result set check.
 */
package ACE;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.Test;

class MyUtilitiesTest
{
    @Test
    void roundsToDecimalPlacesOrSignificantFigures()
    {
        // NaN input comes back as NaN, with no exception.
        assertEquals(2.68, MyUtilities.roundDouble(2.675, 2));
        assertTrue(Double.isNaN(MyUtilities.roundDouble(0.0 / 0, 2)));

        // The boolean picks decimal places when true and significant figures when false.
        assertEquals("3.14", MyUtilities.roundDoubleAsString(3.14159, 2, true));
        // 2.999 to two places is 3.00, and the string leaves off the trailing zeros.
        assertEquals("3", MyUtilities.roundDoubleAsString(2.999, 2, true));
        // Two significant figures of 12345.678 give 12000, written out without an exponent.
        assertEquals("12000", MyUtilities.roundDoubleAsString(12345.678, 2, false));
        assertEquals("0.00123", MyUtilities.roundDoubleAsString(0.0012345, 3, false));

        // The result is the leading digit rounded up at its own power of ten: 7 becomes 10, 432
        // becomes 500 and 12001 becomes 20000.
        assertEquals(10, MyUtilities.roundToNext10_100_1000_10000(7));
        assertEquals(500, MyUtilities.roundToNext10_100_1000_10000(432));
        assertEquals(20000, MyUtilities.roundToNext10_100_1000_10000(12001));
    }

    @Test
    void entropyOfTheTwoClassSplit()
    {
        assertEquals(1.0, MyUtilities.computeEntropy(4, 4), 1e-12);
        // For 3 and 1 the result is -(0.75·log2 0.75 + 0.25·log2 0.25) ≈ 0.311 + 0.5 = 0.811.
        assertEquals(0.811278, MyUtilities.computeEntropy(3, 1), 1e-6);
        // An empty class gives 0 rather than NaN.
        assertEquals(0.0, MyUtilities.computeEntropy(0, 7));
        assertEquals(0.0, MyUtilities.computeEntropy(7, 0));
    }

    @Test
    void listsAreEqualWithTheSameNamesInAnyOrder()
    {
        List<String> selected = new ArrayList<>(Arrays.asList("price", "room"));
        assertTrue(MyUtilities.equalLists(Arrays.asList("room", "price"), selected));
        // The second list keeps its order, so the comparison does not sort its argument in place.
        assertEquals(Arrays.asList("price", "room"), selected);
        // Counts matter: a repeated name does not match two different names.
        assertFalse(MyUtilities.equalLists(Arrays.asList("room", "room"), selected));
        assertFalse(MyUtilities.equalLists(Arrays.asList("room"), selected));
    }

    @Test
    void recognisesNumbersAndIntegers()
    {
        assertTrue(MyUtilities.isNumber("1.5e-3"));
        assertTrue(MyUtilities.isNumber(" -.5 "));
        assertFalse(MyUtilities.isNumber(""));
        assertFalse(MyUtilities.isNumber("NaN"));
        // A Java float suffix is rejected, and so is NaN.
        assertFalse(MyUtilities.isNumber("1f"));
        assertFalse(MyUtilities.isNumber(null));
        assertTrue(MyUtilities.isInteger("-42"));
        assertFalse(MyUtilities.isInteger("3.0"));
    }

    @Test
    void numericResultSetSkipsBlanksAndIsLeftRewound() throws SQLException
    {
        // A scroll-insensitive result set can be moved back, which is needed for it to be found
        // unread after the check.
        try (Connection con = DriverManager.getConnection("jdbc:hsqldb:mem:myutilities", "SA", ""))
        {
            Statement st = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            st.execute("CREATE TABLE t (num VARCHAR(20), txt VARCHAR(20))");
            // The empty num value is skipped, while the txt value 'a' is not a number.
            st.execute("INSERT INTO t VALUES ('1', '1'), ('', 'a'), ('2.5', '3')");

            ResultSet numeric = st.executeQuery("SELECT num FROM t");
            assertTrue(MyUtilities.isNumericResultSet(numeric));
            // The first next() still returns the first row, so the check left the cursor before
            // it.
            assertTrue(numeric.next());
            assertEquals("1", numeric.getString(1));

            ResultSet text = st.executeQuery("SELECT txt FROM t");
            assertFalse(MyUtilities.isNumericResultSet(text));
            assertTrue(text.next());
            assertEquals(1, text.getRow());
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    void deepCopySharesNothingWithTheOriginal()
    {
        HashMap<String, ArrayList<String>> original = new HashMap<>();
        original.put("Fields", new ArrayList<>(Arrays.asList("room", "price")));

        HashMap<String, ArrayList<String>> copy = (HashMap<String, ArrayList<String>>) MyUtilities.deepCloneFBAO(original);
        assertEquals(original, copy);
        // The inner list is a new object, not shared with the original.
        assertNotSame(original.get("Fields"), copy.get("Fields"));

        // Adding to the copy's list leaves the original's list as it was.
        copy.get("Fields").add("size");
        assertEquals(Arrays.asList("room", "price"), original.get("Fields"));
    }
}
