/*
 * Blank canvas that turns its OK and cancel commands into delayed key presses. commandAction maps
 * Config.okCommand and Config.cancelCommand to their configured action codes and hands them to
 * runCommand. Unless delayedKeysEnabled is false, runCommand starts a DelayedAction thread with
 * that code.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class MenuScreen extends ScreenCanvas implements CommandListener
{
    public final synchronized void commandAction(Command command, Displayable d)
    {
        try
        {
            if (command == Config.okCommand)
            {
                runCommand(Config.okAction);
                return;
            }
            if (command == Config.cancelCommand)
            {
                runCommand(Config.cancelAction);
                return;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private static void runCommand(int command)
    {
        // The platform check runs only once. It clears delayedKeysEnabled for two platform names,
        // and the pending flag is cleared even when reading the property throws.
        if (Config.platformCheckPending)
        {
            try
            {
                String property = System.getProperty("microedition.platform");
                if (property != null && (property.equals("GX25") || property.equals("GX15")))
                {
                    Config.delayedKeysEnabled = false;
                }
            }
            catch (Throwable e)
            {
            }
            Config.platformCheckPending = false;
        }
        if (Config.delayedKeysEnabled)
        {
            // The code is also stored in pendingCommand before the thread starts.
            pendingCommand = command;
            DelayedAction action = new DelayedAction(pendingCommand);
            new Thread(action).start();
        }
    }
    public final void paint(Graphics g)
    {
    }

    public static int pendingCommand;
}
