/*
 * Shows a modal, fixed-size utility window holding one progress bar that tracks either a
 * background task or any read-only progress value. The window is built once in the constructor.
 * activateProgressBar binds the bar and shows the window, and getDialogStage hands out the stage
 * so callers can close it.
 */
package ACE.ui_components;

import javafx.beans.property.ReadOnlyDoubleProperty;
import javafx.concurrent.Task;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.HBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.WindowEvent;

public class CustomProgressBar {
    private final Stage dialogStage;
    private final ProgressBar pb = new ProgressBar();

    public CustomProgressBar() {
        dialogStage = new Stage();
        dialogStage.setTitle("Progress indicator");
        dialogStage.setResizable(false);
        dialogStage.initStyle(StageStyle.UTILITY);
        dialogStage.initModality(Modality.APPLICATION_MODAL);
        // A negative progress shows the bar as indeterminate until it is bound.
        pb.setProgress(-1F);

        HBox hb = new HBox();
        hb.setPrefSize(250,30);
        pb.setPrefSize(246,26);
        hb.setAlignment(Pos.CENTER);
        hb.getChildren().addAll(pb);

        Scene scene = new Scene(hb);
        dialogStage.setScene(scene);
    }

    public void activateProgressBar(final Task<?> task) {
        // Binding replaces any earlier binding, and while bound the bar's progress can no longer
        // be set directly.
        pb.progressProperty().bind(task.progressProperty());
        dialogStage.show();
    }

    public void activateProgressBar(ReadOnlyDoubleProperty progress) {
        pb.progressProperty().bind(progress);
        dialogStage.show();
    }

    public void setOnHidingEventHandler(EventHandler<WindowEvent> e) {
        dialogStage.setOnHiding(e);
    }

    public Stage getDialogStage() {
        return dialogStage;
    }
}
