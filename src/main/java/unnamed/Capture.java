/*
 * A capture device: a camera gives a picture (PNG bytes), a microphone a recording (WAV bytes).
 * These machines have neither, so MediaScreen loads the stand-in named by the messenger.capture.device
 * setting (stubs/StandInCapture by default).
 */
package unnamed;

public interface Capture {

    /** kind "picture" or "voicemessage": the captured bytes. */
    byte[] capture(String kind);
}
