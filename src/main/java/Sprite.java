import java.io.IOException;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An image from the jar, cut into frames or regions, or a line of text that floats across the
 * view once it is set floating.
 */
public final class Sprite {
    public int width;
    public boolean floating;
    private Image image;
    private int frameY;
    private int frameWidth;
    private int frameHeight;
    String text;
    private Font font;
    private int height;
    int x;
    int y;
    private int dx;
    private int dy;

    private Sprite() {
    }

    /**
     * Loads /name.png from the jar as one frame. frames (the frame count) and cached stay unused:
     * the image is loaded at once, and frame sizes come from the other constructor.
     */
    public Sprite(String name, byte frames, boolean cached) throws IOException {
        this.image = Image.createImage("/" + name + ".png");
        this.width = this.image.getWidth();
        this.frameWidth = this.width;
        this.frameHeight = this.image.getHeight();
    }

    /**
     * Loads /name.png as frames of frameWidth × frameHeight side by side, in the row at frameY.
     */
    public Sprite(String name, byte frames, byte frameY, byte frameWidth, byte frameHeight, boolean cached) throws IOException {
        this(name, frames, cached);
        this.frameY = frameY;
        this.frameWidth = frameWidth;
        this.frameHeight = frameHeight;
    }

    /**
     * A text sprite that moves by (dx, dy) every tick once floating, drawn in the font style given.
     */
    public static Sprite createText(String text, int dx, int dy, byte style) {
        Sprite sprite = new Sprite();
        sprite.text = text;
        sprite.dx = dx;
        sprite.dy = dy;
        sprite.font = Font.getFont(Font.FACE_SYSTEM, style, Font.SIZE_MEDIUM);
        sprite.width = sprite.font.stringWidth(text);
        sprite.height = sprite.font.getHeight();
        return sprite;
    }

    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    /**
     * Moves one tick's step and tells whether the text still shows on a screen of the size given.
     */
    boolean move(int screenWidth, int screenHeight) {
        this.x += this.dx;
        this.y += this.dy;
        return this.y > 0 && this.y - this.height < screenHeight
            && this.x + (this.width >> 1) > 0 && this.x - (this.width >> 1) < screenWidth;
    }

    /**
     * Draws the text centred on x with its bottom at y.
     */
    void paint(Graphics g) {
        g.setColor(0xffffff);
        g.setFont(this.font);
        g.drawString(this.text, this.x, this.y, Graphics.BOTTOM | Graphics.HCENTER);
    }

    public void drawFrame(Graphics g, int frame, int x, int y, int anchor) {
        g.drawRegion(this.image, frame * this.frameWidth, this.frameY, this.frameWidth, this.frameHeight,
            javax.microedition.lcdui.game.Sprite.TRANS_NONE, x, y, anchor);
    }

    /**
     * Draws step frame of sequences[sequence]. The step's second value picks an entry of parts;
     * each part {rect, dx, dy, sign} draws rects[rect] = {x, y, w, h} with its top-left at
     * (x + dx, y + dy), or with sign -1 mirrored with its top-right there. A negative frame draws
     * nothing.
     */
    public void drawAnimation(Graphics g, int[][] rects, int[][][] parts, int[][][] sequences, int sequence, int frame, int x, int y) {
        if (frame < 0) {
            return;
        }
        int[][] part = parts[sequences[sequence][frame][1]];
        for (int i = 0; i < part.length; i++) {
            int[] rect = rects[part[i][0]];
            boolean mirrored = part[i][3] < 0;
            // mirrored, the top-right stands at (x + dx, y + dy): the region's width left of it
            g.drawRegion(this.image, rect[0], rect[1], rect[2], rect[3],
                mirrored ? javax.microedition.lcdui.game.Sprite.TRANS_MIRROR : javax.microedition.lcdui.game.Sprite.TRANS_NONE,
                x + part[i][1] - (mirrored ? rect[2] : 0), y + part[i][2], Graphics.TOP | Graphics.LEFT);
        }
    }
}
