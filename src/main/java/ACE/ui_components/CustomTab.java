/*
 * A tab whose title label can be renamed in place and which carries a colour string and a linked
 * VisualizationTab. A primary double-click swaps the label for a prefilled, selected text field.
 * Enter copies the text back, while Escape or losing focus restores the label unchanged.
 * requestClose removes the tab from its pane and then fires a close request event.
 */
package ACE.ui_components;

import ACE.visualization.VisualizationTab;

import javafx.event.Event;
import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;

public class CustomTab extends Tab {
    private Label tabTitle = new Label();
    private TextField textField = new TextField();
    private String colour;
    private VisualizationTab vizTab;

    public VisualizationTab getVizTab() {
        return vizTab;
    }

    public String getColour() {
        return colour;
    }

    public CustomTab(String title, String colour, VisualizationTab linkedViz) {
        tabTitle.setText(title);
        setGraphic(tabTitle);
        vizTab = linkedViz;
        this.colour = colour;
        setStyle("-fx-background-color:" + colour + "; -fx-focus-color:black");

        makeTabLabelEditable();
    }

    private void makeTabLabelEditable() {
        tabTitle.setOnMouseClicked((MouseEvent e) -> {
            if (e.getButton().equals(MouseButton.PRIMARY)) {
                if (e.getClickCount() == 2) {
                    textField.setText(tabTitle.getText());
                    setGraphic(textField);
                    textField.selectAll();
                    textField.requestFocus();
                }
            }
        });

        textField.setOnKeyPressed((KeyEvent e) -> {
            if (e.getCode() == KeyCode.ESCAPE) {
                setGraphic(tabTitle);
            } else if (e.getCode() == KeyCode.ENTER) {
                tabTitle.setText(textField.getText());
                setGraphic(tabTitle);
            }
        });

        // Losing focus, for example by clicking elsewhere, discards the edit rather than
        // committing it.
        textField.focusedProperty().addListener((observable, oldValue, newValue) -> {
            if (!newValue) {
                setGraphic(tabTitle);
            }
        });
    }

    public void requestClose() {
        // The tab must still be in a pane here. It is removed before the event fires, so a close
        // handler sees it already gone, and the event is fired only when a handler is set.
        getTabPane().getTabs().remove(this);
        if (getOnCloseRequest() != null) {
            Event.fireEvent(this, new Event(Tab.TAB_CLOSE_REQUEST_EVENT));
        }
    }
}
