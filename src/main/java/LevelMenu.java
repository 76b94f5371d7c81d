/*
 * Lists levels 1 to maxLevel and stores the chosen one in the MIDlet, saving it to the settings
 * store before returning to the menu.
 */
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public class LevelMenu extends List implements CommandListener {

    private final GameMIDlet midlet;
    private final Command selectCommand;
    private final Command backCommand;

    private final String[] levels;

    LevelMenu(GameMIDlet midlet) {
        super("Set Level", Choice.IMPLICIT);
        this.midlet = midlet;

        levels = new String[midlet.maxLevel];
        for (int i=0; i<midlet.maxLevel; i++) {
            levels[i] = String.valueOf(i+1);
            append(levels[i], null);
        }

        // Levels are 1-based and list indices 0-based, so level 1 is index 0; the stored level
        // must lie in 1..maxLevel for this index to exist.
        setSelectedIndex(midlet.level-1, true);

        selectCommand = new Command("Select", Command.OK, 1);
        backCommand = new Command("Back", Command.EXIT, 1);
        addCommand(selectCommand);
        addCommand(backCommand);

        setCommandListener(this);
    }

    public void commandAction(Command c, Displayable d) {
        // SELECT_COMMAND arrives when an item is activated in an IMPLICIT list; the item label is
        // parsed back into the level number.
        if( c == selectCommand || c == List.SELECT_COMMAND) {
            String itemLabel = getString(getSelectedIndex());
            midlet.level = Integer.parseInt(itemLabel);
            midlet.saveSettings();
            midlet.showMenu();
        } else if( c == backCommand) {
            midlet.showMenu();
        }
    }
}
