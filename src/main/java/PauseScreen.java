import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * Pause list shown while a game is paused. It goes back to the game, to the settings (which return
 * to the game after OK) or to the main menu.
 */
public class PauseScreen extends List implements CommandListener {

    private final GameMIDlet midlet;
    private final Command selectCommand;

    private static final String[] menuItems = {
            "Continue",
            "Settings",
            "Main menu",
    };

    PauseScreen(GameMIDlet midlet) {
        super("Pause", Choice.IMPLICIT);
        this.midlet = midlet;

        for (int i = 0; i < menuItems.length; i++) {
            append(menuItems[i], null);
        }

        setSelectedIndex(0, true);

        selectCommand = new Command("Select", Command.OK, 1);
        addCommand(selectCommand);

        setCommandListener(this);
    }

    public void commandAction(Command c, Displayable d) {
        String itemLabel = getString(getSelectedIndex());

        if (c == selectCommand || c == List.SELECT_COMMAND) {
            if (itemLabel.equals(menuItems[0])) {
                midlet.resumeGame();
            } else if (itemLabel.equals(menuItems[1])) {
                midlet.showSettings(1);
            } else if (itemLabel.equals(menuItems[2])) {
                midlet.showMenu();
            }
        }
    }
}
