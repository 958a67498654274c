/*
 * Runs the normal game settings screens, then a save, continue and start-over cycle, with the
 * ByteStorage3 record as the sign of a saved town.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class NormalGameTest {
    @Test
    public void newGameSaveContinueAndStartOver() {
        Phone.startToMenu();
        Phone.choose("New game");
        Phone.choose("Normal game");
        assertEquals("Map size", Phone.title());
        Phone.choose("Low");
        assertEquals("Forests", Phone.title());
        // Command 0x422 steps back one settings screen, so Map size is chosen again before the
        // rest.
        Phone.command(0x422, true);
        assertEquals("Map size", Phone.title());
        Phone.choose("Low");
        for (String title : new String[] {"Forests", "Meadows and hills", "Rocks and lakes", "Richness"}) {
            assertEquals(title, Phone.title());
            Phone.choose("Medium");
        }
        Phone.waitForMap();
        Phone.holdFrames();
        // The Low map size gives a 2 by 10 map holding one town hall with 100 gold.
        assertEquals(2, Townsmen2.mapWidth);
        assertEquals(10, Townsmen2.mapHeight);
        assertEquals(1, Townsmen2.countCellsOfType(17));
        assertEquals(100, Townsmen2.townHall.resources[9]);

        // Save from the town hall, change the town, leave without saving.
        Phone.open(Townsmen2.townHall);
        Phone.pick(103);
        Phone.pick(17);
        assertNotNull(Phone.record("ByteStorage3"));
        Phone.pick(100);
        // The gold change after the save is never saved, so Continue must bring back 100, which
        // proves the town was read from the record.
        Phone.frames(150);
        Townsmen2.townHall.resources[9] = 7;
        Phone.exitGame(false);

        // With a save, New game offers Continue, which brings the saved town back.
        Phone.choose("New game");
        Phone.choose("Normal game");
        assertEquals("Normal game", Phone.title());
        Phone.choose("Continue");
        Phone.waitForMap();
        Phone.holdFrames();
        assertEquals(100, Townsmen2.townHall.resources[9]);
        assertEquals(0, Townsmen2.year);
        Phone.exitGame(false);

        // New asks first, then deletes the save and starts the settings again.
        Phone.choose("New game");
        Phone.choose("Normal game");
        // New first shows a question on the same screen; command 37 accepts it, deletes the save
        // and reopens the settings.
        Phone.choose("New");
        assertEquals("Normal game", Phone.title());
        Phone.command(37, false);
        assertEquals("Map size", Phone.title());
        assertNull(Phone.record("ByteStorage3"));
    }
}
