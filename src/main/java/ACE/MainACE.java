/*
 * Starts the JavaFX application and keeps its shared state in static fields that other classes
 * read through getters: the UI controller, the two settings objects, the scene, the session ID,
 * the imported CSV size and a memory-use property. start first extracts bundled files and reads
 * settings. It then makes sure the interaction log exists, loads the FXML layout and shows a
 * maximized window with a welcome tab. Last, it samples heap use every two seconds and installs a
 * close handler that asks for confirmation before logging the session end and exiting. The
 * controller, settings and scene getters return null until start has set them.
 */
package ACE;

import java.io.File;
import java.io.IOException;
import java.util.Optional;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Tab;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.stage.Stage;

public class MainACE extends Application
{
    /**
     * Set from the FXMLLoader in start; it stays null if loading the layout throws.
     */
    private static FXMLController fxmlController = null;
    private static Settings appProperties, dynamicProps;

    public static FXMLController getFxmlController()
    {
        return fxmlController;
    }
    public static Settings getAppProperties()
    {
        return appProperties;
    }
    public static Settings getDynamicProps()
    {
        return dynamicProps;
    }

    /**
     * Built once when the class loads, from the current date and the seconds since midnight joined
     * by a dash, so all log rows of one run share the same ID.
     */
    private static String sessionID = MyUtilities.getCurrentDate() + "-" + MyUtilities.secondsPassedMidNight();
    public static String getSessionID()
    {
        return sessionID;
    }

    private static Scene scene;
    public static Scene getScene()
    {
        return scene;
    }

    /**
     * Size in bytes of the last imported CSV file; CSVToDatabase uses it as the total for its
     * progress bar.
     */
    private static double csvSize = 0.0;
    public static double getCsvSize()
    {
        return csvSize;
    }
    public static void setCsvSize(long csvSize)
    {
        MainACE.csvSize = csvSize;
    }

    private static double totalMemoryMB, usedMemoryMB;
    /**
     * 1024 × 1024, so dividing a byte count by it gives mebibytes.
     */
    private static final double bytesInMB = 1048576f;
    /**
     * Despite its name it holds the used fraction of the maximum heap, not megabytes: 512 MB used
     * of a 2048 MB limit gives 0.25.
     */
    private static SimpleDoubleProperty usedMemoryMBProp = new SimpleDoubleProperty();
    public static SimpleDoubleProperty getUsedMemoryMBProp()
    {
        return usedMemoryMBProp;
    }

    @Override
    public void start(Stage stage)
    {
        try
        {
            // Must run before the Settings objects are created, because both read property files
            // that extraction places under resources/ on a first run.
            ResourceExtractor.extractResources();

            appProperties = new Settings("resources/ACEConfig.properties", true);
            dynamicProps = new Settings("resources/dynamicProps.properties", true);

            // The log directory and the CSV header row are created only when the file does not
            // exist yet, so later runs do not write the header again.
            File f = new File("log/userInteractionLog.csv");
            if (!f.exists())
            {
                f.getParentFile().mkdir();
                f.createNewFile();

                MyUtilities.logUserInteraction("Data," +
                                               "Time," +
                                               "Session ID," +
                                               "Event," +
                                               "Sub-event," +
                                               "Sub-sub-event," +
                                               "Details," +
                                               "Tab ID," +
                                               "Visualization type," +
                                               "Height," +
                                               "Width," +
                                               "Sort type," +
                                               "Scale type," +
                                               "User comment");
            }

            // Records the start of this session; the row fills only the first five of the header's
            // columns.
            MyUtilities.logUserInteraction(MyUtilities.getCurrentDate() + "," +
                                           MyUtilities.getCurrentTime() + "," +
                                           sessionID + "," +
                                           "Application," +
                                           "Session begins");

            // The controller can only be taken from the loader after load(), because the loader
            // creates it while loading.
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/ACE.fxml"));
            Parent root = loader.load();
            fxmlController = loader.getController();
            // Applies the app-wide font from the settings, with 13 pt and Calibri as the defaults
            // passed to getString.
            root.setStyle("-fx-font-size: " + appProperties.getString("overallAppFontSize", "13") +
                          "pt;" + "-fx-font-family: " + appProperties.getString("overallAppFont", "Calibri"));

            stage.setTitle("ACE");
            // 1600 × 900 is only the starting size; the stage is maximized right after.
            scene = new Scene(root, 1600, 900);
            stage.setScene(scene);
            stage.setMaximized(true);
            stage.show();

            Image image = new Image("file:resources/ACE_Teaser.jpg");
            ImageView iv = new ImageView();
            iv.setImage(image);
            // The bindings keep the teaser image sized to the window as it changes, 80 pixels
            // shorter than the scene.
            iv.fitHeightProperty().bind(scene.heightProperty().subtract(80));
            iv.fitWidthProperty().bind(scene.widthProperty());

            Tab tab = new Tab("ACE");
            tab.setContent(iv);

            fxmlController.getTabPane().getTabs().add(tab);

            // Writes the configuration back only when isChanged reports a change, so an unchanged
            // file is not rewritten.
            if (appProperties.isChanged())
            {
                appProperties.save("resources/ACEConfig.properties");
            }
        }
        catch (IOException e)
        {
            // A setup I/O failure shows a dialog, and the memory sampler and close handler below
            // are still installed.
            MyUtilities.exceptionDialog(e, true);
        }

        Runtime runtime = Runtime.getRuntime();
        // The limit is the JVM's maximum heap, read once; each sample divides the used heap
        // (allocated minus free) by it.
        totalMemoryMB = (double)runtime.maxMemory() / bytesInMB;
        Runnable memoryUsage = () ->
        {
            usedMemoryMB = ((double)runtime.totalMemory() - (double)runtime.freeMemory()) / bytesInMB;
            usedMemoryMBProp.setValue(usedMemoryMB / totalMemoryMB);
        };
        ScheduledExecutorService executor = Executors.newScheduledThreadPool(2);
        executor.scheduleAtFixedRate(memoryUsage, 0, 2, TimeUnit.SECONDS);

        // Closing the window asks for confirmation; OK logs the session end and exits, and any
        // other answer consumes the event so the window stays open.
        stage.setOnCloseRequest(event ->
        {
            Alert closeConfirmation = new Alert(Alert.AlertType.CONFIRMATION);
            closeConfirmation.getDialogPane().getScene().getStylesheets().add("/css/ACE.css");
            closeConfirmation.setTitle("Confirm close");
            closeConfirmation.setHeaderText(null);
            closeConfirmation.setContentText("You are about to close the application. Are you sure you want to continue?");

            Optional<ButtonType> closeResponse = closeConfirmation.showAndWait();
            if (ButtonType.OK.equals(closeResponse.get()))
            {
                MyUtilities.logUserInteraction(MyUtilities.getCurrentDate() + "," +
                                               MyUtilities.getCurrentTime() + "," +
                                               sessionID + "," +
                                               "Application," +
                                               "Session ends");
                MyUtilities.logUserInteraction("\n");
                Platform.exit();
                // Platform.exit stops the JavaFX runtime; System.exit also ends the sampler's pool
                // threads, which are not daemon threads and are never shut down, so they would
                // otherwise keep the JVM running.
                System.exit(0);
            }
            else
            {
                event.consume();
            }
        });
        MyUtilities.setTooltipTimers(0, 1000000, 0);
    }

    public static void main(String[] args)
    {
        // launch creates the Application instance and calls start on the JavaFX application
        // thread.
        launch(args);
    }
}
