package game;

import javax.microedition.lcdui.Graphics;

// Base actor entity. Positions and speeds are fixed-point values with 10
// fractional bits; a fixed collision box and axis-aligned tile-map collision.
public class Sprite {
    public boolean active;
    public boolean visible;

    protected int kind;
    protected SpriteSheet animator;
    protected int frameCount;
    protected boolean loop;
    protected int flags;
    protected boolean finished;
    protected int frameIndex;
    protected short frameDuration;
    protected int boxLeft, boxRight, boxTop, boxBottom;

    public int slot;
    public int posX, posY;
    public int moveX, moveY;
    public int speedX, speedY;
    public int accelX, accelY;
    public int maxSpeedX, maxSpeedY;
    public int rotation;
    public int variant;
    public GameLevel stage;

    public Sprite(int kind, SpriteSheet animator, GameLevel stage) {
        this.kind = kind;
        this.animator = animator;
        this.stage = stage;
        this.frameCount = animator.getAnimCount();
        active = false;
        loop = true;
    }

    // Initialise this actor from a placement record. Flip flags in the
    // original frame byte are folded into the high bits of the frame word.
    public boolean load(byte[] data) {
        int x = GameMIDlet.bytesToIntLE(data, 1, 2);
        int y = GameMIDlet.bytesToIntLE(data, 3, 2);
        // Positions are fixed point with 10 fractional bits, so tile pixel x = 5 becomes 5 << 10 =
        // 5120.
        posX = x << 10;
        posY = y << 10;
        // The low 6 bits of byte 5 select the animation. Bit 7 becomes the horizontal flip flag
        // (bit 31) and bit 6 the vertical flip flag (bit 30), matching what paint and drawFrame
        // test.
        int f = data[5] & 0x3F;
        if ((data[5] & 0x80) != 0) f |= 0x80000000;
        if ((data[5] & 0x40) != 0) f |= 0x40000000;
        setFrame(f);
        variant = data[6];
        rotation = 0;
        moveY = 0;
        moveX = 0;
        speedY = 0;
        speedX = 0;
        accelX = 0;
        accelY = 0;
        // 7372 / 1024 is about 7.2 pixels per tick.
        maxSpeedX = 7372;
        maxSpeedY = 7372;
        return true;
    }

    public void init() {
    }

    // Register this actor in the level's active list.
    public final void activate(int slot) {
        this.slot = slot;
        active = true;
        // deactivate clears this same slot, so slot must stay in range of stage.actors while the
        // actor is active.
        stage.actors[slot] = this;
    }

    public final void deactivate() {
        // A second call, or a call before activate, is logged and ignored; slot -1 means not
        // registered.
        if (slot == -1 || !active) {
            System.out.println("disactive error");
            return;
        }
        active = false;
        stage.actors[slot] = null;
        slot = -1;
    }

    // Select an animation by id and load its collision box + length.
    public final void setFrame(int f) {
        // The full word, flip bits included, is kept even if the id below is rejected. In that
        // case box, duration and frame index stay unchanged.
        flags = f;
        int animId = f & 0xFFFF;
        if (animId < 0 || animId >= animator.getAnimCount()) {
            return;
        }
        // Fixed collision box around the sprite origin.
        boxLeft = -10;
        boxRight = 10;
        boxTop = -18;
        boxBottom = 0;
        frameDuration = animator.getAnimLength(animId);
        frameIndex = 0;
        finished = false;
    }

    public final void advanceFrame() {
        // A looping animation wraps to 0 and a one-shot holds its last frame. finished stays true
        // after the first wrap until setFrame resets it.
        frameIndex++;
        if (frameIndex < frameDuration) {
            return;
        }
        if (loop) {
            frameIndex = 0;
        } else {
            frameIndex--;
        }
        finished = true;
    }

    public final boolean isFinished() {
        return finished;
    }

    public void update() {
        advanceFrame();
        // This tick moves by the speed from before acceleration; accelX/accelY only affect the
        // next tick's move.
        moveX = speedX;
        moveY = speedY;
        speedX += accelX;
        if (accelX > 0 && speedX > maxSpeedX) {
            speedX = maxSpeedX;
        }
        if (accelX < 0 && speedX < -maxSpeedX) {
            speedX = -maxSpeedX;
        }
        speedY += accelY;
        if (accelY > 0 && speedY > maxSpeedY) {
            speedY = maxSpeedY;
        }
        if (accelY < 0 && speedY < -maxSpeedY) {
            speedY = -maxSpeedY;
        }
        posX += moveX;
        posY += moveY;
    }

    public void postUpdate() {
    }

    // Draw this actor on the level canvas at its camera-relative screen
    // position, honoring horizontal/vertical flip flags and frame culling.
    public void paint(Graphics g, int cameraX, int cameraY) {
        if (!active) {
            return;
        }
        // Shifting right by 10 drops the fraction to get whole pixels.
        int drawX = (posX >> 10) - cameraX;
        int drawY = (posY >> 10) - cameraY;
        int flipFlag = flags & 0x80000000;
        int flipVFlag = flags & 0x40000000;
        int left, right;
        if (flipFlag != 0) {
            right = -animator.boundsLeft;
            left = -animator.boundsRight;
        } else {
            right = animator.boundsRight;
            left = animator.boundsLeft;
        }
        // When culled, visible is set false and nothing is drawn.
        if (drawX + right < 0 || drawX + left > MainCanvas.screenWidth) {
            visible = false;
            return;
        }
        int top, bottom;
        if (flipVFlag != 0) {
            top = -animator.boundsBottom;
            bottom = -animator.boundsTop;
        } else {
            top = animator.boundsTop;
            bottom = animator.boundsBottom;
        }
        if (drawY + bottom < 0 || drawY + top > MainCanvas.screenHeight) {
            visible = false;
            return;
        }
        visible = true;
        animator.drawFrame(g, drawX, drawY, flags, frameIndex, variant, rotation);
    }

    // Axis-aligned hit test of this actor's collision box against the rectangle
    // given in world pixel coordinates.
    public final boolean overlaps(int minX, int minY, int maxX, int maxY) {
        int worldLeft = (posX >> 10) + boxLeft;
        int worldRight = (posX >> 10) + boxRight;
        int worldTop = (posY >> 10) + boxTop;
        int worldBottom = (posY >> 10) + boxBottom;
        // Edges are inclusive, so boxes that only touch count as overlapping.
        return worldRight >= minX && worldLeft <= maxX && worldBottom >= minY && worldTop <= maxY;
    }

    public final boolean collidesWith(Sprite other) {
        // Box fields start at 0, so an actor with no accepted setFrame has an empty box and never
        // collides.
        if (boxLeft == boxRight) {
            return false;
        }
        if (boxTop == boxBottom) {
            return false;
        }
        if (other.boxLeft == other.boxRight) {
            return false;
        }
        if (other.boxTop == other.boxBottom) {
            return false;
        }
        // The other actor's box in world pixels, passed as minX, minY, maxX, maxY.
        int otherLeft = (other.posX >> 10) + other.boxLeft;
        int otherRight = (other.posX >> 10) + other.boxRight;
        int otherTop = (other.posY >> 10) + other.boxTop;
        int otherBottom = (other.posY >> 10) + other.boxBottom;
        return overlaps(otherLeft, otherTop, otherRight, otherBottom);
    }

    // Tile-map collision: check the projected leading edge/corners against the
    // level's tile grid and clamp this actor's move to stop flush with solid tiles.
    public final boolean blockMoveLeft(Stage map, int edge, int top, int bottom) {
        // Acts only on a negative moveX. edge is the tested edge's box offset and top..bottom the
        // vertical span, probed once per tileHeight step. Tile value 1 blocks.
        if (moveX >= 0) {
            return false;
        }
        // `>>` binds looser than `+`, so the pixel position is taken from the summed fixed-point
        // value.
        int worldLeft = (posX + moveX >> 10) + edge;
        int worldTop = (posY + moveY >> 10) + top;
        int worldBottom = (posY + moveY >> 10) + bottom;
        int y = worldTop;
        while (y <= worldBottom) {
            if (map.tileAt(worldLeft, y) == 1) {
                speedX = 0;
                // Snaps flush one pixel past the tile's far edge. With tileWidth 16 and worldLeft
                // 37: (2 + 1) * 16 + 1 = 49, minus edge, then `<< 10` applies to that whole
                // expression.
                moveX = (worldLeft / map.tileWidth + 1) * map.tileWidth + 1 - edge << 10;
                moveX -= posX;
                return true;
            }
            y += map.tileHeight;
        }
        return false;
    }

    public final boolean blockMoveRight(Stage map, int edge, int top, int bottom) {
        // Acts only on a positive moveX.
        if (moveX <= 0) {
            return false;
        }
        int worldRight = (posX + moveX >> 10) + boxRight;
        int worldTop = (posY + moveY >> 10) + top;
        int worldBottom = (posY + moveY >> 10) + bottom;
        int y = worldTop;
        while (y <= worldBottom) {
            if (map.tileAt(worldRight, y) == 1) {
                speedX = 0;
                // Snaps one pixel before the tile's near edge. With tileWidth 16 and worldRight
                // 37: 32 - 1 = 31, less edge.
                moveX = (worldRight / map.tileWidth * map.tileWidth - 1 - edge << 10) - posX;
                return true;
            }
            y += map.tileHeight;
        }
        return false;
    }

    public boolean blockMoveDown(Stage map, int left, int right, int edge) {
        // Acts when moveY >= 0. Not final, so subclasses may replace this landing test.
        if (moveY < 0) {
            return false;
        }
        int worldBottom = (posY + moveY >> 10) + edge;
        int worldLeft = (posX + moveX >> 10) + left;
        int worldRight = (posX + moveX >> 10) + right;
        int x = worldLeft;
        while (x <= worldRight) {
            if (map.tileAt(x, worldBottom) == 1) {
                speedY = 0;
                // With tileHeight 16 and worldBottom 50: 48 - 1 = 47, less edge, so the bottom
                // rests one pixel above the tile.
                moveY = (worldBottom / map.tileHeight * map.tileHeight - 1 - edge << 10) - posY;
                return true;
            }
            x += map.tileWidth;
        }
        return false;
    }

    public final boolean blockMoveUp(Stage map, int left, int right, int edge) {
        if (moveY > 0) {
            return false;
        }
        int worldBottom = (posY + moveY >> 10) + edge;
        int worldLeft = (posX + moveX >> 10) + left;
        int worldRight = (posX + moveX >> 10) + right;
        int x = worldLeft;
        while (x <= worldRight) {
            if (map.tileAt(x, worldBottom) == 1) {
                speedY = 0;
                // Snaps one pixel below the blocking tile's bottom edge.
                moveY = ((worldBottom / map.tileHeight + 1) * map.tileHeight + 1 - edge << 10) - posY;
                return true;
            }
            x += map.tileWidth;
        }
        return false;
    }
}
