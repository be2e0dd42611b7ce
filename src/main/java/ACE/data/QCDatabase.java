package ACE.data;

import ACE.MainACE;
import ACE.MyUtilities;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * The <code>QCDatabase</code> class handles database connection within Attribute Combination Explorer (ACE)
 */
public class QCDatabase
{
    /**
     * The driver class name and URL are kept so that setConnection can reconnect later with the
     * same parameters.
     */
    private String dbDriver;
    private String dbUrl;
    private Connection con = null;
    private Statement statement = null;
    private final static String QUOTE = "\"";

    /**
     * Instantiates a new connection or reconnect using the given connection attributes
     *
     * @param   dbDriver    Database driver
     * @param   url         Database url
     * @throws  Exception   If connecting or reconnecting via the given connection parameters fails.
     */
    public QCDatabase(String dbDriver, String url) throws Exception
    {
        this.dbDriver = dbDriver;
        this.dbUrl = url;
        // The connection is opened before the statement. setStatement would also reconnect on its
        // own if con were still null.
        setConnection();
        setStatement();
    }

    /**
     * Connects to the database via the local connection attributes.
     *
     * @throws Exception    If connecting via the database driver or connection fails.
     */
    public void setConnection() throws Exception
    {
        // Loading the driver class by name registers it with DriverManager before getConnection
        // looks up the URL.
        Class.forName(this.dbDriver);
        // The statement stays tied to the previous connection until setStatement runs again.
        con = DriverManager.getConnection(this.dbUrl);
    }

    /**
     * Retrieves the database connection.
     *
     * @return  The local connection object.
     */
    public Connection getConnection()
    {
        return con;
    }

    /**
     * Creates a new statement from this class's established connection, allowing the user to execute
     * queries or updates on the database.
     *
     * @throws Exception    If the local or remote connection to the database fails, or if no statement can be created.
     */
    public void setStatement() throws Exception
    {
        // Reconnects when there is no connection or it has been closed, so the statement is
        // created on an open connection.
        if(con == null || con.isClosed())
            setConnection();

        // Every query and update in this class goes through this single scroll-sensitive,
        // read-only statement.
        statement = con.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE,
                ResultSet.CONCUR_READ_ONLY);
    }

    /**
     * Retrieves the Statement object.
     *
     * @return  The local Statement object.
     */
    public Statement getStatement()
    {
        return statement;
    }

    //<editor-fold desc="Public database app-writing methods">

    /**
     * Execute the given query or update statement.
     *
     * @param   instruction The statement to execute.
     * @throws  SQLException    If the execution on the database fails.
     */
    public void executeStmt(String instruction) throws SQLException
    {
        // executeUpdate is used for updates and DDL. Queries that return rows go through
        // executeQry.
        this.statement.executeUpdate(instruction);
    }

    /**
     * Executes a given set of query or update statements.
     *
     * @param   instructionSet  A set of queries or updates to be executed.
     * @throws  SQLException    If any of the execution on the database fails.
     */
    public void executeStmt(String[] instructionSet) throws SQLException
    {
        // Runs in array order and stops at the first failure. Statements before the failing one
        // have already run.
        for(String instruction : instructionSet)
            executeStmt(instruction);
    }

    /**
     * Execute a query to fetch all data from the given table.
     *
     * @param   tableName   The table name to fetch data from.
     * @return  The output of the query as a ResultSet.
     * @throws  SQLException    If the execution on the database fails.
     */
    public ResultSet selectFromTable(String tableName) throws SQLException
    {
        // The table name is concatenated as is, without quoting, so it must already be a valid
        // identifier.
        return executeQry("SELECT * FROM " + tableName);
    }

    /**
     * LIMIT 1 fetches at most one row, which is enough when only the result metadata is needed.
     */
    public ResultSet selectFromTableLimitOne(String tableName) throws SQLException
    {
        return executeQry("SELECT * FROM " + tableName + " LIMIT 1");
    }

    /**
     * Execute a query to fetch data of the given column from the given table.
     *
     * @param   tableName   The table name to fetch data from.
     * @param   columnName  The column name to fetch data from.
     * @return  The output of the query as a ResultSet.
     * @throws  SQLException    If the execution on the database fails.
     */
    public ResultSet selectFromTable(String tableName, String columnName) throws SQLException
    {
        // If the column name is null, select all columns of the table.
        if (columnName == null)
            return selectFromTable(tableName);

        // A bare name is wrapped in double quotes, so Make becomes "Make". A name that already
        // contains a quote is passed through unchanged.
        if (!columnName.contains(QUOTE))
            columnName = QUOTE + columnName + QUOTE;
        return this.executeQry("SELECT " + columnName + " FROM " + tableName);
    }

    /**
     * Execute a query to fetch data of the given columns from the given table.
     *
     * @param   tableName   The table name to fetch data from.
     * @param   columns     The list of column names to fetch data from.
     * @return  The output of the query as a ResultSet.
     * @throws  SQLException    If the execution on the database fails.
     */
    public ResultSet selectFromTable(String tableName, List<String> columns) throws SQLException
    {
        if (columns == null)
            return selectFromTable(tableName);
        StringBuilder columnNames = new StringBuilder();
        // List.remove removes only the first empty string, and it changes the caller's list.
        columns.remove(""); // Drop an empty column name from the list
        // Every name is quoted here, even one that already contains a quote. For example, [Make,
        // Year] becomes "Make","Year".
        columnNames.append(
                columns.stream()
                        .map(s -> QUOTE + s + QUOTE)
                        .collect(Collectors.joining(","))
        );
        return this.executeQry("SELECT " + columnNames + " FROM " + tableName);
    }



    /**
     * Counts the rows of the given table.
     *
     * @param   tableName   The table name to query over.
     * @return  An integer representing the number of rows in the data.
     */
    public int getRowCount(String tableName)
    {
        // Stays 0 when the query fails, because the error is shown in a dialog instead of being
        // thrown.
        int totalRecords = 0;

        // Create the base query.
        String rowsQuery = "SELECT COUNT(*) FROM " + tableName;

        try
        {
            // Execute the given query and read the row count
            ResultSet rowsRS = MainACE.getFxmlController().getQCDB().executeQry(rowsQuery);
            // The count runs on the application's shared database from MainACE, not necessarily on
            // this instance. next() moves to the single row of COUNT(*).
            rowsRS.next();
            totalRecords = rowsRS.getInt(1);
        }
        catch (Exception e)
        {
            MyUtilities.exceptionDialog(e, false);
        }

        return totalRecords;
    }

    /**
     * Retrieves all column names from the given table.
     *
     * @param   tableName   The table name to query over.
     * @return  A list of column names.
     * @throws  SQLException    If the execution on the database fails.
     */
    public List<String> getColumnNames(String tableName) throws SQLException
    {
        List<String> list = new ArrayList<>();
        // Only the metadata is read, so an empty table still yields its column names.
        ResultSet query = executeQry("SELECT * FROM " + tableName + " LIMIT 1");
        int columnCount = query.getMetaData().getColumnCount();

        // JDBC column indexes start at 1 and end at columnCount.
        for(int i = 1; i <= columnCount; i++)
        {
            list.add(query.getMetaData().getColumnName(i));
        }

        return list;
    }

    /**
     * Determine whether the columns are already categorized
     *
     * @return  If the columns within the given table are already categorized
     * @throws  SQLException    If the execution on the database fails.
     */
    public boolean columnNamesAreCategorized(String tableName) throws SQLException
    {
        List<String> columnNames = getColumnNames(tableName);
        // Returns true at the first column whose name contains "category@" or equals the
        // configured set-membership name, which defaults to "set_membership".
        for(String columnName : columnNames)
            if(columnName.contains("category@") ||
                    columnName.equals(MainACE.getAppProperties().getString("set_membership_column_name", "set_membership")))
                return true;

        return false;
    }

    /**
     * Makes a query to the database to obtain the desired data.
     *
     * @param   instruction The query to be executed on the database.
     * @return  The results of the query as a ResultSet.
     * @throws  SQLException    If the execution on the database fails.
     */
    private ResultSet executeQry(String instruction) throws SQLException
    {
        // Per JDBC, executing on the shared statement closes any ResultSet it returned earlier, so
        // a result must be read fully before the next query runs.
        return this.statement.executeQuery(instruction);
    }

    public void closeConnection() throws Exception
    {
        // Skipped when never connected or already closed, so repeated calls do nothing. Closing
        // the connection also closes its statements.
        if(con != null && !con.isClosed())
            con.close();
    }

    //</editor-fold>
}
