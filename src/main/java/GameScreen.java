import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen
  extends Canvas
  implements Runnable
{
  public static boolean ready = false;
  boolean keyIdle = false;
  
  private static long lastFrameTime = 0L;
  private static short frameDelay = 100;
  
  public final byte[] mainMenu = { 3, 1, 6, 5, 4, 14, 8 };
  public byte[] pauseMenu = { 2, 3, 1, 6, 5, 4, 14, 8 };
  public byte[] optionsMenu = { 15, 16, 17, 20 };
  public byte[] currentMenu;
  public byte menuMode = 0;
  private static int colorHud = 2462700;
  private static int colorGray = 5592405;
  private static int colorSky = 26367;
  private static int colorTeal = 13158;
  private static int colorWhite = 16777215;
  private static int colorSelected = 10079487;
  private static int colorBlack = 0;
  private static int colorText = 16777215;
  private static int colorShadow = 0;
  private static int colorLabel = 2462700;
  private static int colorSage = 10079436;
  private static int colorAmber = 16750848;
  private static int colorRed = 16711680;
  private static int colorMuted = 10066329;
  private static int colorFrame = 11231755;
  
  private static int textX = 3;
  private static int textY = 120;
  private static int textPadY = 5;
  private static byte maxTextLines = 5;
  private static byte visibleLines = 3;
  private static byte menuLines = 5;
  private static short textWidth;
  public byte previousMenuMode = 0;
  private static short menuTop = 130;
  private short menuItemHeight = 30;
  private byte menuVisibleItems = 5;
  byte arrowBlink = 0;
  public static byte nameCursor = 0;
  public static byte[] nameChars = { 1, 0, 0, 0, 0 };
  public byte menuIndex = 0;
  
  public byte statePlay = 0;
  public byte stateLoading = 1;
  public byte stateMenu = 2;
  public byte stateLevelDone = 3;
  public byte stateNewGame = 4;
  public byte stateScores = 5;
  public byte stateText = 6;
  public byte stateNameEntry = 7;
  public byte stateLoadGame = 8;
  public byte stateGameOver = 9;
  public byte stateCutscene = 10;
  public byte stateUnsupported = 11;
  public static byte cutscenePhase;
  public static int topBarHeight;
  public static int bottomBarTop;
  public static int barTargetHeight;
  public static int cutsceneCameraOffset = 70;
  public static int dialogIndex = 0;
  
  public static byte dialogSpeaker = 0;
  public static short savedHealth = 0;
  private static boolean bossEventDone = false;
  public static byte messageTimer = 0;
  
  public static String flashMessage;
  
  public byte loadStep = 0;
  boolean painted = false;
  public byte state = 0;
  public byte previousState = 0;
  
  private boolean levelSummaryVisible;
  
  private boolean nextLevelReady;
  
  public static int viewWidth;
  
  public static int viewHeight;
  public static int cameraX;
  public static int cameraY;
  public static int cameraRight;
  public static int cameraBottom;
  public static int leadLeft;
  public static int leadRight;
  public static int halfViewHeight;
  public static int viewTop;
  public byte switchTimer = 0;
  public static int panTargetX;
  public static int panTargetY;
  public static boolean skipPan = false;
  
  int switchTargetId;
  byte switchAction;
  
  byte savedMotion;
  
  public static int lastCameraX;
  
  public static int lastCameraY;
  
  public static byte level = 1;
  public static byte completedLevel = 0;
  public static int screenWidth;
  public static int screenHeight;
  private static Font font = Font.getFont(32, 1, 16);
  private static int lineHeight = font.getHeight() + 1;
  private static int textStart;
  private static int textEnd;
  public static PlayerCharacter player;
  public static Actor companion;
  public static Actor boss;
  public static Actor touchedObject;
  public static Actor cutsceneTrigger;
  public static boolean blinkOn;
  private boolean dialogOpen = false;
  
  String text;
  private static ProgressBar progressBar = null;
  private static boolean gameFinished = false;
  
  public GameScreen()
  {
    setFullScreenMode(true);
    
    viewTop = 0;
    
    viewWidth = screenWidth = getWidth();
    screenHeight = getHeight();
    
    viewHeight = screenHeight - viewTop;
    
    cameraX = 0;
    cameraY = viewTop;
    
    cameraRight = cameraX + viewWidth;
    cameraBottom = cameraY + viewHeight;
    
    leadLeft = (viewWidth >> 1) + (viewWidth >> 3);
    leadRight = viewWidth >> 2;
    halfViewHeight = viewHeight >> 1;
    
    textWidth = (short)(viewWidth - 10);
    if (screenWidth == 120)
    {
      state = stateUnsupported;
    }
    else
    {
      state = stateLoading;
      
      loadStep = 0;
      
      progressBar = new ProgressBar(0, screenHeight - 4, screenWidth, 4);
    }
    ready = true;
    
    run();
  }
  
  public final void startNewGame()
  {
    level = 1;
    
    progressBar.reset(0);
    
    LevelMap.loadLevel(this, level, progressBar);
    player.resetValues();
    
    centerCamera(player.posX, player.posY);
    
    lastCameraX = cameraX;
    lastCameraY = cameraY;
    
    scrollCamera(player.posX, player.posY, (byte)24);
    try
    {
      Resources.saveGame(player, level);
    }
    catch (Exception ex) {}
  }
  
  public final void resetProgress()
  {
    level = 1;
    player.resetValues();
    try
    {
      Resources.saveGame(player, level);
    }
    catch (Exception ex) {}
  }
  
  private final void nextLevel()
  {
    level++;
    
    progressBar.reset(0);
    // past the last level: back to the first one with no lives left
    if (!LevelMap.loadLevel(this, level, progressBar))
    {
      player.lives = 0;
      
      level = 1;
      
      progressBar.reset(0);
      
      LevelMap.loadLevel(this, level, progressBar);
    }
    try
    {
      Resources.saveGame(player, level);
    }
    catch (Exception ex) {}
    centerCamera(player.posX, player.posY);
    scrollCamera(player.posX, player.posY, (byte)24);
    lastCameraX = cameraX;
    lastCameraY = cameraY;
    
    player.pendingAction = 10;
    player.hitTimer = -1;
    
    nextLevelReady = true;
    
    gameFinished = false;
  }
  
  private final void startCutscene(byte cutsceneLevel)
  {
    Resources.playSound(2);
    cutscenePhase = 0;
    topBarHeight = 0;
    bottomBarTop = screenHeight;
    state = stateCutscene;
  }
  
  public final void showPauseMenu(boolean playMusic)
  {
    dialogOpen = false;
    if (playMusic) {
      Resources.playSound(3);
    }
    previousState = state;
    state = stateMenu;
    menuIndex = 0;
    menuMode = 1;
  }
  
  public final void keyPressed(int keyCode)
  {
    keyIdle = false;
    if ((keyCode < 0) && (keyCode != -6) && (keyCode != -7)) {
      try
      {
        keyCode = getGameAction(keyCode);
      }
      catch (Exception ex) {}
    }
    if (state == statePlay)
    {
      if ((switchTimer != 0) && ((keyCode == 48) || (keyCode == 53) || (keyCode == 8))) {
        skipPan = true;
      }
      if (switchTimer != 0) {
        return;
      }
      
      switch (keyCode)
      {
      case -7: 
      case -6: 
        showPauseMenu(true);
        break;
      case 1: 
      case 50: 
        player.pendingAction = 2; break;
      case 2: 
      case 52: 
        player.pendingAction = 1; break;
      case 5: 
      case 54: 
        player.pendingAction = 0; break;
      case 6: 
      case 56: 
        if (dialogOpen)
        {
          if ((textStart != textEnd) && (textEnd != text.length()))
          {
            textStart = textEnd;
            break;
          }
          dialogOpen = false;
          break;
        }
        player.pendingAction = 3; break;
      case 8: 
      case 53: 
        if (!dialogOpen)
        {
          player.tryAttack();
        }
        player.pendingAction = 10; break;
      case 49: 
        player.pendingAction = 5; break;
      case 51: 
        player.pendingAction = 6; break;
      case 55: 
        dialogOpen = false;
        player.atExit = false;
        for (short s = 0; s < LevelMap.objectCount; s++)
        {
          Actor exit;
          if (((exit = LevelMap.objects[s]).active) && (exit.visible) && (overlaps(player, exit)) && ((exit.kind == 29) || (exit.kind == 30)))
          {
            player.atExit = true;
            if ((player.collected >= PlayerCharacter.collectables) && ((level != 11) || ((level == 11) && (bossEventDone))))
            {
              player.score += 36;
              
              levelSummaryVisible = true;
              nextLevelReady = false;
              state = stateLevelDone;
              completedLevel = level;
              Resources.playSound(0);
            }
            
            if (player.collected < PlayerCharacter.collectables)
            {
              setText(Resources.getText((short)67));
              dialogOpen = true;
            }
          }
        }
        if ((!dialogOpen) && (!player.atExit)) {
          player.pendingAction = 7;
        }
        break;
      default: 
        break;
      }
      return;
    }
    if (state == stateMenu)
    {
      switch (keyCode)
      {
      case -7: 
      case -6: 
      case 8: 
      case 53: 
        if (currentMenu[menuIndex] == 1)
        {
          state = stateNewGame;
          currentMenu = pauseMenu;
          break;
        }
        if (currentMenu[menuIndex] == 3)
        {
          state = stateLoadGame;
          painted = false;
          currentMenu = pauseMenu;
          break;
        }
        if (currentMenu[menuIndex] == 2)
        {
          if ((player.lives > 0) && (level <= 17))
          {
            state = statePlay;
            Resources.stopSound();
            if (previousState == stateCutscene)
            {
              state = stateCutscene;
              Resources.playSound(2);
            }
            break;
          }
          state = stateGameOver;
          break;
        }
        if (currentMenu[menuIndex] == 8)
        {
          Resources.stopSound();
          Game.instance.quit();
          break;
        }
        if (currentMenu[menuIndex] == 14)
        {
          previousMenuMode = menuMode;
          currentMenu = optionsMenu;
          menuIndex = 0;
          break;
        }
        if (currentMenu[menuIndex] == 20)
        {
          if (previousMenuMode == 0)
          {
            currentMenu = mainMenu;
            menuMode = 0;
          }
          else
          {
            currentMenu = pauseMenu;
            menuMode = 1;
          }
          menuIndex = 0;
          break;
        }
        if (currentMenu[menuIndex] == 15)
        {
          Resources.vibrationOn = !Resources.vibrationOn;
          break;
        }
        if (currentMenu[menuIndex] == 16)
        {
          Resources.soundOn = !Resources.soundOn;
          if (!Resources.soundOn)
          {
            Resources.stopSound();
            break;
          }
          Resources.playSound(3);
          break;
        }
        if (currentMenu[menuIndex] == 17)
        {
          Resources.hintsOn = !Resources.hintsOn;
          break;
        }
        if (currentMenu[menuIndex] == 6)
        {
          setText(Resources.getText((short)37));
          state = stateText;
          break;
        }
        if (currentMenu[menuIndex] == 5)
        {
          setText(Resources.getText((short)0) + "\n" + Resources.getText((short)23) + Resources.version + "\n" + Resources.getText((short)34) + "\n" + Resources.getText((short)36) + "\n" + Resources.getText((short)35));
          state = stateText;
          break;
        }
        if (currentMenu[menuIndex] == 4)
        {
          setText(Resources.scoreNames());
          state = stateScores;
        }
        break;
      case 1: 
      case 50: 
        menuIndex--;
        if (menuIndex < 0) {
          menuIndex = (byte)(currentMenu.length - 1);
        }
        break;
      case 6: 
      case 56: 
        menuIndex++;
        if (menuIndex > currentMenu.length - 1) {
          menuIndex = 0;
        }
        break;
      default: 
        break;
      }
      return;
    }
    if ((state != stateText) && (state != stateScores))
    {
      if (state == stateNameEntry)
      {
        switch (keyCode)
        {
        case -7: 
        case -6: 
          {
            String name = "";
            for (byte b1 = 0; b1 < nameChars.length; b1++) {
              if (Resources.alphabet[nameChars[b1]] == '_') {
                name = name + " ";
              } else {
                name = name + Resources.alphabet[nameChars[b1]];
              }
            }
            Resources.addHighScore(player.score, name);
            setText(Resources.scoreNames());
            state = stateScores;
            currentMenu = mainMenu;
            menuMode = 0;
            break;
          }
        case 1: 
        case 50: 
          nameChars[nameCursor]++;
          if (nameChars[nameCursor] > Resources.alphabet.length - 1) {
            nameChars[nameCursor] = 0;
          }
          break;
        case 2: 
        case 52: 
          nameCursor--;
          if (nameCursor < 0) {
            nameCursor = (byte)(nameChars.length - 1);
          }
          break;
        case 5: 
        case 54: 
          nameCursor++;
          if (nameCursor > nameChars.length - 1) {
            nameCursor = 0;
          }
          break;
        case 6: 
        case 56: 
          nameChars[nameCursor]--;
          if (nameChars[nameCursor] < 0) {
            nameChars[nameCursor] = (byte)(Resources.alphabet.length - 1);
          }
          break;
        case 8: 
        case 53: 
          nameCursor++;
          if (nameCursor > nameChars.length - 1) {
            nameCursor = 0;
          }
          break;
        default: 
          break;
        }
        return;
      }
      if (state == stateLevelDone)
      {
        if (nextLevelReady)
        {
          levelSummaryVisible = false;
          return;
        }
      }
      else if (state == stateCutscene)
      {
        if (((keyCode == 48) || (keyCode == 53) || (keyCode == 6) || (keyCode == 8) || (keyCode == 56)) && (dialogOpen))
        {
          if ((textStart != textEnd) && (textEnd != text.length()))
          {
            textStart = textEnd;
          }
          else {
            dialogOpen = false;
          }
        }
        // the trigger's script holds pairs of speaker and text id
        if ((!dialogOpen) && (cutscenePhase == 4))
        {
          dialogIndex += 2;
          if (dialogIndex >= cutsceneTrigger.script.length)
          {
            cutscenePhase = 5;
            return;
          }
        }
      }
      else if ((state == stateLoading) && (loadStep == 3))
      {
        if (keyCode == 48)
        {
          loadStep = 5;
          return;
        }
      }
      else if ((state == stateUnsupported) && ((keyCode == 8) || (keyCode == 48) || (keyCode == -6) || (keyCode == -7)))
      {
        Game.instance.quit();
      }
      return;
    }
    switch (keyCode)
    {
    case -7: 
    case -6: 
    case 8: 
    case 53: 
      if ((state == stateScores) && (gameFinished))
      {
        resetProgress();
        gameFinished = false;
      }
      state = stateMenu;
      break;
    case 6: 
    case 54: 
    case 56: 
      if ((textStart != textEnd) && (textEnd != text.length()))
      {
        textStart = textEnd;
        break;
      }
      textStart = 0;
      break;
    default: 
      break;
    }
  }
  
  public final void keyReleased(int keyCode)
  {
    keyIdle = true;
  }
  
  public final synchronized void paint(Graphics graphics)
  {
    graphics.setFont(font);
    if (ready)
    {
      if (state == statePlay)
      {
        lastFrameTime = System.currentTimeMillis();
        graphics.setClip(0, 0, screenWidth, screenHeight);
        LevelMap.drawMap(graphics, level);
        
        for (short s = 0; s < LevelMap.itemCount; s++)
        {
          Actor item;
          if (((item = LevelMap.items[s]).active) && (!item.used) && (item.visible))
          {
            drawSprite(graphics, item);
          }
        }
        
        for (short s = 0; s < LevelMap.objectCount; s++)
        {
          Actor object;
          if (((object = LevelMap.objects[s]).active) && (object.visible) && (object.kind != 27) && (object.kind != 26) && (object.kind != 28))
          {
            drawSprite(graphics, object);
          }
        }
        
        for (short s = 0; s < LevelMap.platformCount; s++)
        {
          Actor platform;
          if (((platform = LevelMap.platforms[s]).active) && (platform.visible))
          {
            drawSprite(graphics, platform);
          }
        }
        
        for (short s = 0; s < LevelMap.enemyCount; s++)
        {
          Actor enemy;
          if (((enemy = LevelMap.enemies[s]).active) && (enemy.visible))
          {
            drawSprite(graphics, enemy);
            
            if (enemy.hitTimer >= 0)
            {
              PlayerCharacter.hitMarker.posX = enemy.posX + (enemy.width >> 1) - (PlayerCharacter.hitMarker.width >> 1);
              PlayerCharacter.hitMarker.posY = enemy.posY - enemy.height - 5;
              drawSprite(graphics, PlayerCharacter.hitMarker);
              enemy.hitTimer--;
            }
          }
        }
        if (player.visible)
        {
          drawSprite(graphics, player);
          
          drawSprite(graphics, companion);
          if (player.hitTimer >= 0)
          {
            PlayerCharacter.hitMarker.posX = player.posX + 5;
            PlayerCharacter.hitMarker.posY = player.posY - player.height - 5;
            drawSprite(graphics, PlayerCharacter.hitMarker);
            player.hitTimer--;
          }
        }
        
        for (short s = 0; s < LevelMap.effectCount; s++)
        {
          Actor effect;
          if (((effect = LevelMap.effects[s]).active) && (effect.visible))
          {
            drawSprite(graphics, effect);
          }
        }
        for (int i = 0; i < Physics.projectiles.length; i++)
        {
          Actor projectile;
          if (((projectile = Physics.projectiles[i]) != null) && (projectile.active) && (projectile.visible))
          {
            drawSprite(graphics, projectile);
          }
        }
        
        player.shots = 0;
        for (int i = 0; i < player.bullets.length; i++)
        {
          if ((player.bullets[i] != null) && (!inView(player.bullets[i], cameraX - 160, cameraY - 160, cameraRight + 160, cameraBottom + 160)))
          {
            player.bullets[i].visible = false;
            player.bullets[i].active = false;
          }
          if ((player.bullets[i] != null) && (player.bullets[i].active) && (player.bullets[i].visible))
          {
            drawSprite(graphics, player.bullets[i]);
            if ((player.bullets[i] != null) && (player.bullets[i].visible))
            {
              Physics.move(player.bullets[i]);
              if ((player.bullets[i].visible) && (player.bullets[i].active)) {
                player.shots++;
              }
            }
          }
        }
        
        if ((touchedObject != null) && (touchedObject.active) && ((touchedObject.kind == 29) || (touchedObject.kind == 30)))
        {
          drawSprite(graphics, touchedObject);
        }
        drawHud(graphics);
        
        graphics.setColor(colorWhite);
        graphics.setClip(screenWidth - 20, screenHeight - 16, 14, 10);
        graphics.drawImage(Resources.hudImage, screenWidth - 20 - 48, screenHeight - 16 - 40, 20);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        if (dialogOpen)
        {
          textEnd = drawDialog(graphics, textStart, 0, visibleLines, (byte)1);
        }
        
        if (messageTimer > 0)
        {
          graphics.setClip(0, 0, screenWidth, screenHeight);
          graphics.setColor(colorText);
          if (messageTimer % 4 <= 1) {
            drawWrappedText(graphics, flashMessage, 0, 5, textWidth, textX, (viewHeight >> 1) - textPadY, 1);
          }
          messageTimer--;
        }
      }
      else if (state == stateLoading)
      {
        drawMenuBackground(graphics);
        
        graphics.drawImage(Resources.splashImage, (screenWidth >> 1) - (Resources.splashImage.getWidth() >> 1), screenHeight - 50, 36);
        if (loadStep < 3)
        {
          if (progressBar != null) {
            progressBar.draw(graphics);
          }
          graphics.setColor(colorShadow);
          
          drawWrappedText(graphics, Resources.getText((short)25), 0, 2, textWidth, textX - 1, screenHeight - 50, 1);
          drawWrappedText(graphics, Resources.getText((short)25), 0, 2, textWidth, textX + 1, screenHeight - 50, 1);
          drawWrappedText(graphics, Resources.getText((short)25), 0, 2, textWidth, textX, screenHeight - 51, 1);
          drawWrappedText(graphics, Resources.getText((short)25), 0, 2, textWidth, textX, screenHeight - 49, 1);
          
          graphics.setColor(colorText);
          drawWrappedText(graphics, Resources.getText((short)25), 0, 2, textWidth, textX, screenHeight - 50, 1);
        }
        else
        {
          graphics.setColor(colorShadow);
          
          drawWrappedText(graphics, Resources.getText((short)24), 0, 2, textWidth, textX - 1, screenHeight - 50, 1);
          drawWrappedText(graphics, Resources.getText((short)24), 0, 2, textWidth, textX + 1, screenHeight - 50, 1);
          drawWrappedText(graphics, Resources.getText((short)24), 0, 2, textWidth, textX, screenHeight - 51, 1);
          drawWrappedText(graphics, Resources.getText((short)24), 0, 2, textWidth, textX, screenHeight - 49, 1);
          
          graphics.setColor(colorText);
          drawWrappedText(graphics, Resources.getText((short)24), 0, 2, textWidth, textX, screenHeight - 50, 1);
        }
      }
      else if (state == stateMenu)
      {
        drawMenuBackground(graphics);
        short rowY = 0;
        byte span;
        if ((span = (byte)(currentMenu.length > 4 ? menuVisibleItems / 2 : 1)) == 1) {
          rowY = menuItemHeight;
        }
        
        // rows around the selection, wrapping at both ends of the menu
        for (byte row = (byte)(menuIndex - span); row <= (byte)(menuIndex + (currentMenu.length > 3 ? span : (byte)0)); row++)
        {
          byte item = row;
          if (row < 0) {
            item = (byte)(currentMenu.length + row);
          } else if (row > currentMenu.length - 1) {
            item = (byte)(row - currentMenu.length);
          }
          String label = Resources.getText(currentMenu[item]);
          if (currentMenu[item] == 15)
          {
            if (Resources.vibrationOn) {
              label = Resources.getText(currentMenu[item]) + Resources.getText((short)18);
            } else {
              label = Resources.getText(currentMenu[item]) + Resources.getText((short)19);
            }
          }
          else if (currentMenu[item] == 16)
          {
            if (Resources.soundOn) {
              label = Resources.getText(currentMenu[item]) + Resources.getText((short)18);
            } else {
              label = Resources.getText(currentMenu[item]) + Resources.getText((short)19);
            }
          }
          else if (currentMenu[item] == 17)
          {
            if (Resources.hintsOn) {
              label = Resources.getText(currentMenu[item]) + Resources.getText((short)18);
            } else {
              label = Resources.getText(currentMenu[item]) + Resources.getText((short)19);
            }
          }
          
          if (item == menuIndex)
          {
            graphics.setColor(colorTeal);
            graphics.fillRect(0, menuTop + rowY, screenWidth, menuItemHeight);
          }
          
          if (item == menuIndex) {
            graphics.setColor(colorSelected);
          }
          else
          {
            graphics.setColor(colorWhite);
          }
          graphics.drawString(label, screenWidth >> 1, menuTop + rowY, 17);
          rowY += menuItemHeight;
        }
        
        graphics.setColor(colorWhite);
        short labelWidth = (short)font.stringWidth(Resources.getText((short)21));
        graphics.drawString(Resources.getText((short)21), screenWidth - labelWidth - 4, screenHeight - lineHeight, 20);
      }
      else if ((state != stateNewGame) && (state != stateLevelDone) && (state != stateLoadGame) && (state != stateGameOver))
      {
        if (state == stateText)
        {
          drawMenuBackground(graphics);
          graphics.setColor(colorWhite);
          textEnd = drawCurrentText(graphics, textStart, textX, textY);
          if ((textEnd != text.length()) || (textStart != 0))
          {
            graphics.setClip((screenWidth >> 1) - 4, screenHeight - 14, 14, 10);
            graphics.drawImage(Resources.hudImage, (screenWidth >> 1) - 4 - 48, screenHeight - 14 - 40, 20);
            graphics.setClip(0, 0, screenWidth, screenHeight);
          }
          graphics.setColor(colorWhite);
          short labelWidth = (short)font.stringWidth(Resources.getText((short)20));
          graphics.drawString(Resources.getText((short)20), screenWidth - labelWidth - 4, screenHeight - lineHeight, 20);
        }
        else if (state == stateScores)
        {
          drawMenuBackground(graphics);
          graphics.setColor(colorWhite);
          graphics.drawString(Resources.getText((short)4), screenWidth >> 1, textY - (menuItemHeight >> 1), 17);
          drawTextAt(graphics, Resources.scoreNames(), 0, 5, textY + (menuItemHeight >> 1));
          
          drawTextAt(graphics, Resources.scoreValues(), 0, screenWidth >> 1, textY + (menuItemHeight >> 1));
          graphics.setColor(colorWhite);
          short labelWidth = (short)font.stringWidth(Resources.getText((short)20));
          graphics.drawString(Resources.getText((short)20), screenWidth - labelWidth - 4, screenHeight - lineHeight, 20);
        }
        else if (state == stateNameEntry)
        {
          drawMenuBackground(graphics);
          graphics.setColor(colorSelected);
          graphics.drawString(Resources.getText((short)4), screenWidth >> 1, textY, 17);
          graphics.drawString(Resources.getText((short)11), 10, textY + menuItemHeight + 9, 20);
          graphics.drawString(String.valueOf(player.score), (screenWidth >> 1) + 24, textY + menuItemHeight + 9, 20);
          graphics.drawString(Resources.getText((short)9), screenWidth >> 1, textY + 3 * menuItemHeight, 17);
          short charX = (short)((screenWidth >> 1) - 25);
          
          for (byte b1 = 0; b1 < nameChars.length; b1++)
          {
            graphics.setColor(colorBlack);
            graphics.drawChar(Resources.alphabet[nameChars[b1]], charX + 1, textY + 4 * menuItemHeight + 4 + 1, 17);
            if (b1 == nameCursor) {
              graphics.setColor(colorSelected);
            } else {
              graphics.setColor(colorWhite);
            }
            graphics.drawChar(Resources.alphabet[nameChars[b1]], charX, textY + 4 * menuItemHeight + 4, 17);
            
            charX += 15;
          }
          
          graphics.setColor(colorWhite);
          
          short labelWidth = (short)font.stringWidth(Resources.getText((short)7));
          graphics.drawString(Resources.getText((short)7), screenWidth - labelWidth - 4, screenHeight - lineHeight, 20);
        }
        else if (state == stateCutscene)
        {
          if ((cutscenePhase == 0) || (cutscenePhase == 2) || (cutscenePhase == 3) || (cutscenePhase == 4) || (cutscenePhase == 5))
          {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            LevelMap.drawMap(graphics, level);
            
            for (short s = 0; s < LevelMap.itemCount; s++)
            {
              Actor item;
              if (((item = LevelMap.items[s]).active) && (!item.used) && (item.visible))
              {
                drawSprite(graphics, item);
              }
            }
            
            for (short s = 0; s < LevelMap.objectCount; s++)
            {
              Actor object;
              if (((object = LevelMap.objects[s]).active) && (object.kind != 27) && (object.kind != 26) && (object.kind != 28))
              {
                drawSprite(graphics, object);
              }
            }
            
            for (short s = 0; s < LevelMap.platformCount; s++)
            {
              Actor platform;
              if (((platform = LevelMap.platforms[s]).active) && (platform.visible))
              {
                drawSprite(graphics, platform);
              }
            }
            
            for (short s = 0; s < LevelMap.enemyCount; s++)
            {
              Actor enemy;
              if (((enemy = LevelMap.enemies[s]).active) && (enemy.visible))
              {
                drawSprite(graphics, enemy);
                
                if (enemy.hitTimer >= 0)
                {
                  PlayerCharacter.hitMarker.posX = enemy.posX + (enemy.width >> 1) - (PlayerCharacter.hitMarker.width >> 1);
                  PlayerCharacter.hitMarker.posY = enemy.posY - enemy.height - 5;
                  drawSprite(graphics, PlayerCharacter.hitMarker);
                  enemy.hitTimer--;
                }
              }
            }
            if (player.visible)
            {
              drawSprite(graphics, player);
            }
            drawHud(graphics);
          }
          
          graphics.setColor(colorBlack);
          graphics.fillRect(0, 0, screenWidth, topBarHeight);
          graphics.fillRect(0, bottomBarTop, screenWidth, screenHeight - bottomBarTop);
          if (dialogOpen)
          {
            textEnd = drawDialog(graphics, textStart, 0, visibleLines, dialogSpeaker);
          }
        }
        else if (state == stateUnsupported)
        {
          graphics.setColor(colorSky);
          LevelMap.drawGradient(graphics, 0, 0, screenWidth, screenHeight, 0, 102, 102, 0, 204, 255, 2);
          
          graphics.setClip((screenWidth >> 1) - 18, 6, 36, 35);
          graphics.drawImage(Resources.logoImage, (screenWidth >> 1) - 18 - 48, 2, 20);
          graphics.setClip(0, 0, screenWidth, screenHeight);
          graphics.setColor(colorShadow);
          drawWrappedText(graphics, text, 0, 8, textWidth, textX - 1, (screenHeight >> 1) - 16, 1);
          drawWrappedText(graphics, text, 0, 8, textWidth, textX + 1, (screenHeight >> 1) - 16, 1);
          drawWrappedText(graphics, text, 0, 8, textWidth, textX, (screenHeight >> 1) - 17, 1);
          drawWrappedText(graphics, text, 0, 8, textWidth, textX, (screenHeight >> 1) - 15, 1);
          
          graphics.setColor(colorText);
          drawWrappedText(graphics, text, 0, 8, textWidth, textX, (screenHeight >> 1) - 16, 1);
        }
      }
      else
      {
        if (state == stateLevelDone)
        {
          drawMenuBackground(graphics);
          drawLevelSummary(graphics);
          if ((levelSummaryVisible) && (!nextLevelReady) && (progressBar != null)) {
            progressBar.draw(graphics);
          }
        } else if (state != stateGameOver)
        {
          drawMenuBackground(graphics);
          if (progressBar != null) {
            progressBar.draw(graphics);
          }
          graphics.setColor(colorShadow);
          
          graphics.drawString(Resources.getText((short)25), (screenWidth >> 1) + 1, (screenHeight >> 1) + 1, 17);
          graphics.setColor(colorText);
          graphics.drawString(Resources.getText((short)25), screenWidth >> 1, screenHeight >> 1, 17);
        }
        else
        {
          graphics.setColor(colorShadow);
          graphics.drawString(Resources.getText((short)28), (screenWidth >> 1) + 1, (screenHeight >> 1) - 30 + 1, 17);
          graphics.setColor(colorText);
          graphics.drawString(Resources.getText((short)28), screenWidth >> 1, (screenHeight >> 1) - 30, 17);
        }
        painted = true;
      }
      Game.display.callSerially(this);
    }
  }
  
  private final String fillPlaceholder(String template, String value)
  {
    int index = template.indexOf('$');
    return template.substring(0, index) + value + template.substring(index + 1, template.length());
  }
  
  private final void drawMenuBackground(Graphics graphics)
  {
    graphics.setColor(colorSky);
    LevelMap.drawGradient(graphics, 0, 0, screenWidth, screenHeight, 0, 102, 102, 0, 204, 255, 2);
    
    graphics.drawImage(Resources.logoImage, (screenWidth >> 1) - (Resources.logoImage.getWidth() >> 1), 10, 20);
  }
  
  private final void drawHud(Graphics graphics)
  {
    if ((player.action == 18) && (player.delay > 0))
    {
      if (player.delay < PlayerCharacter.initialDelay >> 2) {
        blinkOn = !blinkOn;
      }
      if (blinkOn)
      {
        int filled = player.delay * 80 / PlayerCharacter.initialDelay;
        graphics.setColor(colorGray);
        graphics.fillRect(156, 4, 80, 5);
        
        graphics.setColor(colorHud);
        graphics.fillRect(156 + (80 - filled), 4, filled, 5);
      }
    }
    
    graphics.setClip(0, 0, 48, 48);
    graphics.drawImage(Resources.hudImage, 0, 0, 20);
    short fill = (short)(39 * player.health / PlayerCharacter.maxPower);
    graphics.setClip(4, 39 - fill, 39, fill);
    graphics.drawImage(Resources.hudImage, -44, 0, 20);
    graphics.setClip(0, 0, screenWidth, screenHeight);
    
    if (player.lives - 1 > 0)
    {
      graphics.setColor(colorShadow);
      graphics.drawString(" " + (player.lives - 1), 42, 4, 20);
      graphics.drawString(" " + (player.lives - 1), 44, 4, 20);
      graphics.drawString(" " + (player.lives - 1), 43, 3, 20);
      graphics.drawString(" " + (player.lives - 1), 43, 5, 20);
      
      graphics.setColor(colorHud);
      graphics.drawString(" " + (player.lives - 1), 43, 4, 20);
    }
    graphics.setColor(colorShadow);
    graphics.drawString(" " + player.score, 79, 4, 20);
    graphics.drawString(" " + player.score, 81, 4, 20);
    graphics.drawString(" " + player.score, 80, 3, 20);
    graphics.drawString(" " + player.score, 80, 5, 20);
    
    graphics.setColor(colorHud);
    graphics.drawString(" " + player.score, 80, 4, 20);
    
    if (PlayerCharacter.collectables > 0)
    {
      graphics.setClip(0, screenHeight - 30, 30, 30);
      graphics.drawImage(Resources.spriteImages[3], -118, screenHeight - 30, 20);
      graphics.setClip(0, 0, screenWidth, screenHeight);
      
      graphics.setColor(colorShadow);
      graphics.drawString(player.collected + "/" + PlayerCharacter.collectables, 32, screenHeight - 23, 20);
      graphics.drawString(player.collected + "/" + PlayerCharacter.collectables, 34, screenHeight - 23, 20);
      graphics.drawString(player.collected + "/" + PlayerCharacter.collectables, 33, screenHeight - 22, 20);
      graphics.drawString(player.collected + "/" + PlayerCharacter.collectables, 33, screenHeight - 24, 20);
      
      graphics.setColor(colorHud);
      graphics.drawString(player.collected + "/" + PlayerCharacter.collectables, 33, screenHeight - 23, 20);
    }
  }
  
  private final void drawLevelSummary(Graphics graphics)
  {
    String title = Resources.getText((short)(71 + completedLevel - 1));
    String withHeader = title + "\n" + Resources.getText((short)27);
    String withLives = withHeader + "\n" + fillPlaceholder(Resources.getText((short)29), Integer.toString(player.lives));
    setText(withLives + "\n" + fillPlaceholder(Resources.getText((short)32), Integer.toString(player.score)));
    
    graphics.setColor(colorText);
    drawWrappedText(graphics, text, 0, menuLines, textWidth, textX, textY, 1);
  }
  
  private final int drawDialog(Graphics graphics, int start, int top, byte lines, byte speaker)
  {
    graphics.setClip(0, 0, screenWidth, screenHeight);
    
    graphics.setColor(colorBlack);
    int boxHeight = lineHeight * (lines + 1) + 10;
    graphics.fillRect(0, top, viewWidth, boxHeight);
    graphics.setColor(colorFrame);
    graphics.drawRect(1, 1, screenWidth - 3, boxHeight - 3);
    
    arrowBlink = (byte)(arrowBlink > 0 ? 0 : 1);
    graphics.setClip(screenWidth - 20, boxHeight - 16 + arrowBlink, 14, 10);
    graphics.drawImage(Resources.hudImage, screenWidth - 20 - 48, boxHeight - 16 + arrowBlink - 40, 20);
    graphics.setClip(0, 0, screenWidth, screenHeight);
    
    graphics.setColor(colorFrame);
    graphics.drawRect(1, 1, screenWidth - 3, boxHeight - 3);
    graphics.drawImage(Resources.dialogArrow, (screenWidth >> 1) - (Resources.dialogArrow.getWidth() >> 1), boxHeight - 2, 20);
    
    int labelHeight = 0;
    
    if (speaker == -1)
    {
      graphics.setColor(colorText);
    }
    else if (speaker == 0)
    {
      graphics.setColor(colorLabel);
      graphics.drawString(Resources.getText((short)88), 3, 3, 20);
      labelHeight = lineHeight;
    }
    else if (speaker == 2)
    {
      graphics.setColor(colorSage);
      graphics.drawString(Resources.getText((short)89), 3, 3, 20);
      labelHeight = lineHeight;
    }
    else if (speaker == 3)
    {
      graphics.setColor(colorAmber);
      graphics.drawString(Resources.getText((short)90), 3, 3, 20);
      labelHeight = lineHeight;
    }
    else if (speaker == 1)
    {
      graphics.setColor(colorRed);
      graphics.drawString(Resources.getText((short)92), 3, 3, 20);
      labelHeight = lineHeight;
    }
    else if (speaker == 6)
    {
      graphics.setColor(colorMuted);
      graphics.drawString(Resources.getText((short)91), 3, 3, 20);
      labelHeight = lineHeight;
    }
    graphics.setClip(0, 0, screenWidth, screenHeight);
    
    return drawWrappedText(graphics, text, start, lines, viewWidth - 10, textX, top + textPadY + labelHeight, 4);
  }
  
  /**
   * Draws text from the given offset, wrapping at spaces, and returns the offset
   * where drawing stopped. Control characters 1, 2 and 3 switch the alignment to
   * left, centre and right.
   */
  private final int drawWrappedText(Graphics graphics, String str, int start, int maxLines, int width, int x, int y, int anchor)
  {
    int lineStart = start;
    int pos = start;
    int lines = 0;
    int lineWidth = 0;
    int align = anchor;
    int nextAlign = anchor;
    int lastSpace = start;
    int minBreak = start;
    while ((pos < str.length()) && (lines < maxLines))
    {
      char c = str.charAt(pos);
      int widthAfter = lineWidth += font.charWidth(c);
      align = nextAlign;
      lastSpace = c == ' ' ? pos : lastSpace;
      nextAlign = c == '\n' ? anchor : c == '\u0003' ? 8 : c == '\u0002' ? 1 : c == '\u0001' ? 4 : nextAlign;
      if (lineWidth >= width)
      {
        if (minBreak <= lastSpace) {
          pos = lastSpace;
        }
        if (str.charAt(lineStart) == ' ') {
          lineStart++;
        }
        if (lineStart < pos)
        {
          graphics.drawString(str.substring(lineStart, pos), align == 1 ? x + (width >> 1) : align == 8 ? x + width : x, y, 0x10 | align);
          int next;
          if (((lineWidth >= width) && ((lineWidth < width) || (c != ' '))) || (widthAfter != lineWidth))
          {
            next = pos;
          }
          else
          {
            pos++;
            next = pos;
          }
          lineStart = next;
          minBreak = next + 1;
          y += lineHeight;
          lines++;
          lineWidth = 0;
          continue;
        }
        graphics.drawString(str.substring(pos, lineStart), align == 1 ? x + (width >> 1) : align == 8 ? x + width : x, y, 0x10 | align);
        minBreak = lineStart + 1;
        pos = lineStart;
        y += lineHeight;
        lines++;
        lineWidth = 0;
        continue;
      }
      if ((c != '\n') && (align == nextAlign))
      {
        pos++;
        continue;
      }
      if (str.charAt(lineStart) == ' ') {
        lineStart++;
      }
      graphics.drawString(str.substring(lineStart, pos), align == 1 ? x + (width >> 1) : align == 8 ? x + width : x, y, 0x10 | align);
      int next;
      if (((lineWidth >= width) && ((lineWidth < width) || (c != ' '))) || (widthAfter != lineWidth))
      {
        next = pos;
      }
      else
      {
        pos++;
        next = pos;
      }
      lineStart = next;
      minBreak = next + 1;
      y += lineHeight;
      lines++;
      lineWidth = 0;
    }
    
    if ((pos == str.length()) && (lineStart < pos))
    {
      graphics.drawString(str.substring(lineStart, pos), align == 1 ? x + (width >> 1) : align == 8 ? x + width : x, y, 0x10 | align);
      lineStart = pos;
    }
    
    return lineStart;
  }
  
  private final int drawTextAt(Graphics graphics, String str, int start, int x, int y)
  {
    return drawWrappedText(graphics, str, start, maxTextLines, textWidth, x, y, 4);
  }
  
  private final int drawCurrentText(Graphics graphics, int start, int x, int y)
  {
    return drawWrappedText(graphics, text, start, maxTextLines, textWidth, x, y, 1);
  }
  
  private final void setText(String text)
  {
    this.text = text;
    textEnd = 0;
    textStart = 0;
  }
  
  private final void drawSprite(Graphics graphics, Actor actor)
  {
    int clipWidth = graphics.getClipWidth();
    int clipHeight = graphics.getClipHeight();
    
    int clipX = actor.posX - cameraX + Actor.frameInfo(actor.kind, actor.frame, 4);
    
    int clipY = actor.posY + 4 - cameraY + viewTop;
    if ((actor.kind >= 12) && (actor.kind <= 14))
    {
      clipY += Actor.frameInfo(actor.kind, actor.frame, 3) - 5;
    }
    
    int drawX = clipX;
    int drawY = clipY;
    
    int frameWidth = Actor.frameInfo(actor.kind, actor.frame, 2);
    int frameHeight = Actor.frameInfo(actor.kind, actor.frame, 3);
    
    if ((actor.kind >= 20) && (actor.kind <= 24) || (actor.kind == 31))
    {
      clipY -= 5;
      drawY -= 5;
      clipX += 2;
      drawX += 2;
    }
    
    if (clipX < 0)
    {
      frameWidth += clipX;
      clipX = 0;
    }
    
    if (clipY - frameHeight < 0)
    {
      frameHeight = clipY;
    }
    
    if (drawX + frameWidth > screenWidth)
    {
      frameWidth = screenWidth - drawX;
    }
    
    if (drawY > screenHeight)
    {
      frameHeight -= drawY - screenHeight;
      clipY = screenHeight;
    }
    
    graphics.setClip(clipX, clipY - frameHeight, frameWidth, frameHeight);
    graphics.drawImage(actor.image, drawX - Actor.frameInfo(actor.kind, actor.frame, 0), drawY + (actor.image.getHeight() - Actor.frameInfo(actor.kind, actor.frame, 1)), 36);
    
    graphics.setClip(0, 0, clipWidth, clipHeight);
  }
  
  public static final boolean overlaps(Actor first, Actor second)
  {
    return overlapsWithin(first, second, (short)0);
  }
  
  public static final boolean overlapsWithin(Actor first, Actor second, short margin)
  {
    if ((second.posX + second.width + margin > first.posX) && (second.posY > first.posY - first.height) && (second.posX - margin < first.posX + first.width) && (second.posY - second.height < first.posY)) {
      return true;
    }
    
    return false;
  }
  
  public static final boolean inView(Actor actor, int left, int top, int right, int bottom)
  {
    if ((actor.posX >= left) && (actor.posX - actor.width <= right) && (actor.posY >= top) && (actor.posY - actor.height <= bottom))
    {
      return true;
    }
    
    return false;
  }
  
  public final void applySwitch()
  {
    for (int i = 0; i < LevelMap.platformCount; i++)
    {
      if (LevelMap.platforms[i].kind == switchTargetId)
      {
        if (switchAction == 9)
        {
          if (savedMotion == 3) {
            LevelMap.platforms[i].motion = 4;
          } else {
            LevelMap.platforms[i].motion = 3;
          }
        }
        else if (switchAction == 10)
        {
          if ((LevelMap.platforms[i].kind >= 16) && (LevelMap.platforms[i].kind <= 18)) {
            if ((LevelMap.platforms[i].pose != 0) && (LevelMap.platforms[i].pose != 2)) {
              Actor.setAnimation(LevelMap.platforms[i], (byte)2, true, (byte)1);
            } else {
              Actor.setAnimation(LevelMap.platforms[i], (byte)1, true, (byte)1);
            }
          }
          else if (LevelMap.platforms[i].pose == 2) {
            Actor.setAnimation(LevelMap.platforms[i], (byte)3, true, (byte)1);
          }
          else if ((LevelMap.platforms[i].pose == 3) || (LevelMap.platforms[i].pose == 0) || (LevelMap.platforms[i].pose == 1))
          {
            Actor.setAnimation(LevelMap.platforms[i], (byte)2, true, (byte)1);
            if (player.platformIndex == i) {
              player.onPlatform = false;
            }
          }
        }
        else if (switchAction == 11) {
          LevelMap.platforms[i].motion = 3;
        }
        else if (switchAction == 12) {
          LevelMap.platforms[i].motion = 4;
        }
      }
    }
    Resources.playSound(21);
  }
  
  public static final void centerCamera(int targetX, int targetY)
  {
    if (player.lastDir == -1) {
      cameraX = targetX - leadLeft;
    } else {
      cameraX = targetX - leadRight;
    }
    if (cameraX < 0) {
      cameraX = 0;
    }
    cameraRight = cameraX + viewWidth;
    cameraY = targetY - halfViewHeight;
    if (cameraY < 0) {
      cameraY = 0;
    }
    cameraBottom = cameraY + viewHeight;
    if (cameraBottom > LevelMap.mapHeight)
    {
      cameraBottom = LevelMap.mapHeight;
      cameraY = cameraBottom - viewHeight;
    }
  }
  
  private final void scrollCamera(int targetX, int targetY, byte step)
  {
    if (player.lastDir == -1)
    {
      if (cameraX > targetX - leadLeft + step)
      {
        cameraX -= step;
      }
      else if (cameraX < targetX - leadLeft - step)
      {
        cameraX += step;
      }
      else
      {
        cameraX = targetX - leadLeft;
      }
    }
    else if (cameraX < targetX - leadRight - step)
    {
      cameraX += step;
    }
    else if (cameraX > targetX - leadRight + step)
    {
      cameraX -= step;
    }
    else
    {
      cameraX = targetX - leadRight;
    }
    
    if (cameraY > targetY - halfViewHeight + step)
    {
      cameraY -= step;
    }
    else if (cameraY < targetY - halfViewHeight - step)
    {
      cameraY += step;
    }
    else
    {
      cameraY = targetY - halfViewHeight;
    }
    if (cameraX < 0) {
      cameraX = 0;
    }
    cameraRight = cameraX + viewWidth;
    if (cameraRight > LevelMap.mapWidth)
    {
      cameraRight = LevelMap.mapWidth;
      cameraX = cameraRight - viewWidth;
    }
    if (cameraY < 0) {
      cameraY = 0;
    }
    cameraBottom = cameraY + viewHeight;
    if (cameraBottom > LevelMap.mapHeight)
    {
      cameraBottom = LevelMap.mapHeight;
      cameraY = cameraBottom - viewHeight;
    }
  }
  
  public final void showNotify()
  {
    if ((state != stateLoading) && (state != stateNameEntry)) {
      Resources.playSound(3);
    }
  }
  
  public final void hideNotify()
  {
    if (state != stateLoading)
    {
      Resources.stopSound();
      if (state != stateNameEntry)
      {
        showPauseMenu(false);
      }
    }
  }
  
  private final void sleep(int millis)
  {
    try
    {
      Thread.sleep(millis);
    }
    catch (Exception ex) {}
  }
  
  public final void damageEnemy(Actor enemy, int index, short damage)
  {
    if ((enemy.kind == 6) && (bossEventDone))
    {
      return;
    }
    if (enemy.health != -1)
    {
      if (enemy.kind != 6) {
        enemy.health -= damage;
      }
      enemy.hitTimer = 20;
      if ((enemy.kind >= 4) && (enemy.kind <= 11))
      {
        if ((player.posX < enemy.posX) && (enemy.dir == 1))
        {
          enemy.dir = -1;
          enemy.lastDir = -1;
          Actor.setAnimation(enemy, (byte)1, true, (byte)-1);
        }
        else if ((player.posX > enemy.posX) && (enemy.dir == -1))
        {
          enemy.dir = 1;
          enemy.lastDir = 1;
          Actor.setAnimation(enemy, (byte)0, true, (byte)-1);
        }
      }
      
      if (enemy.health <= 0)
      {
        player.score += enemy.points;
        
        Resources.playSound(10);
        if ((enemy.dropKind > 0) && (enemy.dropKind >= 20) && (enemy.dropKind <= 24))
        {
          byte item = LevelMap.addObject((byte)3, enemy.dropKind, (byte)3, enemy.posX, enemy.posY, (byte)0, (short)0, (byte)127, (short)0, (short)0, (short)0, (byte)0);
          if (item != -1)
          {
            Actor.setAnimation(LevelMap.items[item], (byte)0, true, (byte)-1);
            LevelMap.items[item].visible = true;
            LevelMap.items[item].duration = 0;
          }
        }
        
        LevelMap.enemies[index].active = false;
        
        byte effect;
        if ((effect = LevelMap.addObject((byte)5, (byte)32, (byte)5, enemy.posX, enemy.posY, (byte)100, (short)0, (byte)0, (short)0, (short)0, (short)0, (byte)0)) != -1)
        {
          Actor.setAnimation(LevelMap.effects[effect], (byte)0, true, (byte)-1);
          LevelMap.effects[effect].visible = true;
        }
        return;
      }
      if ((enemy.kind >= 4) && (enemy.kind <= 6))
      {
        Resources.playSound(15);
        return;
      }
      if (enemy.kind == 7)
      {
        Resources.playSound(13);
        return;
      }
      if (enemy.kind == 8)
      {
        Resources.playSound(16);
        return;
      }
      if (enemy.kind == 9)
      {
        Resources.playSound(14);
        return;
      }
      if (enemy.kind == 10)
      {
        Resources.playSound(11);
        return;
      }
      if (enemy.kind == 11)
      {
        Resources.playSound(12);
      }
    }
  }
  
  public final void run()
  {
    try
    {
      repaint();
      if ((keyIdle) && (state == statePlay)) {
        player.pendingAction = 10;
        if ((player.action != 11) && (player.action != 12))
        {
          if (player.phase == 3) {
            player.setState((byte)4);
          } else if ((player.action != 3) && (player.action != 5) && (player.action != 7) && (player.action != 8) && (player.action != 6) && (player.action != 0) && (player.action != 17) && (player.action != 10) && (player.action != 18) && (player.action != 19)) {
            player.setState((byte)0);
          }
        }
        else
        {
          player.setState((byte)10);
        }
      }
      if (ready)
      {
        if (state == statePlay)
        {
          if (!dialogOpen)
          {
            if (player.animationEnded)
            {
              player.releaseAttack();
            }
            
            player.update();
            
            if ((!inView(companion, cameraX - 160, cameraY - 160, cameraRight + 160, cameraBottom + 160)) && (switchTimer == 0))
            {
              companion.setPosition(cameraX + leadLeft, cameraY + halfViewHeight);
            }
            Physics.move(companion);
            lastCameraX = cameraX;
            lastCameraY = cameraY;
            
            if ((skipPan) && (switchTimer != 0))
            {
              skipPan = false;
              if ((switchTimer < 15) && (switchTimer != -1))
              {
                applySwitch();
              }
              switchTimer = 0;
              centerCamera(player.posX, player.posY);
            }
            if ((switchTimer >= 1) && (switchTimer <= 10))
            {
              switchTimer++;
            }
            
            // pan to the switched object, apply the switch, then pan back
            if (switchTimer > 10)
            {
              scrollCamera(panTargetX, panTargetY, (byte)48);
              if ((cameraX == lastCameraX) && (cameraY == lastCameraY)) {
                switchTimer++;
              }
              if (switchTimer == 15)
              {
                applySwitch();
              }
              if (switchTimer == 25)
              {
                panTargetX = player.posX;
                panTargetY = player.posY;
                switchTimer = -1;
              }
            }
            else if (switchTimer < 0)
            {
              scrollCamera(panTargetX, panTargetY, (byte)48);
              if ((cameraX == lastCameraX) && (cameraY == lastCameraY))
              {
                switchTimer = 0;
              }
            }
            else
            {
              scrollCamera(player.posX, player.posY, (byte)24);
            }
            
            for (short s = 0; s < LevelMap.enemyCount; s++)
            {
              Actor enemy;
              if ((enemy = LevelMap.enemies[s]).active)
              {
                if (inView(enemy, cameraX - 160, cameraY - 160, cameraRight + 160, cameraBottom + 160))
                {
                  enemy.visible = true;
                  enemy.animationEnded = Physics.move(enemy);
                }
                else
                {
                  enemy.visible = false;
                  enemy.phase = 0;
                }
              }
            }
            synchronized (this)
            {
              for (short s = 0; s < LevelMap.platformCount; s++)
              {
                Actor platform;
                int oldX = (platform = LevelMap.platforms[s]).posX;
                int oldY = platform.posY;
                if (platform.active)
                {
                  if (inView(platform, cameraX - 160, cameraY - 160, cameraRight + 160, cameraBottom + 160))
                  {
                    platform.visible = true;
                    
                    if ((platform.kind == 19) && (platform.health < platform.maxHealth))
                    {
                      Actor.setAnimation(platform, (byte)1, true, (byte)-1);
                      
                      if (platform.health * 10 <= platform.maxHealth * 10 / 4) {
                        Actor.setAnimation(platform, (byte)3, true, (byte)-1);
                      } else if (platform.health * 10 <= platform.maxHealth * 10 / 4 * 2) {
                        Actor.setAnimation(platform, (byte)2, true, (byte)-1);
                      }
                    }
                    
                    for (int shot = 0; shot < player.bullets.length; shot++) {
                      if ((player.bullets[shot] != null) && (platform.active) && (platform.visible) && (player.bullets[shot].visible) && (player.bullets[shot].active) && (overlaps(player.bullets[shot], platform)) && ((platform.kind < 12) || (platform.kind > 14)) && (platform.kind != 15))
                      {
                        if (platform.kind == 19)
                        {
                          platform.health -= player.rank;
                          Resources.playSound(9);
                        }
                        
                        player.bullets[shot].hitTime = player.bullets[shot].timer;
                        
                        player.bullets[shot].visible = false;
                        player.bullets[shot].active = false;
                        
                        byte effect;
                        if ((effect = LevelMap.addObject((byte)5, (byte)31, (byte)6, player.bullets[shot].dir == -1 ? platform.posX + platform.width : platform.posX, player.bullets[shot].posY, (byte)100, (short)0, (byte)0, (short)0, (short)0, (short)0, (byte)0)) != -1)
                        {
                          Actor.setAnimation(LevelMap.effects[effect], (byte)0, true, (byte)-1);
                          LevelMap.effects[effect].visible = true;
                        }
                      }
                    }
                  } else {
                    platform.visible = false;
                  }
                  if ((platform.kind >= 12) && (platform.kind <= 19))
                  {
                    platform.animationEnded = Physics.move(platform);
                  }
                  // carry the player along with the platform it stands on
                  if ((player.onPlatform) && (player.platformIndex == s) && (platform.kind >= 12) && (platform.kind <= 14))
                  {
                    int playerX = player.posX;
                    byte playerDirection = player.dir;
                    
                    if (platform.posX - oldX > 0) {
                      player.dir = 1;
                    } else if (platform.posX - oldX < 0) {
                      player.dir = -1;
                    }
                    int dx = platform.posX - oldX;
                    int dy = platform.posY - oldY;
                    player.setPosition(player.posX + dx, player.posY + dy);
                    
                    if (!player.isPathClear()) {
                      player.setPosition(playerX, player.posY);
                    }
                    player.dir = playerDirection;
                  }
                }
              }
            }
            
            for (int i = 0; i < Physics.projectiles.length; i++)
            {
              if ((Physics.projectiles[i] != null) && (!inView(Physics.projectiles[i], cameraX - 160, cameraY - 160, cameraRight + 160, cameraBottom + 160)))
              {
                Physics.projectiles[i].visible = false;
                Physics.projectiles[i].active = false;
              }
              if ((Physics.projectiles[i] != null) && (Physics.projectiles[i].active))
              {
                Physics.move(Physics.projectiles[i]);
              }
            }
            
            for (short s = 0; s < LevelMap.itemCount; s++) {
              Actor item;
              if ((item = LevelMap.items[s]).active) {
                if (!item.used)
                {
                  if (inView(item, cameraX - 160, cameraY - 160, cameraRight + 160, cameraBottom + 160))
                  {
                    item.visible = true;
                    
                    Physics.move(item);
                  }
                  else {
                    item.visible = false;
                  }
                }
                else {
                  item.visible = false;
                  if (item.duration > 0) {
                    if (item.timer == 0) {
                      item.used = false;
                    } else {
                      item.timer--;
                    }
                  }
                }
              }
            }
            
            for (short s = 0; s < LevelMap.objectCount; s++)
            {
              Actor object;
              if ((object = LevelMap.objects[s]).active)
              {
                if (inView(object, cameraX - 160, cameraY - 160, cameraRight + 160, cameraBottom + 160))
                {
                  object.visible = true;
                  Physics.move(object);
                }
                else
                {
                  object.visible = false;
                }
                
                if (object.kind == 25)
                {
                  if ((object.used) && (object.timer > 0))
                  {
                    if (switchTimer == 0) {
                      object.timer--;
                    }
                  }
                  else
                  {
                    object.used = false;
                    Actor.setAnimation(object, (byte)0, true, (byte)-1);
                  }
                }
              }
            }
            
            for (short s = 0; s < LevelMap.effectCount; s++)
            {
              Actor effect;
              if ((effect = LevelMap.effects[s]).active)
              {
                Physics.move(effect);
                if (!effect.visible) {
                  LevelMap.effects[s].active = false;
                }
              }
            }
            Actor.animate(PlayerCharacter.hitMarker);
            
            touchedObject = null;
            cutsceneTrigger = null;
            if (player.action != 8)
            {
              for (short s = 0; s < LevelMap.objectCount; s++)
              {
                Actor object;
                int savedY = (object = LevelMap.objects[s]).posY;
                
                if (object.kind == 28) {
                  object.posY = player.posY;
                }
                if ((object.visible) && (object.active) && (overlaps(player, object)))
                {
                  object.posY = savedY;
                  if (object.kind == 28) {
                    cutsceneTrigger = object;
                  }
                  touchedObject = object;
                  
                  if ((object.param == 126) && (player.onGround()))
                  {
                    // checkpoint: becomes the respawn point when standing on it
                    short tile = LevelMap.pixelToIndex(player.posX + (player.width >> 1), player.posY);
                    if (Math.abs(LevelMap.indexToY(tile) - player.posY) == 0)
                    {
                      player.spawnX = object.posX;
                      player.spawnY = object.posY;
                    }
                  }
                  else if ((object.kind == 27) && (!object.used) && (player.onGround()))
                  {
                    if (Resources.hintsOn)
                    {
                      setText(Resources.getText(object.param));
                      
                      dialogOpen = true;
                      object.used = true;
                    }
                  }
                  else if ((object.kind == 28) && (!object.used))
                  {
                    if ((level != 11) || ((level == 11) && (bossEventDone)))
                    {
                      startCutscene(level);
                      object.used = true;
                    }
                  }
                  else if (((player.action == 5) || (player.action == 7)) && (object.kind == 25) && (!object.used))
                  {
                    Resources.playSound(17);
                    
                    Actor.setAnimation(object, (byte)1, true, (byte)-1);
                    object.used = true;
                    
                    byte effect;
                    if ((effect = LevelMap.addObject((byte)5, (byte)32, (byte)5, object.posX, object.posY, (byte)100, (short)0, (byte)0, (short)0, (short)0, (short)0, (byte)0)) != -1)
                    {
                      Actor.setAnimation(LevelMap.effects[effect], (byte)0, true, (byte)-1);
                      LevelMap.effects[effect].visible = true;
                    }
                    
                    for (int p = 0; p < LevelMap.platformCount; p++) {
                      if ((LevelMap.platforms[p].kind == object.linkId) && (LevelMap.platforms[p].active))
                      {
                        if (object.kind == 25)
                        {
                          switchTimer = 1;
                          switchTargetId = object.linkId;
                          switchAction = object.param;
                          object.timer = 20;
                          
                          LevelMap.platforms[p].posX = LevelMap.platforms[p].spawnX;
                          LevelMap.platforms[p].posY = LevelMap.platforms[p].spawnY;
                          
                          panTargetX = LevelMap.platforms[p].posX;
                          panTargetY = LevelMap.platforms[p].posY;
                          skipPan = false;
                          
                          savedMotion = LevelMap.platforms[p].motion;
                          
                          LevelMap.platforms[p].motion = 0;
                          if ((LevelMap.platforms[p].kind < 16) || (LevelMap.platforms[p].kind > 18)) {
                            Actor.setAnimation(LevelMap.platforms[p], (byte)0, true, (byte)1);
                          }
                        }
                        else {
                          Actor.setAnimation(LevelMap.platforms[p], (byte)1, true, (byte)1);
                        }
                      }
                    }
                  }
                }
                object.posY = savedY;
              }
            }
            
            for (short s = 0; s < LevelMap.itemCount; s++) {
              Actor item;
              if (((item = LevelMap.items[s]).active) && (item.visible) && (!item.used) && (overlaps(player, item))) {
                player.slot = s;
                player.collectItem();
              }
            }
            
            for (short s = 0; s < LevelMap.enemyCount; s++)
            {
              Actor enemy;
              if (((enemy = LevelMap.enemies[s]).active) && (enemy.visible) && (overlapsWithin(player, enemy, (short)0)) && (player.hitTimer < 0) && (player.action != 8))
              {
                short healthBefore = player.health;
                player.health -= enemy.damage > 1 ? (short)(enemy.damage >> 1) : enemy.damage;
                
                if (healthBefore > player.health)
                {
                  player.startCooldown();
                  if (player.health <= 0)
                  {
                    if (enemy.kind == 6)
                    {
                      boss = enemy;
                      
                      cutsceneTrigger = LevelMap.findObject((byte)4, (byte)28);
                      bossEventDone = true;
                      startCutscene(level);
                      player.health = PlayerCharacter.maxPower;
                    }
                    else
                    {
                      player.dead = true;
                    }
                  }
                  else {
                    player.dead = false;
                  }
                  Resources.playSound(19);
                }
              }
              for (int shot = 0; shot < player.bullets.length; shot++) {
                if ((player.bullets[shot] != null) && (enemy.active) && (enemy.visible) && (player.bullets[shot].visible) && (player.bullets[shot].active) && (overlaps(player.bullets[shot], enemy)))
                {
                  player.bullets[shot].hitTime = player.bullets[shot].timer;
                  damageEnemy(enemy, s, player.rank);
                  player.bullets[shot].active = false;
                  
                  byte effect;
                  if ((effect = LevelMap.addObject((byte)5, (byte)31, (byte)6, player.bullets[shot].dir == -1 ? enemy.posX + enemy.width : enemy.posX, player.bullets[shot].posY, (byte)100, (short)0, (byte)0, (short)0, (short)0, (short)0, (byte)0)) != -1)
                  {
                    Actor.setAnimation(LevelMap.effects[effect], (byte)0, true, (byte)-1);
                    LevelMap.effects[effect].visible = true;
                  }
                }
              }
            }
            
            for (int p = 0; p < Physics.projectiles.length; p++)
            {
              if ((Physics.projectiles[p] != null) && (Physics.projectiles[p].active) && (player.action != 8) && (overlaps(player, Physics.projectiles[p])))
              {
                if (player.hitTimer < 0)
                {
                  player.health -= Physics.projectiles[p].damage;
                  
                  Resources.playSound(19);
                  player.startCooldown();
                  if (player.health <= 0)
                  {
                    if (Physics.projectiles[p].dropKind == 6)
                    {
                      boss = LevelMap.findObject((byte)1, (byte)6);
                      cutsceneTrigger = LevelMap.findObject((byte)4, (byte)28);
                      bossEventDone = true;
                      startCutscene(level);
                      player.health = PlayerCharacter.maxPower;
                    }
                    else
                    {
                      player.dead = true;
                    }
                  }
                  else {
                    player.dead = false;
                  }
                }
                
                Physics.projectiles[p].visible = false;
                Physics.projectiles[p].active = false;
              }
            }
          }
          
          long elapsed = System.currentTimeMillis() - lastFrameTime;
          long wait;
          if ((wait = frameDelay - elapsed) > 0L) {
            sleep((int)wait);
          } else {
            Thread.yield();
          }
          System.gc();
          
          if (player.lives == 0) {
            state = stateGameOver;
          }
        }
        else if (state == stateCutscene)
        {
          if (cutscenePhase == 0)
          {
            if (topBarHeight >= bottomBarTop)
            {
              cutscenePhase = 1;
            }
            else
            {
              topBarHeight += 14;
              bottomBarTop -= 14;
            }
            sleep(10);
          }
          else if (cutscenePhase == 1)
          {
            if ((level == 11) && (boss != null) && (boss.kind == 6))
            {
              boss.posX = cutsceneTrigger.posX + 120 + 30;
              boss.motion = 0;
              boss.param = 0;
              boss.damage = 0;
              boss.dir = -1;
              boss.lastDir = -1;
              Actor.setAnimation(boss, (byte)3, true, (byte)-1);
              
              Actor.animate(boss);
              cutsceneTrigger.active = false;
              cutsceneTrigger.used = true;
            }
            
            if (level == 17)
            {
              boss = LevelMap.findObject((byte)1, (byte)6);
              boss.dir = -1;
              boss.lastDir = -1;
              Actor.setAnimation(boss, (byte)3, true, (byte)-1);
              Actor.animate(boss);
            }
            
            Physics.reset();
            player.clearBullets();
            
            player.posX = cutsceneTrigger.posX;
            player.posY = cutsceneTrigger.posY;
            player.spawnX = player.posX;
            player.spawnY = player.posY;
            
            player.lastDir = 1;
            player.dir = 1;
            savedHealth = player.health;
            player.health = PlayerCharacter.maxPower;
            player.hitTimer = -1;
            
            player.setState((byte)0);
            player.delay = 0;
            player.pendingAction = 10;
            player.update();
            
            centerCamera(player.posX, player.posY - cutsceneCameraOffset);
            scrollCamera(player.posX, player.posY - cutsceneCameraOffset, (byte)24);
            cutscenePhase = 2;
            sleep(10);
            
            topBarHeight = screenHeight >> 1;
            bottomBarTop = screenHeight >> 1;
            dialogIndex = 0;
            barTargetHeight = lineHeight * visibleLines + 10;
          }
          else if (cutscenePhase == 2)
          {
            if (topBarHeight > barTargetHeight) {
              topBarHeight -= 7;
            }
            bottomBarTop += 7;
            
            if ((topBarHeight <= barTargetHeight) && (bottomBarTop >= screenHeight))
            {
              cutscenePhase = 3;
              player.pendingAction = 0;
            }
            
            sleep(10);
          } else if (cutscenePhase == 3)
          {
            player.update();
            if (Math.abs(player.spawnX - player.posX) >= 120)
            {
              cutscenePhase = 4;
              player.setState((byte)0);
              player.pendingAction = 10;
              player.update();
            }
            
            scrollCamera(player.posX, player.posY - cutsceneCameraOffset, (byte)24);
            sleep(10);
          }
          else if (cutscenePhase == 4)
          {
            scrollCamera(player.posX, player.posY - cutsceneCameraOffset, (byte)24);
            player.update();
            
            for (short s = 0; s < LevelMap.objectCount; s++)
            {
              Actor object;
              if (((object = LevelMap.objects[s]).active) && (inView(object, cameraX - 160, cameraY - 160, cameraRight + 160, cameraBottom + 160)))
              {
                Physics.move(object);
              }
            }
            if (!dialogOpen)
            {
              setText(Resources.getText(cutsceneTrigger.script[dialogIndex + 1]));
              
              dialogSpeaker = cutsceneTrigger.script[dialogIndex];
              dialogOpen = true;
            }
            
            sleep(10);
          }
          else if (cutscenePhase == 5)
          {
            topBarHeight -= 14;
            bottomBarTop += 14;
            if ((topBarHeight <= 0) && (bottomBarTop >= screenHeight))
            {
              cutscenePhase = 6;
              player.pendingAction = 0;
            }
            sleep(10);
          }
          else if (cutscenePhase == 6)
          {
            if (level == 17)
            {
              state = stateGameOver;
              gameFinished = true;
            }
            else
            {
              state = statePlay;
            }
            
            player.health = savedHealth;
            Resources.stopSound();
          }
        }
        else if (state == stateLoading)
        {
          if (loadStep == 0)
          {
            byte[] splashData;
            Resources.splashImage = Image.createImage(splashData = Resources.readPakEntry("/i.pak", 6), 0, splashData.length);
            byte[] logoData;
            Resources.logoImage = Image.createImage(logoData = Resources.readPakEntry("/i.pak", 4), 0, logoData.length);
          }
          else if (loadStep == 1) {
            try
            {
              Resources.loadTexts("tsbase", maxTextLines);
              progressBar.advance(10);
              
              LevelMap.loadTileProps();
              progressBar.advance(10);
              
              LevelMap.loadLayout();
              progressBar.advance(5);
              
              Resources.loadImages(progressBar);
              Resources.loadSounds(progressBar);
              
              player = new PlayerCharacter((byte)0);
              
              companion = new Actor((byte)1, (byte)1, 0, 0, (byte)5, (short)40, (byte)0, (short)0, (short)0, (short)0, player.spriteData);
              
              progressBar.advance(5);
              Resources.playSound(3);
            }
            catch (Exception ex) {}
          } else if (loadStep == 5)
          {
            Resources.splashImage = null;
            currentMenu = mainMenu;
            menuMode = 0;
            state = stateMenu;
          }
          if (loadStep < 3) {
            loadStep++;
          }
          sleep(80);
        }
        else if (state == stateMenu)
        {
          sleep(80);
        }
        else if (state == stateNewGame)
        {
          if (painted)
          {
            sleep(100);
            startNewGame();
            state = statePlay;
            Resources.stopSound();
            Resources.playSound(1);
          }
        }
        else if (state == stateLevelDone)
        {
          if ((painted) && (!nextLevelReady))
          {
            nextLevel();
            sleep(400);
          }
          
          if (!levelSummaryVisible)
          {
            state = statePlay;
            Resources.playSound(1);
          }
        }
        else if (state == stateLoadGame)
        {
          if (painted)
          {
            sleep(100);
            try
            {
              level = Resources.loadGame(player);
              if (level == -1)
              {
                startNewGame();
              }
              else {
                progressBar.reset(0);
                
                LevelMap.loadLevel(this, level, progressBar);
              }
            }
            catch (Exception ex) {
              startNewGame();
            }
            Physics.reset();
            player.clearBullets();
            
            centerCamera(player.posX, player.posY);
            scrollCamera(player.posX + 10, player.posY, (byte)24);
            
            lastCameraX = cameraX;
            lastCameraY = cameraY;
            
            state = statePlay;
            Resources.stopSound();
            Resources.playSound(1);
          }
        }
        else if (state == stateGameOver)
        {
          if (painted)
          {
            sleep(1000);
            if (Resources.highScoreRank(player.score) != -1)
            {
              state = stateNameEntry;
              nameCursor = 0;
            }
            else
            {
              setText(Resources.scoreNames());
              state = stateScores;
            }
            currentMenu = mainMenu;
            menuMode = 0;
            level = 1;
            Resources.playSound(3);
          }
        }
        else if (state == stateUnsupported)
        {
          byte[] logoData;
          Resources.logoImage = Image.createImage(logoData = Resources.readPakEntry("/i.pak", 16), 0, logoData.length);
          
          setText(Resources.getText((short)0) + "\n\nPlease select 'Normal size display' option in your Java settings.");
          
          sleep(80);
        }
      }
    }
    catch (Exception ex) {
      System.out.println("Exception in run() " + ex.getMessage());
      try {
        Resources.releaseAll();
        state = stateLoading;
        loadStep = 0;
      }
      catch (Exception ex2) {}
    }
  }
}
