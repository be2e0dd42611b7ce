/*
 * Imports a delimited text file into a database table on a background JavaFX Task. loadCSV guesses
 * the delimiter and creates a table with one varchar(9000) column per field of the first row. It
 * then inserts rows in batches of 200 inside one transaction while a CustomProgressBar dialog
 * shows progress. Rows whose field count differs from the first row are skipped and counted for
 * the result dialog. The Task's handlers close the dialog and show a result alert; they zero the
 * totals in ComputedData on failure or cancel, and they log a successful import.
 */
package ACE.data;

import ACE.MainACE;
import ACE.MyUtilities;
import ACE.ui_components.CustomProgressBar;

import de.siegmar.fastcsv.reader.CsvParser;
import de.siegmar.fastcsv.reader.CsvReader;
import de.siegmar.fastcsv.reader.CsvRow;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Scanner;
import java.util.regex.Matcher;

import javafx.concurrent.Task;
import javafx.scene.control.Alert;

import org.apache.commons.lang3.StringUtils;

public class CSVToDatabase
{
    /**
     * Used by the task and also closed by its failure handler.
     */
    private Connection connection;
    /**
     * Counters for skipped rows, reset at the start of call() and read by the success handler, so
     * they describe only the latest import; firstUnevenRow is -1 while no row has been skipped.
     */
    private int unevenRowCount;
    private long firstUnevenRow;

    public CSVToDatabase(Connection connection)
    {
        this.connection = connection;
        this.unevenRowCount = 0;
        this.firstUnevenRow = -1;
    }

    /**
     * Tests six candidate delimiters line by line. A candidate is dropped when a line lacks it. A
     * still-allowed candidate stores its count from the first line that contains it, and it wins
     * when a later line has the same count. When only one candidate is left, that one is returned.
     * A missing file, an exception or no decision yields defaultDelimiter. Example: the header
     * "a,b,c" has commas but none of the other five characters, so those five are dropped and ','
     * is returned on the first line.
     */
    private char getMostCommonDelimiterCharacter(String delimiterBasedFile, char defaultDelimiter)
    {
        char answer = defaultDelimiter;
        Scanner in = null;
        try
        {
            HashMap<CharSequence, Integer> possibleAnswers = new HashMap<>();
            possibleAnswers.put(",", 0);
            possibleAnswers.put(";", 0);
            possibleAnswers.put(":", 0);
            possibleAnswers.put("|", 0);
            possibleAnswers.put("\t", 0);
            possibleAnswers.put(" ", 0);

            HashSet<CharSequence> stillPermitted = new HashSet<>();
            stillPermitted.addAll(possibleAnswers.keySet());

            try
            {
                in = new Scanner(new File(delimiterBasedFile));
            }
            catch (FileNotFoundException e)
            {
                return answer;
            }

            while (in.hasNext())
            {
                String line = in.nextLine();
                for (CharSequence possibleChar : possibleAnswers.keySet())
                {
                    if (!line.contains(possibleChar))
                    {
                        stillPermitted.remove(possibleChar);

                        if (stillPermitted.size() == 1)
                        {
                            return stillPermitted.toArray(new CharSequence[1])[0].charAt(0);
                        }
                    }
                    else if (stillPermitted.contains(possibleChar) && (possibleAnswers.get(possibleChar) == 0))
                    {
                        possibleAnswers.put(possibleChar, StringUtils.countMatches(line, possibleChar.charAt(0)));
                    }
                    else if (stillPermitted.contains(possibleChar) && possibleAnswers.get(possibleChar) == StringUtils.countMatches(line, possibleChar.charAt(0)))
                    {
                        return possibleChar.charAt(0);
                    }
                }
            }

            return answer;
        }
        catch (Exception ex)
        {
            return answer;
        }
        finally
        {
            if (in != null)
            {
                in.close();
            }
        }
    }

    public Task<Void> loadCSV(String csvFile, String tableName, char separator, boolean header)
    {
        Task<Void> task = new Task<Void>()
        {
            @Override
            public Void call() throws Exception
            {
                // Reset values
                unevenRowCount = 0;
                firstUnevenRow = -1;

                // The missing-value list comes from settings as comma-separated text; each entry
                // is trimmed, and a field equal to any entry is stored as an empty string, e.g.
                // "NULL" becomes "".
                String emptyStringProp = MainACE.getAppProperties().getString("missingValues",
                                                                              "NaN, #N/A, #N/A N/A, #NA, -1.#IND, " +
                                                                              "-1.#QNAN, -NaN, nan, 1.#IND, 1.#QNAN, " +
                                                                              "N/A, NA, NULL, NaN, n/a, nan, null");
                HashSet<String> emptyStrRemap = new HashSet<>();
                for (String item : emptyStringProp.split(","))
                {
                    emptyStrRemap.add(item.trim());
                }
                // With autocommit off, all batches are committed together by the single commit
                // after the last batch.
                connection.setAutoCommit(false);
                int lineCount = 0;
                int batchSize = 200;
                long sizeImported = 0;

                CsvReader csvReader = new CsvReader();
                // The separator argument is only the fallback used when the delimiter guess cannot
                // decide.
                csvReader.setFieldSeparator(getMostCommonDelimiterCharacter(csvFile, separator));

                CsvParser parser = csvReader.parse(new File(csvFile), StandardCharsets.UTF_8);
                // The first row is read before knowing if it is a header; its field count sets the
                // column count and the width every later row must match.
                CsvRow headerRow = parser.nextRow();

                // columnCount = the number of columns in csvFile
                int columnCount = headerRow.getFieldCount();
                ComputedData.setTotalFields(columnCount);

                File file = new File(csvFile);
                MainACE.setCsvSize(file.length());

                StringBuilder firstNLines = new StringBuilder();
                try (LineNumberReader reader = new LineNumberReader(new InputStreamReader(new FileInputStream(file))))
                {
                    String line;
                    while ((line = reader.readLine()) != null && reader.getLineNumber() <= batchSize + 1)
                    {
                        if (reader.getLineNumber() > 1)
                        {
                            firstNLines.append(line);
                        }
                    }
                }

                long sizeOfFirstNLines = firstNLines.toString().getBytes().length;

                String column[] = new String[columnCount];
                // use found header names as column names
                if (header)
                {
                    // reset mode to MISSING_DATA
                    if (MainACE.getFxmlController().getApplicationMode().equals(ComputedData.ApplicationMode.SET_VISUALIZATION))
                    {
                        MainACE.getFxmlController().setApplicationMode(ComputedData.ApplicationMode.MISSING_DATA);
                    }
                    for (int i = 0; i < columnCount; ++i)
                    {
                        // Any header that contains "category@" or equals the configured
                        // set-membership name switches to set visualization; otherwise a
                        // set-visualization mode left from an earlier import was already reset
                        // above.
                        if (headerRow.getField(i).contains("category@") ||
                            headerRow.getField(i).equals(MainACE.getAppProperties().getString("set_membership_column_name", "set_membership")))
                        {
                            // set mode to SET_VISUALIZATION
                            MainACE.getFxmlController().setApplicationMode(ComputedData.ApplicationMode.SET_VISUALIZATION);
                        }

                        // Wraps the name in double quotes and doubles any inner quotes, e.g. a"b
                        // becomes "a""b", so names with spaces or quotes work as SQL identifiers;
                        // an empty name becomes Column plus its 1-based position, e.g. Column3 for
                        // the third field.
                        column[i] = "\"" + headerRow.getField(i).replace("\"", "\"\"") + "\"";
                        if (headerRow.getField(i).isEmpty())
                        {
                            column[i] = "\"Column" + (i + 1) + "\"";
                        }
                    }
                }
                // use default column names
                else
                {
                    // set mode to MISSING_DATA
                    MainACE.getFxmlController().setApplicationMode(ComputedData.ApplicationMode.MISSING_DATA);

                    for (int i = 0; i < columnCount; ++i)
                    {
                        column[i] = "\"" + "Column" + (i + 1) + "\"";
                    }
                }

                // build question mark string for insert query
                String temp = StringUtils.repeat("?,", columnCount);
                // Drops the trailing comma, e.g. columnCount = 3 gives "?,?,?".
                temp = (String) temp.subSequence(0, temp.length() - 1);

                // create prepared statement and insert data  
                String SQL_INSERT = "INSERT INTO ${table}(${keys}) VALUES(${values})";
                String TABLE_REGEX = "\\$\\{table}";
                String query = SQL_INSERT.replaceFirst(TABLE_REGEX, tableName);
                String KEYS_REGEX = "\\$\\{keys}";
                // quoteReplacement keeps a $ or \ in a column name from being read by replaceFirst
                // as a group reference; the table name is substituted as given.
                query = query.replaceFirst(KEYS_REGEX, Matcher.quoteReplacement(StringUtils.join(column, ", ")));
                String VALUES_REGEX = "\\$\\{values}";
                query = query.replaceFirst(VALUES_REGEX, temp);

                temp = "";
                for (String s : column)
                {
                    // Every column is created as varchar(9000), so all values are stored as text;
                    // the trailing ", " is cut off after the loop.
                    temp += s + " varchar(9000), ";
                }
                temp = temp.substring(0, temp.length() - 2);

                // Any table with this name is dropped first, so each import replaces the previous
                // data.
                connection.createStatement().execute("DROP TABLE IF EXISTS " + tableName);
                connection.createStatement().execute("CREATE TABLE " + tableName + " (" + temp + ")");
                PreparedStatement ps = connection.prepareStatement(query);
                int count = 0;

                // insert 1st row if there is no header
                if (!header)
                {
                    // Without a header the first row is data; it adds to lineCount but not to
                    // count, so only the loop's rows decide batch boundaries.
                    ++lineCount;
                    int index = 1;
                    for (String string : headerRow.getFields())
                    {
                        ps.setString(index++, emptyStrRemap.contains(string) ? "" : string);
                    }
                    ps.addBatch();
                }

                CsvRow nextLine;
                while ((nextLine = parser.nextRow()) != null)
                {
                    int index = 1;

                    // If we have the wrong amount of fields => don't import
                    if (nextLine.getFields().size() != headerRow.getFields().size())
                    {
                        // The row is not imported; only the original line number of the first
                        // skipped row is kept for the report.
                        unevenRowCount++;
                        if (unevenRowCount == 1)
                        {
                            firstUnevenRow = nextLine.getOriginalLineNumber();
                        }
                    }
                    else
                    {
                        for (String string : nextLine.getFields())
                        {
                            if (emptyStrRemap.contains(string))
                            {
                                ps.setString(index++, "");
                            }
                            else
                            {
                                ps.setString(index++, string);
                            }
                        }
                        ps.addBatch();

                        // Every 200 imported rows the batch is sent and progress grows by the
                        // sampled 200-line size against the file size, so the bar is an estimate:
                        // with a 10 KB sample, 400 rows report 20 KB done.
                        if (++count % batchSize == 0)
                        {
                            ps.executeBatch();
                            sizeImported += sizeOfFirstNLines;
                            updateProgress(sizeImported, MainACE.getCsvSize());
                        }
                        ++lineCount;
                    }
                }
                ps.executeBatch(); // insert remaining records
                connection.commit();
                parser.close();

                // lineCount includes the first row when there is no header and leaves out skipped
                // rows.
                ComputedData.setTotalRecords(lineCount);

                return null;
            }
        };

        CustomProgressBar dataImportProgressIndicator = new CustomProgressBar();
        // Hiding the progress dialog while the task still runs cancels the import, closes the
        // connection held by getQCDB and zeroes both totals; errors in this cleanup are ignored.
        dataImportProgressIndicator.setOnHidingEventHandler(event ->
        {
            if (task.isRunning())
            {
                task.cancel(true);

                try
                {
                    MainACE.getFxmlController().getQCDB().closeConnection();
                    ComputedData.setTotalRecords(0);
                    ComputedData.setTotalFields(0);
                } catch (Exception e) {}
            }
        });
        dataImportProgressIndicator.activateProgressBar(task);

        // Update GUI in case of failure
        task.exceptionProperty().addListener((observable, oldValue, newValue) ->
        {
            if (newValue != null)
            {
                dataImportProgressIndicator.getDialogStage().close();

                Alert dataImportFailure = new Alert(Alert.AlertType.WARNING);
                dataImportFailure.getDialogPane().getScene().getStylesheets().add("/css/ACE.css");
                dataImportFailure.setResizable(true);
                dataImportFailure.setTitle("Data import failed");
                dataImportFailure.setHeaderText(null);
                dataImportFailure.setContentText("The data was not imported correctly.");
                dataImportFailure.showAndWait();

                // The totals are zeroed so a failed import leaves no record or field counts
                // behind; both this connection and the one held by getQCDB are then closed.
                ComputedData.setTotalRecords(0);
                ComputedData.setTotalFields(0);

                try
                {
                    connection.close();
                }
                catch (SQLException e)
                {
                    e.printStackTrace();
                }

                Exception ex = (Exception) newValue;
                try
                {
                    MainACE.getFxmlController().getQCDB().closeConnection();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        });

        // Update GUI on success
        task.setOnSucceeded(event ->
        {
            dataImportProgressIndicator.getDialogStage().close();

            // The alert is a warning when rows were skipped or when only one field was found,
            // which the message treats as a sign of a wrong delimiter, e.g. a semicolon file split
            // on commas.
            Alert importSuccess = new Alert((ComputedData.getTotalFields() != 1 && unevenRowCount == 0) ?
                                            Alert.AlertType.INFORMATION : Alert.AlertType.WARNING);
            importSuccess.getDialogPane().getScene().getStylesheets().add("/css/ACE.css");
            importSuccess.setResizable(true);
            importSuccess.setTitle("Data imported");
            importSuccess.setHeaderText(null);
            DecimalFormat formatter = new DecimalFormat("#,###");

            if (unevenRowCount != 0)
            {
                importSuccess.setContentText("WARNING: " +
                                             unevenRowCount +
                                             (unevenRowCount == 1 ? " row " : " rows ") +
                                             "had a different amount of columns to the 1st row! \n\n" +
                                             (unevenRowCount == 1 ?
                                              "This occurred on row number " + firstUnevenRow + ". This row was therefore not imported." :
                                              "The first row where this occurred was on row number " + firstUnevenRow + ". Rows that did not match the first row were not imported."));
            }
            else
            {
                importSuccess.setContentText((ComputedData.getTotalFields() == 1 ?
                                              "WARNING: The wrong delimiter might have been used" : "The data has been imported successfully.") +
                                             "\n\nData summary: \n" +
                                             "Number of fields: " + formatter.format(ComputedData.getTotalFields()) +
                                             "\nNumber of records: " + formatter.format(ComputedData.getTotalRecords()));
            }
            importSuccess.show();
            MainACE.getFxmlController().setDataExists(true);
            MainACE.getFxmlController().getPerformComputation().setDisable(false);

            // Keeps the text after the last backslash; with no backslash, lastIndexOf gives -1, so
            // the whole path is kept.
            String fileName = csvFile.substring(csvFile.lastIndexOf('\\') + 1, csvFile.length());
            MyUtilities.logUserInteraction(MyUtilities.getCurrentDate() + "," +
                                           MyUtilities.getCurrentTime() + "," +
                                           MainACE.getSessionID() + "," +
                                           "Data," +
                                           "Import data," +
                                           "," +
                                           "File name: \"" + fileName + "\" - " +
                                           "No. of records: " + ComputedData.getTotalRecords() +
                                           " - No. of fields: " + ComputedData.getTotalFields());
        });

        // The task runs on a thread of its own, and the returned Task lets the caller observe the
        // import.
        new Thread(task).start();
        return task;
    }
}
