// Stand-in for the JSR-135 TimeBase interface, which MicroEmulator 2.0.4 lacks; compiled with the
// game so SoundPlayer builds. It only declares what SoundPlayer passes along.
package javax.microedition.media;

public interface TimeBase {
  long getTime();
}
