/*
 * Calls the private record-store helpers of Townsmen2 on store 5 through reflection, then asks the
 * town hall to load when nothing is saved and checks the alert that results. Store 5 is deleted at
 * the end, so the later load finds no save.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import javax.microedition.lcdui.Alert;
import org.junit.Test;

public class RecordStoreTest {
    /**
     * Finds a declared static method by its exact parameter types and invokes it with a null
     * receiver; setAccessible opens private members, and any change to a helper's signature makes
     * the lookup throw.
     */
    static Object call(String name, Class<?>[] types, Object... args) throws Exception {
        Method method = Townsmen2.class.getDeclaredMethod(name, types);
        method.setAccessible(true);
        return method.invoke(null, args);
    }

    @Test
    public void statusCodesAndAMissingSave() throws Exception {
        Phone.startGame();
        Class<?>[] save = {byte[].class, int.class};
        Class<?>[] store = {int.class};
        // No store: one zero byte, which callers read as "nothing saved".
        assertArrayEquals(new byte[] {0}, (byte[]) call("loadBytes", store, 5));
        assertFalse((Boolean) call("storeExists", store, 5));
        assertEquals(0, call("saveBytes", save, new byte[] {4, 5, 6}, 5));
        assertTrue((Boolean) call("storeExists", store, 5));
        assertArrayEquals(new byte[] {4, 5, 6}, (byte[]) call("loadBytes", store, 5));
        // A second save to the same store replaces the first data rather than adding to it, so the
        // single byte comes back alone; saveBytes returns 0 for both writes.
        assertEquals(0, call("saveBytes", save, new byte[] {7}, 5));
        assertArrayEquals(new byte[] {7}, (byte[]) call("loadBytes", store, 5));
        call("deleteStore", store, 5);
        assertFalse((Boolean) call("storeExists", store, 5));

        // Loading in the town hall with no save: an alert says so.
        Phone.open(Townsmen2.townHall);
        Phone.pick(102);
        Phone.pick(17);
        Phone.waitFor(() -> Phone.current() instanceof Alert);
        Alert alert = (Alert) Phone.current();
        assertEquals("Storage", alert.getTitle());
        assertEquals("There is no saved game.", alert.getString());
    }
}
