/*
 * Shows a read-only text page with one Back command that returns to the main menu. The type
 * argument picks what is appended: the rules, the credits, or the top score read from the MIDlet
 * when the form is built. The string argument becomes the form title.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

class HelpForm extends Form implements CommandListener {


    /**
     * RULES and INSTRUCTIONS share a value, as do CREDITS and ABOUT, so either name selects the
     * same page; a type other than 0, 1 or 2 leaves the form empty.
     */
    public final static int RULES = 0;
    public final static int INSTRUCTIONS = 0;

    public final static int CREDITS = 1;
    public final static int ABOUT = 1;

    public final static int HIGHSCORE = 2;

    private final GameMIDlet midlet;

    public HelpForm(GameMIDlet midlet, int type, String options) {
        super(options);
        this.midlet = midlet;
        Command back = new Command("Back", Command.BACK, 1);
        addCommand(back);
        setCommandListener(this);
        if (type == RULES)
            appendRules();
        else if (type == CREDITS)
            appendCredits();
        else if (type == HIGHSCORE)
            appendTopScore();
    }

    /**
     * Back is the only command added, so any command leads to the menu.
     */
    public void commandAction(Command c, Displayable d) {
        midlet.showMenu();
    }

    private void appendRules() {
        append("Key 5 - To hit the cards on table.\nRule:\n" +
                "1. Each player has 13 cards.\n" +
                "2. Player puts card on table and yell a count in round. The count is started from Ace to King in circular.\n" +
                "3. If the card point currently put on table matches the current count. All players should hit the cards on table at once. The last player loses this round and need to collect all the cards on table.\n" +
                "4. The first player who dispatched all the cards win.\n" +
                "5. If all your opponents dispatched all their cards, you lose.\n" +
                "6. In advanced levels, point range is used. Player need to hit the cards if it is within the current point range. Point range is between count - x and count + x.\n");
    }


    private void appendCredits() {
        append("Examplesoft\n");
        append("Snap With Santa Claus\n");
        append("v. 1.00\n\n");
        append("Program by Examplesoft\n");
        append("(c) Examplesoft 2003.\n");
        append("All rights reserved.");
    }

    /**
     * The score is read once at construction; a later change shows only on a newly built HelpForm.
     */
    private void appendTopScore() {
        append("Top Score: " + String.valueOf(midlet.topScore));
    }
}
