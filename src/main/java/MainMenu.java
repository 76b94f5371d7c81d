/*
 * Builds the main menu and routes the chosen entry to the matching GameMIDlet screen method.
 * "Continue game" is listed only while canContinue is set, so later entries shift position;
 * commandAction therefore matches the selected label text rather than its index.
 */
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public class MainMenu extends List implements CommandListener {

    private final GameMIDlet midlet;
    private final Command selectCommand;
    private final Command exitCommand;

    /**
     * The constructor relies on this order: entry 0, then entry 1 only when continuing is
     * possible, then entries 2 onward.
     */
    private static final String[] menuItems = {
            "New game",
            "Continue game",
            "Settings",
            "Set level",
            "High score",
            "Instructions",
            "About",
            "Exit game",
    };

    MainMenu(GameMIDlet midlet) {
        super("Menu", Choice.IMPLICIT);
        this.midlet = midlet;

        append(menuItems[0], null);
        if (midlet.canContinue)
            append(menuItems[1], null);

        for (int i = 2; i < menuItems.length; i++) {
            append(menuItems[i], null);
        }

        setSelectedIndex(0, true);

        selectCommand = new Command("Select", Command.OK, 1);
        exitCommand = new Command("Exit", Command.EXIT, 1);
        addCommand(selectCommand);
        addCommand(exitCommand);

        setCommandListener(this);
    }

    public void commandAction(Command c, Displayable d) {
        // With canContinue false, index 1 holds "Settings", so comparing labels keeps each entry
        // mapped to the right action.
        String itemLabel = getString(getSelectedIndex());

        if (c == selectCommand || c == List.SELECT_COMMAND) {
            if (itemLabel.equals(menuItems[1])) {
                System.out.println("Resume Game");
                midlet.resumeGame();
            } else if (itemLabel.equals(menuItems[0])) {
                System.out.println("New Game");
                midlet.startNewGame();
            } else if (itemLabel.equals(menuItems[2])) {
                // Mode 0 makes SettingsForm return to this menu after OK.
                midlet.showSettings(0);
            } else if (itemLabel.equals(menuItems[3])) {
                midlet.showLevelMenu();
            } else if (itemLabel.equals(menuItems[4])) {
                midlet.showHighScore();
            } else if (itemLabel.equals(menuItems[5])) {
                midlet.showInstructions();
            } else if (itemLabel.equals(menuItems[6])) {
                midlet.showAbout();
            } else if (itemLabel.equals(menuItems[7])) {
                //Finish
                midlet.quitGame();
            }
        } else if (c == exitCommand) {
            // The Exit soft command quits whichever entry is highlighted.
            midlet.quitGame();
        }
    }
}
