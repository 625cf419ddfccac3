/**
 * Runnable that calls pressKey on the shared Config.screen canvas, sleeps 200 ms, then calls
 * releaseKey. Mode 1 uses key code -6, mode 2 uses key code -7, and any other mode does nothing.
 * It sleeps on its own thread, so callers start it with new Thread.
 */
public final class DelayedAction implements Runnable
{
    private int mode;

    public DelayedAction(int mode)
    {
        this.mode = mode;
    }

    public final void run()
    {
        GameCanvas screen = Config.screen;
        if (mode == 1)
        {
            screen.pressKey(-6);
            try
            {
                Thread.sleep(200L);
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
            screen.releaseKey(-6);
            return;
        }
        if (mode == 2)
        {
            screen.pressKey(-7);
            try
            {
                Thread.sleep(200L);
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
            screen.releaseKey(-7);
        }
    }
}
