/*
 * MIDlet entry point: the first startApp starts the sound thread and the GameScreen loop, and
 * every startApp resumes the canvas. pauseApp suspends the loop and stops sound; destroyApp sets
 * runState -1 so the frame loop ends.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftWWNW extends MIDlet implements Runnable {
   private static GameScreen engine = null;
   public static GloftWWNW midlet = null;
   public static Thread soundThread;

   public GloftWWNW() {
      midlet = this;
   }

   public final void startApp() {
      if(engine == null) {
         soundThread = new Thread(this);
         soundThread.start();
         engine = new GameScreen(midlet, Display.getDisplay(midlet));
         engine.start();
      }

      engine.resume();
   }

   protected final void pauseApp() {
      GameScreen.suspend();
      if(GameSaveManager.isSoundPlaying()) {
         GameScreen.stopSound();
      }

   }

   public final void destroyApp(boolean unconditional) {
      if(engine != null) {
         GameScreen.runState = -1;
      }

   }

   /**
    * Sound thread body: waits on its own monitor, and each notify from paint runs
    * GameScreen.updateSound.
    */
   public final void run() {
      synchronized(soundThread) {
         while(true) {
            if(Thread.currentThread() == soundThread) {
               try {
                  soundThread.wait();
                  if(soundThread != null) {
                     GameScreen.updateSound();
                  }
                  continue;
               } catch (InterruptedException e) {
                  continue;
               }
            }

            return;
         }
      }
   }
}
