/*
 * Walks the main menu screens on a fresh start: every entry opens and returns, the high score
 * reset rewrites its record, each help topic has real text, and About shows its fixed text.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import org.junit.Test;

public class MenuTest {
    /**
     * Joins the texts of all items on the current screen, which must be a Form of StringItems or
     * the casts throw.
     */
    static String formText() {
        Form form = (Form) Phone.current();
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < form.size(); i++) {
            text.append(((StringItem) form.get(i)).getText());
        }
        return text.toString();
    }

    /**
     * Command 0x404 leaves a submenu, and the title check proves it landed back on the main menu.
     */
    static void back() {
        Phone.command(0x404, true);
        assertEquals("Town builder", Phone.title());
    }

    @Test
    public void mainMenuScreens() {
        Phone.startToMenu();
        // Main menu: each entry opens its screen, Back comes home.
        Phone.choose("New game");
        assertEquals("New game", Phone.title());
        back();
        Phone.choose("Options");
        assertEquals("Options", Phone.title());
        assertEquals(7, ((List) Phone.current()).size());
        back();

        // High score: a saved score and its year, then Reset sets both to 0.
        Townsmen2.saveHighScore(new int[] {450, 7});
        Phone.choose("High score");
        assertEquals("High score", Phone.title());
        assertTrue(formText(), formText().contains("450") && formText().contains("7"));
        // Reset asks first; command 7 confirms it, zeroes both score and year, and rewrites the
        // eight-byte ByteStorage6 record.
        Phone.command(0x40a, false);
        assertEquals("Reset", Phone.title());
        Phone.command(7, false);
        assertEquals("High score", Phone.title());
        assertTrue(formText(), formText().contains("Best score: \n  0") && formText().contains("Year: \n  0"));
        assertEquals(8, Phone.record("ByteStorage6").length);
        Phone.command(0x2404, true);

        // Help: seven topics, the controls and buildings pages filled in.
        Phone.choose("Help");
        String[] topics = {"Town builder", "Goods", "Controls", "Buildings", "Workers", "Production", "Scenarios"};
        // Command 0x407 goes back from a topic to the help list, so each pass starts from the same
        // list.
        for (String topic : topics) {
            Phone.choose(topic);
            assertEquals(topic, Phone.title());
            assertTrue(topic, formText().length() > 20);
            Phone.command(0x407, true);
        }
        Phone.choose("Controls");
        assertTrue(formText(), formText().contains("*: Stock"));
        Phone.command(0x407, true);
        Phone.choose("Buildings");
        assertTrue(formText(), formText().startsWith("Town hall:\nThe heart"));
        Phone.command(0x407, true);
        back();

        // About: the copyright line and the suite's version.
        Phone.choose("About");
        // The About text must match exactly, the version line included.
        assertEquals("About", Phone.title());
        assertEquals("(c) 2004 The developers. All rights reserved.\n1.0.0", formText());
    }
}
