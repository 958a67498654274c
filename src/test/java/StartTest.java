/*
 * Starts the MIDlet, lets both splash canvases run out by themselves and checks the six-entry main
 * menu. It then builds a second splash through reflection to check that a key released before the
 * splash starts still ends it at once.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import org.junit.Test;

public class StartTest {
    @Test
    public void splashScreensLeadToTheMainMenu() throws Exception {
        Phone.start();
        RenderCanvas splash1 = (RenderCanvas) Phone.current();
        Phone.waitFor(() -> Phone.current() != splash1);
        assertTrue(Phone.current() instanceof RenderCanvas);
        Phone.waitFor(() -> Phone.current() instanceof List);
        List menu = (List) Phone.current();
        assertEquals("Town builder", menu.getTitle());
        assertEquals(6, menu.size());
        assertEquals("New game", menu.getString(0));
        assertEquals("Exit", menu.getString(5));

        // A key released before the splash's thread waits still skips it at once.
        Method build = Townsmen2.class.getDeclaredMethod("createDisplayable", int.class);
        build.setAccessible(true);
        // createDisplayable is private, and with 2 it returns a RenderCanvas.
        RenderCanvas splash2 = (RenderCanvas) build.invoke(null, 2);
        splash2.keyReleased(53);
        long start = System.currentTimeMillis();
        // start is called only after the release, yet the main menu must be back within 1500 ms.
        splash2.start(true, true);
        Phone.waitFor(() -> Phone.current() != menu && Phone.title().equals("Town builder"));
        assertTrue(System.currentTimeMillis() - start < 1500);
    }
}
