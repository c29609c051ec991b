import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;

/**
 * Per-unit state lives in parallel static arrays of six slots. Slots 0–4 are filled by
 * randomizeLayout and by event setup, and slot 5 supplies the base stats and the name level that
 * events copy from.
 */
class GameCanvas extends FullCanvas implements CommandListener, Runnable  {
	Random random = new Random();
	
	/**
	 * Read only at bonusIndex+1, so bonusIndex must stay at 7 or below.
	 */
	static int[] bonusTable = new int[9];
	static byte  bonusIndex = 0;
	static byte  bonusBase;
	
	static byte  eventId = (byte)0;
	static byte[]  unlockFlags = new byte[60];
	
	static int[]   spriteX = new int[6];	
	static int[]   spriteY = new int[6];
	static byte[]  progressLevels = new byte[6];	
	static byte[]  facing = new byte[6];
	static byte[]  actionFlags = new byte[6]; 	
	
	static int[]   attackRange = new int[6];	
	static int[]   range = new int[6];		
	static int[]   hp = new int[6];		
	static int[]   maxHp = new int[6];		
	static int[]   attack = new int[6];		
	static int[]   defense = new int[6];		
	static int[]   counters = new int[6];		
	
	/**
	 * Only five entries, one for each of slots 0–4; slot 5 has no move timer.
	 */
	static long[]  lastMoveTime = new long[5];	
	/**
	 * updateState keeps this inside 50..1000.
	 */
	static int     fireChance;		
	static byte     frameCounter = (byte)0;	
	
	
	
	static byte  col;		
	static byte  row;  	
	static byte  stage;	
	
	/**
	 * Must be a 49-byte array before updateState runs, because it is written without a null check.
	 */
	static byte[]  cellMask = null;	
	static byte[]  dataBlockAlt = null;	
	static int boundaryLimit = 168;

	static int  gridOffset;		
	static byte battleMode;		
	
	static byte[] achieved = new byte[14];		
	static byte[] achievedFlagsB = new byte[13];  	
	static byte[] achievedFlagsC = new byte[13];  	
	
	static byte  autoExitFlag;	
	/**
	 * Holds a 49-byte block for each of the 49 grid cells, so it needs at least 2401 bytes.
	 */
	static byte[]  mapData = null;	
	
	/**
	 * A 7x7 grid indexed row * 7 + col.
	 */
	static byte[]  gridTiles = new byte[49];	
	static boolean[]  dirty = new boolean[6];	
	static int[][] levelTable = new int[10][11];
	
	static byte modeTimer;
	static byte lastEvent = 0;
	
	static String[] messages = {"", ""};  	
	static byte dialogId;		
	static boolean dialogOpen;	
	static boolean bonusTaken;
		
	Image backgroundImage = null;
    
    // useMask == 88 means the number of spawns is chosen at random
    public void randomizeLayout (int useMask) {	
    	for (int i = 0; i < 5; i++) {       
			actionFlags[i] = 0;
		}

    	 
        if (gridTiles[row * 7 + col] == 1) {
        	if (useMask == 88) {
        		// The unsigned shift clears the sign bit, so % 4 gives 0..3 and the count is 2..5.
        		// A plain % on a negative int would give a negative count.
        		useMask = (((random.nextInt() >>> 1) % 4) + 2);
        		for (int i = useMask; i < 5; i++) {
					spawnTankInFreeCell(i, 1);
				}
        	}
        	for (int i = 0; i < useMask; i++) {
				spawnTankInFreeCell(i, 0);
			}
        } else {       
        	// A value of 0..9 below 5 gives an even split between the two branches.
        	int spawnDir = (((random.nextInt() >>> 1) % 10) < 5) ? 0 : 1;		
                 
            if (spawnDir == 0) {
            	// Marking the tile 1 sends every later visit to this cell through the first
            	// branch.
            	gridTiles[row * 7 + col] = 1;
            	int idx = (((random.nextInt() >>> 1) % 4) + 2);
            	for (int j = 0; j < idx; j++) {
					spawnTankInFreeCell(j, 0);
				}
            	for(int j = idx; j < 5; j++){
            		spawnTankInFreeCell(j, 1);
            	}
            } else {
            	if (useMask == 88)
            		useMask = (((random.nextInt() >>> 1) % 4) + 2);
            	// Starts at slot 1, so slot 0 is never spawned here. With useMask 1 nothing is
            	// spawned.
            	for(int i = 1; i < useMask; i++){
            		spawnTankInFreeCell(i, 1);
            	}
            }
        }
     }
    
    /**
     * Actions 0–3 move one cell up, down, left or right, clamped to 0..6. Any other value stays in
     * place but still rebuilds the cell. It then rebuilds both masks from mapData and runs the
     * event for the stage and cell. If no event set success, it falls back to a random layout.
     */
    public void updateState (int action) {	
    	int success = 0;
    	int occopy = 0;
    	
    	switch (action) {
                case 0: 				
					if(row > 0){
						row--;
					}

        		break;
        		case 1: 			
					if(row < 6){
						row++;
					}
				break;
				case 2:		
					if(col > 0){
						col--;
					}
				break;
				case 3: 					
					if(col < 6){
						col++;
					}
				break;
              
         }
         	int idx = 0; 
        	// Start of this cell's 49-byte block in mapData. For example, row 2, col 3 gives 17 *
        	// 49 = 833, so the block is mapData[833..881].
        	gridOffset = (row * 7 + col) * 49;       
         	// Starts from all 1s so that only tiles whose byte is below 3 are cleared.
         	for (byte i = 0; i < 49; i++){
         		cellMask[i] = 1;
			}
         	
	         // Covers rows 2–5 and cols 1–5, which are indices 15–19, 22–26, 29–33 and 36–40.
	         // Every other entry stays 1.
	         for (byte i = 15; i < 15 + 5; i++) {
	         	if(mapData[gridOffset + i] < 3)
	        		cellMask[i] = 0;
	        	if(mapData[gridOffset + i + 7] < 3)
	        		cellMask[i + 7] = 0;
	        	if(mapData[gridOffset + i + 14] < 3)
	        		cellMask[i + 14] = 0;
	        	if(mapData[gridOffset + i + 21] < 3)
	        		cellMask[i + 21] = 0;
	         }
	         
    	
        	
			// Only the border is tested: the top row 1..5 and bottom row 43..47 below, then the
			// left and right columns including the corners. Inner cells stay 1.
			for (byte i = 0; i < 49; i++) {
				dataBlockAlt[i] = 1;
			}
			
			for (byte i = 0; i < 6; i++) {
				dirty[i] = false;
			}
        	
        	for (byte i = 1; i < 6; i++) {      
        		// Clears slots 0–4, because i runs from 1 to 5.
        		actionFlags[i - 1] = 0;
        		
        		if (mapData[gridOffset + i] < 3) {
					dataBlockAlt[i] = 0;
				}
        		if (mapData[gridOffset + 6 * 7 + i] < 3) {
					dataBlockAlt[6 * 7 + i] = 0;
				}
        	}
        	
        	for (byte i = 0; i < 7; i++) {       
        		
        		if (mapData[gridOffset + i * 7] < 3) {
					dataBlockAlt[i * 7] = 0;
				}
        		if (mapData[gridOffset + i * 7 + 6] < 3) {
					dataBlockAlt[i * 7 + 6] = 0;
				}
        	}
          
        	// Cell number 0..48 that the event switches match on.
        	idx = (row * 7 + col); 
            switch (stage) {      
                case 0: {
                	// Stage 0 keeps this at 0 except inside the 3x3 block of cells handled below.
                	frameCounter = (byte)0;
	            	switch(idx){                 	
	            		case 0:
	            			if(unlockFlags[11] == 0){
	            				occopy = 1;
	            				dialogId = 11;
	            				unlockFlags[10] = 1;
	            				unlockFlags[11] = 1;
	            				achieved[1] = 1;
	            				autoExitFlag = 2;
	                			dialogOpen=true;
	                			bonusTaken = true;
	                			// Reached only on the first visit. Later visits still spawn the
	                			// layout while unlockFlags[12] is 0.
	                			messages[0] = getCharacterName(1, progressLevels[5]);
	            			}else if(unlockFlags[12] == 0){
	            				occopy = 1;
	            			}
	            			
	            			if(occopy != 0){
		            			eventId = 11;	 
		            			
			                	randomizeLayout(5); 		                
			                	// randomizeLayout clears actionFlags, so these overrides must come
			                	// after it.
			                	actionFlags[0] = 0;
			                	actionFlags[1] = 1;
			                	actionFlags[2] = 1;
			                	actionFlags[3] = 1;
			                	actionFlags[4] = 1;
			                	spriteX[1] = 6 * 8; spriteX[2] = 9 * 8; spriteX[3] = 9 * 8; spriteX[4] = 12 * 8;
			                	spriteY[1] = 6 * 8; spriteY[2] = 3 * 8; spriteY[3] = 9 * 8; spriteY[4] = 6 * 8;
			                	progressLevels[1] = -1; progressLevels[2] = -1; progressLevels[3] = -1; progressLevels[4] = -1;
			                	hp[1] = 1; hp[2] = 1; hp[3] = 1; hp[4] = 1;
			                	counters[1] = 0; defense[1] = 0; counters[2] = 0; defense[2] = 0; counters[3] = 0; defense[3] = 0; counters[4] = 0; defense[4] = 0;
			                	success = 1;
	            			}
	                		break;
	            		case 3:      			
	            			autoExitFlag = 2;
	            			battleMode = 2;
	            			dialogOpen=true;
	            			dialogId = 20;
	            			eventId = 20;
	            			unlockFlags[20] = 1;
	            			
	            			achieved[9] = 1;  
	            			
	            			randomizeLayout(5);
		                	// Copies slot 5's stats to slot 0 as a percentage. For example, hp[5]
		                	// = 80, a table entry of 20 and bonusBase of 30 give 80 * 50 / 100 =
		                	// 40. Integer division truncates.
		                	maxHp[0]=hp[5]*(bonusTable[bonusIndex+1]+bonusBase)/100;
					        attackRange[0]=attackRange[5]*(bonusTable[bonusIndex+1]+bonusBase)/100;
						    range[0]=range[5]*(bonusTable[bonusIndex+1]+bonusBase)/100;
						    counters[0]=counters[5]*(bonusTable[bonusIndex+1]+bonusBase)/100;
						    attack[0]=attack[5]*(bonusTable[bonusIndex+1]+bonusBase)/100;
						    defense[0]=defense[5]*(bonusTable[bonusIndex+1]+bonusBase)/100;
		                	spriteX[0] = 9 * 8; spriteX[1] = 3 * 8; spriteX[2] = 15 * 8; spriteX[3] = 12 * 8; spriteX[4] = 6 * 8;
		                	spriteY[0] = 3 * 8; spriteY[1] = 9 * 8; spriteY[2] = 9 * 8; spriteY[3] = 6 * 8; spriteY[4] = 9 * 8;
		                	facing[0] = 1;facing[1] = 1;facing[2] = 1;facing[3] = 1;facing[4] = 1;
		                	progressLevels[0] = 3;   

		                	maxHp[0]=100;
		                	
	                		messages[0] = getCharacterName(1, progressLevels[5]);
		                	
		                	spriteX[5] = 48; 
		                	spriteY[5] = 15 * 8;
		                	
	                		success = 1;
	            			
	                		break;
	                	case 17:
	                		// Needs unlockFlags 12 and 15 set and 16 still clear.
	                		if(unlockFlags[16] == 0 && unlockFlags[12] == 1 && unlockFlags[15] == 1){
		            			autoExitFlag = 2;
		            			battleMode = 1;
		            			dialogOpen=true;
		            			dialogId = 16;
		            			eventId = 16;
		            			unlockFlags[16] = 1;
		            			achieved[6] = 1;  
		            			randomizeLayout(1);
		            			// These must follow randomizeLayout, which would otherwise clear
		            			// them.
		            			actionFlags[1] = 0;actionFlags[2] = 0;actionFlags[3] = 0;actionFlags[4] = 0;
			                	maxHp[0]=hp[5]*(bonusTable[bonusIndex+1]+bonusBase)/100;
						        attackRange[0]=attackRange[5]*(bonusTable[bonusIndex+1]+bonusBase)/100;
							    range[0]=range[5]*(bonusTable[bonusIndex+1]+bonusBase)/100;
							    counters[0]=counters[5]*(bonusTable[bonusIndex+1]+bonusBase)/100;
							    attack[0]=attack[5]*(bonusTable[bonusIndex+1]+bonusBase)/100;
							    defense[0]=defense[5]*(bonusTable[bonusIndex+1]+bonusBase)/100;
			                	spriteX[0] = 9 * 8; 		                	
			                	spriteY[0] = 9 * 8; 
			                	facing[0] = 1;
			                	progressLevels[0] = 2;
								actionFlags[0] = 1;                		 
								// Only slot 0 gets a fresh timer here. All five timers are reset
								// after the switch only when battleMode is 2.
								lastMoveTime[0] = System.currentTimeMillis(); 
								 
							    messages[0] = getCharacterName(1, progressLevels[5]);
			                	
			                	spriteX[5] = 48; 
			                	spriteY[5] = 15 * 8;
			                	
		                		success = 1;
		            			                		
		            		}
	                		break;
	                	case 48:
	                		
	                		// success skips the random fallback, so this cell never gets a random
	                		// layout.
	                		success = 1;
	                		for(byte j = 0; j < 5; j ++){
	                			actionFlags[j] = 0;
	                		}
	                		
	                		if(unlockFlags[15] == 0){
	                			// The dialog depends on slot 5's x being below 80.
	                			if(spriteX[5] < 10*8){
	                				autoExitFlag = 2;
	                    			dialogOpen=true;
	                    			eventId = 15;
	                    			dialogId = 15;
	                    			unlockFlags[13] = 1;
	                    			unlockFlags[14] = 1;
	                    			achieved[5] = 1;  
	                    			messages[0] = getCharacterName(1, progressLevels[5]);
	                			}else if(unlockFlags[14] == 0){
	                				autoExitFlag = 2;
	                    			dialogOpen=true;
	                    			eventId = 14;
	                    			dialogId = 14;
	                    			unlockFlags[14] = 1;
	                    			achieved[4] = 1;  
	                    			messages[0] = getCharacterName(1, progressLevels[5]);
	                			}
	                			
	                		}
	                		break;
	            		// Rows 4–6, cols 2–4.
	            		case 30:case 31:case 32:case 37:case 38:case 39:case 44:case 45:case 46:
	            			frameCounter = (byte)1;
	            			if(unlockFlags[18] == 0){
	            				
	            				dialogId = 18;
	            				eventId = 18;
	            				achieved[7] = 1;  
	            				unlockFlags[18] = 1;
	            				autoExitFlag = 2;
	                			dialogOpen=true;
	                			messages[0] = getCharacterName(1, progressLevels[5]);
	            			}
	            			
	                		break;
	            	}       
                }
                break;
                case 1: {		
                	switch(idx){    
	            		case 0:
	            			autoExitFlag = 2;
	            			battleMode = 2;
	            			dialogOpen=true;
	            			dialogId = 33;
	            			eventId = 33;
	            			unlockFlags[33] = 1;
	            			
	            			achievedFlagsB[8] = 1;   	            			
	                      	randomizeLayout(5);	        
	                      		                		
							maxHp[0]=hp[5]*(bonusTable[bonusIndex+1]+bonusBase)/100;
							attackRange[0]=attackRange[5]*(bonusTable[bonusIndex+1]+bonusBase)/100;
							range[0]=range[5]*(bonusTable[bonusIndex+1]+bonusBase)/100;
							counters[0]=counters[5]*(bonusTable[bonusIndex+1]+bonusBase)/100;
							attack[0]=attack[5]*(bonusTable[bonusIndex+1]+bonusBase)/100;
							defense[0]=defense[5]*(bonusTable[bonusIndex+1]+bonusBase)/100;
							
		                	spriteX[0] = 9 * 8; spriteX[1] = 3 * 8; spriteX[2] = 6 * 8; spriteX[3] = 12 * 8; spriteX[4] = 15 * 8;
		                	spriteY[0] = 6 * 8; spriteY[1] = 9 * 8; spriteY[2] = 9 * 8; spriteY[3] = 9 * 8; spriteY[4] = 9 * 8;
		                	facing[0] = 1;facing[1] = 1;facing[2] = 1;facing[3] = 1;facing[4] = 1;
		                	progressLevels[0] = 3;   

		                	messages[0] = getCharacterName(1, progressLevels[5]);
		                	
		                	spriteX[5] = 48; 
		                	spriteY[5] = 15 * 8;
		                	
	                		success = 1;
	            			
	                		break;
	            		
	                	case 23:
	                		// bonusTaken is shared with the cell 0 and cell 6 dialogs and with
	                		// event 44. Once any of them sets it, this dialog is held off.
	                		if(unlockFlags[28] == 0 && unlockFlags[26] == 0){
	                			if(!bonusTaken){
			            				autoExitFlag = 2;
				            			dialogOpen=true;
				            			dialogId = 28;
				            			eventId = 28;
				            			// Setting flag 28 closes the cell 6 and cell 22 events and
				            			// switches cell 8 over to event 31.
				            			unlockFlags[28] = 1;
				            			unlockFlags[22] = 1;
				            			unlockFlags[25] = 1;
				            			achievedFlagsB[5] = 1;   	
				            			
				            			bonusTaken = true;
				            			messages[0] = getCharacterName(1, progressLevels[5]);
			            			}
	                		}
	                		break;
	                		
	                	case 22:
	                		// Needs flag 24 set and neither 26 nor 28.
	                		if(unlockFlags[24] == 1 && unlockFlags[26] == 0 && unlockFlags[28] == 0){
	                			autoExitFlag = 2;
		            			battleMode = 1;
		            			dialogOpen = true;
		            			dialogId = 26;
		            			eventId = 26;
		            			unlockFlags[25] = 1;
		            			unlockFlags[26] = 1;
		            			achievedFlagsB[4] = 1;   
	
			                	randomizeLayout(1);
		            			
		            			spriteX[0] = 2 * 8; 		                	
			                	spriteY[0] = 2 * 8; 
			                	facing[0] = 0;
			                	progressLevels[0] = 2;
			                	maxHp[0]=hp[5]*(bonusTable[bonusIndex+1]+bonusBase)/100;
						        attackRange[0]=attackRange[5]*(bonusTable[bonusIndex+1]+bonusBase)/100;
							    range[0]=range[5]*(bonusTable[bonusIndex+1]+bonusBase)/100;
							    counters[0]=counters[5]*(bonusTable[bonusIndex+1]+bonusBase)/100;
							    attack[0]=attack[5]*(bonusTable[bonusIndex+1]+bonusBase)/100;
							    defense[0]=defense[5]*(bonusTable[bonusIndex+1]+bonusBase)/100;
			                	actionFlags[0] = 1;                		 
								lastMoveTime[0] = System.currentTimeMillis(); 
								 
								messages[0] = getCharacterName(1, progressLevels[5]);
			                	
			                	spriteX[5] = 48; 
			                	spriteY[5] = 15 * 8;
			                	
		                		success = 1;
		            			
	                		}
	                		break;
                		case 6:
                			// The first visit shows the dialog. Later visits still spawn the
                			// layout while flags 24 and 28 are clear.
                			if(unlockFlags[23] == 0 && unlockFlags[28] == 0){
	            				occopy = 1;
	            				
	            				dialogId = 23;
	            				unlockFlags[22] = 1;
	            				unlockFlags[23] = 1;
	            				achievedFlagsB[1] = 1;
	            				autoExitFlag = 2;
	                			dialogOpen=true;
	                			
	                			bonusTaken = true;
	                			messages[0] = getCharacterName(1, progressLevels[5]);
            				}else if(unlockFlags[24] == 0 && unlockFlags[28] == 0){
	            				occopy = 1;
	            			}   
            				
	            			if(occopy != 0){
	            				eventId = 23;	 		            	
			                	randomizeLayout(5); 				                
			                	actionFlags[0] = 0;
			                	spriteX[1] = 6 * 8; spriteX[2] = 9 * 8; spriteX[3] = 12 * 8; spriteX[4] = 9 * 8;
			                	spriteY[1] = 6 * 8; spriteY[2] = 9 * 8; spriteY[3] = 6 * 8; spriteY[4] = 3 * 8; 		                	
			                	progressLevels[4] = -1;
			                	hp[4] = 1;
			                	counters[4] = 0; defense[4] = 0;
			                	success = 1;
	            			}
                			break;
                		case 8:
	                		 // Event 29 runs while flag 28 is clear, and event 31 runs once it is
	                		 // set. Each fires once, because its own flag is set below.
	                		 if(unlockFlags[28] == 0){  
                				 if(unlockFlags[29] == 0){
                					 occopy = 1;
                					eventId = 29; 
                					achievedFlagsB[6] = 1; 
				                	 
                					maxHp[0] = 100;
                					 
	    					        maxHp[0]=hp[5]*(bonusTable[bonusIndex+1]+bonusBase)/100;	 						    	
	                    		 }
                			 }else if(unlockFlags[31] == 0){
                				 occopy = 1;
                				 eventId = 31; 
                				 achievedFlagsB[7] = 1; 
		                		 maxHp[0]=hp[5]*(bonusTable[bonusIndex+1])/100;	
                			 }
	                		 if(occopy != 0){
		                		autoExitFlag = 2;
		            			battleMode = 1;
		            			dialogOpen=true;
		            			dialogId = eventId;
		            			// eventId is 29 or 31 here, both within the 60 flags.
		            			unlockFlags[eventId] = 1;
	    			                	 
			                	randomizeLayout(1);
		                		
	    				        maxHp[0]=hp[5]*(bonusTable[bonusIndex+1]+bonusBase)/100;
	    				        attackRange[0]=attackRange[5]*(bonusTable[bonusIndex+1]+bonusBase)/100;
	    					    range[0]=range[5]*(bonusTable[bonusIndex+1]+bonusBase)/100;
	    					    counters[0]=counters[5]*(bonusTable[bonusIndex+1]+bonusBase)/100;
	    					    attack[0]=attack[5]*(bonusTable[bonusIndex+1]+bonusBase)/100;
	    					    defense[0]=defense[5]*(bonusTable[bonusIndex+1]+bonusBase)/100;
	    		                spriteX[0] = 84; 		                	
	    			            spriteY[0] = 84; 
	    			            facing[0] = 0;
	    		                progressLevels[0] = 2;
	    				        actionFlags[0] = 1;                		 
	    					    lastMoveTime[0] = System.currentTimeMillis(); 
	    					                		
	    				        messages[0] = getCharacterName(1, progressLevels[5]);
	    					                	
	    				        spriteX[5] = 48; 
	    				        spriteY[5]= 15 * 8;
	    					                	
	    				        success = 1;
	                		 }
                		 	break;
                	}
                } break;
                case 2: {	
                	// Cell 32 bypasses all other stage 2 logic, including the path counter. No
                	// flag is tested, so it runs on every entry.
                	if(idx != 32){
                		if(unlockFlags[36] != 0 && unlockFlags[37] == 0 && unlockFlags[39] == 0){
	            			
	            			// Counts moves while this branch is open, and stops counting while
	            			// lastEvent is 8. Starting from 0, moves 1–4 can still reach cell 6
	            			// for event 37. The fifth move brings the count to 5 and fires event
	            			// 39. Flag 39 then closes the branch, so the byte cannot overflow.
	            			if(lastEvent != 8){
	            				modeTimer ++;
	            			}
	            			if(modeTimer < 5){
	            				if(idx == 6){
		            				autoExitFlag = 2;
					    			battleMode = 1;
					    			dialogOpen = true;
					    			dialogId = 37;
					    			eventId = 37;
					    			unlockFlags[37] = 1;
					    			achievedFlagsC[2] = 1;   
					    			
					    			randomizeLayout(5);
							            
							        actionFlags[0] = 0;
		
							        progressLevels[1] = -3; progressLevels[2] = 0; progressLevels[3] = 0; progressLevels[4] = 0;

							        for(byte j = 1; j < 5; j ++){
						                lastMoveTime[j] = System.currentTimeMillis();  
						            }
							        
									messages[0] = getCharacterName(1, progressLevels[5]);
									
							        success = 1;
		            			}
	            			}
	            			else{
	            				achievedFlagsC[3] = 1;
	            				dialogId = 39;
	            				unlockFlags[39] = 1;
	            				autoExitFlag = 2;
			            		dialogOpen=true;
			            		 
			            		messages[0] = getCharacterName(1, progressLevels[5]);
	            			}
                		}else{
	                	// lastEvent counts progress along a fixed path of cells; a wrong cell resets it to 1
	                	switch(idx){    
	                		case 11:
	                			if(unlockFlags[40] == 1 && unlockFlags[41] == 0){
	                				autoExitFlag = 2;
			            			battleMode = 1;
			            			dialogOpen = true;
			            			dialogId = 41;
			            			eventId = 41;
			            			unlockFlags[41] = 1;
			            			achievedFlagsC[5] = 1;   
		
				                	randomizeLayout(1);
				                	
			            			for(byte j = 1; j < 5; j ++){
				                			actionFlags[j] = 0;
				                	}
			            			
			            			spriteX[0] = 3 * 8; 		                	
				                	spriteY[0] = 3 * 8; 
				                	facing[0] = 0;
				                	progressLevels[0] = 2;
				                	maxHp[0]=hp[5]*(bonusTable[bonusIndex+1]+bonusBase)/100;
		    					    attackRange[0]=attackRange[5]*(bonusTable[bonusIndex+1]+bonusBase)/100;
		    						range[0]=range[5]*(bonusTable[bonusIndex+1]+bonusBase)/100;
		    						counters[0]=counters[5]*(bonusTable[bonusIndex+1]+bonusBase)/100;
		    						attack[0]=attack[5]*(bonusTable[bonusIndex+1]+bonusBase)/100;
		    						defense[0]=defense[5]*(bonusTable[bonusIndex+1]+bonusBase)/100;
				                	actionFlags[0] = 1;                		 
									lastMoveTime[0] = System.currentTimeMillis(); 
									 
									messages[0] = getCharacterName(1, progressLevels[5]);
				                	
			                		success = 1;
			            			                		
			            		}
	                			break;
			            	case 24:case 25:case 26:		 
			            		if(lastEvent > 0){

					            	// At cell 25, this expects 4 (25 - 21) and sets 5 (25 - 20).
					            	if(lastEvent == (idx - 21)){
					            		lastEvent = 0;
					            		lastEvent += (idx - 20);
					            	}else{
					            		lastEvent = 1;
					            	}
			            		}
				            	break;
			            		
			            	case 31:
			            		if(lastEvent > 0){
				            		if(lastEvent == 2){
				            			lastEvent = 3;
				            		}else{
				            			lastEvent = 1;
				            		}
			            		}
			            		break;
			            		
			            	case 29:
			            		// Requires slot 5's x to be exactly 24. No flag is tested, so it
			            		// repeats on every such entry.
			            		if(spriteX[5] == 3 * 8){
			            			eventId = 35; 
			            			dialogId = 35;
			            			unlockFlags[35] = 1;
			            			hp[5] = maxHp[5];
				                	updateScoreDigits();
				                	{
				                		achievedFlagsC[0] = 1;
			                			autoExitFlag = 2;
			                			dialogOpen=true;
			                			messages[0] = getCharacterName(1, progressLevels[5]);
			                		}
			            		}
	    			        	
			            		break;
			            	case 39:
			            		if(lastEvent > 0){
				            		if(lastEvent == 8){
				            			// lastEvent stays at 8 whether or not this fires, which
				            			// also stops modeTimer from counting.
				            			if(!bonusTaken){	  
					            			autoExitFlag = 2;
					            			dialogOpen=true;
					            			unlockFlags[44] = 1;
					            			eventId = 44;
					            			dialogId = 44;
					            			achievedFlagsC[7] = 1;
					            			bonusTaken = true;
					            			 
					    					battleMode = 1;
					                		
					                		randomizeLayout(1);
					        			     
					                		for(byte j = 1; j < 5; j ++){
							                	actionFlags[j] = 0;
							                }
							                
				    				        spriteX[0] = 3 * 8; 		                	
				    			            spriteY[0] = 3 * 8; 
				    			            facing[0] = 3;
				    		                progressLevels[0] = 2;
				    				        maxHp[0]=hp[5]*(bonusTable[bonusIndex+1]+bonusBase)/100;
				    				        attackRange[0]=attackRange[5]*(bonusTable[bonusIndex+1]+bonusBase)/100;
				    					    range[0]=range[5]*(bonusTable[bonusIndex+1]+bonusBase)/100;
				    					    counters[0]=counters[5]*(bonusTable[bonusIndex+1]+bonusBase)/100;
				    					    attack[0]=attack[5]*(bonusTable[bonusIndex+1]+bonusBase)/100;
				    					    defense[0]=defense[5]*(bonusTable[bonusIndex+1]+bonusBase)/100;
					            			actionFlags[0] = 1;                		 
						            		lastMoveTime[0] = System.currentTimeMillis(); 
						            		
						            		messages[0] = getCharacterName(1, progressLevels[5]);
					                	
						                	spriteX[5] = 48; 
						                	spriteY[5] = 15 * 8;
					                	
					                		success = 1;	
				            			}
	        		    			}else{
				            			lastEvent = 1;
				            		}
			            		}
			            		break;
			            	case 38:
			            		if(lastEvent > 0){
				            		if(lastEvent == 1){
				            			lastEvent = 2;
				            		}else{
				            			lastEvent = 1;
				            		}
			            		}
			            		break;
					
			            	case 33:
			            		if(lastEvent > 0){
				            		if(lastEvent == 6){
				            			lastEvent = 7;
				            		}else{
				            			lastEvent = 1;
				            		}
			            		}
			            		break;
			            		
			            	case 40:
			            		if(lastEvent > 0){
				            		if(lastEvent == 7){
				            			lastEvent = 8;
				            		}else{
				            			lastEvent = 1;
				            		}
			            		}
			            		break;
			            	
			            	default:	
			            		if(lastEvent > 0){
			            			lastEvent = 1;
			            		}
			            		break;
			            	}
                		}
                	}else{
            			autoExitFlag = 2;
            			battleMode = 2;
            			dialogOpen=true;
            			dialogId = 46;
            			eventId = 46;
            			unlockFlags[46] = 1;  
            			achievedFlagsC[8] = 1;
	                	randomizeLayout(5);
                		
                		spriteX[0] = 9 * 8; spriteX[1] = 3 * 8; spriteX[2] = 6 * 8; spriteX[3] = 12 * 8; spriteX[4] = 15 * 8;
	                	spriteY[0] = 3 * 8; spriteY[1] = 9 * 8; spriteY[2] = 9 * 8; spriteY[3] = 9 * 8; spriteY[4] = 9 * 8;
	                	facing[0] = 1;facing[1] = 1;facing[2] = 1;facing[3] = 1;facing[4] = 1;
	                	progressLevels[0] = 3;   	
	                	
	                	maxHp[0]=hp[5]*(bonusTable[bonusIndex+1]+bonusBase)/100;
    					attackRange[0]=attackRange[5]*(bonusTable[bonusIndex+1]+bonusBase)/100;
    					range[0]=range[5]*(bonusTable[bonusIndex+1]+bonusBase)/100;
    					counters[0]=counters[5]*(bonusTable[bonusIndex+1]+bonusBase)/100;
    					attack[0]=attack[5]*(bonusTable[bonusIndex+1]+bonusBase)/100;
    					defense[0]=defense[5]*(bonusTable[bonusIndex+1]+bonusBase)/100;
	                	
	                	messages[0] = getCharacterName(1, progressLevels[5]);
	                	
	                	spriteX[5] = 48; 
	                	spriteY[5] = 15 * 8;
	                	
                		success = 1;
                	}
                }  break;
            }      
            
        	
        	if(success == 0){
        		 
            	// 88 lets randomizeLayout pick the spawn count itself.
            	randomizeLayout(88);
               
                // A value of 0..9 below 3 gives a 30% chance.
                if((((random.nextInt() >>> 1) % 10) < 3)){
                	progressLevels[1] = -2; hp[1] = 1; counters[1] = 0; defense[1] = 0;
                }
          
            }else{
            	
            	// battleMode is not reset in this method, so an event that doesn't set it keeps
            	// the last value.
            	if(battleMode == (byte)2){
            		for(byte j = 0; j < 5; j ++){
        				lastMoveTime[j] = System.currentTimeMillis(); 
        			}   
            	}
            	
            	// Every successful event starts slot 0 at full health, so maxHp[0] must be final
            	// before this line.
            	hp[0] = maxHp[0];
            }
            
            // A random walk: above 500 it moves down with 80% odds, otherwise up, by 0..9 each
            // time. For example, 505 becomes 496..505 four times in five.
            if(fireChance > 500){
            	if((((random.nextInt() >>> 1) % 10) < 8)){
                	fireChance -= ((random.nextInt() >>> 1) % 10);
                }else{
                	fireChance += ((random.nextInt() >>> 1) % 10);
                }
            }else{
            	if((((random.nextInt() >>> 1) % 10) < 8)){
                	fireChance += ((random.nextInt() >>> 1) % 10);
                }else{
                	fireChance -= ((random.nextInt() >>> 1) % 10);
                }
            }
            
            
            // The clamp comes after the step. For example, 52 minus 9 gives 43, which is raised to
            // 50.
            if(fireChance > 1000)fireChance = 1000; if(fireChance < 50)fireChance = 50;
         
    }
}
