/*
 * Adds one second to the timer's count on each tick, then asks the timer's canvas to repaint.
 */
package org.galvatix;

import java.util.TimerTask;

public class BellTask extends TimerTask{
   
   private FBITimer fbiTimer;
   
   public BellTask(FBITimer fbiTimer){
       this.fbiTimer = fbiTimer;
   }
   
   public void run(){
       fbiTimer.elapse(1);
       fbiTimer.getCanvas().repaint();
   }
   
}
