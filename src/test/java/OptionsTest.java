import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.nokia.mid.sound.Sound;
import javax.microedition.lcdui.List;
import org.junit.Test;

public class OptionsTest {
    @Test
    public void switchesAreStoredAndObeyed() throws Exception {
        Phone.startToMenu();
        // A fresh phone has every switch on but the alternative keys.
        assertArrayEquals(new boolean[] {true, true, true, true, true, false, true}, Townsmen2.options);
        Phone.choose("Options");
        List list = (List) Phone.current();
        assertEquals("Sound", list.getString(0));
        assertEquals("Autosave", list.getString(6));
        list.setSelectedIndex(0, false);
        list.setSelectedIndex(5, true);
        Phone.command(0x404, true);
        // Written to record store 1 when the list closes, stored inverted (0 = on).
        assertArrayEquals(new byte[] {1, 0, 0, 0, 0, 0, 0}, Phone.record("BooleanStorage1"));
        assertFalse(Townsmen2.options[0]);
        assertTrue(Townsmen2.options[5]);
        // What the next start reads back.
        assertArrayEquals(Townsmen2.options, (boolean[]) RecordStoreTest.call("loadBooleans",
                new Class<?>[] {int.class, int.class}, 1, 7));

        // Sound off: a notice sound is not even loaded; music has its own switch.
        Townsmen2.playSound(2);
        assertEquals(null, Townsmen2.loadedSounds[2]);
        Townsmen2.playSound(1);
        assertEquals(Sound.SOUND_PLAYING, ((Sound) Townsmen2.loadedSounds[1]).getState());

        // The list shows the stored switches when it opens again.
        Phone.choose("Options");
        boolean[] shown = new boolean[7];
        ((List) Phone.current()).getSelectedFlags(shown);
        assertArrayEquals(Townsmen2.options, shown);
    }
}
