/*
 * Starts the game: the constructor shows a new MainCanvas, whose own thread runs everything, and
 * exit() ends the MIDlet on that canvas's request. startApp first asks TrialOnLaunches whether
 * launches have expired and, if so, returns without going further.
 */
import com.fourthpass.billing.midp.TrialOnLaunches;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class game extends MIDlet
{

        /**
         * Being static, the flag lets the check pass once per VM run. An early return leaves it
         * false, so the next startApp checks again.
         */
        private static boolean isMasTrialStarted = false;

        protected void startApp() throws MIDletStateChangeException {
            if (!isMasTrialStarted) {
                if (TrialOnLaunches.expirationOnLaunches(this)) {
                    return;
                }
                isMasTrialStarted = true;
                TrialOnLaunches.setIsCheckedExpiration();
            }
            mas_startAppienwpkdoz();
        }

        public void mas_startAppienwpkdoz()
        {

	}

        public void exit()
	{
		destroyApp(false);
		notifyDestroyed();
	}
        public game()
	{
        Display.getDisplay(this).getCurrent();
	Display.getDisplay(this).setCurrent(new MainCanvas(this));
	}

        public void destroyApp(boolean unconditional) { }
	public void pauseApp(){}


}
