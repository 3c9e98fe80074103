/*
 * Times a speech against a minimum and a maximum length, showing green, yellow and red cards as
 * each threshold is reached and a bell 30 seconds after the maximum. The configuration form offers
 * preset ranges or typed minutes. Start parses them into seconds, resets the count and schedules a
 * BellTask every second. Each tick calls elapse, which compares the count with each threshold,
 * sets the flag that paint reads, and vibrates and flashes the backlight for longer at each stage.
 * New cancels the clock and returns to a cleared form.
 */
package org.galvatix;

import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class FBITimer extends MIDlet implements CommandListener {
    
    /**
     * Stays null until the first Start and again after New; each Start replaces it with a new
     * Timer.
     */
    private Timer timer = null;

    private Display myDisplay;
    private TimerCanvas myCanvas;
    private Form configureForm;
    
    private Command newCommand = new Command("new", Command.ITEM, 2);
    private Command startCommand = new Command("Start", Command.ITEM, 2);
    private Command exit = new Command("Exit", Command.EXIT, 1);


    /**
     * parseSpeechTime reads the range from the label itself: the text before "-" and the text
     * between "-" and "min". For example, "5 - 7 min (C2~C7)" gives 5 and 7, so every entry must
     * keep that shape.
     */
    String[] stringArray = {"5 - 7 min (C2~C7)", "2 - 3 min (Evaluation)",
                            "1 - 2 min (table topic)", 
                            "4 - 6 min (C1)", "12 - 15 min", "10 - 12 min",
                            "8 - 10 min", "6 - 8 min"};
    ChoiceGroup speechTypeGrp
    = new ChoiceGroup("Speeches", Choice.EXCLUSIVE, stringArray, null);
    
    TextField minTimeTextField = new TextField("Min Time (minutes)", "", 2, TextField.NUMERIC);
    TextField maxTimeTextField = new TextField("Max Time (minutes)", "", 2, TextField.NUMERIC);

    /**
     * These defaults match the first preset (5 to 7 minutes) until Start recomputes them.
     */
    long minSeconds = 300, maxSeconds = 420;
    /**
     * Each half is taken before adding: 300/2 + 420/2 = 150 + 210 = 360 seconds, the yellow point.
     */
    long mediumTime = minSeconds/2 + maxSeconds/2;
    /**
     * The bell point is 30 seconds past the maximum, so 450 with the defaults.
     */
    long overTime = maxSeconds + 30;
    long elapsedSeconds = 0;

    /**
     * These values are read by the switch in paint; NO_FLAG matches no case, so only the circle
     * outlines are drawn.
     */
    int NO_FLAG = 0;
    final int GREEN_FLAG = 1;
    final int YELLOW_FLAG = 2;
    final int RED_FLAG = 3;
    final int BELL_FLAG = 4;
    int flag = NO_FLAG;
    
    private final int INITED = 0;
    private final int RUNNING = 1;
    private final int PAUSED = 2;
    private final int STOPPED = 3;
    private int currentState = INITED;
    
    private boolean debug = false;
    
    /**
     * Both screens are built once and share this object as command listener; the canvas carries
     * New and Exit, while the form carries Start and Exit.
     */
    public FBITimer(){
        myDisplay = Display.getDisplay(this);
	myCanvas = new TimerCanvas(this);
	myCanvas.setCommandListener(this);
	myCanvas.addCommand(newCommand);
	myCanvas.addCommand(exit);
	
	configureForm = new Form("TMC configuration form");
	configureForm.append(speechTypeGrp);
	configureForm.append(minTimeTextField);
	configureForm.append(maxTimeTextField);
	configureForm.addCommand(startCommand);
	configureForm.addCommand(exit);
	configureForm.setCommandListener(this);
    }
    
    public void INITED() throws MIDletStateChangeException{
    
    }
    
    public void startApp() throws MIDletStateChangeException{
    
        myDisplay.setCurrent(getConfigureForm());
    }
    
    public void pauseApp(){
    }
    
    public void destroyApp(boolean unconditional){
        // The clock is cancelled first so no scheduled tick runs elapse or repaint during
        // shutdown.
        if (timer != null)
        {
          timer.cancel();
        }
        myDisplay.setCurrent(null);
	myCanvas.destroy();
	notifyDestroyed();
    }
    
   
    /**
     * Called through TimerCanvas.paint. The top strip is width/3 high and holds three circles,
     * each a third of the width. The time text sits 60 and 40 pixels above the bottom edge.
     */
    public void paint(Graphics g){
        int width = myCanvas.getWidth();
        int height = myCanvas.getHeight();
		
	// HERE well draw out enviornment and objects to screen
	
	// card section background
        g.setColor (0);
        g.fillRect(0,0,myCanvas.getWidth(),myCanvas.getWidth()/3);
	
	// With setColor(int), only the low 24 bits are used as RGB, so this gives a near-white
	// background.
	g.setColor(0xFFFFFFF0);
	g.fillRect(0,myCanvas.getWidth()/3,myCanvas.getWidth(),myCanvas.getWidth());
	
    
	// green circle
	g.setColor(0,255,0);
	g.drawArc(0, 0, width/3 - 3, width/3 - 3, 0, 360);
	
	// yellow circle
	g.setColor(255,255,0);
	g.drawArc(width/3, 0, width/3 - 3, width/3 - 3, 0, 360);
	
	// red circle
	g.setColor(255,0,0);
	g.drawArc(width*2/3, 0, width/3 - 3, width/3 - 3, 0, 360);
	
	//draw text
	g.setColor(0,0,0);
	g.setFont(Font.getFont(Font.FACE_SYSTEM,Font.STYLE_BOLD,Font.SIZE_LARGE));
	g.drawString("Used: " + secondsToTimeString(elapsedSeconds),10,height-40,Graphics.TOP|Graphics.LEFT);
	g.drawString("Left: " + secondsToTimeString(maxSeconds-elapsedSeconds), 10 + width/2, height - 40, Graphics.TOP|Graphics.LEFT);
	g.drawString("Min: " + secondsToTimeString(minSeconds), 10, height - 60,Graphics.TOP|Graphics.LEFT);
	g.drawString("Max: " + secondsToTimeString(maxSeconds), 10 + width/2, height - 60,Graphics.TOP|Graphics.LEFT);
	
	// which card has the flag
	switch(flag) {
	    case GREEN_FLAG:
	        g.setColor(0,255,0);
		g.fillArc(0,0,width/3-3,width/3-3,0,360);
		break;
	    case YELLOW_FLAG:
	        g.setColor(255,255,0);
		g.fillArc(width/3,0,width/3-3,width/3-3,0,360);
		break;
	    case RED_FLAG:
	        g.setColor(255,0,0);
		g.fillArc(width*2/3,0,width/3-3,width/3-3,0,360);
		break;
	    case BELL_FLAG:
	        g.setColor(255,0,0);
		g.fillArc(0,0,width/3-3,width/3-3,0,360);
		g.fillArc(width/3,0,width/3-3,width/3-3,0,360);
		g.fillArc(width*2/3,0,width/3-3,width/3-3,0,360);
		break;
	}
    }
							   
    /**
     * Called when a command action is occurred by a
     * command listener.
     */
    public void commandAction(Command c, Displayable d) {
        if (c == exit) {
	    destroyApp(true);
	}else if(c == startCommand){
	    
	    debug("==== start command reveived ====");
            
	    // Parsing comes before the reset so the new thresholds are in place before the first tick.
	    parseSpeechTime();
	    
	    // A clock still running, as after a resume, is stopped so only one ticks.
	    if (timer != null)
	    {
	      timer.cancel();
	    }
	    currentState = RUNNING;
	    // The flag and the count are cleared so the new run starts at zero with bare outlines.
	    flag = NO_FLAG;
	    elapsedSeconds = 0;
	    timer = new Timer();
	    // The first tick comes a second after Start, so the count keeps to real time.
	    timer.scheduleAtFixedRate(new BellTask(this), 1000, 1000);
	    myDisplay.setCurrent(myCanvas);
	}else if (c == newCommand){
	    debug("new command received");
	    // The timer is nulled as well as cancelled, so destroyApp and a later Start see no old
	    // clock.
	    if (timer != null)
	    {
	      timer.cancel();
	      timer = null;
	    }
	    myDisplay.setCurrent(getConfigureForm());
	    // The form is reset to the first preset with empty fields, so the next Start uses a preset
	    // unless minutes are typed.
	    speechTypeGrp.setSelectedIndex(0, true);
	    minTimeTextField.setString("");
	    maxTimeTextField.setString("");
	}
	// Repainting after every command makes the canvas show the reset state at once.
	myCanvas.repaint();
    }
    
    public Canvas getCanvas(){
        return myCanvas;
    }
   
    
    /**
     * Called once per tick from BellTask on the Timer thread. Each check uses equality, and the
     * count rises by exactly one, so each stage fires on a single second. Higher thresholds are
     * tested first. With 300 and 420, the count turns green at 300, yellow at 360, red at 420 and
     * rings the bell at 450.
     */
    public void elapse( int secs){

      elapsedSeconds += secs;
      if(elapsedSeconds == overTime)
      {
        debug("======Bell!!!=========");
        flag = BELL_FLAG;
        // Stopping the clock here freezes the count at overTime, so no later tick runs.
        timer.cancel();
        myDisplay.vibrate(3000);
        myDisplay.flashBacklight(3000);
      }
      else if(elapsedSeconds == maxSeconds)
      {
        debug("========Red card=======");
        flag = RED_FLAG;
        myDisplay.vibrate(2000);
        myDisplay.flashBacklight(2000);
      }
      else if(elapsedSeconds == mediumTime)
      {
        debug("======Yellow card=======");
        flag = YELLOW_FLAG;
        myDisplay.vibrate(1000);
        myDisplay.flashBacklight(1000);
      }
      else if(elapsedSeconds == minSeconds)
      {
        debug("======Green card======");
        flag = GREEN_FLAG;
        myDisplay.vibrate(500);
        myDisplay.flashBacklight(500);
      }
    }
    
    Form getConfigureForm(){
        return configureForm;
    }
    
    /**
     * If either field is blank, both limits come from the selected preset; otherwise both come
     * from the typed minutes. For example, "2 - 3 min (Evaluation)" has "-" at index 2 and "min"
     * at 6, giving "2" and "3", which become 120 and 180 seconds.
     */
    void parseSpeechTime(){
        String minText = minTimeTextField.getString();
	String maxText = maxTimeTextField.getString();
	
	minText = minText.trim();
	maxText = maxText.trim();
	
	if (minText == null || maxText == null || minText.length() == 0 || maxText.length() == 0){
	    int selectedIndex = speechTypeGrp.getSelectedIndex();
	    String selectedValue = speechTypeGrp.getString(selectedIndex);
            
	    int dashIndex = selectedValue.indexOf("-");
	    int minIndex = selectedValue.indexOf("min");
	    String minTime = selectedValue.substring(0, dashIndex).trim();
	    String maxTime = selectedValue.substring(dashIndex + 1, minIndex).trim();
	    debug("===== minTime = " + minTime);
	    debug("===== maxTime = " + maxTime);
	    minSeconds = Integer.parseInt(minTime) * 60;
	    maxSeconds = Integer.parseInt(maxTime) * 60;
        }else{
	    minSeconds = Integer.parseInt(minText) * 60;
            maxSeconds = Integer.parseInt(maxText) * 60;
	}
	// The derived thresholds follow the new limits: 120 and 180 give 60 + 90 = 150 for yellow and
	// 210 for the bell.
	mediumTime = minSeconds/2 + maxSeconds/2;
	overTime = maxSeconds + 30;
    }
    
    /**
     * Splits the seconds into hours, minutes and seconds without zero padding and shows hours only
     * when nonzero. For example, 125 gives "2 : 5" and 3725 gives "1 : 2 : 5".
     */
    String secondsToTimeString(long s){
        long h = 0;
	long m = 0;
	long sc = 0;
        h = s/3600;
	s = s%3600;
	m = s/60;
	sc = s%60;
	
	if(h != 0){
            return "" + h + " : " + m + " : " + sc;
	}else{
	    return "" + m + " : " + sc;
	}
    }
    
    void debug(String str){
        // Output appears only when the debug field is true, and it starts false.
        if(debug){
            System.out.println("==== " + str);
	}
    }
}
