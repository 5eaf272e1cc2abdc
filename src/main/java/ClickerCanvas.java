/*
 * Shows a four-digit tally on a full-screen canvas: the fire key adds one and the down key resets
 * it, and the count is saved to the "Q-clicker" record store after every key press. The
 * constructor restores the count from record 1 and the sound flag from record 3. keyPressed
 * changes the counter, updateDigits splits it into four digit fields, and paintCounter draws one
 * image per field. When sound is on, each click plays a WAV clip on a new thread. The playback
 * methods share the player and soundStream fields and take turns through the canvas's monitor.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

public final class ClickerCanvas extends Canvas implements Runnable, PlayerListener{
	
	//threading objects
	boolean running=true;
	/**
	 * Read by keyPressed and switched by the MIDlet's Save command, so a new setting takes effect
	 * on the next click.
	 */
	boolean soundOn=false;
	//screen visual 
	
	int width;
	int height;
	/**
	 * The origin is the top-left of a 176-pixel square centred on the screen; on a 240x320 screen
	 * it is 32, 72.
	 */
	int originX;
	int originY;
	
	Image frameImage;
	/**
	 * Indexed directly by digit value, so every digit field must stay in 0..9.
	 */
	Image[] digitImages=new Image[10];
	
	//counter object
	
	
	int thousandsDigit=0;
	int hundredsDigit=0;
	int tensDigit=0;	
	int unitsDigit=0;

	/**
	 * Kept in 0..9999; reaching 10000 wraps it to 0.
	 */
	int counter=0;
	
	RecordStore recordStore;
	StringBuffer counterBuffer;
	
	//sound object
	InputStream soundStream;
	Player player;
	/**
	 * Lets the anonymous Runnable in playSound name the canvas, because this inside it is the
	 * Runnable; it serves as both the lock and the player listener.
	 */
	ClickerCanvas listener=this;
	
	public ClickerCanvas(){
		
		 try{
			 recordStore=RecordStore.openRecordStore("Q-clicker", true);
			 // Record 1 holds one byte per decimal digit, so appending each byte as a number
			 // rebuilds the text; bytes 3, 0, 5 give "305".
			 byte[] recordArray=recordStore.getRecord(1);
			 counterBuffer=new StringBuffer();
			 for(int i=0;i<recordArray.length;i++){
				 counterBuffer.append(recordArray[i]);
				
			 }
			 
			 //set saved value to counter
			 counter=Integer.parseInt(counterBuffer.toString());
			 
			 //get sound settings
			 byte[] soundArray=recordStore.getRecord(3);
			 // Only a first byte of 1 turns sound on.
			 if(soundArray[0]==1){
				 soundOn=true;
			 }
			 
			 
		 }catch(Exception error){
			 // A failed read or parse leaves the counter at 0 and sound off.
			 System.out.println(error);
		 }
		 
		
		  width=getWidth();
		  height=getHeight();
		  originX=(getWidth()/2)-88;
		  originY=(getHeight()/2)-88;
		  
		  try{
			  frameImage=Image.createImage("/frame.png");
			  for(int i=0; i<10;i++){
				  digitImages[i]=Image.createImage("/"+i+".png");
			  }
		  }
		  catch(Exception error){
			  
		  }
		  
		  // Must run before the first paint, because paintCounter only reads the digit fields.
		  updateDigits(counter);
		  
		 
		  
		  
		  // run is empty, so this thread ends at once.
		  new Thread(this).start();
		 
		
	}

	public final void run() {
		
	}
	protected final void keyPressed(int keycode) {
		
		// Game actions map handset key codes to FIRE and DOWN.
		int key=getGameAction(keycode);
		if(key==FIRE){
			
			if(soundOn){
				playSound("/click.wav");
			}
			counter++;
			// Runs before the wrap, so 10000 reaches updateDigits and is shown as 0000.
			updateDigits(counter);
			if(counter==10000){
				counter=0;
				
			}
			repaint();
		}
		
		if(getGameAction(keycode)==DOWN){
			counter=0;
			updateDigits(counter);	
			repaint();
			}
		// Runs after every key, even one that changed nothing, and overwrites record 1.
		try{
			String num=String.valueOf(counter);
			
			ByteArrayOutputStream outputStream=new ByteArrayOutputStream();
			for(int i=0; i<num.length();i++){
				char[] numArray={num.charAt(i)};
				// Each character's digit value becomes one byte; 305 is written as 3, 0, 5, the
				// form the constructor reads back.
				outputStream.write( Integer.parseInt(new String(numArray)));
			}
		
			byte[] counterCopy=outputStream.toByteArray();
			
			
			recordStore.setRecord(1,counterCopy,0, counterCopy.length);
		}catch(Exception error){
			System.out.println(error);
		}
	}
	/**
	 * Picks a branch by magnitude, reads digits from the decimal string left to right, and zeroes
	 * the missing high places; 427 gives 0, 4, 2, 7.
	 */
	private void updateDigits(int aCounter){
		
		String counterString=String.valueOf(aCounter);
		
		 if (aCounter>=1000){
			 
			 unitsDigit=Integer.parseInt(String.valueOf(counterString.charAt(3)));//units digit 3
			 tensDigit=Integer.parseInt(String.valueOf(counterString.charAt(2)));//tens digit 2 
			 hundredsDigit=Integer.parseInt(String.valueOf(counterString.charAt(1)));//hundreds digit 
			 thousandsDigit=Integer.parseInt(String.valueOf(counterString.charAt(0)));//thousands digit
		
		 }
		 if(aCounter>=100 && aCounter<1000){
			 
			 unitsDigit=Integer.parseInt(String.valueOf(counterString.charAt(2)));//units digit 2
			 tensDigit=Integer.parseInt(String.valueOf(counterString.charAt(1)));//tens digit 1
			 hundredsDigit=Integer.parseInt(String.valueOf(counterString.charAt(0)));//hundreds digit
			 thousandsDigit=0;//thousands digit
			
		 }
		 if (aCounter<100 && aCounter>9){
			 
			 unitsDigit=Integer.parseInt(String.valueOf(counterString.charAt(1)));//units digit 1
			 tensDigit=Integer.parseInt(String.valueOf(counterString.charAt(0)));//tens digit 0
			 hundredsDigit=0;//hundreds digit
			 thousandsDigit=0;//thousands digit
			
		 }
		 
		 if (aCounter<10){
			 
			 unitsDigit=Integer.parseInt(String.valueOf(counterString.charAt(0)));//units digit 0
			 tensDigit=0;//tens digit
			 hundredsDigit=0;//hundreds digit
			 thousandsDigit=0;//thousands digit
			
		 }
		 // For 10000 the first branch has already read 1, 0, 0, 0; this branch zeroes all four.
		 if(aCounter==10000){
			 unitsDigit=0;//units digit 0
			 tensDigit=0;//tens digit
			 hundredsDigit=0;//hundreds digit
			 thousandsDigit=0;//thousands digit
		 }
	}
	public final void paint(Graphics g) {
		paintCounter(g);		
	}
	private void paintCounter(Graphics g){
		
		
		//frame
		g.setColor(0x000000);
		// Painting black first erases the previous digits.
		g.fillRect(0, 0, width, height);
		// The digits are drawn at originY+63 and x offsets 17, 53, 89 and 125, which are 36 pixels
		// apart.
		g.drawImage(frameImage, originX, originY+49,0);
		
		//counter number
		
		//thousands
		g.drawImage(digitImages[thousandsDigit], originX+17, originY+63,0);//thousands digit
		
		//hundreds
		g.drawImage(digitImages[hundredsDigit], originX+53, originY+63,0);//hundreds digit
		
		//tens
		g.drawImage(digitImages[tensDigit], originX+89, originY+63,0);//tens digit
		
		//units
		g.drawImage(digitImages[unitsDigit], originX+125, originY+63,0);//units digit
		
	}

	/**
	 * Holds the canvas monitor, the same one playSound's thread locks, so a finished clip is not
	 * torn down while a new one is being set up.
	 */
	public final synchronized void playerUpdate(Player player, String event, Object eventData) {
		
				
		
		if(event== PlayerListener.END_OF_MEDIA){
			try{
			stopPlayer();
			}catch(MediaException error){
				//do nada
			}
			releasePlayer();
		}
		
		
	}
	private void playSound(final String soundName) {
		// Runs on its own thread so that realize and prefetch, which can block, do not stall key
		// handling.
		Runnable soundPlayer=new Runnable(){
			
			public final void run() {
				synchronized(listener){
				try{
					
					// Tears down the previous click's player first, so at most one player is live;
					// quick clicks cut the earlier sound short.
					stopPlayer();
		
					soundStream=this.getClass().getResourceAsStream(soundName);
					
			
					player= Manager.createPlayer(soundStream, "audio/x-wav");
					player.addPlayerListener(listener);
					player.realize();
					player.prefetch();
					player.start();
			
				}catch(Throwable error){
				
					// Any failure, such as a missing resource or an unsupported format, only drops
					// the sound.
					releasePlayer();
					
				}
				}
			}
			
		};
		

		new Thread(soundPlayer).start();
		
	}
	
	final void stopPlayer() throws MediaException{
		
		if (player != null) {
		
			
			// These checks run in sequence, and each step moves the player down one state:
			// started, then prefetched, then realized, then closed, all in one call.
			if (player.getState() == Player.STARTED) {
				player.stop();
			}
			if (player.getState() == Player.PREFETCHED) {
				player.deallocate();
			}
			if (player.getState() == Player.REALIZED || player.getState() == Player.UNREALIZED) {
				player.close();
			}
		}
		
		player=null;
		// soundStream may already be null; the resulting exception is ignored.
		try{
			soundStream.close();
			soundStream=null;
		}catch(Exception error){

		}
		
		
	}
	/**
	 * Closes the player in any state without stepping it down, and throws nothing, so it can be
	 * called from catch blocks.
	 */
	final void releasePlayer(){
		try{
			if(player!=null){
				player.close();
			}
			player=null;
			soundStream.close();
			soundStream=null;
		}catch(Exception error){
		
		}
	}
	
}
