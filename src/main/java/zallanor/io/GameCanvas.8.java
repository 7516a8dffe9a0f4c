package zallanor.io;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Light;
import com.mascotcapsule.micro3d.v3.Vector3D;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

public final class GameCanvas extends Canvas {
    
    private Graphics3D renderer;
    private Light light;
    
    private int cameraIndex = 0;
    private float boostFactor = 1.0f;
    
    private Vector3D cameraPos2;
    private Vector3D cameraTarget2;

    private int difficulty = 1;
    private int charWidth;
    private int combo2 = 0;
    private int gridOriginZ = 0;
    private int baseCol = 0;
    private int col = 0;
    private int columnCursor = 0;
    
    private DisplayObject player;
    private float maxHealth = 1.0f;
    private DisplayObject current;
   
    private byte phase = 2;
    private boolean running = true;
    private byte cameraMode = 1;
    private int enemyCount = 0;
    private int combo = 0;
    private boolean initializing = true;
    private boolean fireLocked = false;
    private boolean dragging = false;
    private Vector actors;
    private Vector bullets;
    private Vector  effects;

    private int entityIndex;
    private int lastColumn = 0;
    private int lastRow = 0;
    private int baseRow = 0;
    private boolean ready2 = false;
    private boolean bonusFlag = false;
    private byte mapFlag = 0;
    private int finalFlags;
    
    /**
     * Builds the tile at map row baseRow + charWidth and column baseCol + entityIndex. Inside the
     * map the type comes from LevelMap.tiles; outside it, a ring of border types and rare random
     * spawns.
     */
    private DisplayObject buildTile() {
        // Tiles beyond the map's boundaries get border tile types
        
        columnCursor = baseRow + charWidth;
        
        // Bound checking for array access
        if (columnCursor < 0) {
            columnCursor = 0;
        }
        if (columnCursor > this.lastRow) {
            columnCursor = this.lastRow;
        }
        col = baseCol + entityIndex;
        
        // Bound checking for array access
        if (col < 0) {
            col = 0;
        }
        if (col > lastColumn) {
            col = lastColumn;
        }
        mapFlag = LevelMap.tiles[columnCursor][col];
        
        if (baseRow + charWidth < 0 || baseRow + charWidth > this.lastRow 
            || baseCol + entityIndex < 0 || baseCol + entityIndex > lastColumn) {
            
            mapFlag = 23;
            
            // A 1-in-10 roll, skipped while initializing. Spawn types 101-105 are tried only when
            // there are no enemies and combo is 0 or less, so a live enemy or combo blocks further
            // random spawns.
            if (GameData.random.nextInt(10) == 5 && !initializing) {
                finalFlags = GameData.random.nextInt(2);
                if (enemyCount <= 0 && finalFlags == 0 && combo <=0) {
                    finalFlags = GameData.random.nextInt(5);
                    switch(finalFlags) {
                        case 0:
                            mapFlag = 101;
                            break;
                        case 1:
                            mapFlag = 102;
                            break;
                        case 2:
                           mapFlag = 103;
                           break;
                        case 3:
                           mapFlag = 104;
                           break;
                        case 4:
                           mapFlag = 105;
                           break;
                    }
                } else {
                    if(combo <=0 && enemyCount <= 0){
                        finalFlags = GameData.random.nextInt(3);
                        switch(finalFlags) {
                            case 0:
                                mapFlag = 3;
                                break;
                            case 1:
                                mapFlag = 4;
                                break;
                            case 2:
                                mapFlag = 5;
                                break;
                        }
                    }
                }      
            }
            
            // Once animFrame passes 80% of opacity (opacity 100 gives a threshold of 80), a
            // type-30 tile becomes a 1-in-10 roll instead of 1-in-400. The roll stops once
            // bonusFlag is set.
            if (player.animFrame > (int)(player.opacity * 0.8f) && !bonusFlag) {
                finalFlags = GameData.random.nextInt(10);
                if (finalFlags == 5) {
                    mapFlag = 30;
                 }
                
            } else {
                if(!bonusFlag){
                    finalFlags = GameData.random.nextInt(400);
                    if (finalFlags == 200) {
                        mapFlag = 30;
                    }
                    
                }
                
            }
        }
        
        // Border rules run in order and each later match overwrites the earlier one, so corners
        // beat edges and rows -9/-10 beat the column rules on those rows. A random pick from the
        // block above survives only where no border rule matches.
        if(baseCol + entityIndex == -1 && baseRow + charWidth >=0 && baseRow + charWidth <= this.lastRow){
            mapFlag = 34;
        }
        
        if(baseCol + entityIndex == lastColumn + 1 && baseRow + charWidth >=0 && baseRow + charWidth <= this.lastRow){
            mapFlag = 34;
        }
        
        
        if(baseCol + entityIndex == -2 && baseRow + charWidth >=0 && baseRow + charWidth <= this.lastRow){
            mapFlag = 28;
        }
        
        if(baseCol + entityIndex == lastColumn + 2 && baseRow + charWidth >=0 && baseRow + charWidth <= this.lastRow){
            mapFlag = 29;
        }
        
         // The row % 3 test places these columns only on every third row inside the map; rows
         // below 0 are already excluded.
         if(baseCol + entityIndex == -5 && baseRow + charWidth >=0 && baseRow + charWidth <= this.lastRow && (int)(baseRow + charWidth)%3 == 0){
            mapFlag = 28;
        }
        
         if(baseCol + entityIndex == -8 && baseRow + charWidth >=0 && baseRow + charWidth <= this.lastRow && (int)(baseRow + charWidth)%3 == 0 ){
            mapFlag = 28;
        }
         
          if(baseCol + entityIndex == -11 && baseRow + charWidth >=0 && baseRow + charWidth <= this.lastRow && (int)(baseRow + charWidth)%3 == 0){
            mapFlag = 28;
        }
    
         
        if(baseCol + entityIndex == lastColumn + 5 && baseRow + charWidth >=0 && baseRow + charWidth <= this.lastRow && (int)(baseRow + charWidth)%3 == 0){
            mapFlag = 29;
        }
        
        if(baseCol + entityIndex == lastColumn + 8 && baseRow + charWidth >=0 && baseRow + charWidth <= this.lastRow && (int)(baseRow + charWidth)%3 == 0){
            mapFlag = 29;
        }
         if(baseCol + entityIndex == lastColumn + 11 && baseRow + charWidth >=0 && baseRow + charWidth <= this.lastRow && (int)(baseRow + charWidth)%3 == 0){
            mapFlag = 29;
        }
         
        // The outer frame takes columns -15/-16 and lastColumn + 15/+16 over rows -9..lastRow + 9.
        // Its corners at rows -10 and lastRow + 10 are set just below.
        if(baseCol + entityIndex == -15 && baseRow + charWidth > -10 && baseRow + charWidth < this.lastRow + 10){
            mapFlag = 31;
        }
        
        
        if(baseCol + entityIndex == this.lastColumn + 15 && baseRow + charWidth > -10 && baseRow + charWidth < this.lastRow + 10 ){
            mapFlag = 32;
        }
        
        if(baseCol + entityIndex == -16 && baseRow + charWidth > -10 && baseRow + charWidth < this.lastRow + 10 ){
            mapFlag = 33;
        }
        
        if(baseCol + entityIndex == this.lastColumn + 16 && baseRow + charWidth > -10 && baseRow + charWidth < this.lastRow + 10 ){
            mapFlag = 33;
        }
        
        if(baseCol + entityIndex == this.lastColumn + 16 && baseRow + charWidth == -10 ){
            mapFlag = 39;
        }
        
        
        if(baseCol + entityIndex == this.lastColumn + 16 && baseRow + charWidth == this.lastRow + 10 ){
            mapFlag = 37;
        }
        
         if(baseCol + entityIndex == -16 && baseRow + charWidth == -10 ){
            mapFlag = 40;
        }
            
        if(baseCol + entityIndex == -16 && baseRow + charWidth == this.lastRow + 10 ){
            mapFlag = 38;
        }
        
        if(baseRow + charWidth == -1 && baseCol + entityIndex >= 0 && baseCol + entityIndex  <= this.lastColumn ){
            mapFlag = 36;
        }
        
        if(baseRow + charWidth == this.lastRow + 1 && baseCol + entityIndex >= 0 && baseCol + entityIndex  <= this.lastColumn ){
            mapFlag = 36;
        }
        
        
        if(baseRow + charWidth == -1 && baseCol + entityIndex == -1){
            mapFlag = 44;
        }
        
        
        if(baseRow + charWidth == -1 && baseCol + entityIndex == this.lastColumn + 1){
            mapFlag = 43;
        }
        
        if(baseRow + charWidth == this.lastRow + 1 && baseCol + entityIndex == -1){
            mapFlag = 42;
        }
        
        if(baseRow + charWidth == this.lastRow + 1 && baseCol + entityIndex == this.lastColumn + 1){
            mapFlag = 41;
        }
         
        if(baseRow + charWidth == -9 && baseCol + entityIndex > -16 && baseCol + entityIndex < this.lastColumn + 16){
            mapFlag = 27;
        }
        
        if(baseRow + charWidth == this.lastRow + 9 && baseCol + entityIndex > -16 && baseCol + entityIndex < this.lastColumn + 16){
            mapFlag = 26;
        }
        
        if(baseRow + charWidth == -10 && baseCol + entityIndex > -16 && baseCol + entityIndex < this.lastColumn + 16){
            mapFlag = 35;
        }
        
        if(baseRow + charWidth == this.lastRow + 10 && baseCol + entityIndex > -16 && baseCol + entityIndex < this.lastColumn + 16){
            mapFlag = 35;
        }
        
        // A mapFlag value not listed here leaves ready2 at whatever the previous call set, because
        // ready2 is a field that is not reset on entry.
        switch (mapFlag) {
            case 2:
                ready2 = true;
                break;
                
            case 30:
                ready2 = true;
                break;
                
            case 7:
                // Only the first type-7 tile is spawned; later ones turn into non-spawning type
                // 25, because dragging is never cleared in this method.
                if(!dragging) {
                    dragging = true;
                    ready2 = true;
                } else {
                    mapFlag = 25;
                    ready2 = false;
                }
                break;
        
            case 3:
            case 4:
            case 5:
                // Each of these raises combo, which turns off the random spawns above while it
                // stays above 0.
                combo++;
                ready2 = true;
                break;
                
            case 6:
            case 8:         
            case 9:
                ready2 = true;
                break;
                
            case 27:
            case 26:
            case 25:
            case 28:
            case 29:
            case 23:
            case 31:
            case 32:
            case 33:
            case 34:
            case 35:                
            case 36:                
            case 37:
            case 39:
            case 38:
            case 40:
            case 41:
            case 42:
            case 43:
            case 44:               
                ready2 = false;
                break;
                
            case 73:
                ready2 = true;
                break;
                
            // Types 101-105 all become type 1 and choose viewMode 0, 3, 6, 9 or 12.
            case 101:
                mapFlag = 1;
                GameData.viewMode = 0;
                ready2 = true;
                break;
            case 102:
                mapFlag = 1;
                GameData.viewMode = 3;
                ready2 = true;
                break;

            case 103:
                mapFlag = 1;
                GameData.viewMode = 6;
                ready2 = true;
                break;

            case 104:
                mapFlag = 1;
                GameData.viewMode = 9;
                ready2 = true;
                break;
                
            case 106:
                // Randomly select the next view mode
                mapFlag = 1;
                // nextInt(5) gives 0..4, so every branch below is reachable with equal chance.
                difficulty = GameData.random.nextInt(5);
                
                    if(difficulty == 0) {
                        GameData.viewMode = 0;
                    } 

                    if(difficulty == 1) {
                       GameData.viewMode = 3;
                    } 

                    if(difficulty == 2) {
                        GameData.viewMode = 6;
                    }



                    if(difficulty == 3) {
                        GameData.viewMode = 9;
                    }

                    if(difficulty == 4) {
                        GameData.viewMode = 12;
                    }

                ready2 = true;
                break;

            case 105:
                mapFlag = 1;
                GameData.viewMode = 12;

                ready2 = true;
                break;
    
    
        }
     
         
        
        // Type 1 counts as an enemy. This includes types 101-106, which were changed to 1 above.
        if (mapFlag == 1) {
            enemyCount++;    
        }
        
        // A second enemy is turned into type 8, 9 or 2 and the count is lowered again, so this
        // method never leaves enemyCount above 1.
        if (enemyCount > 1) {
                    finalFlags = GameData.random.nextInt(3);
                    switch(finalFlags) {
                        case 0:
                            mapFlag = 8;
                            ready2 = true;
                            break;
                        case 1:
                            mapFlag = 9;
                            ready2 = true;
                            break;
         
                        case 2:
                            mapFlag = 2;
                            ready2 = true;
                            break;
                    }
            enemyCount--;
        }
        
         // bonusFlag makes the first surviving type-30 tile the last random one. The warning shows
         // only in the late phase that the 80% threshold marks.
         if (mapFlag == 30) {
            bonusFlag = true;
            if (player.animFrame > (int)(player.opacity * 0.8f)) {
               showWarning("Find Checkpoint!", 3000L);
            }
        }
         
        if (ready2) {
            // Create display object with dynamic position
           
            current = new DisplayObject(
                new Vector3(combo2 + entityIndex * 1000, 0.0f, gridOriginZ + charWidth * 1000), 
                mapFlag
            );
            
            if (mapFlag == 73) {
              bullets.addElement(new DisplayObject(
                 new Vector3(combo2 + entityIndex * 1000, 0.0f, gridOriginZ + charWidth * 1000), (byte)73));
            } else {
              this.actors.addElement(current);
            }
            
              // One in five type-73 tiles also adds a type-66 effect at the same position.
              if (mapFlag == 73 && GameData.random.nextInt(5) == 3) {
                effects.addElement(new DisplayObject(current.position, (byte)66));
            }
             // linkId and targetId are set on the actor-list object only; for type 73 the copy put
             // in bullets does not get them.
             columnCursor = baseRow + charWidth;
                
                // Only indices inside the map are stored
                if (columnCursor >= 0 && columnCursor <= this.lastRow) {
                    current.linkId = columnCursor;
                }
                    col = baseCol + entityIndex;
                    
                    // Only indices inside the map are stored
                    if (col >= 0 && col <= lastColumn) {
                        current.targetId = col;
                    }
             
            // The returned object is never the one stored in actors: types 1, 7, 8 and 9 return a
            // new type-25 object at the same spot, and every other spawned tile returns an empty,
            // flipped DisplayObject.
            if (mapFlag == 1 || mapFlag == 7 || mapFlag == 8 || mapFlag == 9) {
                current = new DisplayObject(
                    new Vector3(combo2 + entityIndex * 1000, 0.0f, gridOriginZ + charWidth * 1000), 
                    (byte)25
                );
                
               
               current.flipped = false;
            } else{
               current = new DisplayObject();
               current.flipped = true;
            }
            
        } else {
            // Tiles that are not spawned are returned directly with their own type; nothing is
            // added to actors or bullets on this path.
            current = new DisplayObject(
                new Vector3(combo2 + entityIndex * 1000, 0.0f, gridOriginZ + charWidth * 1000), 
                mapFlag
            );
            
            
            // Add random position offset for filler tiles
            if (mapFlag == 23) {
                // nextInt(400) - 200 shifts filler tiles by -200..199 on x and z.
                current.position.x += GameData.random.nextInt(400) - 200.0f;
                current.position.z += GameData.random.nextInt(400) - 200.0f;
            }
        }
        
        return current;
    }
   
    /**
     * Stages 1-5 set the player's model, texture, behavior and motion. Any other value leaves
     * those unchanged but still applies the shared settings at the end.
     */
    private void applyStage(byte stage) {
        switch(stage) {
	    case 1:	
                    player.behavior = 1; 
                    player.modelId = 0; 
                    player.textureId = 3;
                    player.velocity.set(140.0f, 1.0f, -140.0f); 
                    player.acceleration.set(1.0f, 1.0f, -150.0f);
	            break;
            case 2:	
                player.behavior = 2; 
                player.modelId = 3; 
                player.textureId = 4;
                player.velocity.set(140.0f, 10.0f, -80.0f); 
                player.acceleration.set( 1.0f, 20.0f, -100.0f);
	        break;
            case 3:	
                player.behavior = 3;
                player.modelId = 6;
                player.textureId = 5;     
                player.velocity.set(160.0f, 1.0f, -80.0f); 
		player.acceleration.set(1.0f, 1.0f, -20.0f);
	        break;
             case 4:	
                player.behavior = 4;
                player.modelId =9; 
                player.textureId = 6;
                player.velocity.set(160.0f, 20.0f, 20.0f); 
                player.acceleration.set( 1.0f, 20.0f, -100.0f);	
	        break;
             case 5:	
                player.behavior = 5;
                player.modelId = 12; 
                player.textureId = 7;
                player.velocity.set(80.0f, 10.0f, 50.0f);
		player.acceleration.set(1.0f, 40.0f, -100.0f);	
	        break;
            }
        player.shapeType = 2; 
        player.collidable = true; 
        player.moving = true;    
        player.boundingBox.set(100, 0, 100);
    }

    
    
}
