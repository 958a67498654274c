import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.List;
import org.junit.Test;

public class StartTest {
    @Test
    public void splashScreensLeadToTheMainMenu() {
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
    }
}
