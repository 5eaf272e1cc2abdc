/*
 * Runs the MIDlet. It seeds the shared "Q-clicker" record store on first launch and shows an
 * activation form until record 2 holds a nonzero byte; after that it offers a menu leading to the
 * clicker canvas, instructions, the sound setting, credits and exit. commandAction receives every
 * command and list selection and dispatches by label or index to the show methods, each of which
 * builds a new screen and makes it current. The record numbers written here (counter, activation
 * state, sound, seed) are the ones ClickerCanvas reads, so the two classes must agree on them.
 */
import java.io.ByteArrayOutputStream;
import java.util.Random;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.Ticker;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public class clicker extends MIDlet implements CommandListener{
	
	Display display; //display reference
	
	//components
	 

	ClickerCanvas clickerCanvas=null;
	
	
	ChoiceGroup soundChoice;
	
	Command backCommand;
	Command submitCommand;
	Command exitCommand;
	
	RecordStore recordStore;
	
	List menuList;
	TextField codeField;
	
	Ticker ticker;
	
	/**
	 * Mirrors the first byte of record 2, as last read by isActivated.
	 */
	int activated=0;
	/**
	 * Set by randomInRange on first launch and from record 5 by startApp and isActivated.
	 */
	int activationSeed;
	/**
	 * 1 means sound on; it is loaded from record 3 and changed by Save.
	 */
	int soundSetting;
	
	Image creditsImage,offImage,logoImage,speakImage;
	Random random;
	ChoiceGroup countryChoice;
	StringItem messageItem;
	
	/**
	 * Tells the two "Get Code" presses apart: false opens the country form, true sends the SMS.
	 */
	boolean codeRequested = false;
	String activationKey;
	String[] countries=null;
	Form activationForm;
	
	public clicker(){
		
		//images
		try{
		logoImage=Image.createImage("/Q-Clicker.png");
		
		creditsImage=Image.createImage("/credits.png");
		offImage=Image.createImage("/off.png");
		speakImage=Image.createImage("/speak.png");
		}catch(Exception error){
			System.out.println(error);
		}
		//display
		
		display=Display.getDisplay(this);
		//commands
		backCommand=new Command("Back",Command.ITEM,2);
		messageItem=null;

		//random object

		random=new Random();

		//try and read record store 
		try{

			recordStore=RecordStore.openRecordStore("Q-clicker", true);
			
			
			byte[] activatedArray={0};
			byte[] soundArray={0};
			byte[] spareArray={0};
			byte[]reservedArray={0};
			byte[] configArray={1};
			
			
			// Record IDs in a new store start at 1 and rise by one, so these eight adds produce 1
			// counter, 2 activation state, 3 sound, 5 seed digits and 7 a config byte, with 4, 6
			// and 8 spare.
			if(recordStore.getNumRecords()<=4){
				
				// The four-digit seed is stored one byte per digit, like the counter; 4719 becomes
				// 4, 7, 1, 9.
				activationSeed=randomInRange(1000,9999);
				
				ByteArrayOutputStream outputStream=new ByteArrayOutputStream();
				String num=String.valueOf(activationSeed);
				for(int i=0; i<num.length();i++){
					char[] numArray={num.charAt(i)};
					outputStream.write( Integer.parseInt(new String(numArray)));
				}
			
				byte[] activationCopy=outputStream.toByteArray();
								
				recordStore.addRecord(activatedArray,0,1);//counter
				recordStore.addRecord(activatedArray,0,1);//activation state
				recordStore.addRecord(soundArray,0,1);//sound state
				recordStore.addRecord(spareArray,0,1);
				recordStore.addRecord(activationCopy,0,activationCopy.length);//activation seed
				recordStore.addRecord(spareArray,0,1);
				recordStore.addRecord(configArray,0,1);
				recordStore.addRecord(reservedArray,0,1);
				
			
			
		
			}else{
				// Reads the first byte of the sound record in an already seeded store.
				soundSetting=recordStore.getRecord(3)[0];
				
			}
		}
		catch(Exception error){
			System.out.println(error);

		}
	}
	
	
	public void commandAction(Command c, Displayable d) {


		String label=c.getLabel(); 
		
			// Compares decimal text against twice the seed minus 255; a seed of 1234 expects 2213.
			// A wrong code leaves the form as it is.
			if(label=="Submit Code"){
			//check the entered activation code
				long activationCode=(2L*activationSeed)-255L;
				
				if(codeField.getString().compareTo(String.valueOf(activationCode))==0){
				
					try{
						
						RecordStore recordStore=RecordStore.openRecordStore("Q-clicker", true);
						byte[] activatedArray={1};

						// isActivated checks this byte, so activation persists across launches.
						recordStore.setRecord(2,activatedArray ,0, activatedArray.length);
						
					}catch(Exception error){
						System.out.println(error);
						
					}
					showMenu();
				}
				
			}
		
			
			if(label=="Exit"){
				destroyApp(true);
	
			}
			
			//request code

			if(label=="Get Code"){
	
				// The first press comes from the activation form and the second from the country
				// form, whose command has the same label.
				if(!codeRequested){
					
					
					showGetCodeForm();
					codeRequested=true;
				}else{
					
					sendCodeSms();
					codeRequested=false;
					
				}
				
			}
			
			//back button command
			if(label.compareTo("Back")==0){
				// Back also appears on the country form, so an unactivated user returns to the
				// activation form instead of the menu.
				if(!isActivated()){
				
					display.setCurrent(activationForm);
				}
				else{
					showMenu();
				}
				
				// Only clears the flag, since the canvas's run does no work.
				if(clickerCanvas!=null && clickerCanvas.running){
					clickerCanvas.running=false;
				}
					
			}
			//save command
			if(label=="Save"){
				int settingHolder=0;
				// Index 0 is "On", following the append order in showSoundForm.
				if(soundChoice.getSelectedIndex()==0){
					settingHolder=1;
					soundSetting=1;
					
					// Updates a canvas that already exists; one created later reads record 3
					// itself.
					if(clickerCanvas!=null && !clickerCanvas.soundOn){
						clickerCanvas.soundOn=true;
					}
				}else{
					if(clickerCanvas!=null && clickerCanvas.soundOn){
						clickerCanvas.soundOn=false;
					}
					
					soundSetting=0;
					settingHolder=0;
				}
				
				try{
					
					RecordStore recordStore=RecordStore.openRecordStore("Q-clicker", true);
					byte[] soundArray={(byte)settingHolder};

					recordStore.setRecord(3, soundArray, 0, soundArray.length);
					recordStore.closeRecordStore();
					
				}catch(Exception error){
					System.out.println(error);
				}
				showMenu();
			}
			
			//menu events
			if (d.equals(menuList)) {
				// An implicit List reports selections as SELECT_COMMAND, and the indices follow
				// the append order in showMenu.
				if (c == List.SELECT_COMMAND) {
					if (d.equals(menuList)) {
						int selectedIndex = menuList.getSelectedIndex();

						//menu list selection
						if (selectedIndex == 0) {
							
						
							// The canvas is built once and reused, so its counter and open record
							// store outlive each visit.
							if(clickerCanvas==null){
							
								clickerCanvas=new ClickerCanvas();
								
								clickerCanvas.addCommand(backCommand);
								clickerCanvas.setCommandListener(this);
								display.setCurrent(clickerCanvas);
								
							}else{
								clickerCanvas.running=true;
								clickerCanvas.repaint();
								display.setCurrent(clickerCanvas);				
							
								new Thread(clickerCanvas).start();
								
							}
						}
						
						else if (selectedIndex == 1) {
							showInstructions();
						}
						
						else if (selectedIndex == 2) {
							showSoundForm();
						}
							
						else if (selectedIndex == 3) {
							showCredits();
						}
							
						else if (selectedIndex == 4) {
							destroyApp(true);
						}
							
					}
				}
			
			}
	
	}
	public final void showMenu()
	{
		// The menu is rebuilt on every call. The ticker is shared with other forms and stays null
		// until this first runs.
		ticker=new Ticker("Q-Clicker");
		menuList = new List("Q-Clicker", Choice.IMPLICIT);
	
		menuList.append("Clicker", logoImage);
		menuList.append("Instructions", creditsImage);
		menuList.append("Sound", speakImage);
		menuList.append("Credits", creditsImage);
		menuList.append("Exit", offImage);
		
		// add ticker here
		menuList.setTicker(ticker);
		menuList.setCommandListener(this);
		
		display.setCurrent(menuList);
	}
	
	//midlet start
	public void startApp() {
		
		// When not activated, the seed text is rebuilt from record 5's digit bytes; bytes 4, 7, 1,
		// 9 give "4719".
		if(!isActivated()){
			//get activation key
			
			StringBuffer activationBuffer = null;
			try{

				RecordStore recordStore=RecordStore.openRecordStore("Q-clicker", true);
				byte[] recordArray=recordStore.getRecord(5);
				 activationBuffer=new StringBuffer();
				 for(int i=0;i<recordArray.length;i++){
					 activationBuffer.append(recordArray[i]);
					
				 }

			}catch(Exception error){

			}
			 activationSeed=Integer.parseInt(activationBuffer.toString());
			 // This key is shown on the form and sent in the SMS.
			 activationKey=activationBuffer.toString();
		
			//determine mobile model
			
			String mobileModel=System.getProperty("microedition.platform");
			
			//Activation Form
			
			 activationForm=new Form("Activation Required");
			activationForm.setCommandListener(this);
			
			exitCommand=new Command("Exit",Command.ITEM, 2);
			submitCommand=new Command("Submit Code",Command.ITEM, 1);
			
			codeField=new TextField("Enter Received Code:","", 100, TextField.NUMERIC);
			Command getCodeCommand=new Command("Get Code",Command.ITEM,2);
			
			messageItem=new StringItem("","Select 'Get Code' from the menu or go to http://clicker-activation.example/code.php to obtain an activation code.",Item.HYPERLINK);
			StringItem activationField=new StringItem("Key:",activationBuffer.toString(),Item.PLAIN);
			

			Font defaultFont=Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL);
			messageItem.setFont(defaultFont);
			activationField.setFont(defaultFont);
			
			activationForm.append(messageItem);
			activationForm.append(activationField);
			activationForm.append(codeField);
			activationForm.addCommand(submitCommand);
			activationForm.addCommand(getCodeCommand);
		
			activationForm.addCommand(exitCommand);
			
			activationForm.setTicker(ticker);
			
			display.setCurrent(activationForm);
			
			try{
				// Focus moves to the code field except on platforms whose name starts with
				// "Nokia"; if the property is null, the exception skips this step.
				if(mobileModel.startsWith("Nokia")==false){
				display.setCurrentItem(codeField);
				}
			}catch(Exception mobileException){	
			
			}
	
		}else{
			showMenu();		
		}
	}
	
	public final boolean isActivated(){
			
	
		try{
			
			// If the read fails, activated keeps its previous value, which starts at 0.
			activated=recordStore.getRecord(2)[0];
			activationSeed=recordStore.getRecord(5)[0];
		}catch(Exception error){
			System.out.println(error);
			error.printStackTrace();
			
		}		
		// Any nonzero byte counts as activated.
		if(activated==0){
			return false;
		}
			return true;
	}
	
	
	public final void sendCodeSms() {
		// Opening a message connection and sending can block or raise a permission prompt, so this
		// runs on its own thread.
		Runnable smsSender=new Runnable(){
	

	
			public final void run(){
	
				try{
				String recipientAddress="sms://10001";
				messageItem.setText("Code has been sent please check your sms inbox.");
				
				
				int selectedIndex=countryChoice.getSelectedIndex();
				
				// The destination is chosen by country name; a country with no match keeps the
				// default.
				if(countries[selectedIndex].compareTo("United Kingdom")==0){
					recipientAddress="sms://10001";
				}
				if(countries[selectedIndex].compareTo("United States")==0){
					recipientAddress="sms://10002";   
				
				}
				if(countries[selectedIndex].compareTo("Australia")==0){
					recipientAddress="sms://10003";
				}
				if(countries[selectedIndex].compareTo("South Africa")==0){
					recipientAddress="sms://10004";
				}

				MessageConnection conn = (MessageConnection) Connector.open(recipientAddress);
				TextMessage txtMessage = (TextMessage) conn.newMessage(MessageConnection.TEXT_MESSAGE);
				// The message carries a fixed word followed by the seed text.
				txtMessage.setPayloadText("ACTCODE "+activationKey);
				System.out.println("ACTCODE "+activationKey);
				conn.send(txtMessage);
				display.setCurrent(activationForm);

				}catch(Exception e){
					System.out.println(e);
					messageItem.setText("Could not send text message please go to http://clicker-activation.example to obtain activation code.");
	
				}
			}
		};
		

		new Thread(smsSender).start();
		// The activation form is shown at once, and again after a successful send.
		display.setCurrent(activationForm);
	
	}
	public final void showGetCodeForm(){
		
		Form getCodeForm=new Form("Activation Required:");
		getCodeForm.setCommandListener(this);
		
		
		// Kept in a field so that sendCodeSms can map the selected index back to a name.
		countries=new String[]{
				"United Kingdom",
				"United States",
				"Australia",
				"South Africa"
		};
		countryChoice=new ChoiceGroup("Country:", Choice.POPUP,countries, null);
		StringItem instructionItem=new StringItem("","Select 'Get Code' from menu to retrieve the code. A warning may appear, just press 'ok' or 'accept' and activation code will sent instantly.");
		StringItem warningItem=new StringItem("","A fee may apply depending on your country: US: $1.99US,UK: 1.50GBP,ZA: R10,AU: $5.00AU");
			
		getCodeForm.append(countryChoice);
		getCodeForm.append(instructionItem);
		getCodeForm.append(warningItem);
		
		
		// Same label as the activation form's command, so only codeRequested tells the two apart.
		Command sendCodeCommand=new Command("Get Code",Command.ITEM,1);
		
		getCodeForm.addCommand(sendCodeCommand);
		getCodeForm.addCommand(backCommand);
		
		display.setCurrent(getCodeForm);
		
	}
	public final void showSoundForm(){

		Form soundForm=new Form("Q-clicker Version 1.0");
		soundForm.setCommandListener(this);


		

				
		Command saveSoundCommand=new Command("Save",Command.ITEM, 1);
		

		// The preselected choice follows soundSetting, so the form opens on the saved state.
		soundChoice=new ChoiceGroup("Sound:", Choice.EXCLUSIVE);
		soundChoice.append("On", null);
		soundChoice.append("Off",null);
		
		
		//check settings to decide which to check
		if(soundSetting==1){
			soundChoice.setSelectedIndex(0,true);
			
		}else{
			soundChoice.setSelectedIndex(1,true);
			
		}
		
	
		soundForm.append(soundChoice);
		
		soundForm.addCommand(backCommand);
		soundForm.addCommand( saveSoundCommand);
		 
		soundForm.setTicker(ticker);
	
		display.setCurrent(soundForm);

	}
	public final void showInstructions(){

		Form instructionsForm=new Form("Q-Clicker Version 1.0");				 
		instructionsForm.setCommandListener(this);


	
		StringItem instructionsItem=new StringItem("","Keys:\n\n"+
													"Fire/Select: Add One to Counter\n" +
													"Down: Reset Counter to 0000"
													);

		instructionsForm.append(instructionsItem);

		instructionsForm.addCommand(backCommand);

		instructionsForm.setTicker(ticker);
		display.setCurrent(instructionsForm);	

	}
	public final void showCredits(){

		Form creditsForm=new Form("Q-Clicker Version 1.0");				 
		creditsForm.setCommandListener(this);

		StringItem creditsItem=new StringItem("","Q-clicker 1.0\n\nBy Sam Placeholder"+
				"\nWebsite: http://www.clicker-activation.example"+
				"\n\u00A92006 Sam Placeholder"
				);

		creditsForm.append(creditsItem);
		creditsForm.addCommand(backCommand);

		creditsForm.setTicker(ticker);
		display.setCurrent(creditsForm);	

	}
	public final int randomInRange(int min, int max){
		// nextInt() % 9000 falls in -8999..8999; negating gives 0..8999, and the offset gives
		// 1000..9999. For example, -12345 gives -3345, then 3345, then 4345.
		int out=random.nextInt()%((max-min)+1);
		if (out<0)out=-out;
		return min+out;
		
	}
	public void pauseApp()
	{}
	
	/**
	 * Ends the MIDlet right away, whatever the flag, without closing the record store.
	 */
	public void destroyApp(boolean ignore)
	{
		//notify destroyed
		notifyDestroyed();
	}
	
}
