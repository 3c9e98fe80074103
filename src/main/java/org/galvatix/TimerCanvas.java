package org.galvatix;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

class TimerCanvas extends Canvas {
   
    FBITimer myTestlet;
    
    TimerCanvas(FBITimer m){
        myTestlet = m;
    }
    
    void init(){
    
    }
    
    void destroy(){
    
    }
    
    /**
     * Drawing is left to the MIDlet, which holds the timer state.
     */
    protected void paint(Graphics g){
       myTestlet.paint(g);
    }
}
