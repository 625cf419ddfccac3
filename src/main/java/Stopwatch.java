/*
 * Measures elapsed milliseconds with pause support. Time comes from the system clock, or, when a
 * parent is given, from the parent's last computed elapsedTime, so a child advances only as its
 * parent is updated. elapsedTime is refreshed by start and by update while running. The class also
 * exposes a shared Random.
 */
import java.util.Random;

public final class Stopwatch {
  public static Random random;
  private int state;
  public int elapsedTime;
  private Stopwatch parent;
  private long startMark;
  private long pauseMark;
  private long accumulated;

  static {
    random = new Random();
  }

  public Stopwatch(final Stopwatch parent) {
    this.state = 0;
    this.parent = parent;
  }

  public static final int nextRandom() {
    return Stopwatch.random.nextInt();
  }

  public final void start() {
    final long now = this.now();
    // The state is 0 when stopped or reset, 1 when running and 2 when paused. Calling start while
    // running only refreshes elapsedTime.
    switch (this.state) {
      case 0:
        this.startMark = now;
        break;
      case 2:
        // The paused span is excluded from the elapsed time. For example, pausing at 1000 and
        // resuming at 1500 adds 500 to accumulated.
        this.accumulated += now - this.pauseMark;
        break;
    }
    this.state = 1;
    this.update();
  }

  public final void pause() {
    if (this.state != 1) {
      return;
    }
    // elapsedTime is frozen at the moment of pausing.
    this.update();
    this.pauseMark = this.now();
    this.state = 2;
  }

  public final void reset() {
    this.elapsedTime = 0;
    this.pauseMark = 0L;
    this.startMark = 0L;
    this.accumulated = 0L;
    this.state = 0;
  }

  public final void update() {
    if (this.state == 1) {
      // Example: startMark 1000, accumulated 500 and now 4000 give 2500.
      this.elapsedTime = (int) (this.now() - this.startMark - this.accumulated);
    }
  }

  private final long now() {
    if (this.parent == null) {
      return System.currentTimeMillis();
    }
    return this.parent.elapsedTime;
  }
}
