/*
 * Base Canvas that reports a fixed width of 132. After setFullScreenMode(true) is called through
 * it, it reports a fixed height of 176; otherwise the height comes from Canvas. The paint and
 * notification overrides only forward to Canvas.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class ScreenCanvas extends Canvas
{
    public boolean fullScreen;
    public ScreenCanvas()
    {
        fullScreen = false;
    }

    public void paint(Graphics g)
    {
    }

    public int getWidth()
    {
        return 132;
    }

    public void hideNotify()
    {
        super.hideNotify();
    }

    public void keyPressed(int keyCode)
    {
        super.keyPressed(keyCode);
    }

    public void keyReleased(int keyCode)
    {
        super.keyReleased(keyCode);
    }

    public void keyRepeated(int keyCode)
    {
        super.keyRepeated(keyCode);
    }

    public void showNotify()
    {
        super.showNotify();
    }
    public void setFullScreenMode(boolean mode)
    {
        // fullScreen is set before the platform call, so getHeight follows the requested mode.
        fullScreen = mode;
        super.setFullScreenMode(mode);
    }
    public int getHeight()
    {
        if (fullScreen)
        {
            return 176;
        }
        else
        {
            return super.getHeight();
        }
    }
}
