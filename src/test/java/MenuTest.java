import static org.junit.Assert.*;

import org.junit.Test;

public class MenuTest
{
    @Test
    public void firstStartAsksLanguageThenIntroSoundAndMenu()
    {
        GameMidlet game = Phone.start();
        assertEquals(26, game.menu.state);
        Phone.press(game, Phone.DOWN);
        Phone.press(game, Phone.FIRE);
        assertEquals("cz", game.settings.language);
        assertEquals(8, game.menu.row);
        assertTrue(Phone.until(game, () -> game.menu.row == 2 && game.leftSoftKey == 0, 15000));
        Phone.press(game, Phone.SOFT_RIGHT);
        assertTrue(Phone.until(game, () -> game.menu.row == 0 && game.menu.state == 0, 5000));
        assertEquals(0, game.settings.music);
        GameMidlet second = Phone.restart();
        assertEquals(8, second.menu.row);
        assertEquals("cz", second.strings[1].substring(0, 2));
    }
}
