/**
 * Runs the player actor one tick at a time. update first turns the queued input in pendingAction
 * into an action change through setState, then moves the player by the current action, and finally
 * checks for death and platform riding. Support and movement tests go through the synchronized
 * probes isPathClear, isSideClear and onGround. These swap a probe box in place of the actor's own
 * position and size, read LevelMap tiles and platforms, and put the box back before returning,
 * except that onGround keeps its vertical change. Rising and falling step through stepPattern
 * using stepCounter, and landingTicks delays the return to idle. tryAttack gates shots by time and
 * count and fills a fixed pool of bullet actors through spawnBullet, collectItem applies item
 * effects, and loseLife, resetPosition and resetValues restore state between lives and games.
 */
public final class PlayerCharacter extends Actor {

    /* ===================== PROGRESSION / SYSTEM ===================== */
    public byte weaponLevel;                 // 0..2, selects the projectile animation
    public byte lives       = 3;            // Default lives
    /**
     * Static, so one value is shared by every instance. It caps health in collectItem, refills
     * health in resetValues and loseLife, and is passed to each bullet and to the hit marker when
     * they are constructed.
     */
    public static short maxPower      = 5;
    /**
     * Set to 1 by resetPosition and raised by one for each upgrade that takes effect.
     */
    public short rank;
    public static byte collectables    = 0;
    /**
     * The number of kind 23 pickups that buys one extra life in collectItem. pickups then starts
     * again from 0.
     */
    public static byte coinsPerLife= 3;

    /* ===================== WEAPON CONTROL ===================== */
    public boolean attacking = false;
    /**
     * tryAttack compares shots with this and allows a shot only while shots <= strength. Each
     * upgrade adds one, so after two upgrades the default 2 becomes 4.
     */
    public byte strength    = 2;
    /**
     * Counts kind 24 items. resetPosition clears it only when resetAll is true.
     */
    public byte collected         = 0;
    /**
     * Counts kind 23 items toward the next extra life, and goes back to 0 on reaching
     * coinsPerLife.
     */
    public byte pickups    = 0;
    public byte shots       = 0;
    /**
     * System.currentTimeMillis of the last shot that actually spawned a bullet. tryAttack measures
     * the fire gap from this time.
     */
    public long lastShotTime= 0L;

    /* ===================== MOVEMENT ===================== */
    public boolean onPlatform = false;        // Standing on a moving platform
    public int platformIndex = 0;              // Platform index in LevelMap.platforms
    public byte stepCounter;            // Current index into stepPattern
    /**
     * Per-tick vertical steps in units of 8 px. A rise (action 3) reads the array from the last
     * entry down to the first, and a fall (actions 5 and 7) reads it from the first up. For
     * example, a full rise moves 3+2+2+2+1+1 = 11 steps, which is 88 px. Past the end of the array
     * a fall uses 5 steps, 40 px, per tick.
     */
    public static byte[] stepPattern = {1, 1, 2, 2, 2, 3};

    /* ===================== STATE CONTROL ===================== */
    public byte startAction = 0;
    /**
     * releaseAttack restores startAction and startFacing when it ends action 6.
     */
    public byte startFacing    = 1;

    public byte pendingAction  = 10;        // 10 = no pending input

    public short score;
    /**
     * Ticks left in action 18. setState(18) loads initialDelay, each action 18 tick takes one, and
     * at zero the player switches to action 19.
     */
    public short delay = 0;
    /**
     * 100 update ticks by default.
     */
    public static short initialDelay = 100;

    /**
     * Filled by the probe methods and read by the grab and push inputs. targetDir holds the dir
     * in which the block was touched.
     */
    boolean touchedTarget = false;
    byte targetDir = 0;
    int targetSlot = 0;
    /**
     * Index into LevelMap.items that collectItem applies. It must point at a non-null entry.
     */
    int slot = 0;

    /**
     * setState(0) sets this to zero, so the mid-air steering tests, which need landingTicks ==
     * landingTicksMax, fail on the ground.
     */
    byte landingTicks = 0;
    /**
     * Landing ticks: entering an airborne state sets landingTicks to this value, and each landing
     * tick decrements it.
     */
    byte landingTicksMax = 2;

    /**
     * Draw anchor. When facing -1 it is the right edge, posX + width; otherwise it is posX. drawY
     * is the top, posY - height, because posY is the row of the feet, where onGround probes.
     */
    public int drawX;
    public int drawY;

    /** Set while 7 was pressed on an exit */
    public boolean atExit = false;
    /** Fire gap in tens of ms beyond 200; upgrade lowers it */
    public byte attackDelay = 10;
    /** The probe box that isPathClear and isSideClear put in place of the actor's own */
    int tryX;
    int tryY;
    short tryWidth;
    short tryHeight;

    /**
     * hitMarker is static, so every new instance replaces it. The bullet array is sized from
     * slotCount.
     */
    public PlayerCharacter(byte pose) {
        super(pose, pose, 0, 0, (byte)-1, (short)-1,
              (byte)0, (short)100, (short)0, (short)0, (byte)8);
        // Sized from slotCount when the player is constructed, so a later change to slotCount does
        // not resize this array.
        bullets = new Actor[slotCount];
        hitMarker = new Actor((byte)33, (byte)4, 10, 10, (byte)8, (short)0, (byte)0, maxPower, (short)0, (short)10, (byte)11);
        setAnimation(hitMarker, (byte)0, true, (byte)-1);
    }

    /* ===================== PROJECTILES ===================== */
    public static byte slotCount = 5;
    public Actor[] bullets = null;
    public static Actor hitMarker;

    /**
     * Hides every bullet but keeps it in its slot, so spawnBullet can reuse the slot. Null slots
     * are skipped.
     */
    public final void clearBullets() {
        for (int j = 0; j < bullets.length; j++) {
            if (bullets[j] != null) {
                bullets[j].active  = false;
                bullets[j].visible = false;
            }
        }
    }

    /**
     * Takes the first slot that is null or holds an inactive bullet, puts a new Actor there and
     * returns true. When all slotCount bullets are active it returns false and nothing is fired.
     * The bullet's facing comes from lastDir, while the dir argument only chooses the animation.
     */
    public final boolean spawnBullet(int wX, int wY, short speed, short dmg, byte dir) {
        boolean result = false;
        for (int j = 0; j < bullets.length; j++) {
            // Stops the scan once a slot has been filled, so one call fires at most one bullet.
            if (result) break;
            if (bullets[j] == null) {
                bullets[j] = new Actor((byte)34, (byte)2, 10, 10, (byte)8, (short)0, (byte)0, maxPower, (short)0, (short)10, (byte)11);
                result = true;    
            } else if (!bullets[j].active) {
                bullets[j] = new Actor((byte)34, (byte)2, 10, 10, (byte)8, (short)0, (byte)0, maxPower, (short)0, (short)10, (byte)11);
                result = true;
            }
            if (result) {
                bullets[j].dir = lastDir;
                bullets[j].active = true;
                bullets[j].visible = true;
                bullets[j].timer = 0;
                bullets[j].posX = wX;
                bullets[j].spawnX = wX;
                bullets[j].posY = wY;
                bullets[j].spawnY = wY;
                // The travel range is three quarters of the screen width. With a 240 px screen
                // that is 120 + 60 = 180.
                bullets[j].range = (short)((GameScreen.screenWidth >> 1) + (GameScreen.screenWidth >> 2));
                // The animation id is weaponLevel for dir 1 and weaponLevel + 3 otherwise; for
                // example, level 1 facing -1 uses 4. A weaponLevel outside 0..2 leaves the new
                // bullet's animation unset.
                if (weaponLevel == 0) {
                    if (dir == 1) {
                        setAnimation(bullets[j], (byte)0, true, (byte)-1);
                    } else {
                        setAnimation(bullets[j], (byte)3, true, (byte)-1);
                    }
                } else if (weaponLevel == 1) {
                    if (dir == 1) {
                        setAnimation(bullets[j], (byte)1, true, (byte)-1);
                    } else {
                        setAnimation(bullets[j], (byte)4, true, (byte)-1);
                    }
                } else if (weaponLevel == 2) {
                    if (dir == 1) {
                        setAnimation(bullets[j], (byte)2, true, (byte)-1);
                    } else {
                        setAnimation(bullets[j], (byte)5, true, (byte)-1);
                    }
                }
            }
        }
        return result;
    }

    /* ===================== RESET / SPAWN ===================== */

    public final void resetPosition(int x, int y, boolean resetAll) {
        // The camera is set from the spawn point before the spawn point is replaced, so it goes to
        // the previous spawn whenever x and y differ from it. The rest of the method returns the
        // player to a standing idle at x, y, facing 1, with no hit timer.
        GameScreen.cameraX = spawnX;
        GameScreen.cameraY = spawnY;
        setPosition(x, y);
        spawnX = x;
        spawnY = y;
        visible = true;
        stepCounter = 0;
        attacking = false;
        setAnimation(this, (byte)4, true, (byte)-1);
        dir = 1;
        lastDir = 1;
        setState((byte)0);
        rank = 1;
        // lastDir was set to 1 just above, so this gives posX here. It uses the same formula as
        // the end of update.
        drawX = lastDir == -1 ? posX + width : posX;
        drawY = posY - height;

        hitTimer = -1;
        // Without resetAll, collected and pickups survive, which is how loseLife calls this.
        if (resetAll) {
            collected = 0;
            pickups = 0;
        }
    }

    /**
     * Restores the per-game counters and the starting fire gap. resetPosition sets the position
     * separately.
     */
    public final void resetValues() {
        lives = 3;
        health = maxPower;
        score = 0;
        collected = 0;
        pickups = 0;
        weaponLevel = 0;
        attackDelay = 10;
        hitTimer = -1;
        attacking = false;
    }

    /* ===================== WEAPON PROGRESSION ===================== */

    public final void upgrade() {
        // Capped at weaponLevel 2, so at most two upgrades take effect. Each raises rank and
        // strength by one and cuts attackDelay by 3 (10, then 7, then 4), which lowers the fire
        // gap from 300 ms to 270 ms and then 240 ms.
        if (weaponLevel < 2) {
            weaponLevel++;
            rank++;
            strength++;
            attackDelay -= 3;
        }
    }

    /* ===================== GROUND / COLLISION ===================== */

    public final synchronized boolean isPathClear() {
        // Returns true when the way ahead in dir is open. This is used both before moving and as a
        // probe. It temporarily swaps in probe geometry, and synchronized keeps other synchronized
        // callers from seeing it. It also sets touchedTarget, targetDir and targetSlot when
        // walking into a kind 15 sprite.
        int origX       = posX;
        // Saved so the probe box can be put back at the end. Actions 13 and 14 below also change
        // posX or width, and these copies undo that.
        int origY       = posY;
        short origW     = width;
        short origH     = height; 
        tryX      = posX;
        tryY      = posY;
        tryWidth  = width;
        tryHeight = height; 
        int prTx,prTy,prBx,prBy;
        prTx = 0;
        prTy = 0;
        prBx = 0;
        prBy = 0;

        // Each branch picks a top and a bottom probe point for the current action and places a 1
        // px wide probe box on the side being tested. For dir -1, most actions probe 8 px left of
        // posX, from the head down to 8 px above the feet.
        switch (dir) {
            case -1 :
                if (action == 3) {
                    prTx = posX;
                    prTy = posY - height - 8;
                    prBx = prTx;
                    prBy = posY - (height >> 1);
                } else if (action == 18 || action == 19) {
                    prTx = posX + 8;
                    prTy = posY - (height >> 1) - (height >> 2);
                    prBx = prTx; 
                    prBy = posY - 4;
                } else if (action == 7) {
                    prTx = posX + 8;
                    prTy = posY - (height >> 1) - (height >> 2);
                    prBx = prTx; 
                    prBy = posY - 4;
                } else if (action == 5) {
                    prTx = posX;
                    prTy = posY;
                    prBx = prTx; 
                    prBy = posY - (height >> 1);
                } else if (action == 13) {
                    // pushing from behind: probe from the pushed object
                    this.posX = LevelMap.platforms[ targetSlot ].posX;
                    prTx = posX - 4;
                    prTy = posY - height;
                    prBx = prTx; 
                    prBy = posY - 8;
                } else if (action == 15) {
                    prTx = posX - 4;
                    prTy = posY - height;
                    prBx = prTx; 
                    prBy = posY - 8;
                } else {
                    prTx = posX - 8;
                    prTy = posY - height;
                    prBx = prTx; 
                    prBy = posY - 8;
                }
                tryX = posX - 8;
                
                tryWidth = 1; 
            break;
            case 0 :
                // dir 0 tests above the head. Actions 3 and 18 scan a row 4 px below the top, and
                // actions 10 to 12 scan a row 8 px above it. Action 5 breaks out of the switch
                // early, leaving both probes at 0,0 and the box at full width. Other actions also
                // leave the probes at 0,0, but with a 1 px box.
                if (action == 3 || action == 18) {
                    prTx = posX + 8;
                    prTy = posY - height + 4;
                    prBx = posX + (width >> 1) + (width >> 2); 
                    prBy = prTy;
                } else if (action == 5) {
                    break;
                } else if (action == 10 || action == 12 || action == 11) {
                    prTx = posX + 8;
                    prTy = posY - height - 8;
                    prBx = posX + (width >> 1) + (width >> 2); 
                    prBy = prTy;
                }

                tryX = posX;
                
                tryWidth = 1; 
            break;
            case 1 :
                if (action == 3) {
                    prTx = posX + width;
                    prTy = posY - height - 8;
                    prBx = prTx;
                    prBy = posY - (height >> 1);
                } else if (action == 18 || action == 19) {
                    prTx = posX + (width >> 1) + (width >> 2);
                    prTy = posY - (height >> 1) - (height >> 2);
                    prBx = prTx; 
                    prBy = posY - 4;
                } else if (action == 7) {
                    prTx = posX + (width >> 1) + (width >> 2);
                    prTy = posY - (height >> 1) - (height >> 2);
                    prBx = prTx; 
                    prBy = posY - 4;
                } else if (action == 5) {
                    prTx = posX + width;
                    prTy = posY;
                    prBx = prTx; 
                    prBy = posY - (height >> 1);
                } else if (action == 14) {
                    // Setting width to 48 here also moves the box, because tryX below becomes posX
                    // + 52. origW restores the width at the end.
                    width = 48;
                    prTx = LevelMap.platforms[ targetSlot ].posX + width;
                    prTy = posY - height;
                    prBx = prTx; 
                    prBy = posY - 8;
                } else if (action == 16) {
                    prTx = posX + width;
                    prTy = posY - height;
                    prBx = prTx; 
                    prBy = posY - 8;
                } else {
                    prTx = posX + width + 8;
                    prTy = posY - height;
                    prBx = prTx; 
                    prBy = posY - 8;
                }
                tryX = posX + width + 4;
                tryWidth = 1; 
            break;
            default :
                break;
        }
        byte tx, ty;
        // The way counts as clear only when both probe tiles have a kind other than 0 and 2. Kind
        // 2 is also the kind inWater treats as water.
        tx = LevelMap.tiles[ LevelMap.pixelToIndex(prTx, prTy) ];
        ty = LevelMap.tiles[ LevelMap.pixelToIndex(prBx, prBy) ];
        boolean result;
        if (LevelMap.getTileKind(tx) != 0 && LevelMap.getTileKind(tx) != 2) {
            if (LevelMap.getTileKind(ty) != 0 && LevelMap.getTileKind(ty) != 2) {
                result = true;
            } else {
                result = false;
            }
        } else {
            result = false;
        }
        // The probe box sits 16 px above the feet, keeps the actor's own height, and uses the x
        // and width picked above.
        tryY      = posY - 16;

        // Replace current positions
        posX      = tryX;
        posY      = tryY;
        width     = tryWidth;
        height    = tryHeight; 

        touchedTarget = false;
        // Platforms of kinds 15 to 19 that overlap the box override the tile result. Kind 15 met
        // in actions 0 to 2 always blocks, and it records the touch only when the player stands on
        // the same row as it. Any other overlap blocks unless phase is 3, in which case the tile
        // result stands.
        for (int j = 0; j < LevelMap.platformCount ; j++) {
            Actor s = LevelMap.platforms[j];
            if (s.active && GameScreen.overlaps(this, s)
                    && (s.kind == 19 || s.kind == 15 || s.kind >= 16 && s.kind <= 18)) {
                if (s.kind == 15 && (action == 1 || action == 2 || action == 0)) {
                    if (origY == s.posY) {
                        touchedTarget = true;
                        targetDir = dir;
                        targetSlot = j;
                        result = false;
                    } else {
                        result = false;
                    }
                } else if (phase != 3) {
                    result = false;
                }
            }
        }

        // Restore actual positions
        posX      = origX;
        posY      = origY;
        width     = origW;
        height    = origH; 

        return result;
    }

    /**
     * Uses the same two-point tile test and probe box as isPathClear, but for the side given in
     * ndir, with action-specific points only for dir 0 in action 3. Overlapping platforms of kinds
     * 12 to 19 override the result. Kind 15 in actions 0 to 2 records a touch whatever its row and
     * blocks. Any other overlap returns clear in phase 3 and blocked otherwise.
     */
    public final synchronized boolean isSideClear(byte ndir) {
        int origX       = posX;
        int origY       = posY;
        short origW     = width;
        short origH     = height; 
        tryX      = posX;
        tryY      = posY;
        tryWidth  = width;
        tryHeight = height; 
        int prTx,prTy,prBx,prBy;
        prTx = 0;
        prTy = 0;
        prBx = 0;
        prBy = 0;

        switch (ndir) {
            case -1 :
                prTx = posX;
                prTy = posY - height + 8;
                prBx = prTx;
                prBy = posY - (height >> 1);

                tryX = posX - 8;
                
                tryWidth = 1; 
            break;
            // dir 0 sets probe points only for action 3. Otherwise the probes stay at 0,0 and the
            // box keeps its full width.
            case 0 :
                if (action == 3) {
                    prTx = posX + 16;
                    prTy = posY - height + 4;
                    prBx = posX + (width >> 1); 
                    prBy = prTy;

                    tryX = posX + (width >> 1);
                    tryWidth = 1; 
                }
            break;
            case 1 :
                prTx = posX + width;
                prTy = posY - height + 8;
                prBx = prTx;
                prBy = posY - (height >> 1);

                tryX      = posX + width + 4;
                tryWidth  = 1;
            break;
            default :
                break;
        }
        byte tx, ty;
        tx = LevelMap.tiles[ LevelMap.pixelToIndex(prTx, prTy) ];
        ty = LevelMap.tiles[ LevelMap.pixelToIndex(prBx, prBy) ];
        boolean result;
        if (LevelMap.getTileKind(tx) != 0 && LevelMap.getTileKind(tx) != 2) {
            if (LevelMap.getTileKind(ty) != 0 && LevelMap.getTileKind(ty) != 2) {
                result = true;
            } else {
                result = false;
            }
        } else {
            result = false;
        }
        tryY      = posY - 16;

        // Replace current positions
        posX      = tryX;
        posY      = tryY;
        width     = tryWidth;
        height    = tryHeight; 

        touchedTarget = false;
        for (int j = 0; j < LevelMap.platformCount ; j++) {
            Actor s = LevelMap.platforms[j];
            if (s.active && GameScreen.overlaps(this, s)
                    && (s.kind == 19
                            || (s.kind >= 12 && s.kind <= 14)
                            || (s.kind >= 15 && s.kind <= 18))) {
                if (s.kind == 15 && (action == 1 || action == 2 || action == 0)) {
                    touchedTarget = true;
                    targetDir = dir;
                    targetSlot = j;
                    result = false;
                } else {
                    if (phase == 3) {
                        result = true;
                    } else {
                        result = false;
                    }
                }
            }
        }

        // Restore actual positions
        posX      = origX;
        posY      = origY;
        width     = origW;
        height    = origH; 

        return result;
    }

    /**
     * Called after each ground move. If nothing supports the feet, it starts a fall (action 7)
     * with a 4 px nudge in the facing direction, and sets dir to 0 so the fall drops straight
     * down. setState(7) sets stepCounter to 1 after the 0 set here, so the first fall step is
     * stepPattern[1], which is 8 px.
     */
    public final void advance() {
        if ( !onGround() ) {
            lastDir=dir;
            stepCounter=0;
            setState((byte)7);
            if (dir == 1) {
                setAnimation(this, (byte)2, false, (byte)-1);
                setPosition(posX + 4, posY);
            } else if (dir == -1) {
                setAnimation(this, (byte)3, false, (byte)-1);
                setPosition(posX - 4, posY);
            } 
            dir = 0;
        }
    }

    /**
     * Returns true when something supports the feet at posY. This is a probe, but it has side
     * effects. It can attach to or detach from a riding platform (onPlatform, platformIndex). It can
     * end an airborne action with setState(0). It can move posY, which is not restored.
     */
    public final synchronized boolean onGround() {
        int     origX  = posX;
        int     origY  = posY;
        short   origW  = width;
        short   origH  = height; 
        // Outside actions 13 to 16, the probe x is shifted by frameInfo(kind, frame, 4) for the
        // current frame.
        if (action != 14 && action != 13 && action != 16 && action != 15) {
            posX += frameInfo(kind, frame, 4);
        } 
        byte tile1,tile2,tile3;
        // Three foot probes sit on the posY row: 9 px in from each side, and in the middle. Any
        // one whose tile kind is not 3 counts as support, so a player standing half over a ledge
        // still stands if one side probe finds a tile of another kind.
        tile1 = LevelMap.tiles[LevelMap.pixelToIndex(posX + width - 8 - 1, posY)];
        tile2 = LevelMap.tiles[LevelMap.pixelToIndex(posX + 8 + 1, posY)];
        tile3 = LevelMap.tiles[LevelMap.pixelToIndex(posX + (width >> 1), posY)];
        boolean result;
        if (LevelMap.getTileKind(tile1) != 3) {
            result = true;
        } else if (LevelMap.getTileKind(tile2) != 3) {
            result = true;
        } else if (LevelMap.getTileKind(tile3) != 3) {
            result = true;
        } else {
            result = false;
        }
        // When tiles give support and the player is not riding, the method returns at once with
        // nothing changed. A rider always goes on to the platform scan, so onPlatform can be
        // renewed or dropped.
        if (!onPlatform && result) {
            posX = origX;
            posY = origY;
            width = origW;
            height = origH;
            return result;
        }

        // Only 5 px of height is used for the platform overlap test, and the loop below rebuilds
        // onPlatform from scratch.
        height = 5;    
        
        boolean lastAnchored = onPlatform;
        onPlatform = false;
        for (int j = 0; j < LevelMap.platformCount ; j++) {
            Actor s = LevelMap.platforms[j];
            // Kinds 12 to 15 give support only while their frame is 0 and phase is not 3. Kinds 12
            // to 14 also carry the player, except in action 8. Attaching ends an airborne action
            // 3, 5, 7, 18 or 19 with setState(0) and moves posY to the platform's posY.
            if (s.active && GameScreen.overlaps(this, s) && phase != 3 && s.kind >= 12 && s.kind <= 15) {
                if (s.frame == 0) {
                    result = true;
                }
                if (s.kind >= 12 && s.kind <= 14 && action != 8 && s.frame == 0) {
                    onPlatform = true;
                    platformIndex = j;
                    if (action == 3 || action == 5 || action == 7 || action == 18 || action == 19) {
                        stepCounter = 0;
                        setState((byte)0);
                    } 
                    setPosition(posX, s.posY);
                }
            }
        }
        // Just left a platform: snap back onto the tile grid
        if ( lastAnchored && !onPlatform && posY != LevelMap.indexToY(LevelMap.pixelToIndex(posX, posY)) ) {
            // Drops onto the top of the tile row under a point 40 px below the feet.
            posY = LevelMap.indexToY(LevelMap.pixelToIndex(posX, posY + 40));
        }
        
        // Restore actual positions, vertical position is kept
        posX      = origX;
        width     = origW;
        height    = origH;

        return result;
    }

    /**
     * True when the tile under the middle of the feet has kind 2. update treats that as a reason
     * to enter action 8.
     */
    public final synchronized boolean inWater() {
        boolean result       = false;
        byte tile;
        tile = LevelMap.tiles[LevelMap.pixelToIndex(posX + (width >> 1), posY)];
        if (LevelMap.getTileKind(tile) == 2) {
            result = true;
        }
        
        return result;
    }

    /**
     * Switches the action and its animation. Each case sets only what it names. animationEnded is
     * cleared on every call.
     */
    public final void setState(byte newState) {
        animationEnded = false;
        switch(newState) {
            // Idle. Facing is restored from lastDir, both counters are cleared, and phase goes
            // back to 0, which also ends a grab.
            case 0:
                action  = 0;
                dir     = lastDir;
                stepCounter  = 0;
                landingTicks = 0;
                if(lastDir == 1) {
                    setAnimation(this, (byte)4, true, (byte)-1);
                } else {
                    setAnimation(this, (byte)5, true, (byte)-1);
                }
                phase = 0;
                break;
            case 3 :
                // stepCounter starts at length + 1 = 7, so the rise in update first holds for two
                // ticks (counters 7 and 6) and then steps through stepPattern from index 5 down.
                // No animation is set here; callers set 2 or 3 before calling.
                stepCounter  = (byte)(stepPattern.length + 1);
                landingTicks = landingTicksMax;
                action  = 3;
                phase = 0;
            break;
            case 4 :
                if(lastDir == 1) {
                    setAnimation(this, (byte)21, true, (byte)-1);
                } else {
                    setAnimation(this, (byte)22, true, (byte)-1);
                }
                action = 4;
            break;
            case 5:
                // Leaving a platform snaps posY to the top of the tile row the player is in, so
                // the fall starts on the grid.
                if (onPlatform) {
                    posY = LevelMap.indexToY(LevelMap.pixelToIndex(posX, posY));
                    onPlatform = false;
                }

                action  = 5;
                if (lastDir == 1) {
                    setAnimation(this, (byte)2, true, (byte)-1);
                } else {
                    setAnimation(this, (byte)3, true, (byte)-1);
                }
                landingTicks = landingTicksMax;
                phase = 0;
            break;
            case 7:
                if (onPlatform) {
                    posY = LevelMap.indexToY(LevelMap.pixelToIndex(posX, posY));
                    onPlatform = false;
                }
                action  = 7;
                landingTicks = landingTicksMax;
                phase = 0;

                if (lastDir == 1) {
                    setAnimation(this, (byte)2, true, (byte)-1);
                } else {
                    setAnimation(this, (byte)3, true, (byte)-1);
                }
                // The fall begins at stepCounter 1, whose step is 1, that is 8 px.
                stepCounter = 1;
            break;
            case 8:
                // Entered from water, from the bottom of the map and from the dead flag. Hit timer
                // and riding are cleared; update then drops the player 8 px per tick until
                // supported, and releaseAttack turns this state into loseLife.
                hitTimer = -1;
                onPlatform = false;
                setAnimation(this, (byte)16, true, (byte)1);

                // Coming from actions 10 to 12 jumps the animation to frameIndex 4 and reloads
                // frame from frameData.
                if ( action == 10 || action == 11 || action == 12) {
                    frameIndex = 4;
                    frame = frameData[kind][pose][frameIndex];
                } 
                phase = 0;
                action = 8;
            break;
            case 10:
                if (lastDir == 1) {
                    setAnimation(this, (byte)10, true, (byte)-1);
                } else {
                    setAnimation(this, (byte)11, true, (byte)-1);
                }
                action = 10;
                phase = 0;
            break;
            case 17:
                // Action 17 keeps the idle pose of the current posture: 10 or 11 if the player was
                // in actions 10 to 12, otherwise 4 or 5. update ignores input while in action 17.
                if (action != 11 && action != 12 && action != 10) {
                    if (lastDir == 1) {
                        setAnimation(this, (byte)4, true, (byte)-1);
                    } else {
                        setAnimation(this, (byte)5, true, (byte)-1);
                    }
                } else if (lastDir == 1) {
                    setAnimation(this, (byte)10, true, (byte)-1);
                } else {
                    setAnimation(this, (byte)11, true, (byte)-1);
                }
                action = 17;
                phase = 0;
            break;
            case 18:
                // Action 18 runs for initialDelay update ticks, 100 by default, with
                // GameScreen.blinkOn set. Item kind 22 enters it.
                GameScreen.blinkOn = true;
                delay = initialDelay;
                action  = 18;
                landingTicks = landingTicksMax;
                if(lastDir == 1) {
                    setAnimation(this, (byte)2, true, (byte)-1);
                } else {
                    setAnimation(this, (byte)3, true, (byte)-1);
                }
            break;
            case 19:
                // Ends action 18: blinkOn goes off and delay is cleared. update then lets the
                // player drop until supported, after which the player idles.
                GameScreen.blinkOn = false;
                delay = 0;
                action  = 19;
                landingTicks = landingTicksMax;
                if(lastDir == 1) {
                    setAnimation(this, (byte)2, true, (byte)-1);
                } else {
                    setAnimation(this, (byte)3, true, (byte)-1);
                }
            break;
            default:
            break;
        }
    }

    /**
     * Applies the effect of the item at LevelMap.items[slot]. Items already used are ignored.
     */
    public final void collectItem() {
        Actor t = LevelMap.items[slot];
        if (t.active && !t.used ) {
            switch (t.kind) {
                case 20: 
                    // Kind 20 adds 5 health, capped at maxPower. With maxPower 5, this refills it.
                    health += 5;
                    if (health > maxPower) health = maxPower;
                    Resources.playSound( 5 );
                    break;
                case 21: 
                    upgrade();
                    Resources.playSound( 6 );
                    break;
                case 22: 
                    setState((byte)18);
                    Resources.playSound( 7 );
                    break;
                case 23: 
                    // With coinsPerLife 3, the third coin adds a life, sets messageTimer to 24
                    // with text 26, and starts the count again.
                    score += 8;
                    pickups++;
                    if (pickups == coinsPerLife){
                        GameScreen.messageTimer = 24;
                        GameScreen.flashMessage = Resources.getText((short)26);
                        lives++;
                        pickups = 0;
                    }
                    Resources.playSound( 4 );
                    break;
                case 24: 
                    collected++;
                    Resources.playSound( 8 );
                    break;
                default:
                    break;
            }
            // An item with a duration is hidden and marked used, with timer loaded from duration.
            // An item without one is deactivated.
            if (t.duration > 0) {
                t.timer = t.duration;
                t.visible = false;
                t.used = true;
            } else {
                t.active = false;
            }

            // Collected animation effect
            byte id;
            // Spawns the collect effect at the item's position. An id of -1 is treated as no
            // object created, and then no effect is shown.
            id = LevelMap.addObject(
                                        (byte)5,  
                                        (byte)31, 
                                        (byte)6,
                                        t.posX, t.posY,
                                        (byte)100, (short)0, (byte)0   , (short)0, (short)0, (short)0, (byte)0);
            if (id != -1) {
                Actor s = LevelMap.effects[id];
                setAnimation(s, (byte)0, true, (byte)-1);
                s.visible = true;
            }
        }
    }

    /**
     * Sets hitTimer to 20. The reset paths use -1 for no timer.
     */
    public final void startCooldown() {
        hitTimer = 20;
    }

    /**
     * One game tick. pendingAction, where 10 means none, is first turned into an action change,
     * except during actions 6, 8 and 17. The current action then moves the player, and after that
     * the animation, attack flag, death checks, platform riding and draw anchor are updated.
     */
    public final synchronized void update() {
        try {
        // Input codes handled here: 0 steers toward dir 1 and 1 toward dir -1, 2 jumps or rises, 3
        // lowers, 4 and 7 toggle the grab, and 5 and 6 jump toward -1 and 1. Only codes 4 and 7,
        // and the actions 10 to 12 branch of code 2, reset pendingAction here; other codes are
        // acted on again at each update until pendingAction changes.
        if (pendingAction != 10 && action != 8 && action != 6 && action != 17) {

        switch (pendingAction) {
            case 0:
                // In action 18, input moves the player 8 px freely without changing the action.
                if ( action == 18 || action == 19 ) {
                    setPosition(posX + 8, posY);
                    setAnimation(this, (byte)2, false, (byte)-1);
                    dir = 1;
                    lastDir = dir;
                    break;
                }
                // On the ground, the first press toward the other side only turns to face it
                // (setState(0)), and a press toward the facing side starts walking (action 2).
                // Actions 10 to 12 follow the same pattern using actions 10 and 12.
                if (action == 1 || (action == 0 && lastDir == -1)) {
                    dir = 1;
                    lastDir = dir;
                    setState((byte)0);
                } else if (action == 0 || action == 2) {
                    if (action == 0) {
                        setAnimation(this, (byte)0, true, (byte)-1);
                    }
                    dir = 1;
                    lastDir = dir;
                    action = 2;
                } else if (action == 11 || (action == 10 && lastDir == -1)) {
                    dir = 1;
                    lastDir = dir;
                    setState((byte)10);
                } else if (action == 10 || action == 12) {
                    if (action == 10) {
                        setAnimation(this, (byte)17, true, (byte)-1);
                    }
                    dir = 1;
                    lastDir = dir;
                    action = 12;
                } else {
                    // With phase 3, the grab is held and input moves the touched block. targetDir
                    // 1 means the block was touched on the dir 1 side, so pressing this way pushes
                    // it ahead.
                    if (phase == 3) {
                        if (targetDir == 1) {
                            if (action != 14) {
                                setAnimation(this, (byte)19, true, (byte)-1);
                            }
                            lastDir = 1;
                            dir = 1;
                            // The push action must be set before onGround runs. For actions 13 to
                            // 16, onGround skips its frameInfo shift, so the probe stays exactly
                            // where it is placed below.
                            action = 14;
                            int tmpX = posX;
                            short tmpWidth = width;
                            width = 1;
                            // The ground probe is 1 px wide and sits 48 px right of the block's
                            // posX, the same offset isPathClear uses for action 14. onGround may
                            // move posY, and that change is kept.
                            posX = LevelMap.platforms[targetSlot].posX + 48;
                            if (onGround()) {
                                width = tmpWidth;
                                posX = tmpX;
                                if (isPathClear()) {
                                    // Block and player move 4 px together. A failed ground or path
                                    // test ends the push with setState(4).
                                    LevelMap.platforms[targetSlot].posX += 4;
                                    setPosition(posX + 4, posY);
                                    advance();
                                    Resources.playSound( 21 );
                                } else {
                                    setState((byte)4);
                                }
                            } else {
                                width = tmpWidth;
                                posX = tmpX;
                                setState((byte)4);
                            }
                        } else {
                            if (action != 16) {
                                setAnimation(this, (byte)24, true, (byte)-1);
                            } 
                            // The block is on the dir -1 side while the player presses toward dir
                            // 1. The player keeps facing it (lastDir -1), both move 4 px toward
                            // dir 1, and ground is probed at the player's own right edge.
                            lastDir = -1;
                            dir = 1;
                            action = 16;
                            int tmpX = posX;
                            posX += width;

                            if (onGround()) {
                                posX = tmpX;
                                if (isPathClear()) {
                                    LevelMap.platforms[targetSlot].posX += 4;
                                    setPosition(posX + 4, posY);
                                    advance();
                                    Resources.playSound( 21 );
                                } else {
                                    setState((byte)4);
                                }
                            } else {
                                posX = tmpX;
                                setState((byte)4);
                            }
                        }
                    } else {
                        // Mid-air steering. landingTicks still equals landingTicksMax only before the
                        // first landing tick. Since action != 7 is already required here, the
                        // stepCounter test passes for every value except stepPattern.length - 1
                        // (5). A move of 8 px that runs into something falls back to homeX.
                        if (landingTicks == landingTicksMax && action != 7
                                && (stepCounter < stepPattern.length - 1
                                    || (action == 5 || action != 7) && stepCounter >= stepPattern.length)) {
                            setPosition(posX + 8, posY);
                            dir = 1;
                            lastDir = dir;
                            if ( !isPathClear()) {
                                setPosition(homeX, posY);
                            }
                            setAnimation(this, (byte)2, false, (byte)-1);
                        } else if (action == 7 && !onGround()) {
                            // Action 7 steers on any tick while onGround finds no support. That
                            // onGround call may itself attach the player to a platform.
                            setPosition(posX + 8, posY);
                            dir = 1;
                            lastDir = dir;
                            if ( !isPathClear()) {
                                setPosition(homeX, posY);
                            }
                            setAnimation(this, (byte)2, false, (byte)-1);
                        }
                    }
                }
                break;
            case 1:
                if ( action == 18 || action == 19 ) {
                    setPosition(posX - 8, posY);
                    dir = -1;
                    lastDir = dir;
                    setAnimation(this, (byte)3, false, (byte)-1);
                    break;
                }
                if (action == 2 || (action == 0 && lastDir == 1)) {
                    dir = -1;
                    lastDir = dir;
                    setState((byte)0);
                } else if (action == 0 || action == 1) {
                    if (action == 0) {
                        setAnimation(this, (byte)1, true, (byte)-1);
                    }
                    dir = -1;
                    lastDir = dir;
                    action = 1;
                } else if (action == 12 || (action == 10 && lastDir == 1)) {
                    dir = -1;
                    lastDir = dir;
                    setState((byte)10);
                } else if (action == 10 || action == 11) {
                    if (action == 10) {
                        setAnimation(this, (byte)18, true, (byte)-1);
                    }
                    dir = -1;
                    lastDir = dir;
                    action = 11;
                } else {
                    if (phase == 3) {
                        if (targetDir == -1) {
                            // behind target 
                            if (action != 13) {
                                setAnimation(this, (byte)20, true, (byte)-1);
                            } else {
                                lastDir = -1;
                            }
                            dir = -1;
                            action = 13;
                            int tmpX = posX;
                            short tmpWidth = width;
                            // The ground probe sits 9 px left of the block's posX, for pushing the
                            // block toward dir -1.
                            posX = LevelMap.platforms[targetSlot].posX - 9;
                            width = 1;
                            if (onGround()) {
                                posX = tmpX;
                                width = tmpWidth;
                                if (isPathClear()) {
                                    LevelMap.platforms[targetSlot].posX -= 4;
                                    setPosition(posX  - 4, posY);
                                    advance();
                                    Resources.playSound( 21 );
                                } else {
                                    setState((byte)4);
                                }
                            } else {
                                posX = tmpX;
                                width = tmpWidth;
                                setState((byte)4);
                            }
                        } else {
                            if (action != 15) {
                                setAnimation(this, (byte)23, true, (byte)-1);
                            } else {
                                lastDir = 1;
                            }
                            dir = -1;
                            action = 15;
                            int tmpX = posX;
                            short tmpWidth = width;
                            // The block is on the dir 1 side while the player presses toward dir
                            // -1. Ground is probed 24 px left of posX, and both move 4 px toward
                            // dir -1.
                            posX -= 24;
                            width = 1;
                            if (onGround()) {
                                width = tmpWidth;
                                posX = tmpX;
                                if (isPathClear()) {
                                    LevelMap.platforms[targetSlot].posX -= 4;
                                    setPosition(posX  - 4, posY);
                                    advance();
                                    Resources.playSound( 21 );
                                } else {
                                    setState((byte)4);
                                }
                            } else {
                                width = tmpWidth;
                                posX = tmpX;
                                setState((byte)4);
                            }
                        }
                    } else {
                        if (landingTicks == landingTicksMax && action != 7
                                && (stepCounter < stepPattern.length - 1
                                    || (action == 5 || action != 7) && stepCounter >= stepPattern.length)) {
                            setPosition(posX - 8, posY);
                            dir = -1;
                            lastDir = dir;
                            if ( !isPathClear() ) {
                                setPosition(homeX, posY);
                            }
                            setAnimation(this, (byte)3, false, (byte)-1);
                        } else if (action == 7 && !onGround()) {
                            setPosition(posX - 8, posY);
                            dir = -1;
                            lastDir = dir;
                            if ( !isPathClear() ) {
                                setPosition(homeX, posY);
                            }
                            setAnimation(this, (byte)3, false, (byte)-1);
                        }
                    }
                }
                break;
            case 2:
                // In action 18, each press rises 16 px, never above y 40.
                if ( action == 18 ) {
                    setPosition(posX , posY - 16);
                    if(posY < 40) {
                        setPosition(posX, 40);
                    }
                    dir = 0;
                } else if (action == 10 || action == 11 || action == 12) {
                    // Actions 10 to 12 are left only if the head probe (dir 0) is clear; dir is
                    // restored in either case, and the press is consumed.
                    lastDir = dir;
                    dir = 0;
                    if (isPathClear()) {
                        setState((byte)0);
                        dir = lastDir;
                        phase = 0;
                    } else {
                        dir = lastDir;
                    }
                    pendingAction = 10;
                } else if (phase == 3) {
                    // Pressing code 2 while grabbing only releases the grab.
                    touchedTarget = false;
                    setState((byte)0);
                } else if (action == 1) {
                    // A jump from walking keeps dir, so it carries 8 px sideways per step. From
                    // the other ground actions (not airborne, not phase 1, not 19) dir is set to
                    // 0, which makes the jump vertical.
                    lastDir = dir;
                    setAnimation(this, (byte)3, false, (byte)-1);
                    setState((byte)3);
                } else if (action == 2) {
                    lastDir = dir;
                    setAnimation(this, (byte)2, false, (byte)-1);
                    setState((byte)3);
                } else if (action != 3 && action != 5 && action != 7 && phase != 1 && action != 19) {
                    lastDir = dir;
                    if (dir == 1) {
                        setAnimation(this, (byte)2, false, (byte)-1);
                    } else {
                        setAnimation(this, (byte)3, false, (byte)-1);
                    }
                    dir = 0;
                    setState((byte)3);
                }
                break;
            case 3:
                // In action 18, each press drops 8 px until supported, then the player idles. From
                // actions 0 to 2, code 3 enters action 10.
                if (action == 18) {
                    if (!onGround()) {
                        setPosition(posX, posY + 8);
                        dir = 0;
                    } else {
                        setState((byte)0);
                    }
                } else if (action == 0 || action == 1 || action == 2) {
                    setState((byte)10);
                }
                break;
            case 4:
                // Toggle. With the grab held, it releases. With a touch already recorded on the
                // facing side, it grabs (phase 3, action 4). Otherwise isPathClear is run only to
                // refresh touchedTarget and targetDir, and the grab is tried again. Action 6 never
                // grabs.
                if (phase == 3) {
                    setState((byte)0);
                    touchedTarget = false;
                } else if (touchedTarget && action != 6) {
                    if (targetDir == lastDir) {
                        phase = 3;
                        setState((byte)4);
                    }
                } else {
                    isPathClear();
                    if (touchedTarget && action != 6 && targetDir == lastDir) {
                        phase = 3;
                        setState((byte)4);
                    }
                }
                // The grab input is one-shot and is cleared whether or not it grabbed.
                pendingAction = 10;
                break;
            case 5:
                if (action == 18) {
                    setPosition(posX - 8, posY - 16);
                    if (posY < 40) {
                        setPosition(posX, 40);
                    }
                    dir = -1;
                    lastDir = dir;
                    setAnimation(this, (byte)3, false, (byte)-1);
                } else if (action != 3 && action != 5 && action != 7 && action != 10 && action != 11 && action != 12
                        && phase != 1 && action != 19) {
                    // From a ground action (not airborne, not 10 to 12, phase not 1, not 19),
                    // starts a jump toward dir -1.
                    dir = -1;
                    lastDir = dir;
                    setAnimation(this, (byte)3, false, (byte)-1);
                    setState((byte)3);
                } else if (action != 10 && action != 11 && action != 12) {
                    // Airborne steering toward dir -1 uses a timing test like code 1. Here,
                    // though, only action 5 qualifies past the end of stepPattern, and action 19
                    // never does.
                    if (landingTicks == landingTicksMax
                            && (stepCounter < stepPattern.length - 1 || action == 5 && stepCounter >= stepPattern.length)
                            && action != 19) {
                        setPosition(posX - 8, posY);
                        dir = -1;
                        lastDir = dir;
                        if (!isPathClear()) {
                            setPosition(homeX, posY);
                        }
                        setAnimation(this, (byte)3, false, (byte)-1);
                    }
                } else {
                    // From actions 10 to 12, starts a jump toward dir -1 and falls back to action
                    // 10 if the way ahead is blocked.
                    lastDir = dir;
                    dir = -1;
                    setAnimation(this, (byte)3, false, (byte)-1);
                    setState((byte)3);
                    if (!isPathClear()) {
                        dir = lastDir;
                        setState((byte)10);
                    }
                }
                break;
            case 6:
                if (action == 18) {
                    setPosition(posX + 8, posY - 16);
                    if (posY < 40) {
                        setPosition(posX, 40);
                    }
                    dir = 1;
                    lastDir = dir;
                    setAnimation(this, (byte)2, false, (byte)-1);
                } else if (action != 3 && action != 5 && action != 7 && action != 10 && action != 11 && action != 12
                        && phase != 1 && action != 19) {
                    dir = 1;
                    lastDir = dir;
                    setAnimation(this, (byte)2, false, (byte)-1);
                    setState((byte)3);
                } else if (action != 10 && action != 11 && action != 12) {
                    if (landingTicks == landingTicksMax
                            && (stepCounter < stepPattern.length - 1 || action == 5 && stepCounter >= stepPattern.length)
                            && action != 19) {
                        setPosition(posX + 8, posY);
                        dir = 1;
                        lastDir = dir;
                        if (!isPathClear()) {
                            setPosition(homeX, posY);
                        }
                        setAnimation(this, (byte)2, false, (byte)-1);
                    }
                } else {
                    dir = 1;
                    lastDir = dir;
                    setAnimation(this, (byte)2, false, (byte)-1);
                    setState((byte)3);
                    if (!isPathClear()) {
                        dir = lastDir;
                        setState((byte)10);
                    }
                }
                break;
            case 7:
                if (phase == 3) {
                    setState((byte)0);
                    touchedTarget = false;
                } else if (touchedTarget && action != 6) {
                    if (targetDir == lastDir) {
                        phase = 3;
                        setState((byte)4);
                    }
                } else {
                    isPathClear();
                    if (touchedTarget && action != 6 && targetDir == lastDir) {
                        phase = 3;
                        setState((byte)4);
                    }
                }
                // Code 7 is handled exactly as code 4.
                pendingAction = 10;
                break;
            default:
                break;
        }

        }
        // Second stage: the action, possibly just changed above, moves the player for this tick.
        switch (action) {
            // These actions do not move, but advance starts a fall when the player is unsupported.
            case 0:
            case 4:
            case 6:
            case 9:
            case 10:
                setPosition(posX, posY);
                advance();
            break;
            case 1:
                // Walking moves 8 px per tick while the way is clear, and otherwise returns to
                // idle.
                if (isPathClear()) {
                    setPosition(posX - 8, posY);
                    advance();
                } else {
                    setState((byte)0);
                }
            break;
            case 2:
                if (isPathClear()) {
                    setPosition(posX + 8, posY);
                    advance();
                } else {
                    setState((byte)0);
                }
            break;
            case 3:
                // Rise. Counters 7 and 6 only hold position with animation 6 or 7. Counters 5 down
                // to 0 rise stepPattern[c] * 8 px, and also move 8 px sideways unless dir is 0:
                // counter 5 rises 24 px and counter 0 rises 8 px. After counter 0 the decrement
                // reaches -1, and the fall (action 5) starts from 0.
                if (stepCounter >= stepPattern.length ) {
                    if (lastDir == 1) {
                        setAnimation(this, (byte)6, true, (byte)-1);
                    } else {
                        setAnimation(this, (byte)7, true, (byte)-1);
                    }
                    setPosition(posX, posY);
                } else {
                    // On the first real rise step, a rider leaves its platform and posY snaps to
                    // the nearer of two tile row tops: its own row, or the row 40 px below.
                    if ( stepCounter == (stepPattern.length - 1) && onPlatform  ) {
                        short calculatedY = LevelMap.indexToY( LevelMap.pixelToIndex( posX, posY) );
                        short calculatedYFall = LevelMap.indexToY( LevelMap.pixelToIndex(posX, posY + 40) );
                        if (  Math.abs(posY - calculatedY) < Math.abs(posY - calculatedYFall)) {
                            posY = calculatedY;
                        } else {
                            posY = calculatedYFall;
                        }
                        onPlatform = false;
                    }
                    if (lastDir == 1) {
                        setAnimation(this, (byte)2, false, (byte)-1);
                    } else {
                        setAnimation(this, (byte)3, false, (byte)-1);
                    }
                    if (dir == 0) {
                        setPosition(posX, posY - stepPattern[stepCounter] * 8);
                    } else if (dir == 1) {
                        setPosition(posX + 8, posY - stepPattern[stepCounter] * 8);
                    } else if (dir == -1) {
                        setPosition(posX - 8, posY - stepPattern[stepCounter] * 8);
                    }
                }
                // A blocked rise goes back to homeX and stops sideways motion. If both sides are
                // clear, or the head is blocked, it becomes a fall at once and the rest of this
                // update is skipped; otherwise the rise continues straight up.
                if (!isPathClear()) {
                    if (isSideClear((byte)1) && isSideClear((byte)-1) || !isSideClear((byte)0)) {
                        setState((byte)5);
                        setPosition(homeX, posY);
                        dir = 0;
                        return;
                    }
                    setPosition(homeX, posY);
                    dir = 0;
                }

                stepCounter--;
                if (stepCounter < 0) { 
                    stepCounter = 0;
                    setState((byte)5);
                }
            break;
            case 5:
                // A jump blocked on its take-off tick falls from counter 7 as well.
                if (stepCounter <= stepPattern.length + 1) {
                    byte ofy;
                    // Counters below 6 read stepPattern, and counters 6 and 7 fall 5 steps, 40 px.
                    if (stepCounter < stepPattern.length) {
                        ofy = stepPattern[stepCounter];
                    } else {
                        ofy = 5;
                    }
                    // A blocked side move is undone by 8 px and sideways motion stops, with the
                    // old dir kept in lastDir.
                    if (!isPathClear()) {
                        if (dir == -1) {
                            setPosition(posX + 8, posY);
                            lastDir = dir;
                            dir = 0;
                        } else if (dir == 1) {
                            setPosition(posX - 8, posY);
                            lastDir = dir;
                            dir = 0;
                        }
                    }
                    short tmp = LevelMap.pixelToIndex(posX + (width >> 1), posY);
                    // Lands only when supported and the feet sit exactly on the top of the tile
                    // row under the middle of the body, or when riding a platform.
                    if (onGround() && (Math.abs(LevelMap.indexToY(tmp) - posY) == 0 || onPlatform)) {
                        if (lastDir == 1) {
                            setAnimation(this, (byte)8, true, (byte)-1);
                        } else {
                            setAnimation(this, (byte)9, true, (byte)-1);
                        }
                        setPosition(posX, posY);
                        // With landingTicksMax 2, the first landing tick shows the landing animation
                        // 8/9 and the second goes to idle. On a platform, idle comes at once.
                        landingTicks--;
                        if (landingTicks > 0 && !onPlatform) {
                            break;
                        }
                        setState((byte)0);
                        return;
                    }
                    // For example, counter 2 falls 16 px. Reaching 6 hands over to action 7 with
                    // the counter held at 6.
                    if (dir == 0) {
                        setPosition(posX, posY + 8 * ofy);
                    } else if (dir == 1) {
                        setPosition(posX + 8, posY + 8 * ofy);
                    } else if (dir == -1) {
                        setPosition(posX - 8, posY + 8 * ofy);
                    }
                    stepCounter++;
                    if (stepCounter >= stepPattern.length) {
                        // setState(7) would leave stepCounter at 1, so it is put back to 6 to keep
                        // the 40 px fall.
                        setState((byte)7);
                        stepCounter = (byte)stepPattern.length;
                    }
                }
            break;
            case 7: {
                // Same fall and landing as action 5, but without a counter limit. The counter
                // stops growing at 8, and from 6 on each tick falls 40 px.
                byte ofy;
                if (stepCounter < stepPattern.length) {
                    ofy = stepPattern[stepCounter];
                } else {
                    ofy = 5;
                }
                if (!isPathClear()) {
                    if (dir == -1) {
                        setPosition(posX + 8, posY);
                        lastDir = dir;
                        dir = 0;
                    } else if (dir == 1) {
                        setPosition(posX - 8, posY);
                        lastDir = dir;
                        dir = 0;
                    }
                }
                short tmp = LevelMap.pixelToIndex(posX + (width >> 1), posY);
                if (onGround() && (Math.abs(LevelMap.indexToY(tmp) - posY) == 0 || onPlatform)) {
                    if (lastDir == 1) {
                        setAnimation(this, (byte)8, true, (byte)-1);
                    } else {
                        setAnimation(this, (byte)9, true, (byte)-1);
                    }
                    setPosition(posX, posY);
                    landingTicks--;
                    if (landingTicks > 0 && !onPlatform) {
                        break;
                    }
                    setState((byte)0);
                    return;
                }
                if (dir == 0) {
                    setPosition(posX, posY + 8 * ofy);
                } else if (dir == 1) {
                    setPosition(posX + 8, posY + 8 * ofy);
                } else if (dir == -1) {
                    setPosition(posX - 8, posY + 8 * ofy);
                }
                if (stepCounter <= stepPattern.length + 1) {
                    stepCounter++;
                }
            }
            break;
            case 8:
                // Drops 8 px per tick until onGround reports support. releaseAttack ends this
                // state with loseLife.
                if (!onGround()) {
                    setPosition(posX, posY + 8);
                }
            break;
            case 11:
                // Actions 11 and 12 move 4 px, half the walking speed, and return to action 10
                // when blocked.
                if (isPathClear()) {
                    setPosition(posX - 4, posY);
                    advance();
                } else {
                    setState((byte)10);
                }
            break;
            case 12:
                if (isPathClear()) {
                    setPosition(posX + 4, posY);
                    advance();
                } else {
                    setState((byte)10);
                }
            break;
            case 18:
                // Counts down delay. A blocked position first goes back to homeX, homeY. The
                // player then sinks 8 px per tick unless standing on a tile row top or riding, and
                // a sink that ends blocked lifts 16 px. When delay reaches 0, action 19 takes
                // over.
                if (delay > 0) {
                    delay--;
                    if (!isPathClear()) {
                        setPosition(homeX, homeY);
                    }
                    short tmp = LevelMap.pixelToIndex(posX + (width >> 1), posY);
                    if (onGround() && Math.abs(LevelMap.indexToY(tmp) - posY) == 0 || onPlatform) {
                        break;
                    }
                    setPosition(posX, posY + 8);
                    if (!isPathClear()) {
                        setPosition(posX, posY - 16);
                    }
                } else {
                    setState((byte)19);
                }
            break;
            case 19: {
                // Drops 8 px per tick until landing on a tile row top or a platform, then idles. A
                // blocked position goes back to homeX, homeY, and a drop that ends blocked lifts
                // 16 px.
                if (!isPathClear()) {
                    setPosition(homeX, homeY);
                }
                short tmp = LevelMap.pixelToIndex(posX + (width >> 1), posY);
                if (onGround() && (Math.abs(LevelMap.indexToY(tmp) - posY) == 0 || onPlatform)) {
                    setState((byte)0);
                    return;
                }
                setPosition(posX, posY + 8);
                if (!isPathClear()) {
                    setPosition(posX, posY - 16);
                }
            }
            break;
            default:
                break;
        }
        animationEnded = Actor.animate(this);

        // The pose ranges 12 to 15 and 25 to 26 match the ids tryAttack sets, so the attack counts
        // as over once the animation has moved off them.
        if ( attacking && (pose < 12 || pose > 15) && (pose < 25 || pose > 26) ) {
            attacking = false;
        }

        // Being in water, or within 20 px of the map bottom, enters action 8. The action != 8 test
        // keeps this from restarting the state and its sound every tick.
        if ( action != 8 && (inWater() || posY >= LevelMap.mapHeight - 20) ) {
            setState((byte)8);
            Resources.playSound( 18 );
        }
        // dead is a one-shot request: it is consumed here and becomes action 8.
        if (dead) {
            setState((byte)8);
            Resources.playSound( 18 );
            dead = false;
        }
        // While idle on a platform, posY follows the platform's posY each tick.
        if (onPlatform && (action == 0 || action == 10)) {
            posY = LevelMap.platforms[platformIndex].posY;
        }
        drawX = lastDir == -1 ? posX + width : posX;
        drawY = posY - height;
        } catch ( Exception e ) {

        }
    }
    
    /**
     * Ends timed states. After action 8 a life is lost, and action 6 returns to startAction facing
     * startFacing. An attack pose is replaced by the base animation of its action group: 4/5,
     * 10/11 or 2/3.
     */
    public final void releaseAttack() {
        if (action == 8) {
            loseLife();
        }
        if (action == 6) {
            lastDir = startFacing;
            dir = lastDir;
            setState(startAction);
        }
        // Restore the non-attacking animation
        if (attacking) {
            if (action == 0 || action == 1 || action == 2) {
                if(lastDir == 1) {
                    setAnimation(this, (byte)4, true, (byte)-1);
                } else {
                    setAnimation(this, (byte)5, true, (byte)-1);
                }
            } else if (action == 10 || action == 11 || action == 12) {
                if (lastDir == 1) {
                    setAnimation(this, (byte)10, true, (byte)-1);
                } else {
                    setAnimation(this, (byte)11, true, (byte)-1);
                }
            } else if (action == 3 || action == 5 || action == 7 || action == 18 || action == 19) {
                if(lastDir == 1) {
                    setAnimation(this, (byte)2, true, (byte)-1);
                } else {
                    setAnimation(this, (byte)3, true, (byte)-1);
                }
            }
            attacking = false;
        }
    }

    /**
     * Respawns at the current spawn point with full health and no pending input.
     */
    public final void loseLife() {
        lives--;
        health = maxPower;
        setState((byte)0);
        // spawnX and spawnY are passed unchanged, so the camera also goes to the spawn point.
        // setState(0) above is followed by resetPosition setting the idle animation and facing
        // again.
        resetPosition(spawnX, spawnY, false);
        pendingAction = 10;
        hitTimer = -1;
        attacking = false;
    }

    /* ===================== ATTACK ===================== */

    public final void tryAttack() {
        try {
        // A shot needs four things: no attack in progress, shots no more than strength, more than
        // attackDelay * 10 + 200 ms since the last shot (300 ms at attackDelay 10), and no grab
        // held.
        if (!attacking && shots <= strength 
            && System.currentTimeMillis() - lastShotTime > attackDelay * 10 + 200 && phase != 3) {
            // The bullet starts at posX - 1 when facing -1, and otherwise mid-body at posX + width
            // / 2; for example, posX 100 and width 32 facing 1 gives 116. Its y is 10 px below
            // mid-body.
            if (spawnBullet(posX + (lastDir == -1 ? -1 : width >> 1),
            posY - (height >> 1) + 10, (short)(1 + weaponLevel), (short)1, lastDir)) {
                // The attack pose depends on the posture. Ground actions get 12 or 13 and stop
                // walking through setState(0), actions 10 to 12 get 25 or 26, and airborne actions
                // get 14 or 15.
                if ( action == 0 || action == 1 || action == 2 ) {
                    setState((byte)0);
                    if (lastDir == 1) {
                        setAnimation(this, (byte)12, true, (byte)-1);
                    } else {
                        setAnimation(this, (byte)13, true, (byte)-1);
                    }
                } else if ( action == 10 || action == 11 || action == 12 ) {
                    setState((byte)10);
                    if (lastDir == 1) {
                        setAnimation(this, (byte)25, true, (byte)-1);
                    } else {
                        setAnimation(this, (byte)26, true, (byte)-1);
                    }
                } else if (action == 3 || action == 5 || action == 7 || action == 18 || action == 19) {
                    if (lastDir == 1) {
                        setAnimation(this, (byte)14, true, (byte)-1);
                    } else {
                        setAnimation(this, (byte)15, true, (byte)-1);
                    }
                }
                // Other actions keep their pose.
                attacking = true;
                animationEnded = false;
                // Only a bullet that actually spawned updates the timer, so a full pool does not
                // delay the next shot.
                lastShotTime = System.currentTimeMillis();
                Resources.playSound( 20 );
            }
        }
        } catch ( Exception e ) {}
    }
}
