/*
 * Keeps the player's fighter in the arena: three attributes plus money in baseStats, three
 * equipment cards, seven gem cards, level and experience, and the battle flow against
 * GameLevel.enemy. tick runs a turn-based state machine held in the static state field, and each
 * step is timed by timer, which tick raises once per call. Every battle value written on one side
 * is read back through the other side's General, so both fighters must take part in each tick.
 * paintStatus both draws the status screen and handles its keys, using one cursor over attributes,
 * equipment and gems. save and restore share a 38-byte record, and restore ends with recalcStats
 * so that stats and hp are derived from the loaded base values.
 */
package game;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ArenaFighter extends General {
    /**
     * Indices 0 to 2 are the three attributes and index 3 is money. recalcStats copies them into
     * stats, adding equipment levels to the first three only.
     */
    public short[] baseStats;
    /**
     * Slot i raises stats[i] by its level. The same index picks the upgrade messages, and the
     * cursor reaches the slot as cursorIndex i + 3.
     */
    public Card[] equipSlots;
    /**
     * Seven gem cards, reached by cursorIndex 6 to 12. A null entry is an empty slot, and
     * removeSlot turns a gem's level into money.
     */
    public Card[] gemSlots;
    /**
     * Raised once per level gained in gainExp. Spent one at a time on attributes 0 to 2 in
     * paintStatus.
     */
    public short freePoints;
    public static final int[] expTable = {100, 220, 360, 520, 700, 900};
    public int playerLevel;
    public int expProgress;
    /**
     * Set only by updateExpThreshold. gainExp compares expProgress against it.
     */
    public int expToNextLevel;
    /**
     * -1 means no valid entry. 0 to 2 are attributes, 3 to 5 equipment slots and 6 to 12 gem
     * slots, as isCursorValid checks.
     */
    public int cursorIndex; //当前选择项
    /**
     * Both arrays are indexed by equipment slot 0 to 2, as used in canUpgrade.
     */
    public static final String[] upgradeCostMessages = {"升级武器将消耗金钱", "升级铠甲将消耗金钱", "升级斗篷将消耗金钱"};
    public static final String[] upgradeFailMessages = {"武力或金钱不够，无法升级武器", "体力或金钱不够，无法升级铠甲", "智力或金钱不够，无法升级斗篷"};
    public static final String[] actionNames = {"装备", "收藏", "丢弃", "取消"};
    /**
     * Indexed by levelCap - 1 when the banner with overlayMode 3 is shown.
     */
    public static final String[] skillNames = {"掌握恢复", "掌握隐没", "掌握绝命", "掌握霸气", "掌握武魂"};
    public String message;
    public int menuIndex = 0;
    /**
     * 0 means no overlay. 1 and 2 show the action menu with different available entries. 3 shows
     * the skill banner until frameCounter passes 16.
     */
    public int overlayMode = 0;
    /**
     * Raised on every paintStatus call. It drives the one-in-four blink of the cursor entry and
     * times the skill banner.
     */
    public int frameCounter = 0;
    public int turnCount = 0;
    public boolean isAttacker;
    public int attackPower;
    /**
     * The squad evaluation of whichever side attacks. It is passed to calcDamage as ms1, and
     * startResolve sets it to 0.
     */
    public int attackRoll;
    /**
     * Computed in setAttacker or setDefender. It is subtracted from the defender's hp in state 8
     * or 9.
     */
    public int damageAmount;
    public int lastInput;
    /**
     * tick raises it after its switch. States that set it to -1 therefore see 0 on the next tick.
     */
    public int timer;
    public MainCanvas host;
    /**
     * Static, so the battle state is shared by every instance and read by render.
     */
    public static int state = 0;
    /**
     * Only read here. It gates the hit-frame changes in the animation states and the black flash
     * in render.
     */
    public static boolean animating;

    public ArenaFighter(int i, SpriteSheet spritesheet, MainCanvas maincanvas) {
        super(i, spritesheet, maincanvas.scene);
        host = maincanvas;
        // 90112 and 114688 are 88 and 112 shifted left by 10, the same shift used for the box
        // offsets in update.
        posX = 90112;
        posY = 114688;
        active = true;
        equipSlots = new Card[3];
        gemSlots = new Card[7];
        baseStats = new short[4];
        // itemCount bounds the roster loops in tick and the selection methods.
        itemCount = 7;
        expProgress = 0;
        playerLevel = 1;
    }

    public boolean load(byte[] data) {
        // Returns true whatever the base load does with the data.
        super.load(data);
        return true;
    }

    public void update() {
        super.update();
        // Clamping happens only while the stage is in state 0, the free-movement mode that
        // handleInput also requires.
        if (stage.state == 0) {
            // Offsets boxRight, boxLeft and boxTop are shifted by 10 into the same units as
            // posX/posY before clamping to the camera bounds.
            if (posX + (boxRight << 10) > GameLevel.maxCameraX) {
                posX = GameLevel.maxCameraX - (boxRight << 10);
            }
            if (posX + (boxLeft << 10) < GameLevel.minCameraX) {
                posX = GameLevel.minCameraX - (boxLeft << 10);
            }
            // The bottom edge is checked against posY itself, with no box offset added.
            if (posY > GameLevel.maxCameraY) {
                posY = GameLevel.maxCameraY;
            }
            if (posY + (boxTop << 10) < GameLevel.minCameraY) {
                posY = GameLevel.minCameraY - (boxTop << 10);
            }
        }
    }

    public void postUpdate() {
        // Speeds are cleared every frame, so movement lasts only while handleInput keeps setting
        // them from a held key.
        speedX = 0;
        speedY = 0;
        handleInput();
        afterReset();
    }

    public void tick() {
        // general is the opponent. Most states change both sides, this one and general, in the
        // same tick.
        General general = GameLevel.enemy;
        update();
        updateUnits();
        int i = 0;
        switch (state) {
            case 1: // 选择待命角色
                // In state 1, key 1 and key 2 move selectedIndex with wrap-around, 4 selects, 8
                // deselects, 512 toggles the formation, and 16 confirms.
                i = host.popKey();
                if (i == 1) {
                    if (--selectedIndex < 0) {
                        selectedIndex = itemCount - 1;
                    }
                } else if (i == 2) {
                    if (++selectedIndex >= itemCount) {
                        selectedIndex = 0;
                    }
                } else if (i == 4) {
                    selectSlot(selectedIndex);
                } else if (i == 8) {
                    deselectSlot(selectedIndex);
                } else if (i == 512) {
                    // Leaving formation 1 calls deselectAllExcept. If an attribute-3 unit is
                    // selected, it becomes the only selected unit.
                    if (formation == 1) {
                        formation = 0;
                        deselectAllExcept();
                    } else {
                        formation = 1;
                    }
                } else if (i == 16 && countActive() > 0) {
                    compactRoster();
                    arrangeFormation(false);
                    general.deployFormation();
                    general.arrangeFormation(true);
                    setFrame(0x80000006);
                    general.setFrame(6);
                    timer = 0;
                    state = 2;
                }
                break;

            case 2: // 确认出战，等对方确认并站位
                // Both sides' frames are reset on every tick while waiting. The move to state 3
                // needs both squads to report ready.
                if (allSquadReady() && GameLevel.enemy.allSquadReady()) {
                    timer = 0;
                    state = 3;
                }
                setFrame(0x80000000);
                general.setFrame(0);
                break;

            case 3: // 策略战相关计时
                // State 3 acts only at timer 0, 2, 4 and 7: reset squads, decide roles, move the
                // attacker's squad back, then lay it out and choose the animation state.
                if (timer == 0) {
                    resetSquad(true);
                    general.resetSquad(false);
                } else if (timer == 2) {
                    // Two formation-1 sides resolve without damage. One formation-1 side defends.
                    // Otherwise the higher detectFormation value attacks, and a tie goes to the
                    // player, so 5 against 5 calls setAttacker.
                    int ms = detectFormation();
                    int enemyms = general.detectFormation();
                    if (formation == 1 && general.formation == 1) {
                        startResolve();
                    } else if (formation == 1) {
                        setDefender();
                    } else if (general.formation == 1) {
                        setAttacker();
                    } else if (ms >= enemyms) {
                        setAttacker();
                    } else {
                        setDefender();
                    }
                } else if (timer == 4) {
                    if (isAttacker) {
                        moveSquadToBack(true);
                        setFrame(0x80000006);
                    } else {
                        general.moveSquadToBack(false);
                        general.setFrame(6);
                    }
                    positionEffects();
                } else if (timer == 7) {
                    int k;
                    if (isAttacker) {
                        layoutSquad(true);
                        setFrame(0x80000000);
                        k = formationIndex;
                    } else {
                        general.layoutSquad(false);
                        general.setFrame(0);
                        k = general.formationIndex;
                    }
                    // formationIndex below 28 plays the normal attack in state 5. Otherwise it
                    // maps onto states 10 to 17, for example 30 - 28 + 10 gives state 12.
                    timer = -1;
                    if (k < 28) {
                        state = 5;
                    } else {
                        state = k - 28 + 10;
                    }
                }
                break;

            case 5: // 普通攻击动画，或不同技能的动画
            case 10: // 用于技能
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
                // The animation states end once both squads are empty. The attacker's side then
                // applies its skill, and state 8 (player attacked) or state 9 (enemy attacked)
                // applies damage.
                if (isSquadEmpty() && general.isSquadEmpty()) {
                    timer = -1;
                    if (isAttacker) {
                        state = 8;
                        applySkillToSelf();
                    } else {
                        state = 9;
                        general.applySkillToSelf();
                    }
                } else {
                    // Both branches set the same hit frame, so the defender's frame changes on
                    // every even timer value while animating is set.
                    if (timer % 4 == 0 && animating) {
                        if (isAttacker) {
                            general.setFrame(7);
                        } else {
                            setFrame(0x80000007);
                        }
                    } else if (timer % 2 == 0 && animating) {
                        if (isAttacker) {
                            general.setFrame(7);
                        } else {
                            setFrame(0x80000007);
                        }
                    }
                }
                break;

            case 6:
                // At timer 0 frames are reset. The turn cleanup runs once on the next tick and
                // then leaves for state 1.
                if (timer == 0) {
                    setFrame(0x80000000);
                    general.setFrame(0);
                } else {
                    fillRoster(false);
                    general.fillRoster(true);
                    pendingFire--;
                    general.pendingFire--;
                    retreated = false;
                    general.retreated = false;
                    turnCount++;

                    // The enemy's main unit counts its level down each turn and is removed when it
                    // reaches 0. Its reserve unit is always removed.
                    if (general.mainUnit != null) {
                        if (--general.mainUnit.level == 0) {
                            general.mainUnit.deactivate();
                            general.mainUnit = null;
                        }
                    }

                    if (general.reserveUnit != null) {
                        general.reserveUnit.deactivate();
                        general.reserveUnit = null;
                    }

                    // When the player's main unit reaches level 0 it calls startReturn instead of
                    // being deactivated, and the reference is kept here.
                    if (mainUnit != null) {
                        if (--mainUnit.level == 0) {
                            mainUnit.startReturn();
                        }
                    }

                    if (reserveUnit != null) {
                        reserveUnit.deactivate();
                        reserveUnit = null;
                    }
                    extraFlag = false;
                    general.extraFlag = false;
                    // Each turn starts again in formation 0 at the roster selection of state 1.
                    formation = 0;
                    state = 1;
                }
                break;

            case 7:
                // Entered from startResolve with timer 0. After three ticks both sides release
                // their units and the turn ends through state 6.
                if (timer == 3) {
                    releaseUnits();
                    general.releaseUnits();
                    timer = -1;
                    state = 6;
                }
                break;

            case 8:
                if (timer == 0) {
                    // Damage is applied once, at timer 0. On a win the state stays 8, so timer
                    // runs on until it passes 16.
                    general.hp -= damageAmount;
                    if (general.hp <= 0) {
                        general.hp = 0;
                        // Experience is the integer average of the enemy's three attributes, so
                        // 10, 12 and 8 give 30 / 3 = 10.
                        int j = 0;
                        for (int l = 0; l < 3; l++) {
                            j += general.stats[l];
                        }
                        j /= 3;
                        if (gainExp(j) > 0) {
                            message = "升级了，获得一个加点！";
                        } else {
                            message = "胜利，获得经验" + String.valueOf(j);
                        }
                        MainCanvas.playSound(1, 200);
                    } else {
                        timer = -1;
                        state = 6;
                        // An enemy reserve unit of type 0 survives the hit. It plays from (32,96),
                        // and state 18 waits for it to finish and then refills the enemy's hp.
                        if (general.reserveUnit != null) {
                            switch (general.reserveUnit.skill) {
                            case 0:
                                general.reserveUnit.setFrame(0x80000012);
                                general.reserveUnit.setPosition(32, 96);
                                general.reserveUnit.loop = false;
                                general.reserveUnit.timer = 0;
                                general.reserveUnit.phase = 19;
                                state = 18;
                                break;
                            default:
                                break;
                            }
                        }
                    }
                } else if (timer > 16) {
                    // About 17 ticks after the win the keys are cleared before the stage is told
                    // the result, so no press carries over.
                    host.keyState = 0;
                    host.clearKeys();
                    stage.handleBattleAction(0); //胜利
                }
                break;

            case 9:
                if (timer == 0) {
                    // Mirrors state 8 for damage taken. A defeat costs an attribute or the
                    // experience and drops the reserve unit before the result is reported.
                    hp -= damageAmount;
                    if (hp <= 0) {
                        hp = 0;
                        setFrame(0x80000008);
                        int j = loseRandomStat(); //得减少一点随机属性
                        if (j >= 0) {
                            message = "失败，丢失一点" + General.attributeNames[j];
                        } else {
                            message = "失败，丢失全部经验值";
                        }
                        if (reserveUnit != null) {
                            reserveUnit.deactivate();
                            reserveUnit = null;
                        }
                        MainCanvas.playSound(2, 200);
                    } else {
                        timer = -1;
                        state = 6;
                        // Reserve skill 0 plays an effect and refills hp through state 18. Skill 1
                        // ends the battle through state 19 with battle action 2 once its effect
                        // stops.
                        if (reserveUnit != null) {
                            switch (reserveUnit.skill) {
                            case 0:
                                reserveUnit.setFrame(18);
                                reserveUnit.setPosition(140, 96);
                                reserveUnit.loop = false;
                                reserveUnit.timer = 0;
                                reserveUnit.phase = 19;
                                state = 18;
                                break;

                            case 1:
                                reserveUnit.setFrame(16);
                                reserveUnit.setPosition(140, 96);
                                reserveUnit.loop = false;
                                reserveUnit.timer = 0;
                                reserveUnit.phase = 18;
                                state = 19;
                                break;

                            default:
                                break;
                            }
                        }
                    }
                } else if (timer > 16) {
                    host.keyState = 0;
                    host.clearKeys();
                    stage.handleBattleAction(1); //失败
                }
                break;

            case 18:
                // It waits on the defender's reserve unit: the enemy's when the player attacked,
                // otherwise the player's. When it stops, that side's hp is set back to stats[1].
                boolean flag = false;
                if (isAttacker) {
                    if (!general.reserveUnit.active) {
                        general.hp = general.stats[1];
                        general.reserveUnit = null;
                        flag = true;
                    }
                } else if (!reserveUnit.active) {
                    hp = stats[1];
                    reserveUnit = null;
                    flag = true;
                }
                if (flag) {
                    timer = -1;
                    state = 6;
                }
                break;

            case 19:
                // Only reached from state 9, so the player's reserveUnit is set on entry.
                if (!reserveUnit.active) {
                    reserveUnit = null;
                    host.keyState = 0;
                    host.clearKeys();
                    stage.handleBattleAction(2);
                }
                break;

            default:
                break;
        }
        // Every state's timer checks depend on this single increment per tick.
        timer++;
    }

    public final void paint(Graphics g, int i, int j) {
        super.paint(g, i, j);
    }

    public final void render(Graphics g) {

        // During the normal attack the screen is blacked out when timer % 4 is 2 or 3, so it
        // flashes every other pair of ticks.
        if (state == 5 && animating && timer > 1 && timer % 4 > 1) {
            g.setColor(0);
            g.fillRect(0, 0, 176, 208);
        }

        paint(g, 0, 0);
        drawStatusBar(g, 173, 16);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
        // The formation's command name is drawn in white, and the second colour is 0xff0000 in
        // formation 0 and 0xff otherwise.
        stage.drawOutlinedText(g, commandNames[formation],
            0xffffff, formation == 0 ? 0xff0000 : 0xff, 161, 170, Graphics.RIGHT | Graphics.BOTTOM);
    }

    public void recalcStats() {
        // For example, baseStats[0] = 8 with a level-2 weapon gives stats[0] = 10. Money at index
        // 3 is copied unchanged.
        for (int i = 0; i < baseStats.length; i++) {
            stats[i] = baseStats[i];
            if (i < equipSlots.length && equipSlots[i] != null) {
                stats[i] += equipSlots[i].level;
            }
        }
        // hp is refilled to stats[1] on every recalculation.
        hp = stats[1];
    }

    public void updateExpThreshold() {
        // Level 1 gives 10 + 1 / 16 = 10, and level 8 gives 10 + 64 / 16 = 14.
        expToNextLevel = 10 + (playerLevel * playerLevel) / 16;
    }

    public int gainExp(int i) {
        int j = 0;
        expProgress += i;
        // The comparison is strict, so progress equal to the threshold does not level up. At level
        // 1 with threshold 10, gaining 25 gives level 2 with 15, then level 3 with 5, and returns
        // 2.
        while (expProgress > expToNextLevel) {
            playerLevel++;
            expProgress = expProgress - expToNextLevel;
            updateExpThreshold();
            j++;
            freePoints++;
        }
        return j;
    }

    //随机减少一个属性
    public int loseRandomStat() {
        //等级也会退化
        expProgress = 0;
        // Only attributes above 6 can be lost, so 6 is their floor. Experience is cleared even
        // when no attribute qualifies and -1 is returned.
        int count = 0;
        int[] buf = {0, 0, 0};
        for (int i = 0; i < 3; i++) {
            if (baseStats[i] > 6) {
                buf[count++] = i;
            }
        }
        // A level is lost only together with an attribute, and the level never drops below 1.
        // freePoints stay as they are.
        if (count > 0) {
            int j = GameMIDlet.randomBelow(count);
            baseStats[buf[j]]--;
            playerLevel--;
            if (playerLevel < 1) {
                playerLevel = 1;
            }
            return buf[j];
        }
        return -1;
    }

    public void removeSlot(int i) {
        if (gemSlots[i] != null) {
            // The gem's level is added to money before the card is deactivated and its slot
            // emptied.
            baseStats[3] += gemSlots[i].level;
            gemSlots[i].deactivate();
            gemSlots[i] = null;
        }
    }

    public void clearSlots() {
        for (int i = 0; i < gemSlots.length; i++) {
            removeSlot(i);
        }
        // After all gems are turned into money, the total is capped at 1000, and recalcStats
        // updates stats[3] to match.
        if (baseStats[3] > 1000) {
            baseStats[3] = 1000;
        }
        recalcStats();
    }

    public boolean canUpgrade(int i) {
        int j;
        // The level cap is 1 below 20 points in the matching base attribute, and a tenth of it
        // from 20 up. For example, 35 allows level 3.
        if (baseStats[i] < 20) {
            j = 1;
        } else {
            j = baseStats[i] / 10;
        }
        // Upgrading to level n costs n * 10, and money must be strictly greater. A level-2 weapon
        // costs 30 and needs 31.
        int cost = (equipSlots[i].level + 1) * 10;
        if (equipSlots[i].level < j && stats[3] > cost) {
            message = upgradeCostMessages[i] + String.valueOf(cost);
            return true;
        } else {
            message = upgradeFailMessages[i];
            return false;
        }
    }

    public void upgradeEquip(int i) {
        // The level is raised first, so the deduction equals the cost canUpgrade checked. No check
        // is made here, so canUpgrade must have returned true.
        equipSlots[i].level++;
        baseStats[3] -= equipSlots[i].level * 10;
        recalcStats();
    }

    public void setEquipHighlight(boolean b) {
        for (int i = 0; i < equipSlots.length; i++) {
            if (equipSlots[i] != null) {
                // Passing true shows the cards and false hides them.
                equipSlots[i].hidden = !b;
            }
        }
    }

    public void setGemHighlight(boolean b) {
        for (int i = 0; i < gemSlots.length; i++) {
            if (gemSlots[i] != null) {
                gemSlots[i].hidden = !b;
            }
        }
    }

    public final void paintStatus(Graphics g) {
        // Drawing and key handling share this call, so the status screen reacts to keys only while
        // it is painted.
        frameCounter++;
        GameLevel.drawPanel(g, 0, 0, 176, 208);
        g.setColor(173, 69, 0);
        g.drawLine(0, 58, 93, 58);
        g.drawLine(0, 60, 93, 60);
        g.drawLine(0, 82, 93, 82);
        g.drawLine(0, 84, 93, 84);
        g.drawLine(0, 140, 176, 140);
        g.drawLine(0, 142, 176, 142);
        g.drawLine(0, 170, 176, 170);
        g.drawLine(0, 172, 176, 172);
        g.drawLine(92, 1, 92, 141);
        g.drawLine(94, 1, 94, 141);
        g.setColor(255, 186, 33);
        g.drawLine(0, 59, 93, 59);
        g.drawLine(0, 83, 93, 83);
        g.drawLine(0, 141, 176, 141);
        g.drawLine(0, 171, 176, 171);
        g.drawLine(93, 1, 93, 141);
        GameLevel.frameSprites.draw(g, 91, 0, 22, 0, 0);
        GameLevel.frameSprites.draw(g, 91, 143, 0x40000016, 0, 0);
        GameLevel.frameSprites.draw(g, 0, 57, 21, 0, 0);
        GameLevel.frameSprites.draw(g, 95, 57, 0x80000015, 0, 0);
        GameLevel.frameSprites.draw(g, 0, 81, 21, 0, 0);
        GameLevel.frameSprites.draw(g, 95, 81, 0x80000015, 0, 0);
        GameLevel.frameSprites.draw(g, 0, 139, 21, 0, 0);
        GameLevel.frameSprites.draw(g, 176, 139, 0x80000015, 0, 0);
        GameLevel.frameSprites.draw(g, 0, 169, 21, 0, 0);
        GameLevel.frameSprites.draw(g, 176, 169, 0x80000015, 0, 0);
        g.setColor(0xffffff);
        g.drawString("返回", 166, 204, Graphics.RIGHT | Graphics.BOTTOM);
        advanceFrame();
        paint(g, 0, 0);
        g.setColor(0, 255, 0);
        int i = 10;
        int j = 7;
        GameLevel.frameSprites.draw(g, i + 2, j + 2, 4, 0, 0);
        GameLevel.frameSprites.draw(g, i, j + 18, 6, 0, 0);
        GameLevel.frameSprites.draw(g, i, j + 34, 5, 0, 0);
        int k;
        // Attribute rows are 16 pixels apart. The selected one is yellow on three of every four
        // frames.
        for (k = 0; k < 3; k++) {
            short value = stats[k];
            if (k == cursorIndex && frameCounter % 4 != 0) {
                g.setColor(255, 255, 0);
            } else {
                g.setColor(0, 255, 0);
            }
            g.drawString(General.attributeNames[k], i + 16, j, Graphics.LEFT | Graphics.TOP);
            stage.drawNumber(g, value, i + 75, j, Graphics.RIGHT | Graphics.TOP);
            j += 16;
        }

        j += 9;
        g.setColor(0, 255, 0);
        // The loop leaves k at 3, so attributeNames[3] labels the freePoints count drawn next to
        // it, which is red while points remain.
        g.drawString(General.attributeNames[k], i + 16, j, Graphics.LEFT | Graphics.TOP);
        if (freePoints > 0) {
            g.setColor(255, 0, 0);
        } else {
            g.setColor(0, 255, 0);
        }
        stage.drawNumber(g, freePoints, i + 75, j, Graphics.RIGHT | Graphics.TOP);
        g.setColor(0, 255, 0);
        j += 24;
        g.drawString("经验/升级点", i, j, Graphics.LEFT | Graphics.TOP);
        j += 16;
        stage.drawNumber(g, expProgress, i + 30, j, Graphics.RIGHT | Graphics.TOP);
        GameLevel.frameSprites.draw(g, i + 32, j, 36, 0, 0);
        stage.drawNumber(g, expToNextLevel, i + 38, j, Graphics.LEFT | Graphics.TOP);
        j += 16;
        g.drawString("金钱", i, j, Graphics.LEFT | Graphics.TOP);
        stage.drawNumber(g, stats[3], i + 75, j, Graphics.RIGHT | Graphics.TOP);
        int l = 102;
        int i1 = 60;
        // Equipment rows start at y 60 and are 22 pixels apart. The selected slot also draws its
        // details at (16, 180).
        for (int j1 = 0; j1 < equipSlots.length; j1++) {
            if (equipSlots[j1] != null) {
                if (cursorIndex - 3 == j1 && frameCounter % 4 != 0) {
                    g.setColor(255, 255, 0);
                } else {
                    g.setColor(0, 255, 0);
                }
                equipSlots[j1].paintCategory(g, l + 8, i1 + 6);
                equipSlots[j1].setPosition(l + 52, i1 + 17);
                equipSlots[j1].paintAt(g);
                if (cursorIndex - 3 == j1) {
                    g.setColor(0, 255, 0);
                    equipSlots[j1].paintDetails(g, 16, 180);
                }
            }
            i1 += 22;
        }

        int k1 = 146;
        // Gems are 22 pixels apart from x 7. The selected one gets a frame and its details share
        // the spot used for equipment details.
        for (int l1 = 0; l1 < gemSlots.length; l1++) {
            int i2 = 7 + l1 * 22;
            if (gemSlots[l1] != null) {
                gemSlots[l1].setPosition(i2 + 11, k1 + 20);
                gemSlots[l1].paintAt(g);
                if (cursorIndex - 6 == l1) {
                    g.setColor(255, 200, 0);
                    g.drawRect(i2, k1 - 2, 23, 23);
                    gemSlots[l1].paintDetails(g, 16, 180);
                }
            }
        }
        // frameCounter is reset when a skill is gained, so the banner stays for 17 frames after
        // that.
        if (overlayMode == 3) {
            if (frameCounter > 16) {
                overlayMode = 0;
            }
            stage.drawBox(g, 32, 90);
            g.setColor(0xffffff);
            g.drawString(skillNames[levelCap - 1], 88, 106, Graphics.TOP | Graphics.HCENTER);
        }

        if (overlayMode == 1 || overlayMode == 2) {
            int j2 = 154;
            int k2 = 200;
            // Available actions are stacked upward from y 200, 16 pixels each. Keys 8 and 4 move
            // the menu while it is open.
            for (int l2 = 3; l2 >= 0; l2--) {
                if (isActionAvailable(l2)) {
                    if (l2 == menuIndex) {
                        g.setColor(255, 200, 0);
                    } else {
                        g.setColor(0xffffff);
                    }
                    g.drawString(actionNames[l2], j2, k2, Graphics.HCENTER | Graphics.BOTTOM);
                    k2 -= 16;
                }
            }

            i1 = stage.canvas.popKey();
            if (i1 == 8) {
                nextMenuItem();
            } else if (i1 == 4) {
                prevMenuItem();
            }
        } else {
            i1 = stage.canvas.popKey();
            if (i1 == 8) {
                moveCursorNext();
            } else if (i1 == 4) {
                moveCursorPrev();
            } else if (i1 == 16) {
                // Points go only to the three attributes, never to money.
                if (cursorIndex >= 0 && cursorIndex < 3 && freePoints > 0) {
                    baseStats[cursorIndex]++;

                    // Skills unlock as attribute 2 reaches 10, 20, 40, 60 and 100. The else-if
                    // chain raises levelCap by at most one step per press.
                    if (baseStats[2] >= 10 && levelCap < 1) {
                        levelCap = 1;
                        frameCounter = 0;
                        overlayMode = 3;
                    } else if (baseStats[2] >= 20 && levelCap < 2) {
                        levelCap = 2;
                        frameCounter = 0;
                        overlayMode = 3;
                    } else if (baseStats[2] >= 40 && levelCap < 3) {
                        levelCap = 3;
                        frameCounter = 0;
                        overlayMode = 3;
                    } else if (baseStats[2] >= 60 && levelCap < 4) {
                        levelCap = 4;
                        frameCounter = 0;
                        overlayMode = 3;
                    } else if (baseStats[2] >= 100 && levelCap < 5) {
                        levelCap = 5;
                        frameCounter = 0;
                        overlayMode = 3;
                    }

                    recalcStats();
                    freePoints--;
                    // With no points left, entries 0 to 2 stop being valid, so the cursor moves on
                    // to equipment or gems.
                    if (freePoints == 0) {
                        moveCursorNext();
                    }
                }
            } else if (i1 == 0x40000000) {
                // Key 0x40000000 leaves the screen: the cards are hidden again, the stage goes
                // back to state 0, and the position is restored.
                setEquipHighlight(false);
                setGemHighlight(false);
                // Clears only bit 30 of keyState so the return key is not seen again.
                stage.canvas.keyState &= ~0x40000000;
                stage.canvas.clearKeys();
                stage.state = 0;
                restorePosition();
            }
        }
    }


    public void paintSlots(Graphics g) {
        // draw slot area background
        g.setColor(0, 0, 220);
        g.fillRect(0, 144, 176, 32);

        // draw slot area borders
        g.setColor(173, 69, 0);
        g.drawRect(0, 144, 175, 31);
        g.drawRect(2, 146, 171, 27);
        g.setColor(255, 186, 33);
        g.drawRect(1, 145, 173, 29);

        // draw gem cards
        for (int i = 0; i < gemSlots.length; i++) {
            int j = 10 + i * 22;
            int l = 148;
            if (gemSlots[i] != null) {
                gemSlots[i].setPosition(j + 11, l + 22);
                gemSlots[i].paintAt(g);
                if (cursorIndex == i) {
                    g.setColor(0xffffff);
                    g.drawRoundRect(j, l, 22, 23, 8, 8);
                }
            }
        }
    }

    /**
     * Counts only when kindBonus reports 20. It then sums the levels of equipment whose attribute
     * matches cards[0], which must exist.
     */
    public int bonus(Card[] cards) {
        int j = 0;
        if (Card.kindBonus(cards) == 20) {
            // For example, if the weapon matches cards[0]'s attribute and has level 3, the result
            // is 3.
            for (int i = 0; i < 3; i++) {
                if (equipSlots[i] != null && cards[0].attribute == equipSlots[i].attribute) {
                    j += equipSlots[i].level;
                }
            }
            return j;
        } else {
            return j;
        }
    }

    public void deselectAllExcept() {
        int i;
        // It finds the first selected unit with attribute 3. If there is one, every other unit is
        // deselected. If not, nothing changes.
        for (i = 0; i < itemCount; i++) {
            if (unit[i].attribute == 3 && unit[i].phase == 1) {
                break;
            }
        }
        if (i < itemCount) {
            for (int j = 0; j < i; j++) {
                deselectSlot(j);
            }
            for (int k = i + 1; k < itemCount; k++) {
                deselectSlot(k);
            }
            return;
        }
    }

    public void selectSlot(int i) {
        // In formation 0, an attribute-3 unit cannot be selected with other units: choosing one
        // clears all the others, and choosing any other unit clears the attribute-3 ones.
        if (unit[i].phase == 1 || !canDeploy()) {
            return;
        }
        if (formation == 0) {
            if (unit[i].attribute == 3) {
                for (int j = 0; j < itemCount; j++) {
                    deselectSlot(j);
                }
            } else {
                for (int k = 0; k < itemCount; k++) {
                    if (unit[k].attribute == 3) {
                        deselectSlot(k);
                    }
                }
            }
        }
        // The flag and position use selectedIndex and i respectively. tick passes selectedIndex,
        // so both refer to the same slot. A selected unit sits 8 pixels above the y 170 of a
        // deselected one.
        unit[selectedIndex].phase = 1;
        unit[selectedIndex].setPosition(24 + 18 * i, 162);
    }

    public void deselectSlot(int i) {
        // Only a selected unit is moved, so repeated calls are harmless.
        if (unit[i].phase == 1) {
            unit[i].phase = 0;
            unit[i].setPosition(24 + 18 * i, 170);
        }
    }

    public int calcDamage(int ms1, int s, int ms2, boolean flag) {
        if (ms1 == 0) {
            return 0; // 没有壮丁出场
        }
        // The multiplication binds before the shift. For example, ms1 20, s 30 and ms2 10 give 600
        // * 600 / 400 + 2 = 902. ms2 must not be 0 for the division to work.
        int ms = ms1 * s;
        int i = ms * ms / (ms1 * ms2 << 1) + ms1 / 10;
        if (flag) {
            i /= 3;
        }
        // The division rounds to the nearest hundred, so 902 gives 9 and a third of it, 300, gives
        // 3. A result below 1 is raised to 1.
        i = (i + 50) / 100;
        if (i < 1) {
            i = 1;
        }
        return i;
    }

    public void positionEffects() {
        // Enemy effects sit at the top and the player's at the bottom, at the same x.
        if (GameLevel.enemy.reserveUnit != null) {
            GameLevel.enemy.reserveUnit.setPosition(125, 24);
        }
        if (GameLevel.enemy.mainUnit != null) {
            GameLevel.enemy.mainUnit.setPosition(125, 24);
        }
        if (reserveUnit != null) {
            reserveUnit.setPosition(125, 194);
        }
        if (mainUnit != null) {
            mainUnit.setPosition(125, 194);
        }
    }

    public void startResolve() {
        // Both sides pick up their units and no damage is rolled. State 7 then waits three ticks
        // before releasing them.
        pickUpUnits();
        GameLevel.enemy.pickUpUnits();
        attackRoll = 0;
        timer = 0;
        state = 7;
    }

    public void setAttacker() {
        // The player's squad is evaluated and its attribute 0 is used against the enemy's. Only
        // the enemy picks up its units here.
        attackRoll = evaluateSquad();
        isAttacker = true;
        GameLevel.enemy.pickUpUnits();
        attackPower = countUnits();
        damageAmount = calcDamage(attackRoll, stats[0], GameLevel.enemy.stats[0], GameLevel.enemy.formation == 1);
        // An attacker with pendingFire 1 deals double damage. Defending in formation 1 cuts damage
        // to a third before rounding.
        if (pendingFire == 1) {
            damageAmount *= 2;
        }
    }

    public void setDefender() {
        // The same calculation as setAttacker with the sides swapped. The enemy's pendingFire
        // decides the doubling.
        attackRoll = GameLevel.enemy.evaluateSquad();
        isAttacker = false;
        pickUpUnits();
        attackPower = GameLevel.enemy.countUnits();
        damageAmount = calcDamage(attackRoll, GameLevel.enemy.stats[0], stats[0], formation == 1);
        if (GameLevel.enemy.pendingFire == 1) {
            damageAmount *= 2;
        }
    }

    public boolean isActionAvailable(int i) {
        switch (i) {
            // Entry 0 needs overlay 2 and a gem under the cursor whose kind is not 14. cursorIndex
            // must therefore be 6 to 12 and that gem present.
            case 0:
                if (overlayMode == 2 && gemSlots[cursorIndex - 6].kind != 14) {
                    return true;
                }
                break;

            case 1:
                if (overlayMode == 1) {
                    if (firstFreeSlot() >= 0) {
                        return true;
                    }
                }
                break;

            // Entries 2 and 3 are always available, which lets nextMenuItem and prevMenuItem
            // always stop.
            case 2:
            case 3:
                return true;
        }
        return false;
    }

    public void nextMenuItem() {
        // It skips unavailable entries with wrap-around. From 3 with only 2 and 3 available, it
        // goes 0, 1, 2.
        do {
            menuIndex++;
            if (menuIndex > 3) {
                menuIndex = 0;
            }
        } while (!isActionAvailable(menuIndex));
    }

    public void prevMenuItem() {
        do {
            menuIndex--;
            if (menuIndex < 0) {
                menuIndex = 3;
            }
        } while (!isActionAvailable(menuIndex));
    }

    public boolean isCursorValid() {
        // Each range checks what it needs: remaining points for attributes, or a card in the
        // matching slot.
        if (cursorIndex >= 0 && cursorIndex < 3) {
            return freePoints > 0;
        }
        if (cursorIndex >= 3 && cursorIndex < 6) {
            return equipSlots[cursorIndex - 3] != null;
        }
        if (cursorIndex >= 6 && cursorIndex < 13) {
            return gemSlots[cursorIndex - 6] != null;
        } else {
            return false;
        }
    }

    /**
     * Wraps within 0..12. After thirteen steps without a valid entry the cursor becomes -1.
     */
    public void moveCursorNext() {
        int i = 0;
        do {
            i++;
            cursorIndex++;
            if (cursorIndex > 12) {
                cursorIndex = 0;
            }
        } while (!isCursorValid() && i <= 12);
        if (i > 12) {
            cursorIndex = -1;
        }
    }

    public void moveCursorPrev() {
        // It mirrors moveCursorNext downward, wrapping from 0 to 12, and sets -1 when nothing is
        // valid.
        int i = 0;
        do {
            i++;
            cursorIndex--;
            if (cursorIndex < 0) {
                cursorIndex = 12;
            }
        } while (!isCursorValid() && i <= 12);
        if (i > 12) {
            cursorIndex = -1;
        }
    }

    public int firstFreeSlot() {
        // Returns -1 when all seven slots hold gems.
        for (int i = 0; i < gemSlots.length; i++) {
            if (gemSlots[i] == null) {
                return i;
            }
        }
        return -1;
    }

    public boolean confirmSellAll() {
        // Returns true only when there are no gems. Otherwise it sets the confirmation prompt and
        // returns false.
        for (int i = 0; i < gemSlots.length; i++) {
            if (gemSlots[i] != null) {
                message = "卖掉所有宝石吗？";
                return false;
            }
        }
        return true;
    }

    public void handleInput() {
        // Input moves the fighter only in the stage's free-movement state, matching the clamp in
        // update.
        if (stage.state != 0) {
            return;
        }
        int i = readKey();
        // A first press only switches the frame. speedX/speedY move by 6000 units (about 5.9
        // pixels) only while flags already holds that direction's frame value.
        if (2 == i) {
            if (flags == 3) {
                speedX = 6000;
            } else if (flags == 0x80000000) {
                setFrame(3);
            } else {
                setFrame(3);
            }
            // Each direction leaves its own value in lastInput: right 0, left 0x80000000, key 8 2
            // and key 4 1.
            lastInput = 0;
        } else if (1 == i) {
            if (flags == 0x80000003) {
                speedX = -6000;
            } else if (flags == 0) {
                setFrame(0x80000003);
            } else {
                setFrame(0x80000003);
            }
            lastInput = 0x80000000;
        } else if (8 == i) {
            if (flags == 4) {
                speedY = 6000;
            } else if (flags == 1) {
                setFrame(4);
            } else {
                setFrame(4);
            }
            lastInput = 2;
        } else if (4 == i) {
            if (flags == 5) {
                speedY = -6000;
            } else if (flags == 2) {
                setFrame(5);
            } else {
                setFrame(5);
            }
            lastInput = 1;
        } else if (16 == i) {
            // Key 16 changes neither speed nor frame.
            return;
        } else {
            // With no direction held, a moving frame is swapped for its matching still frame, for
            // example 4 becomes 1. Any other frame is left alone.
            if (flags == 0x80000003) {
                setFrame(0x80000000);
            } else if (flags == 3) {
                setFrame(0);
            } else if (flags == 4) {
                setFrame(1);
            } else if (flags == 5) {
                setFrame(2);
            }
        }
    }

    public void afterReset() {
    }

    public int readKey() {
        // lastKey takes priority over held keys. When several keys are held, the lowest bit
        // wins.
        if (host.lastKey != 0) {
            return host.lastKey;
        }
        if ((host.keyState & 1) != 0) {
            return 1;
        }
        if ((host.keyState & 2) != 0) {
            return 2;
        }
        if ((host.keyState & 4) != 0) {
            return 4;
        }
        if ((host.keyState & 8) != 0) {
            return 8;
        }
        if ((host.keyState & 0x10) != 0) {
            return 16;
        }
        return 0;
    }

    public void restore(byte[] data) {
        try {
            // It reads the record in save's order. Any exception, such as a too-short array, jumps
            // to the defaults below.
            int i = 0;
            // Attributes are read as signed bytes, so only values from -128 to 127 come back
            // unchanged.
            baseStats[0] = data[i++];
            baseStats[1] = data[i++];
            baseStats[2] = data[i++];
            baseStats[3] = (short) GameMIDlet.bytesToIntLE(data, i, 2);
            i += 2;
            equipSlots[0] = Card.createWithLevel(stage, 16, data[i++], 0);
            equipSlots[1] = Card.createWithLevel(stage, 17, data[i++], 1);
            equipSlots[2] = Card.createWithLevel(stage, 18, data[i++], 2);
            for (int j = 0; j < gemSlots.length; j++) {
                byte present = data[i++];
                byte gemLevel = data[i++];
                byte gemKind = data[i++];
                // Level and kind are read even for an empty slot, so each gem always takes three
                // bytes.
                if (present != 0) {
                    gemSlots[j] = Card.create(stage, gemLevel, gemKind);
                }
            }

            freePoints = (short) GameMIDlet.bytesToIntLE(data, i, 2);
            i += 2;
            playerLevel = (short) GameMIDlet.bytesToIntLE(data, i, 2);
            i += 2;
            expProgress = (short) GameMIDlet.bytesToIntLE(data, i, 2);
            i += 2;
            levelCap = data[i++];
        } catch (Exception ex) {
            baseStats[0] = 6;
            baseStats[1] = 6;
            baseStats[2] = 6;
            baseStats[3] = 0;
            if (equipSlots[0] != null) {
                equipSlots[0].deactivate();
            }
            equipSlots[0] = Card.createWithLevel(stage, 16, 1, 0);
            if (equipSlots[1] != null) {
                equipSlots[1].deactivate();
            }
            equipSlots[1] = Card.createWithLevel(stage, 17, 1, 1);
            if (equipSlots[2] != null) {
                equipSlots[2].deactivate();
            }
            equipSlots[2] = Card.createWithLevel(stage, 18, 1, 2);

            freePoints = 10;
            playerLevel = 1;
            expProgress = 0;
            levelCap = 0;
        }
        // Runs after both the normal and the fallback path, so stats, hp and expToNextLevel
        // always match whatever was loaded.
        recalcStats();
        updateExpThreshold();
    }

    public byte[] save() {
        // Writes 36 bytes and leaves the last two of the 38 as zero. Layout: three attribute
        // bytes, then money low and high byte (0–4), three equipment levels (5–7), seven gems of
        // three bytes each (8–28), then freePoints, playerLevel and expProgress as low/high pairs
        // (29–34), and levelCap (35). restore must read in exactly this order.
        byte[] data = new byte[38];
        // 初始属性：武力、体力、智力、金钱低位、金钱高位
        int i = 0;
        // Attributes keep only their low byte, and money keeps 16 bits, which the cap of 1000 in
        // clearSlots stays within.
        data[i++] = (byte) baseStats[0];
        data[i++] = (byte) baseStats[1];
        data[i++] = (byte) baseStats[2];
        data[i++] = (byte) baseStats[3];
        data[i++] = (byte) (baseStats[3] >> 8);
        // 武器铠甲斗篷等级
        data[i++] = (byte) equipSlots[0].level;
        data[i++] = (byte) equipSlots[1].level;
        data[i++] = (byte) equipSlots[2].level;

        for (int j = 0; j < gemSlots.length; j++) {
            // 依次写入 宝石标识 宝石等级 宝石类别
            byte present = 0;
            byte gemLevel = 0;
            byte gemKind = 0;
            // An empty slot writes three zero bytes, and restore skips it on the zero marker.
            if (gemSlots[j] != null) {
                present = 1;
                gemLevel = (byte) gemSlots[j].level;
                gemKind = (byte) gemSlots[j].attribute;
            }
            data[i++] = present;
            data[i++] = gemLevel;
            data[i++] = gemKind;
        }
        data[i++] = (byte) freePoints;
        data[i++] = (byte) (freePoints >> 8);
        data[i++] = (byte) playerLevel;
        data[i++] = (byte) (playerLevel >> 8);
        data[i++] = (byte) expProgress;
        data[i++] = (byte) (expProgress >> 8);
        data[i++] = (byte) levelCap;
        return data;
    }

}
