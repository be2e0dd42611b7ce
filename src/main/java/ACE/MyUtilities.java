package ACE;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.regex.Pattern;

import javafx.application.Platform;
import javafx.scene.chart.XYChart;
import javafx.scene.control.Alert;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextInputDialog;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.text.TextAlignment;

/**
 * Static helpers shared across the application: logging, dialogs, rounding, entropy and numeric
 * checks.
 */
public class MyUtilities
{
    private static final String USER_INTERACTION_LOG = "log/userInteractionLog.csv";

    private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    private static final DateTimeFormatter TIME_FORMAT = DateTimeFormatter.ofPattern("HH:mm:ss");

    /**
     * An optional sign, digits with an optional decimal point (or a leading point), then an
     * optional exponent, e.g. "-3", "2.", ".5" or "1.5e-3". "NaN", "Infinity" and type suffixes
     * such as "1f" are not numbers here.
     */
    private static final Pattern NUMBER = Pattern.compile("[+-]?(\\d+\\.?\\d*|\\.\\d+)([eE][+-]?\\d+)?");
    /**
     * Matches a digit run of any length, so a value beyond the int range still counts as an
     * integer here, and Integer.parseInt would then throw.
     */
    private static final Pattern INTEGER = Pattern.compile("[+-]?\\d+");

    /**
     * Tab colours, taken in turn by tab number and repeated after the last. Light shades keep the
     * black tab titles readable.
     */
    private static final String[] TAB_COLOURS = {
        "#8dd3c7", "#ffffb3", "#bebada", "#fb8072", "#80b1d3", "#fdb462",
        "#b3de69", "#fccde5", "#d9d9d9", "#bc80bd", "#ccebc5", "#ffed6f"
    };

    /**
     * Today's date as yyyy-MM-dd; it holds no comma, so it can go into a CSV log line as is.
     */
    public static String getCurrentDate()
    {
        return LocalDate.now().format(DATE_FORMAT);
    }

    /**
     * The current time as HH:mm:ss (24-hour clock).
     */
    public static String getCurrentTime()
    {
        return LocalTime.now().format(TIME_FORMAT);
    }

    /**
     * Whole seconds since midnight, local time: 0 to 86399.
     */
    public static int secondsPassedMidNight()
    {
        return LocalTime.now().toSecondOfDay();
    }

    /**
     * Appends the line and a line break to the user interaction log. The log folder must exist
     * already (MainACE creates it at start-up); a failed write is only printed.
     */
    public static synchronized void logUserInteraction(String line)
    {
        // The writer is opened in append mode and creates the file when it is absent. The method
        // is synchronized so that lines written from different threads of this program never
        // interleave.
        try (Writer writer = new FileWriter(USER_INTERACTION_LOG, StandardCharsets.UTF_8, true))
        {
            // The line and its break go out in one write, so a concurrent reader never sees a line
            // without its ending.
            writer.write(line + System.lineSeparator());
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Shows the exception's message in an error dialog, with its stack trace in an expandable
     * area, and waits for the user to close it. Must run on the JavaFX application thread.
     *
     * @param   e       The exception to report.
     * @param   fatal   True when the application cannot continue (start-up failed): it then exits
     *                  once the dialog is closed.
     */
    public static void exceptionDialog(Exception e, boolean fatal)
    {
        Alert alert = new Alert(Alert.AlertType.ERROR);
        // The stylesheet is added before the dialog is shown, so it is styled like the main window
        // from its first frame.
        alert.getDialogPane().getScene().getStylesheets().add("/css/ACE.css");
        alert.setResizable(true);
        alert.setTitle("Error");
        alert.setHeaderText(fatal ? "ACE could not start and will close." : "An error occurred.");
        // Some exceptions carry no message; the dialog then shows only the class name rather than
        // "null".
        alert.setContentText(e.getClass().getSimpleName() + (e.getMessage() != null ? ": " + e.getMessage() : ""));

        StringWriter stackTrace = new StringWriter();
        e.printStackTrace(new PrintWriter(stackTrace));
        TextArea stackTraceArea = new TextArea(stackTrace.toString());
        stackTraceArea.setEditable(false);
        stackTraceArea.setWrapText(false);
        stackTraceArea.setMaxWidth(Double.MAX_VALUE);
        stackTraceArea.setMaxHeight(Double.MAX_VALUE);
        GridPane.setVgrow(stackTraceArea, Priority.ALWAYS);
        GridPane.setHgrow(stackTraceArea, Priority.ALWAYS);
        GridPane expandable = new GridPane();
        expandable.setMaxWidth(Double.MAX_VALUE);
        expandable.add(new Label("Stack trace:"), 0, 0);
        expandable.add(stackTraceArea, 0, 1);
        // The stack trace stays hidden until the user expands the dialog.
        alert.getDialogPane().setExpandableContent(expandable);

        // This blocks until the dialog is closed, which is why it must be called on the JavaFX
        // application thread.
        alert.showAndWait();

        if (fatal)
        {
            // Platform.exit stops the JavaFX toolkit. System.exit then ends the JVM with status 1,
            // even if other non-daemon threads are still running.
            Platform.exit();
            System.exit(1);
        }
    }

    /**
     * Asks the user for an optional comment on the action about to be saved.
     *
     * @return  The comment, which is empty when OK is pressed with no text; an empty Optional when
     *          the dialog is cancelled or closed.
     */
    public static Optional<String> userCommentDialog()
    {
        TextInputDialog dialog = new TextInputDialog();
        dialog.getDialogPane().getScene().getStylesheets().add("/css/ACE.css");
        dialog.setTitle("User comment");
        dialog.setHeaderText("Add a comment about this action (optional).");
        dialog.setContentText("Comment:");
        return dialog.showAndWait();
    }

    /**
     * Sets how long, in milliseconds, tooltips wait before showing, stay visible, and wait before
     * hiding. Tooltip has no public static setters, so the timings go in a stylesheet on the main
     * scene (MainACE.getScene(), which must exist): a tooltip's popup takes the stylesheets of its
     * owner's window, so this covers every tooltip of the main window but not those of separate
     * dialog windows.
     */
    public static void setTooltipTimers(int openDelay, int visibleDuration, int closeDelay)
    {
        // With 500, 5000 and 200 this gives ".tooltip { -fx-show-delay: 500ms; -fx-show-duration:
        // 5000ms; -fx-hide-delay: 200ms; }".
        String css = ".tooltip {" +
                     " -fx-show-delay: " + openDelay + "ms;" +
                     " -fx-show-duration: " + visibleDuration + "ms;" +
                     " -fx-hide-delay: " + closeDelay + "ms; }";
        // A data URI needs no file on disk. Each call adds one more stylesheet rather than
        // replacing the earlier one.
        MainACE.getScene().getStylesheets().add("data:text/css;base64," +
                                                Base64.getEncoder().encodeToString(css.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * The CSS colour of a tab, chosen by its tab number (from 1) from a fixed palette that repeats.
     */
    public static String getColour(int tabNumber)
    {
        // floorMod keeps the index in range for any tab number. Tab 1 gives index 0, tab 13 wraps
        // back to index 0, and tab 0 gives the last colour.
        return TAB_COLOURS[Math.floorMod(tabNumber - 1, TAB_COLOURS.length)];
    }

    /**
     * Rounds half up to the given number of decimal places, e.g. 2.675 to 2 places gives 2.68.
     * NaN and infinities are returned unchanged.
     */
    public static double roundDouble(double value, int places)
    {
        if (Double.isNaN(value) || Double.isInfinite(value))
        {
            return value;
        }
        // BigDecimal.valueOf reads the double's shortest decimal form, so 2.675 is rounded as
        // written rather than as its binary value just below it. HALF_UP rounds ties away from
        // zero, so -2.5 to 0 places gives -3. A negative number of places rounds to tens or
        // hundreds, e.g. 1234.5 to -2 places gives 1200.
        return BigDecimal.valueOf(value).setScale(places, RoundingMode.HALF_UP).doubleValue();
    }

    /**
     * Rounds half up and returns the plain string without trailing zeros, so a rounded value
     * equal to an integer reads as that integer (2.999 to 2 decimal places gives "3").
     *
     * @param   value           The number to round; it must be finite.
     * @param   precision       The number of decimal places or of significant figures.
     * @param   decimalPlaces   True to round to decimal places, false to significant figures
     *                          (12345 to 2 significant figures gives "12000"; 0 figures leaves the
     *                          value unrounded).
     */
    public static String roundDoubleAsString(double value, int precision, boolean decimalPlaces)
    {
        // BigDecimal.valueOf throws a NumberFormatException for NaN and the infinities.
        BigDecimal number = BigDecimal.valueOf(value);
        if (decimalPlaces)
        {
            number = number.setScale(precision, RoundingMode.HALF_UP);
        }
        else
        {
            // A negative precision makes MathContext throw an IllegalArgumentException.
            number = number.round(new MathContext(precision, RoundingMode.HALF_UP));
        }
        // toPlainString avoids exponent notation: 12000 with trailing zeros stripped is 1.2E+4,
        // but it prints as "12000".
        return number.stripTrailingZeros().toPlainString();
    }

    /**
     * Rounds up to a multiple of 10 below 100, of 100 below 1000, of 1000 below 10000 and of 10000
     * from there on, e.g. 7 gives 10, 432 gives 500 and 12001 gives 20000. A multiple is kept as
     * is.
     */
    public static int roundToNext10_100_1000_10000(int value)
    {
        int step;
        if (value < 100)
        {
            step = 10;
        }
        else if (value < 1000)
        {
            step = 100;
        }
        else if (value < 10000)
        {
            step = 1000;
        }
        else
        {
            step = 10000;
        }
        // The division is done in double so that ceil can round up: 12001 / 10000 = 1.2001, which
        // rounds up to 2 and gives 20000. A value of 0 or below uses step 10, so -7 gives 0. The
        // product is int arithmetic, so a result above Integer.MAX_VALUE wraps around.
        return (int) Math.ceil((double) value / step) * step;
    }

    /**
     * The largest y value of the series as an int (truncated); 0 for an empty series.
     */
    public static int maxInt(XYChart.Series<String, Number> series)
    {
        // The cast truncates toward zero, so -2.7 gives -2.
        return (int) maxDouble(series);
    }

    /**
     * The largest y value of the series; 0 for an empty series.
     */
    public static double maxDouble(XYChart.Series<String, Number> series)
    {
        double max = 0;
        // The first point always sets max, so a series with only negative values returns its
        // largest value rather than 0.
        boolean first = true;
        for (XYChart.Data<String, Number> data : series.getData())
        {
            double y = data.getYValue().doubleValue();
            if (first || y > max)
            {
                max = y;
                first = false;
            }
        }
        return max;
    }

    /**
     * Shannon entropy, in bits, of a split into present and missing records: 1 for an even split,
     * 0 when either count is 0.
     */
    public static double computeEntropy(int present, int missing)
    {
        // Without this guard, 0 * log2(0) would be 0 * -Infinity, which is NaN.
        if (present == 0 || missing == 0)
        {
            return 0;
        }
        double total = present + missing;
        double pPresent = present / total;
        double pMissing = missing / total;
        // For example, 3 present and 1 missing give p = 0.75 and 0.25, so the entropy is 0.75 *
        // 0.415 + 0.25 * 2 ≈ 0.811 bits.
        return -(pPresent * log2(pPresent)) - (pMissing * log2(pMissing));
    }

    /**
     * Base-2 logarithm. It is -Infinity for 0 and NaN for negative values.
     */
    public static double log2(double value)
    {
        return Math.log(value) / Math.log(2);
    }

    /**
     * True when both lists hold the same names the same number of times, in any order. Neither
     * list is altered.
     */
    public static boolean equalLists(List<String> first, List<String> second)
    {
        // Lists of different sizes fail here, before anything is copied or sorted.
        if (first.size() != second.size())
        {
            return false;
        }
        List<String> firstSorted = new ArrayList<>(first);
        List<String> secondSorted = new ArrayList<>(second);
        // Sorting both copies into natural order makes the element-by-element comparison ignore
        // the original order. A null element makes the sort throw.
        Collections.sort(firstSorted);
        Collections.sort(secondSorted);
        return firstSorted.equals(secondSorted);
    }

    /**
     * True for a decimal number, after trimming, that Double.parseDouble reads (see NUMBER); false
     * for null and the empty string.
     */
    public static boolean isNumber(String value)
    {
        // Trimming first means " 1.5 " counts as a number, in line with Double.parseDouble, which
        // also ignores surrounding whitespace.
        return value != null && NUMBER.matcher(value.trim()).matches();
    }

    /**
     * True for an optionally signed run of digits, after trimming; "3.0" is not an integer here.
     */
    public static boolean isInteger(String value)
    {
        return value != null && INTEGER.matcher(value.trim()).matches();
    }

    /**
     * True when every non-empty value in every column of the result set is a number (see
     * isNumber); null and blank values are skipped. Reads from the first row and leaves the result
     * set rewound (before its first row), so it must be scrollable.
     */
    public static boolean isNumericResultSet(ResultSet resultSet) throws SQLException
    {
        int columns = resultSet.getMetaData().getColumnCount();
        boolean numeric = true;
        // On a forward-only result set, beforeFirst throws an SQLException.
        resultSet.beforeFirst();
        // Testing numeric in the loop condition stops reading rows after the first non-number.
        while (numeric && resultSet.next())
        {
            for (int i = 1; i <= columns; i++)
            {
                String value = resultSet.getString(i);
                if (value != null && !value.trim().isEmpty() && !isNumber(value))
                {
                    numeric = false;
                    break;
                }
            }
        }
        // The rewind also runs after an early stop, so the caller always starts reading from the
        // first row.
        resultSet.beforeFirst();
        return numeric;
    }

    /**
     * A deep copy made by serializing the object and reading it back, so the copy shares no
     * object with the original. Everything reachable from it must be Serializable; a failure is
     * rethrown unchecked.
     */
    public static Object deepCloneFBAO(Object object)
    {
        try
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // Closing the output stream flushes its buffer into bytes before they are read back.
            try (ObjectOutputStream out = new ObjectOutputStream(bytes))
            {
                out.writeObject(object);
            }
            try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())))
            {
                // Transient fields come back with their default values. The caller has to cast the
                // result.
                return in.readObject();
            }
        }
        catch (IOException | ClassNotFoundException e)
        {
            // NotSerializableException is an IOException, so a non-serializable member also ends
            // up here.
            throw new IllegalStateException("Deep copy failed", e);
        }
    }

    /**
     * Copies the column's text into a wrapping label, set as the column's graphic and kept as wide
     * as the column, so a long name wraps onto several lines instead of being cut off.
     */
    public static void makeTableColumnNameWrappable(TableColumn<?, ?> column)
    {
        Label label = new Label(column.getText());
        label.setWrapText(true);
        label.setTextAlignment(TextAlignment.CENTER);
        // The label sits in a StackPane: the header asks its graphic for a height without giving a
        // width, and the pane answers with the label's height at the label's bound width, so the
        // header grows to fit the wrapped lines.
        StackPane stack = new StackPane(label);
        // This keeps the label area 5 pixels narrower than the column and follows every resize.
        stack.prefWidthProperty().bind(column.widthProperty().subtract(5));
        // The label wraps at this bound width.
        label.prefWidthProperty().bind(stack.prefWidthProperty());
        // The column keeps its text for the callers that read it; ACE.css shows only the graphic.
        column.getStyleClass().add("wrappable-header");
        column.setGraphic(stack);
    }
}
