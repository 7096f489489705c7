package unnamed;

import com.nimbuzz.model.roster.Buddy;

/**
 * Told when a roster contact's presence changes: 2 available, 3 unavailable.
 */
public interface ScreenListener {
    void onPresence(Buddy contact, Presence presence, int type);
}
