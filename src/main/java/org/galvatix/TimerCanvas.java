/*
 * Hands every paint call to the timer it was built with, which holds all the state being drawn.
 */
package org.galvatix;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

class TimerCanvas extends Canvas {
   
    FBITimer fbiTimer;
    
    TimerCanvas(FBITimer m){
        fbiTimer = m;
    }
    
    void init(){
    
    }
    
    void destroy(){
    
    }
    
    protected void paint(Graphics g){
       fbiTimer.paint(g);
    }
}
