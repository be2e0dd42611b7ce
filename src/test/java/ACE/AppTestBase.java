/*
 * Starts the JavaFX platform and the program once per JVM and keeps the controller and stage in
 * static fields, so every test class drives the same main window. State carries over from test to
 * test, which is why tests import their own data first. onFx runs work on the JavaFX thread and
 * waits up to 60 seconds for it. waitUntil and waitForDialog poll through onFx, and importFile,
 * importAndCompute and runAndAnswer combine these into the steps the tests repeat.
 */
package ACE;

import ACE.data.ComputedData;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TextField;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeAll;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Starts the real program once per test run (MainACE on a Stage, under Xvfb) and drives its main
 * window through the FXMLController loaded from fxml/ACE.fxml.
 */
public abstract class AppTestBase
{
    /**
     * Static, so every subclass shares the one running window; startProgram sets it once.
     */
    protected static FXMLController controller;
    protected static Stage stage;
    /**
     * Captured before any test runs, so it shows the tabs the program opened with.
     */
    protected static List<String> tabsAtStart;

    @BeforeAll
    static void startProgram() throws Exception
    {
        // @BeforeAll runs for each test class, and Platform.startup throws if the platform is
        // already running, so a second class returns here.
        if (controller != null)
        {
            return;
        }
        CountDownLatch started = new CountDownLatch(1);
        Platform.startup(started::countDown);
        started.await();
        // Without this, the platform would exit once its last window was hidden.
        Platform.setImplicitExit(false);
        stage = onFx(() -> new Stage());
        // start runs on the JavaFX thread; the controller it creates is then read through
        // MainACE's static getter.
        onFx(() -> new MainACE().start(stage));
        controller = MainACE.getFxmlController();
        tabsAtStart = onFx(() -> controller.getTabPane().getTabs().stream().map(Tab::getText).collect(Collectors.toList()));
    }

    /**
     * Failures in the work come back as an ExecutionException and a hang as a TimeoutException;
     * called on the JavaFX thread itself, it would wait on its own queue.
     */
    protected static <T> T onFx(Callable<T> work) throws Exception
    {
        FutureTask<T> task = new FutureTask<>(work);
        Platform.runLater(task);
        return task.get(60, TimeUnit.SECONDS);
    }

    protected static void onFx(Runnable work) throws Exception
    {
        onFx(() ->
        {
            work.run();
            return null;
        });
    }

    protected static File writeCsv(String name, String... lines) throws IOException
    {
        // The path is relative to the working directory; with no lines the file is empty, which is
        // how anEmptyFileFailsTheImport builds its input.
        File file = new File("target/test-data", name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), Arrays.asList(lines));
        return file;
    }

    protected static void waitFor(Task<?> task) throws Exception
    {
        waitUntil(task::isDone);
    }

    /**
     * Waits until the condition, read on the JavaFX thread, holds.
     */
    protected static void waitUntil(Callable<Boolean> condition) throws Exception
    {
        // Polls every 20 ms for at most 60 seconds.
        long end = System.currentTimeMillis() + 60000;
        while (!onFx(condition) && System.currentTimeMillis() < end)
        {
            Thread.sleep(20);
        }
        // A last check after the loop decides, so a timeout fails with this message.
        assertTrue(onFx(condition), "waited in vain");
    }

    /**
     * Imports the file, closes the import summary and returns its text.
     */
    protected static String importFile(File file, char delimiter, boolean hasHeaders) throws Exception
    {
        // importData returns the background task; its summary dialog appears only after the task
        // is done.
        Task<Void> task = onFx(() -> controller.importData(file, delimiter, hasHeaders));
        waitFor(task);
        DialogPane summary = waitForDialog();
        String text = summary.getContentText();
        onFx(() -> summary.getScene().getWindow().hide());
        return text;
    }

    protected static void importAndCompute(File file, ComputedData.ApplicationMode mode) throws Exception
    {
        importFile(file, ',', true);
        // Set visualization is not chosen here: a file of sets is left to the mode the import
        // picks, and other modes are set before computing.
        if (mode != ComputedData.ApplicationMode.SET_VISUALIZATION)
        {
            onFx(() -> controller.setApplicationMode(mode));
        }
        waitFor(onFx(() -> controller.performComputation()));
    }

    /**
     * Waits for the newest dialog window and returns its pane.
     */
    protected static DialogPane waitForDialog() throws Exception
    {
        // Polls every 50 ms for up to 20 seconds before failing.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end)
        {
            DialogPane pane = onFx(() ->
            {
                DialogPane found = null;
                // Later windows in the list overwrite found, so the last showing dialog is
                // returned.
                for (Window window : Window.getWindows())
                {
                    if (window.isShowing() && window.getScene().getRoot() instanceof DialogPane)
                    {
                        found = (DialogPane) window.getScene().getRoot();
                    }
                }
                return found;
            });
            if (pane != null)
            {
                return pane;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no dialog was shown");
    }

    /**
     * Runs an action that asks for a comment or a choice, answers the dialog with the given text and waits
     * for the action to finish.
     */
    @SuppressWarnings("unchecked")
    protected static void runAndAnswer(Runnable action, String answer) throws Exception
    {
        CountDownLatch done = new CountDownLatch(1);
        // Posted rather than run through onFx, because the action does not return until its dialog
        // is answered.
        Platform.runLater(() ->
        {
            try
            {
                action.run();
            }
            finally
            {
                // The latch is released even if the action throws, so the wait ends at once
                // instead of running out.
                done.countDown();
            }
        });
        DialogPane dialog = waitForDialog();
        onFx(() ->
        {
            TextField field = (TextField) dialog.lookup(".text-field");
            ComboBox<String> choice = (ComboBox<String>) dialog.lookup(".combo-box");
            // A combo box is answered in preference to a text field when a dialog has both.
            if (choice != null)
            {
                choice.setValue(answer);
            }
            else if (field != null)
            {
                field.setText(answer);
            }
            ((Button) dialog.lookupButton(ButtonType.OK)).fire();
        });
        assertTrue(done.await(60, TimeUnit.SECONDS), "action did not finish");
    }
}
