/*
 * Carries a media Player and its source InputStream as fields; playerUpdate takes no action on any
 * player event.
 */
import java.io.InputStream;

import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class MediaPlayerListener
implements PlayerListener {
    Player player;
    InputStream stream;

    @Override
    public final void playerUpdate(Player player, String event, Object data) {
    }
}
