/**
 * Keeps track of which keys are currently held down.
 */
public class KeyState {

    /**
     * Codes -1 to -7 set the direction, soft-key and fire flags. Codes 48–57 ('0'–'9') set
     * digitHeld.
     */
    boolean leftHeld,rightHeld,upHeld,downHeld,softKeyLeftHeld,softKeyRightHeld,fireHeld;
	boolean[] digitHeld;

	public KeyState()
	{
		leftHeld=false;
		rightHeld=false;
		upHeld=false;
		downHeld=false;
		softKeyLeftHeld=false;
		softKeyRightHeld=false;
		fireHeld=false;
		digitHeld=new boolean[10];
		for(int i = 0;i < digitHeld.length;i++)
                    digitHeld[i] = false;
	}
        public void pressKey(int key)
        {
        	// Any press sets soundOn false and any release sets it true, whatever the key.
        	GameCanvas.soundOn = false;
        	if(key == -1){
        		// While the in-game menu is in state 1, left and right cycle menuIndex through 0–3
        		// with wraparound.
        		if(GameCanvas.inMenu == true && GameCanvas.menuState == 1){
        			GameCanvas.menuIndex--;
            		if(GameCanvas.menuIndex < 0){
            			GameCanvas.menuIndex = 3;
            		}
        		}
        		leftHeld = true;
        	}
        	if(key == -2){
        		if(GameCanvas.inMenu == true && GameCanvas.menuState == 1){
        			GameCanvas.menuIndex++;
            		if(GameCanvas.menuIndex > 3){
            			GameCanvas.menuIndex = 0;
            		}
        		}
        		rightHeld = true;
        	}
        	if(key == -3)     		upHeld = true;        	
        	if(key == -4)      	downHeld = true;
        	if(key == -6)	softKeyLeftHeld = true;
        	if(key == -5)      	fireHeld = true;
        	if(key == -7)	softKeyRightHeld = true;
        	
        	
        	// Only codes 48–57 index digitHeld. Other codes leave it unchanged.
        	if(key>=48 && key <58)digitHeld[key-48] = true;
        }
        public void releaseKey(int key)
        {
        	GameCanvas.soundOn = true;
        	if(key == -1)      	leftHeld = false;
        	if(key == -2)     	rightHeld = false;
        	if(key == -3)        	upHeld = false;
        	if(key == -4)      	downHeld = false;
        	if(key == -6)	softKeyLeftHeld = false;
        	if(key == -5)      	fireHeld = false;
        	if(key == -7)	softKeyRightHeld = false;
        	if(key>=48 && key <58)digitHeld[key-48] = false;
        }

}
