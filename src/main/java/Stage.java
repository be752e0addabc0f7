/*
 * Plays and draws one side of a two-character attack scene, in which this stage's character
 * attacks while the other stage's character reacts. The constructor picks a body image, an effect
 * image and their part, rectangle and sequence tables by roleId, or reuses those of the first
 * stage when the second stage has the same role. Only the first stage builds the backdrop and
 * cloud sprites, and the second borrows them. start moves the stage out of idle, and update,
 * called once per tick, scrolls the clouds and steps a timed state machine through start, attack,
 * pause and score display before setting done. The attack animates this body, an effect over the
 * opponent and a shake that switches the opponent between two reaction steps; at the end the
 * opponent floats its score change, and paint draws sky, clouds, backdrop, both characters and the
 * effect, shifted by the given offset.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public final class Stage {
    /**
     * Used only by vibrate; it is assigned at the end of the constructor.
     */
    public Display display;
    /**
     * Supplies roleId and the starting score; nothing else is read from it in this class.
     */
    public LevelInfo level;
    public byte roleId;
    public GameView view;
    /**
     * The other stage in the scene. The second stage gets it from the constructor, while the first
     * is built with null, so the first stage's field must be assigned before its update reaches
     * state 3 or its paint runs, since both read it.
     */
    public Stage opponent;
    /**
     * Set to true when state 4 finishes; this class never clears it.
     */
    public boolean done;
    /**
     * The view.time at which the current state began; states 1, 3 and 4 wait on the difference
     * from it.
     */
    public long stateStartTime;
    /**
     * 0 idle, 1 starting, 2 attacking, 3 pausing, 4 showing the score; update moves it through 1,
     * 2, 3 and 4 and back to 0.
     */
    public int state;
    /**
     * Image drawn with the effect tables at effectPos; a second stage with the same role shares
     * the first stage's object.
     */
    private Sprite effectSprite;
    /**
     * Image for this character, drawn with the body tables; the other stage's paint also reads it
     * to draw this character's reaction pose.
     */
    private Sprite bodySprite;
    /**
     * Backdrop with two halves, created by the first stage and shared with the second.
     */
    private Sprite backdropSprite;
    /**
     * Cloud image whose frames 0 to 2 drawScenery uses; shared between the stages like the
     * backdrop.
     */
    private Sprite cloudSprite;
    
    /**
     * Anchor {x, y} for this character's body; showScoreDelta also places the score text here.
     */
    private int[] bodyPos;

    /**
     * Anchor {x, y} for the effect, set on the opponent's side so the effect lands on the other
     * character.
     */
    private int[] effectPos;
    
    /**
     * Horizontal positions of the four clouds; update moves each right by one pixel per tick and
     * wraps it to 0.
     */
    private int cloudOffset0;
    private int cloudOffset1;
    private int cloudOffset2;
    private int cloudOffset3;
    
    /**
     * Tick countdown that slows the attack sequence; set in state 1 and used up in state 2.
     */
    private byte delayTimer;
    /**
     * Tick countdown that slows the effect sequence in the same way.
     */
    private byte effectDelayTimer;
    /**
     * Values that vibrate feeds into opponentFrame, in order, one per call.
     */
    private byte[] shakePattern = {0, 0, 1, 1};
    /**
     * Set by showScoreDelta; once true, update counts displayedScore down toward score.
     */
    public boolean scoreShowing;
    /**
     * Step of the effect sequence to draw; -1 means not yet started and -127 means finished.
     */
    private byte effectFrame = -1;
    /**
     * Step of the opponent's two-step reaction pose that paint shows; vibrate sets it and the end
     * of the attack resets it to 0.
     */
    private byte opponentFrame = -1;
    /**
     * Index of this stage's attack sequence in animFrames: 2 for the first stage and 0 for the
     * second. paint derives the opponent's pose index from it.
     */
    public byte facing;
    /**
     * Current step of the attack sequence; 0 between attacks and counted up in state 2.
     */
    public byte frame = -1;
    /**
     * Frame passed to the extra draw that role 0 makes in paint; it starts at -1 and the end of
     * the attack sets it back to -1.
     */
    private byte lastFrame = -1;
    /**
     * Part lists: each entry is a list of {sourceRects index, x value, y value, 1 or -1} parts.
     * The second half repeats the first with the x value and the last value negated.
     */
    private int[][][] spriteParts;
    /**
     * Effect sequences; only index 0 is read, and each step is {count, effectParts index}.
     */
    private int[][][] effectFrames;
    /**
     * Four sequences of {count, spriteParts index} steps: 0 and 2 are the attack in the two
     * directions, 1 and 3 a two-step reaction pose. The count of the first step of sequence 0 is
     * the tick unit that update's hold tests use.
     */
    private int[][][] animFrames;
    /**
     * Effect part lists in the same format as spriteParts, but their first values index
     * effectRects.
     */
    private int[][][] effectParts;
    /**
     * Four-value rows picked by the first value of each body part.
     */
    private int[][] sourceRects;
    /**
     * Four-value rows picked by the first value of each effect part.
     */
    private int[][] effectRects;
    /**
     * Score at construction, narrowed to a byte; showScoreDelta reports score minus this value.
     */
    public byte baseScore;
    /**
     * Starts at baseScore and is counted down toward score in steps of 2 once scoreShowing is set.
     */
    private byte displayedScore;
    
    /**
     * Current score, set outside this class; compared with baseScore for the floating text.
     */
    public byte score;
    public byte playerIndex;                       // 0 = first stage, 1 = stage created with an opponent
    /**
     * Position in shakePattern; vibrate advances it, and state 4 resets it to 0 so the next attack
     * restarts the pattern from its start.
     */
    private byte shakeIndex = 0;
    public boolean started = false;

    /**
     * Builds a stage for the level's role. Pass null as other for the first stage and the first
     * stage for the second: the second reads the first's scenery sprites and, when the roles
     * match, its images and tables, so the first must be fully built. Any exception raised while
     * building propagates, as the constructor declares throws Exception.
     */
    public Stage(GameView view, LevelInfo level, Stage other, Display display) throws Exception
    {
        this.view = view;
        this.level = level;
        this.roleId = level.roleId;
        this.opponent = other;
        // The level's score is narrowed to a byte, so values outside -128 to 127 wrap.
        this.baseScore = (byte)level.score;
        this.displayedScore = baseScore;
        this.cloudOffset0 = 0;
        // The four clouds start spread across the width; with width 240 they start at 0, 100, 140
        // and 180.
        this.cloudOffset1 = (view.width >> 1) - 20;
        this.cloudOffset2 = (view.width >> 1) + 20;
        this.cloudOffset3 = (view.width >> 2) * 3;
        
        if(null == other) {
            this.playerIndex = 0;			
        } else {
            this.playerIndex = 1;            
        }		
        // A second stage with the same role reuses the first stage's images and tables instead of
        // loading them again, so both stages hold the same array objects.
        if (playerIndex ==1 && roleId == other.roleId) {
            this.bodySprite = other.bodySprite;
            this.effectSprite = other.effectSprite;
            this.spriteParts = other.spriteParts;
            this.sourceRects = other.sourceRects;
            this.animFrames = other.animFrames;
            this.effectParts = other.effectParts;
            this.effectFrames = other.effectFrames;
            this.effectRects = other.effectRects;
            
        } else {
            // Role ids without a case reach default and load no images or tables.
            switch(roleId)
            {
                // Each case loads a body image and an effect image and fills the six tables that
                // paint and update read; the string and byte arguments go to Sprite as they stand.
                case 0:                      
                    this.bodySprite = new Sprite("bobing", (byte)1, true);
                    this.effectSprite = new Sprite("xiaoguo2", (byte)1, true);
                    // Role 0 has 12 part lists: 0 to 5 face one way and 6 to 11 repeat them
                    // mirrored.
                    this.spriteParts = new int[][][] {
                        { { 0, -16, -47, 1 }, { 2, 19, -42, 1 }, { 1, -41, -20, 1 } },
                        { { 3, -20, -47, 1 }, { 17, -36, -28, 1 }, { 10, 7, -54, 1 }, { 16, 7, -6, 1 } },
                        { { 4, -38, -47, 1 }, { 13, -53, -28, 1 }, { 14, -1, -23, 1 }, { 15, -49, -9, 1 }, { 9, -1, -7, 1 } },
                        { { 12, -68, -29, 1 }, { 11, -65, -45, 1 }, { 20, -5, -24, 1 }, { 9, -5, -8, 1 }, { 19, -59, -2, 1 }, { 19, -59, -2, 1 }, { 5, -41, -47, 1 } },
                        { { 6, -50, -47, 1 }, { 7, -103, -31, 1 }, { 8, -90, -8, 1 } },
                        { { 21, -16, -47, 1 }, { 22, -41, -20, 1 }, { 23, 19, -42, 1 } },
                        { { 0, 16, -47, -1 }, { 2, -19, -42, -1 }, { 1, 41, -20, -1 } },
                        { { 3, 20, -47, -1 }, { 17, 36, -28, -1 }, { 10, -7, -54, -1 }, { 16, -7, -6, -1 } },
                        { { 4, 38, -47, -1 }, { 13, 53, -28, -1 }, { 14, 1, -23, -1 }, { 15, 49, -9, -1 }, { 9, 1, -7, -1 } },
                        { { 12, 68, -29, -1 }, { 11, 65, -45, -1 }, { 20, 5, -24, -1 }, { 9, 5, -8, -1 }, { 19, 59, -2, -1 }, { 19, 59, -2, -1 }, { 5, 41, -47, -1 } },
                        { { 6, 50, -47, -1 }, { 7, 103, -31, -1 }, { 8, 90, -8, -1 } },
                        { { 21, 16, -47, -1 }, { 22, 41, -20, -1 }, { 23, -19, -42, -1 } }
                    };
                    
                    // Sequence 0 plays parts 0, 1, 2, 3 and 4 and then part 0 twice, 7 steps in
                    // all; sequence 2 plays the mirrored parts 6 to 10 the same way, and sequences
                    // 1 and 3 pair the first pose with part 5 or 11.
                    this.animFrames = new int[][][] { { { 3, 0 }, { 1, 1 }, { 1, 2 }, { 1, 3 }, { 1, 4 }, { 3, 0 }, { 3, 0 } }, { { 3, 0 }, { 1, 5 } }, { { 3, 6 }, { 1, 7 }, { 1, 8 }, { 1, 9 }, { 1, 10 }, { 3, 6 }, { 3, 6 } }, { { 3, 6 }, { 1, 11 } } };                    
                    // 24 rows, matching the highest index, 23, used in spriteParts.
                    this.sourceRects = new int[][] { { 0, 0, 35, 47 }, { 0, 47, 25, 16 }, { 25, 47, 10, 8 }, { 35, 0, 27, 47 }, { 62, 0, 37, 47 }, { 99, 0, 36, 47 }, { 135, 0, 48, 47 }, { 130, 47, 53, 11 }, { 143, 59, 40, 4 }, { 152, 64, 6, 6 }, { 102, 47, 25, 32 }, { 75, 47, 24, 16 }, { 72, 63, 27, 27 }, { 35, 47, 15, 11 }, { 51, 47, 24, 4 }, { 52, 53, 11, 4 }, { 38, 64, 6, 5 }, { 0, 63, 16, 21 }, { 11, 84, 5, 5 }, { 38, 60, 1, 1 }, { 167, 65, 16, 3 }, { 183, 0, 35, 47 }, { 183, 47, 25, 16 }, { 208, 47, 10, 8 } };
                    // Five part lists, one per effect step; the last one stacks six pieces.
                    this.effectParts = new int[][][] { { { 2, -20, -40, 1 } }, { { 3, -20, -47, 1 } }, { { 4, -20, -66, 1 } }, { { 6, -20, -39, 1 }, { 0, -7, -55, 1 }, { 5, -7, -79, 1 } }, { { 7, -20, -38, 1 }, { 8, -13, -53, 1 }, { 9, 15, -66, 1 }, { 0, -7, -54, 1 }, { 0, -7, -70, 1 }, { 1, -7, -87, 1 } } };
                    // There is only one effect sequence. Each step's second value indexes
                    // effectParts (5 entries here), and its length sizes effectDelayTimer in
                    // update.
                    this.effectFrames = new int[][][] { { { 3, 0 }, { 1, 1 }, { 1, 2 }, { 1, 3 }, { 1, 4 } } };

                    // Case 5 loads the same effect image, "xiaoguo2", with identical effectParts,
                    // effectFrames and effectRects. A change here needs the same change there.
                    this.effectRects = new int[][] { { 0, 11, 16, 16 }, { 17, 10, 16, 17 }, { 0, 27, 40, 40 }, { 40, 20, 41, 48 }, { 81, 0, 40, 67 }, { 134, 0, 16, 24 }, { 121, 28, 41, 40 }, { 162, 28, 40, 39 }, { 168, 13, 4, 15 }, { 197, 0, 4, 28 } };
                    break;
                // Role 1 uses the same effect image and effect tables as role 8.
                case 1:
                    this.bodySprite = new Sprite("chuanjiaoshi", (byte)1, true);
                    this.effectSprite = new Sprite("xiaoguo4", (byte)1, true);
                    this.sourceRects = new int[][] { { 0, 0, 38, 42 }, { 38, 0, 38, 42 }, { 76, 0, 37, 42 }, { 113, 0, 37, 42 }, { 150, 0, 5, 2 }, { 150, 2, 10, 17 }, { 161, 4, 5, 2 }, { 150, 24, 18, 13 }, { 169, 5, 46, 37 }, { 215, 0, 38, 42 } };
                    // Ten part lists, 0 to 4 and mirrored 5 to 9; the attack sequences have 6
                    // steps.
                    this.spriteParts = new int[][][] { { { 0, -17, -42, 1 } }, { { 1, -18, -42, 1 }, { 4, -15, -44, 1 } }, { { 2, -17, -42, 1 }, { 5, -27, -53, 1 }, { 7, -17, -55, 1 } }, { { 3, -17, -42, 1 }, { 6, -22, -42, 1 }, { 8, -36, -79, 1 } }, { { 9, -17, -42, 1 } }, { { 0, 17, -42, -1 } }, { { 1, 18, -42, -1 }, { 4, 15, -44, -1 } }, { { 2, 17, -42, -1 }, { 5, 27, -53, -1 }, { 7, 17, -55, -1 } }, { { 3, 17, -42, -1 }, { 6, 22, -42, -1 }, { 8, 36, -79, -1 } }, { { 9, 17, -42, -1 } } };
                    this.animFrames = new int[][][] { { { 3, 0 }, { 1, 1 }, { 1, 2 }, { 1, 3 }, { 3, 0 }, { 3, 0 } }, { { 3, 0 }, { 1, 4 } }, { { 3, 5 }, { 1, 6 }, { 1, 7 }, { 1, 8 }, { 3, 5 }, { 3, 5 } }, { { 3, 5 }, { 1, 9 } } };
                    this.effectRects = new int[][] { { 0, 5, 26, 26 }, { 26, 3, 35, 33 }, { 61, 0, 42, 39 }, { 103, 0, 41, 39 } };
                    this.effectParts = new int[][][] { { { 0, -13, -33, 1 } }, { { 1, -19, -35, 1 } }, { { 2, -21, -39, 1 } }, { { 3, -20, -39, 1 } } };
                    this.effectFrames = new int[][][] { { { 3, 0 }, { 1, 1 }, { 1, 2 }, { 1, 3 } } };
                    break;
                // Role 2 has the same effect image and effect tables as role 6.
                case 2:
                    this.bodySprite = new Sprite("daozei", (byte)1, true);
                    this.effectSprite = new Sprite("xiaoguo3", (byte)1, true);
                    this.sourceRects = new int[][] { { 0, 0, 24, 41 }, { 24, 3, 29, 38 }, { 53, 2, 30, 39 }, { 83, 2, 30, 39 }, { 113, 0, 24, 14 }, { 113, 15, 27, 13 }, { 113, 30, 13, 11 }, { 141, 0, 23, 41 } };
                    this.spriteParts = new int[][][] { { { 0, -11, -41, 1 } }, { { 1, -18, -38, 1 } }, { { 2, -27, -39, 1 }, { 5, -54, -33, 1 }, { 6, 3, -32, 1 } }, { { 3, -29, -39, 1 }, { 4, -53, -32, 1 } }, { { 7, -11, -41, 1 } }, { { 0, 11, -41, -1 } }, { { 1, 18, -38, -1 } }, { { 2, 27, -39, -1 }, { 5, 54, -33, -1 }, { 6, -3, -32, -1 } }, { { 3, 29, -39, -1 }, { 4, 53, -32, -1 } }, { { 7, 11, -41, -1 } } };
                    this.animFrames = new int[][][] { { { 3, 0 }, { 1, 1 }, { 1, 2 }, { 1, 3 }, { 1, 3 }, { 1, 3 }, { 3, 0 }, { 3, 0 } }, { { 3, 0 }, { 1, 4 } }, { { 3, 5 }, { 1, 6 }, { 1, 7 }, { 1, 8 }, { 1, 8 }, { 1, 8 }, { 3, 5 }, { 3, 5 } }, { { 3, 5 }, { 1, 9 } } };
                    this.effectRects = new int[][] { { 0, 18, 22, 21 }, { 22, 0, 48, 56 }, { 70, 0, 38, 55 }, { 109, 1, 38, 54 }, { 148, 3, 37, 48 }, { 185, 9, 38, 47 } };
                    this.effectParts = new int[][][] { { { 0, -13, -43, 1 } }, { { 1, -25, -59, 1 } }, { { 2, -21, -56, 1 } }, { { 3, -20, -54, 1 } }, { { 4, -17, -52, 1 } }, { { 5, -18, -48, 1 } } };
                    this.effectFrames = new int[][][] { { { 3, 0 }, { 1, 1 }, { 1, 2 }, { 1, 3 }, { 1, 4 }, { 1, 5 } } };
                    break;
                // Role 3 shares its effect image and effect tables with role 10. update gives it a
                // later effect start, and the constructor and drawScenery give it 5 extra pixels
                // of spacing on each side.
                case 3:
                    this.bodySprite = new Sprite("gongjianshou", (byte)1, true);
                    this.effectSprite = new Sprite("xiaoguo6", (byte)1, true);
                    // 16 part lists, 0 to 7 and mirrored 8 to 15; the attack sequences have 7
                    // steps, so delayTimer becomes 3 * 7 = 21.
                    this.spriteParts = new int[][][] { { { 0, -20, -45, 1 }, { 1, -14, -58, 1 } }, { { 6, -23, -45, 1 }, { 7, -14, -5, 1 }, { 2, -18, -62, 1 }, { 27, 13, -50, 1 } }, { { 20, -18, -45, 1 }, { 3, -13, -6, 1 }, { 4, -18, -68, 1 }, { 9, 10, -51, 1 }, { 11, 12, -72, 1 }, { 13, 21, -45, 1 }, { 10, 19, -72, 1 }, { 12, 7, -71, 1 } }, { { 21, -17, -45, 1 }, { 3, -14, -6, 1 }, { 14, -10, -74, 1 }, { 8, -26, -50, 1 } }, { { 22, -23, -45, 1 }, { 3, -13, -6, 1 }, { 16, -14, -57, 1 }, { 17, 15, -31, 1 }, { 8, -23, -36, 1 } }, { { 23, -25, -45, 1 }, { 3, -15, -6, 1 }, { 18, -36, -36, 1 }, { 19, 18, -40, 1 }, { 5, -16, -57, 1 } }, { { 15, -19, -16, 1 }, { 24, -26, -45, 1 }, { 2, -21, -62, 1 }, { 8, -82, -37, 1 } }, { { 25, -20, -45, 1 }, { 26, -14, -58, 1 } }, { { 0, 20, -45, -1 }, { 1, 14, -58, -1 } }, { { 6, 23, -45, -1 }, { 7, 14, -5, -1 }, { 2, 18, -62, -1 }, { 27, -13, -50, -1 } }, { { 20, 18, -45, -1 }, { 3, 13, -6, -1 }, { 4, 18, -68, -1 }, { 9, -10, -51, -1 }, { 11, -12, -72, -1 }, { 13, -21, -45, -1 }, { 10, -19, -72, -1 }, { 12, -7, -71, -1 } }, { { 21, 17, -45, -1 }, { 3, 14, -6, -1 }, { 14, 10, -74, -1 }, { 8, 26, -50, -1 } }, { { 22, 23, -45, -1 }, { 3, 13, -6, -1 }, { 16, 14, -57, -1 }, { 17, -15, -31, -1 }, { 8, 23, -36, -1 } }, { { 23, 25, -45, -1 }, { 3, 15, -6, -1 }, { 18, 36, -36, -1 }, { 19, -18, -40, -1 }, { 5, 16, -57, -1 } }, { { 15, 19, -16, -1 }, { 24, 26, -45, -1 }, { 2, 21, -62, -1 }, { 8, 82, -37, -1 } }, { { 25, 20, -45, -1 }, { 26, 14, -58, -1 } } };
                    this.animFrames = new int[][][] { { { 3, 0 }, { 1, 1 }, { 1, 2 }, { 1, 3 }, { 1, 4 }, { 1, 5 }, { 1, 6 } }, { { 3, 0 }, { 1, 7 } }, { { 3, 8 }, { 1, 9 }, { 1, 10 }, { 1, 11 }, { 1, 12 }, { 1, 13 }, { 1, 14 } }, { { 3, 8 }, { 1, 15 } } };
                    this.sourceRects = new int[][] { { 0, 0, 40, 45 }, { 0, 46, 10, 13 }, { 10, 45, 11, 17 }, { 0, 62, 28, 6 }, { 29, 45, 16, 23 }, { 50, 46, 17, 12 }, { 40, 0, 41, 40 }, { 49, 40, 26, 5 }, { 48, 60, 27, 7 }, { 79, 60, 9, 6 }, { 88, 39, 23, 27 }, { 81, 39, 7, 18 }, { 77, 40, 4, 1 }, { 111, 39, 21, 22 }, { 132, 39, 17, 29 }, { 150, 52, 30, 16 }, { 151, 39, 15, 12 }, { 167, 39, 5, 10 }, { 173, 40, 11, 5 }, { 186, 39, 9, 15 }, { 83, 0, 39, 39 }, { 122, 0, 35, 39 }, { 157, 0, 38, 39 }, { 195, 0, 43, 39 }, { 199, 39, 39, 29 }, { 238, 0, 39, 45 }, { 238, 46, 10, 13 }, { 21, 45, 8, 5 } };
                    this.effectRects = new int[][] { { 1, 2, 32, 14 }, { 0, 17, 29, 26 }, { 1, 46, 3, 3 }, { 9, 46, 2, 2 }, { 33, 1, 38, 54 }, { 74, 2, 40, 53 }, { 120, 3, 31, 52 } };
                    this.effectParts = new int[][][] { { { 0, -78, -35, 1 }, { 1, -107, -37, 1 }, { 2, -73, -44, 1 }, { 3, -61, -54, 1 }, { 2, -82, -47, 1 }, { 2, -62, -16, 1 } }, { { 4, -19, -54, 1 }, { 2, 7, -65, 1 }, { 3, 0, -62, 1 }, { 2, -13, -66, 1 }, { 2, -25, -56, 1 }, { 2, -21, -55, 1 }, { 2, 17, -44, 1 }, { 3, -28, -42, 1 } }, { { 5, -20, -53, 1 }, { 2, 4, -64, 1 }, { 3, -18, -60, 1 }, { 2, -9, -67, 1 }, { 2, -29, -56, 1 }, { 2, 21, -24, 1 }, { 2, -28, -26, 1 }, { 3, -27, -44, 1 } }, { { 6, -13, -52, 1 }, { 2, 4, -63, 1 }, { 3, -24, -53, 1 }, { 2, -14, -66, 1 }, { 2, -26, -29, 1 }, { 2, 24, -45, 1 } } };
                    this.effectFrames = new int[][][] { { { 3, 0 }, { 1, 1 }, { 1, 2 }, { 1, 3 } } };
                    break;
                // The effect sequence here has 8 steps, so effectDelayTimer is 3 * 8 = 24.
                case 4:
                    this.bodySprite = new Sprite("qishi", (byte)1, true);
                    this.effectSprite = new Sprite("xiaoguo5", (byte)1, true);
                    this.spriteParts = new int[][][] { { { 0, -24, -53, 1 } }, { { 1, -36, -49, 1 }, { 11, 8, -32, 1 } }, { { 3, -48, -42, 1 }, { 4, -34, -6, 1 }, { 6, 9, -35, 1 }, { 8, -52, -62, 1 }, { 10, -24, -58, 1 } }, { { 3, -49, -41, 1 }, { 4, -38, -6, 1 }, { 6, 8, -34, 1 }, { 2, -36, -61, 1 }, { 9, -20, -92, 1 } }, { { 7, -60, -49, 1 }, { 5, -80, -30, 1 } }, { { 12, -24, -53, 1 } }, { { 0, 24, -53, -1 } }, { { 1, 36, -49, -1 }, { 11, -8, -32, -1 } }, { { 3, 48, -42, -1 }, { 4, 34, -6, -1 }, { 6, -9, -35, -1 }, { 8, 52, -62, -1 }, { 10, 24, -58, -1 } }, { { 3, 49, -41, -1 }, { 4, 38, -6, -1 }, { 6, -8, -34, -1 }, { 2, 36, -61, -1 }, { 9, 20, -92, -1 } }, { { 7, 60, -49, -1 }, { 5, 80, -30, -1 } }, { { 12, 24, -53, -1 } } };
                    // The attack sequences have 10 steps, so delayTimer is 3 * 10 = 30.
                    this.animFrames = new int[][][] { { { 3, 0 }, { 1, 1 }, { 1, 2 }, { 1, 3 }, { 1, 4 }, { 1, 4 }, { 1, 4 }, { 3, 0 }, { 3, 0 }, { 3, 0 } }, { { 3, 0 }, { 1, 5 } }, { { 3, 6 }, { 1, 7 }, { 1, 8 }, { 1, 9 }, { 1, 10 }, { 1, 10 }, { 1, 10 }, { 3, 6 }, { 3, 6 }, { 3, 6 } }, { { 3, 6 }, { 1, 11 } } };
                    this.sourceRects = new int[][] { { 0, 0, 42, 53 }, { 42, 4, 44, 49 }, { 86, 1, 24, 20 }, { 87, 22, 57, 31 }, { 112, 14, 32, 6 }, { 115, 0, 20, 7 }, { 138, 0, 6, 11 }, { 144, 4, 45, 49 }, { 189, 0, 28, 20 }, { 189, 22, 8, 31 }, { 204, 21, 12, 16 }, { 198, 39, 19, 14 }, { 217, 0, 42, 53 } };
                    this.effectParts = new int[][][] { { { 0, -103, -33, 1 } }, { { 2, -76, -45, 1 } }, { { 3, -56, -48, 1 }, { 1, -54, -6, 1 } }, { { 6, -26, -5, 1 }, { 5, -26, -13, 1 }, { 5, -26, -21, 1 }, { 5, -26, -29, 1 }, { 4, -26, -56, 1 } }, { { 7, -24, -36, 1 } }, { { 10, -25, -6, 1 }, { 9, -25, -11, 1 }, { 9, -25, -16, 1 }, { 8, -25, -40, 1 } }, { { 7, -24, -36, 1 } }, { { 6, -24, -5, 1 }, { 5, -24, -13, 1 }, { 5, -24, -21, 1 }, { 4, -24, -48, 1 } } };
                    this.effectFrames = new int[][][] { { { 3, 0 }, { 1, 1 }, { 1, 2 }, { 1, 3 }, { 1, 4 }, { 1, 5 }, { 1, 6 }, { 1, 7 } } };
                    
                    this.effectRects = new int[][] { { 0, 0, 29, 16 }, { 15, 25, 14, 5 }, { 29, 0, 24, 40 }, { 53, 0, 24, 42 }, { 77, 0, 47, 27 }, { 77, 29, 48, 8 }, { 77, 37, 48, 5 }, { 127, 7, 48, 36 }, { 177, 7, 48, 24 }, { 177, 32, 48, 5 }, { 177, 37, 48, 6 } };
                    break;
                // Role 5 gets the same 5-pixel spacing as role 3 but the default effect timing in
                // update.
                case 5:
                    this.bodySprite = new Sprite("shisheshou", (byte)1, true);
                    this.effectSprite = new Sprite("xiaoguo2", (byte)1, true);
                    this.spriteParts = new int[][][] { { { 0, -23, -50, 1 }, { 1, 12, -42, 1 }, { 2, 12, -19, 1 } }, { { 6, -33, -50, 1 }, { 3, -1, -57, 1 } }, { { 7, -51, -49, 1 }, { 8, -21, -49, 1 }, { 4, -36, -52, 1 } }, { { 8, -22, -49, 1 }, { 9, -44, -49, 1 }, { 5, -54, -27, 1 } }, { { 10, -23, -50, 1 }, { 11, 12, -42, 1 }, { 12, 12, -20, 1 } }, { { 0, 23, -50, -1 }, { 1, -12, -42, -1 }, { 2, -12, -19, -1 } }, { { 6, 33, -50, -1 }, { 3, 1, -57, -1 } }, { { 7, 51, -49, -1 }, { 8, 21, -49, -1 }, { 4, 36, -52, -1 } }, { { 8, 22, -49, -1 }, { 9, 44, -49, -1 }, { 5, 54, -27, -1 } }, { { 10, 23, -50, -1 }, { 11, -12, -42, -1 }, { 12, -12, -20, -1 } } };
                    this.animFrames = new int[][][] { { { 3, 0 }, { 1, 1 }, { 1, 2 }, { 1, 3 }, { 3, 0 }, { 3, 0 }, { 3, 0 } }, { { 3, 0 }, { 1, 4 } }, { { 3, 5 }, { 1, 6 }, { 1, 7 }, { 1, 8 }, { 3, 5 }, { 3, 5 }, { 3, 5 } }, { { 3, 5 }, { 1, 9 } } };
                    this.sourceRects = new int[][] { { 0, 0, 35, 50 }, { 0, 51, 11, 11 }, { 12, 50, 13, 14 }, { 26, 51, 22, 7 }, { 50, 51, 12, 3 }, { 64, 51, 10, 6 }, { 35, 0, 55, 50 }, { 90, 0, 30, 50 }, { 121, 0, 21, 49 }, { 142, 1, 22, 48 }, { 164, 0, 35, 50 }, { 164, 51, 11, 11 }, { 176, 50, 13, 14 } };
                    
                    this.effectParts = new int[][][] { { { 2, -20, -40, 1 } }, { { 3, -20, -47, 1 } }, { { 4, -20, -66, 1 } }, { { 6, -20, -39, 1 }, { 0, -7, -55, 1 }, { 5, -7, -79, 1 } }, { { 7, -20, -38, 1 }, { 8, -13, -53, 1 }, { 9, 15, -66, 1 }, { 0, -7, -54, 1 }, { 0, -7, -70, 1 }, { 1, -7, -87, 1 } } };
                    this.effectFrames = new int[][][] { { { 3, 0 }, { 1, 1 }, { 1, 2 }, { 1, 3 }, { 1, 4 } } };
                    this.effectRects = new int[][] { { 0, 11, 16, 16 }, { 17, 10, 16, 17 }, { 0, 27, 40, 40 }, { 40, 20, 41, 48 }, { 81, 0, 40, 67 }, { 134, 0, 16, 24 }, { 121, 28, 41, 40 }, { 162, 28, 40, 39 }, { 168, 13, 4, 15 }, { 197, 0, 4, 28 } };
                    break;
                // Role 6's attack sequences replay parts 2 and 3, or mirrored 7 and 8, after the
                // first pass.
                case 6: 
                    this.bodySprite = new Sprite("shiren", (byte)1, true);
                    this.effectSprite = new Sprite("xiaoguo3", (byte)1, true);                                        
                    this.sourceRects = new int[][] { { 0, 0, 31, 36 }, { 31, 0, 35, 36 }, { 66, 0, 35, 36 }, { 101, 0, 35, 36 }, { 136, 0, 6, 25 }, { 140, 26, 21, 7 }, { 165, 26, 22, 7 }, { 142, 0, 47, 24 }, { 189, 0, 12, 29 }, { 202, 0, 6, 29 }, { 209, 0, 41, 23 }, { 251, 0, 8, 27 }, { 259, 0, 30, 27 }, { 258, 27, 25, 9 }, { 222, 26, 21, 7 } };
                    this.spriteParts = new int[][][] { { { 0, -16, -43, 1 }, { 5, -11, -7, 1 } }, { { 1, -21, -43, 1 }, { 6, -12, -7, 1 } }, { { 2, -20, -43, 1 }, { 6, -11, -7, 1 }, { 4, -26, -49, 1 }, { 7, -20, -67, 1 }, { 8, 15, -43, 1 } }, { { 3, -21, -43, 1 }, { 6, -12, -7, 1 }, { 9, -27, -58, 1 }, { 10, -21, -66, 1 }, { 11, 14, -43, 1 } }, { { 12, -15, -43, 1 }, { 13, -16, -16, 1 }, { 14, -11, -7, 1 } }, { { 0, 16, -43, -1 }, { 5, 11, -7, -1 } }, { { 1, 21, -43, -1 }, { 6, 12, -7, -1 } }, { { 2, 20, -43, -1 }, { 6, 11, -7, -1 }, { 4, 26, -49, -1 }, { 7, 20, -67, -1 }, { 8, -15, -43, -1 } }, { { 3, 21, -43, -1 }, { 6, 12, -7, -1 }, { 9, 27, -58, -1 }, { 10, 21, -66, -1 }, { 11, -14, -43, -1 } }, { { 12, 15, -43, -1 }, { 13, 16, -16, -1 }, { 14, 11, -7, -1 } } };
                    this.animFrames = new int[][][] { { { 3, 0 }, { 1, 1 }, { 1, 2 }, { 1, 3 }, { 1, 2 }, { 1, 3 } }, { { 3, 0 }, { 1, 4 } }, { { 3, 5 }, { 1, 6 }, { 1, 7 }, { 1, 8 }, { 1, 7 }, { 1, 8 } }, { { 3, 5 }, { 1, 9 } } };
                    this.effectRects = new int[][] { { 0, 18, 22, 21 }, { 22, 0, 48, 56 }, { 70, 0, 38, 55 }, { 109, 1, 38, 54 }, { 148, 3, 37, 48 }, { 185, 9, 38, 47 } };
                    this.effectParts = new int[][][] { { { 0, -13, -43, 1 } }, { { 1, -25, -59, 1 } }, { { 2, -21, -56, 1 } }, { { 3, -20, -54, 1 } }, { { 4, -17, -52, 1 } }, { { 5, -18, -48, 1 } } };
                    this.effectFrames = new int[][][] { { { 3, 0 }, { 1, 1 }, { 1, 2 }, { 1, 3 }, { 1, 4 }, { 1, 5 } } };
                    break;
                // Role 7 is the only role whose body sequences use a count of 1 in every step.
                case 7:
                    this.bodySprite = new Sprite("feilong", (byte)1, true);
                    this.effectSprite = new Sprite("xiaoguo1", (byte)1, true);
                    this.sourceRects = new int[][] { { 29, 6, 8, 5 }, { 29, 14, 13, 17 }, { 31, 32, 11, 25 }, { 43, 32, 25, 25 }, { 68, 33, 18, 7 }, { 86, 31, 11, 26 }, { 157, 25, 13, 26 }, { 124, 4, 48, 5 }, { 202, 14, 13, 17 }, { 204, 32, 11, 15 }, { 206, 51, 9, 6 }, { 0, 0, 29, 57 }, { 43, 0, 37, 31 }, { 68, 47, 18, 10 }, { 111, 31, 13, 26 }, { 97, 31, 14, 26 }, { 86, 0, 38, 31 }, { 125, 17, 40, 5 }, { 124, 10, 48, 5 }, { 172, 0, 29, 57 }, { 124, 28, 37, 29 } };
                    this.spriteParts = new int[][][] { { { 1, -25, -44, 1 }, { 2, -23, -27, 1 }, { 11, -12, -57, 1 } }, { { 3, -16, -27, 1 }, { 2, -27, -27, 1 }, { 0, -37, -35, 1 }, { 4, 8, -48, 1 }, { 12, -29, -58, 1 } }, { { 3, -17, -27, 1 }, { 2, -28, -27, 1 }, { 0, -39, -44, 1 }, { 4, 6, -57, 1 }, { 16, -31, -58, 1 } }, { { 3, -18, -27, 1 }, { 2, -29, -27, 1 }, { 5, -18, -53, 1 }, { 1, -31, -44, 1 }, { 15, -8, -53, 1 }, { 7, -23, -58, 1 }, { 13, -40, -59, 1 } }, { { 3, -17, -27, 1 }, { 2, -28, -27, 1 }, { 5, -17, -53, 1 }, { 6, -6, -53, 1 }, { 1, -30, -44, 1 }, { 14, -6, -53, 1 }, { 7, -17, -58, 1 }, { 13, -35, -59, 1 } }, { { 3, -18, -27, 1 }, { 2, -29, -27, 1 }, { 13, -60, -54, 1 }, { 20, -31, -56, 1 }, { 18, -42, -54, 1 } }, { { 3, -17, -27, 1 }, { 2, -28, -27, 1 }, { 20, -30, -56, 1 }, { 17, -37, -58, 1 } }, { { 19, -12, -57, 1 }, { 8, -25, -44, 1 }, { 9, -23, -27, 1 }, { 10, -21, -8, 1 } }, { { 1, 25, -44, -1 }, { 2, 23, -27, -1 }, { 11, 12, -57, -1 } }, { { 3, 16, -27, -1 }, { 2, 27, -27, -1 }, { 0, 37, -35, -1 }, { 4, -8, -48, -1 }, { 12, 29, -58, -1 } }, { { 3, 17, -27, -1 }, { 2, 28, -27, -1 }, { 0, 39, -44, -1 }, { 4, -6, -57, -1 }, { 16, 31, -58, -1 } }, { { 3, 18, -27, -1 }, { 2, 29, -27, -1 }, { 5, 18, -53, -1 }, { 1, 31, -44, -1 }, { 15, 8, -54, -1 }, { 7, 23, -59, -1 }, { 13, 41, -60, -1 } }, { { 3, 17, -27, -1 }, { 2, 28, -27, -1 }, { 5, 17, -53, -1 }, { 6, 6, -53, -1 }, { 1, 30, -44, -1 }, { 14, 7, -53, -1 }, { 7, 17, -58, -1 }, { 13, 35, -59, -1 } }, { { 3, 18, -27, -1 }, { 2, 29, -27, -1 }, { 20, 31, -56, -1 }, { 18, 42, -54, -1 }, { 13, 60, -54, -1 } }, { { 3, 17, -27, -1 }, { 2, 28, -27, -1 }, { 20, 30, -56, -1 }, { 17, -2, -54, 1 } }, { { 19, 12, -57, -1 }, { 8, 25, -44, -1 }, { 9, 23, -27, -1 }, { 10, 21, -8, -1 } } };
                                         
                    // With a unit of 1, delayTimer is 1 * 7 = 7 and every value passes the hold
                    // test in update, so frame stays at 0 for the first 7 ticks of the attack,
                    // then advances each tick and reaches 7 on the fourteenth tick.
                    this.animFrames = new int[][][] { { { 1, 0 }, { 1, 1 }, { 1, 2 }, { 1, 3 }, { 1, 4 }, { 1, 5 }, { 1, 6 } }, { { 1, 0 }, { 1, 7 } }, { { 1, 8 }, { 1, 9 }, { 1, 10 }, { 1, 11 }, { 1, 12 }, { 1, 13 }, { 1, 14 } }, { { 1, 8 }, { 1, 15 } } };
                    this.effectParts = new int[][][] { { { 0, -18, -44, 1 } }, { { 1, -23, -48, 1 } }, { { 2, -25, -49, 1 } }, { { 3, -26, -50, 1 } }, { { 4, -24, -43, 1 } } };
                    this.effectFrames = new int[][][] { { { 3, 0 }, { 1, 1 }, { 1, 2 }, { 1, 3 }, { 1, 4 } } };
                    this.effectRects = new int[][] { { 0, 8, 37, 35 }, { 37, 0, 45, 46 }, { 82, 0, 50, 48 }, { 132, 0, 49, 50 }, { 181, 3, 47, 43 } };
                    break;
                // Role 8 has the same effect image and effect tables as role 1; its attack
                // sequences end on part 3 twice.
                case 8:
                    this.bodySprite = new Sprite("yigui", (byte)1, true);
                    this.effectSprite = new Sprite("xiaoguo4", (byte)1, true);
                    this.spriteParts = new int[][][] { { { 0, -18, -46, 1 }, { 8, 6, -50, 1 }, { 5, -24, -37, 1 } }, { { 1, -23, -46, 1 }, { 6, 3, -49, 1 }, { 5, -29, -36, 1 } }, { { 2, -27, -46, 1 }, { 7, -33, -37, 1 }, { 10, -8, -53, 1 } }, { { 3, -34, -43, 1 }, { 4, -64, -14, 1 }, { 11, -8, -8, 1 }, { 9, -41, -18, 1 } }, { { 13, -18, -46, 1 }, { 12, 6, -50, 1 }, { 14, -24, -36, 1 } }, { { 0, 18, -46, -1 }, { 8, -6, -50, -1 }, { 5, 24, -37, -1 } }, { { 1, 23, -46, -1 }, { 6, -3, -49, -1 }, { 5, 29, -36, -1 } }, { { 2, 27, -46, -1 }, { 7, 33, -37, -1 }, { 10, 8, -53, -1 } }, { { 3, 34, -43, -1 }, { 4, 64, -14, -1 }, { 11, 8, -8, -1 }, { 9, 41, -18, -1 } }, { { 13, 18, -46, -1 }, { 12, -6, -50, -1 }, { 14, 24, -36, -1 } } };
                    this.animFrames = new int[][][] { { { 3, 0 }, { 1, 1 }, { 1, 2 }, { 1, 3 }, { 1, 3 } }, { { 3, 0 }, { 1, 4 } }, { { 3, 5 }, { 1, 6 }, { 1, 7 }, { 1, 8 }, { 1, 8 } }, { { 3, 5 }, { 1, 9 } } };
                    this.sourceRects = new int[][] { { 0, 0, 30, 46 }, { 30, 0, 30, 46 }, { 60, 0, 28, 46 }, { 88, 3, 26, 43 }, { 114, 4, 23, 13 }, { 115, 20, 6, 7 }, { 116, 28, 4, 3 }, { 121, 28, 6, 7 }, { 122, 20, 6, 4 }, { 130, 17, 7, 9 }, { 128, 28, 9, 7 }, { 115, 40, 4, 6 }, { 123, 40, 6, 4 }, { 138, 0, 30, 46 }, { 130, 38, 6, 7 } };
                    this.effectParts = new int[][][] { { { 0, -13, -33, 1 } }, { { 1, -19, -35, 1 } }, { { 2, -21, -39, 1 } }, { { 3, -20, -39, 1 } } };
                    this.effectFrames = new int[][][] { { { 3, 0 }, { 1, 1 }, { 1, 2 }, { 1, 3 } } };
                    this.effectRects = new int[][] { { 0, 5, 26, 26 }, { 26, 3, 35, 33 }, { 61, 0, 42, 39 }, { 103, 0, 41, 39 } };
                    break;
                // Role 10 has 14 part lists, 0 to 6 and mirrored 7 to 13, and the same effect
                // tables as role 3.
                case 10:
                    this.bodySprite = new Sprite("zhujiao", (byte)1, true);
                    this.effectSprite = new Sprite("xiaoguo6", (byte)1, true);
                    this.sourceRects = new int[][] { { 0, 0, 14, 37 }, { 14, 0, 15, 37 }, { 29, 0, 17, 37 }, { 46, 0, 16, 37 }, { 62, 0, 16, 37 }, { 78, 0, 21, 37 }, { 99, 0, 22, 36 }, { 121, 0, 19, 37 }, { 140, 0, 21, 37 }, { 161, 0, 26, 4 }, { 178, 4, 9, 27 }, { 172, 27, 5, 10 }, { 161, 4, 3, 17 }, { 161, 23, 11, 13 }, { 164, 4, 14, 19 }, { 187, 28, 14, 9 }, { 187, 14, 14, 14 }, { 187, 7, 10, 3 }, { 201, 0, 33, 37 }, { 234, 0, 16, 4 }, { 234, 5, 10, 4 }, { 234, 24, 11, 13 } };
                    this.spriteParts = new int[][][] { { { 0, -14, -41, 1 }, { 7, 0, -41, 1 }, { 13, -25, -13, 1 }, { 9, -13, -4, 1 } }, { { 1, -15, -41, 1 }, { 11, -7, -51, 1 }, { 9, -13, -4, 1 }, { 7, 0, -41, 1 } }, { { 2, -17, -41, 1 }, { 7, 0, -41, 1 }, { 9, -13, -4, 1 }, { 12, -7, -58, 1 } }, { { 3, -16, -41, 1 }, { 8, 0, -41, 1 }, { 10, -9, -68, 1 }, { 9, -13, -4, 1 } }, { { 4, -16, -41, 1 }, { 14, -10, -60, 1 }, { 9, -13, -4, 1 }, { 8, 0, -41, 1 } }, { { 5, -21, -41, 1 }, { 6, -43, -42, 1 }, { 8, 0, -41, 1 }, { 15, -38, -51, 1 }, { 9, -13, -4, 1 }, { 16, -24, -56, 1 }, { 17, -10, -56, 1 } }, { { 18, -14, -41, 1 }, { 19, -3, -4, 1 }, { 20, -13, -4, 1 }, { 21, -25, -13, 1 } }, { { 0, 14, -41, -1 }, { 7, 0, -41, -1 }, { 13, 25, -13, -1 }, { 9, 13, -4, -1 } }, { { 1, 15, -41, -1 }, { 11, 7, -51, -1 }, { 9, 13, -4, -1 }, { 7, 0, -41, -1 } }, { { 2, 17, -41, -1 }, { 7, 0, -41, -1 }, { 9, 13, -4, -1 }, { 12, 7, -58, -1 } }, { { 3, 16, -41, -1 }, { 8, 0, -41, -1 }, { 10, 9, -68, -1 }, { 9, 13, -4, -1 } }, { { 4, 16, -41, -1 }, { 14, 10, -60, -1 }, { 9, 13, -4, -1 }, { 8, 0, -41, -1 } }, { { 5, 21, -41, -1 }, { 6, 43, -42, -1 }, { 8, 0, -41, -1 }, { 15, 38, -51, -1 }, { 9, 13, -4, -1 }, { 16, 24, -56, -1 }, { 17, 10, -56, -1 } }, { { 18, 14, -41, -1 }, { 19, 3, -4, -1 }, { 20, 13, -4, -1 }, { 21, 25, -13, -1 } } };
                    this.animFrames = new int[][][] { { { 3, 0 }, { 1, 1 }, { 1, 2 }, { 1, 3 }, { 1, 4 }, { 1, 5 } }, { { 3, 0 }, { 1, 6 } }, { { 3, 7 }, { 1, 8 }, { 1, 9 }, { 1, 10 }, { 1, 11 }, { 1, 12 } }, { { 3, 7 }, { 1, 13 } } };
                    this.effectRects = new int[][] { { 1, 2, 32, 14 }, { 0, 17, 29, 26 }, { 1, 46, 3, 3 }, { 9, 46, 2, 2 }, { 33, 1, 38, 54 }, { 74, 2, 40, 53 }, { 120, 3, 31, 52 } };
                    this.effectParts = new int[][][] { { { 0, -78, -35, 1 }, { 1, -107, -37, 1 }, { 2, -73, -44, 1 }, { 3, -61, -54, 1 }, { 2, -82, -47, 1 }, { 2, -62, -16, 1 } }, { { 4, -19, -54, 1 }, { 2, 7, -65, 1 }, { 3, 0, -62, 1 }, { 2, -13, -66, 1 }, { 2, -25, -56, 1 }, { 2, -21, -55, 1 }, { 2, 17, -44, 1 }, { 3, -28, -42, 1 } }, { { 5, -20, -53, 1 }, { 2, 4, -64, 1 }, { 3, -18, -60, 1 }, { 2, -9, -67, 1 }, { 2, -29, -56, 1 }, { 2, 21, -24, 1 }, { 2, -28, -26, 1 }, { 3, -27, -44, 1 } }, { { 6, -13, -52, 1 }, { 2, 4, -63, 1 }, { 3, -24, -53, 1 }, { 2, -14, -66, 1 }, { 2, -26, -29, 1 }, { 2, 24, -45, 1 } } };
                    this.effectFrames = new int[][][] { { { 3, 0 }, { 1, 1 }, { 1, 2 }, { 1, 3 } } };
                    break;
                default:
                    break;
            }
        }
        
        // Only the first stage loads the scenery; the second takes the same objects from its
        // opponent, which is the first stage.
        if (0 == playerIndex) {
            this.backdropSprite = new Sprite("changjing", (byte)2, (byte)0, (byte)66, (byte)40, true);
            this.cloudSprite = new Sprite("yun", (byte)3, (byte)0, (byte)74, (byte)40, true);
        } else {
            this.backdropSprite = opponent.backdropSprite;
            this.cloudSprite = opponent.cloudSprite;
        }
        // Both anchors are new arrays for each stage, even when images and tables are shared.
        effectPos = new int[2];
        bodyPos = new int[2];
        // By operator precedence this is (width + backdrop width) >> 1. With width 240 and
        // backdrop width 100, effectPos[0] = 175 and bodyPos[0] = 65, just outside the right and
        // left edges of the backdrop.
        this.effectPos[0] = (this.view.width + this.backdropSprite.width >> 1) + 5 ;
        this.bodyPos[0] =  (this.view.width - this.backdropSprite.width >> 1) - 5;
        
        // The second stage swaps sides, so each stage's effectPos equals the other's bodyPos before
        // the role shifts below. The body is drawn at bodyPos and the effect at effectPos, which
        // puts the effect on the opponent.
        if (1 == playerIndex) {
            this.effectPos[0] =  (this.view.width - this.backdropSprite.width >> 1) - 5;
            this.bodyPos[0] =  (this.view.width + this.backdropSprite.width >> 1) + 5;
        } 
        // Body and effect share one baseline, 15 pixels above the view's ground line.
        this.effectPos[1] = this.view.groundY - 15;
        this.bodyPos[1] = this.effectPos[1];
        // Roles 3 and 5 move both anchors 5 pixels further out from the centre. With width 240 and
        // backdrop width 100, a first stage of role 3 gets bodyPos x 60 and effectPos x 180, and a
        // second stage the reverse.
        if (roleId == 3 || roleId == 5) {
            if (playerIndex == 1) {
                this.effectPos[0] -= 5;
                this.bodyPos[0] += 5;
            } else {
                this.effectPos[0] += 5;
                this.bodyPos[0] -= 5;
            }
        }
        
        // The attack starts from step 0 and the opponent's reaction from its first step.
        this.frame = 0;
        this.opponentFrame = 0;
        this.facing = 0;
        
        // The first stage, whose body is on the left, plays sequence 2 and the second plays
        // sequence 0; paint turns these into reaction sequences 1 and 3 for the opponent.
        if (0 == playerIndex) {
            this.facing = 2;
        }
        // The Display is used only to vibrate the device.
        this.display = display;
    }


    /**
     * This runs every tick once the attack is far enough along, so the view shake and the device
     * vibration are restarted each tick. The pattern {0, 0, 1, 1} gives opponentFrame 0, 0, 1,
     * 1, 0, ..., which paint uses as the opponent's frame.
     */
    private final void vibrate() {
        // shake for a moment
        this.opponentFrame = this.shakePattern[this.shakeIndex++ % 4];
        // The view shake is restarted with 200 on every call, so it keeps going for as long as
        // update keeps calling vibrate.
        this.view.shake(200);
        // options[1] gates only the device vibration; the view shake and the change of the
        // opponent's pose happen either way.
        if(Settings.options[1])
        {
            // Display.vibrate takes its duration in milliseconds.
            this.display.vibrate(200);
        }
    }

    /**
     * Advances the stage by one tick. The clouds and the score countdown move in every state, and
     * the switch then does the work of the current state.
     */
    public final void update() {
        // Each cloud moves right by one pixel per tick.
        this.cloudOffset0++;
        this.cloudOffset1++;
        this.cloudOffset2++;
        this.cloudOffset3++;
        // A cloud reaching view.width keeps that value for one tick and wraps to 0 when it would
        // pass it, so each cloud repeats every width + 1 ticks.
        if (this.cloudOffset0 > this.view.width) {
            this.cloudOffset0 = 0;
        }
        if (this.cloudOffset1 > this.view.width) {
            this.cloudOffset1 = 0;
        }
        if (this.cloudOffset2 > this.view.width) {
            this.cloudOffset2 = 0;
        }
        if (this.cloudOffset3 > this.view.width) {
            this.cloudOffset3 = 0;
        }
        
        // From 10 toward a score of 5 the shown value goes 8, 6, then 4, which the clamp raises to
        // 5. It never counts up.
        if (scoreShowing && this.displayedScore > this.score) {
            this.displayedScore -= 2;
            if (this.displayedScore < this.score) {
                this.displayedScore = this.score;
            }
        }

        switch(this.state) {
            case 0:
                // IDLE
                break;

            // Waits until at least 200 of view.time's units have passed since start, then sizes
            // both timers and begins the attack.
            case 1:
                // START
                if (this.view.time - this.stateStartTime < 200L) {
                    break;
                }
                
                // Both timers count ticks and use the first value of the first sequence as their
                // unit. For role 0, delayTimer = 3 * 7 = 21 and effectDelayTimer = 3 * 5 = 15. The
                // products are cast to byte, so they must stay below 128.
                this.delayTimer = (byte)(this.animFrames[0][0][0] * this.animFrames[this.facing].length);
                this.effectDelayTimer = (byte)(this.effectFrames[0][0][0] * this.effectFrames[0].length);
                this.state = 2;
                this.stateStartTime = this.view.time;
                break;

            case 2:
                // ATTACK — frame animation
                this.frame++;

                // frame is first stepped by one, and this test takes the step back. delayTimer is
                // tested before it is decremented and only while positive. For role 0 (unit 3,
                // timer 21) the values 21, 20, 19 and so on give remainders 0 and 1, which hold,
                // and 2, which advances, so frame moves only on 20, 17, 14, 11, 8, 5 and 2, one
                // step per three ticks, and reaches 7 on the twentieth tick, which ends the attack
                // below.
                if (this.delayTimer > 0 && this.delayTimer-- % this.animFrames[0][0][0] < 2) {
                    this.frame--;
                }

                // Roles 3 and 9 start the effect and the shake one attack step later than the
                // others.
                switch(this.roleId) {
                    case 3:
                    case 9:
                        // The effect advances from the tick on which frame passes 2.
                        if(this.frame > 2) {
                            this.effectFrame++;
                        }
                        // The effectFrame > -1 check stops the hold from acting before the effect
                        // has started. effectDelayTimer is sized from effectFrames but stepped here
                        // against the animFrames unit.
                        if(this.effectFrame > -1 && this.effectDelayTimer > 0 && this.effectDelayTimer-- % this.animFrames[0][0][0] < 2) {
                            this.effectFrame--;
                        }
                        if(this.frame > 2) {
                            this.vibrate();
                        }
                        break;

                    default:
                        // The effect advances on every tick once frame has passed 0, subject to
                        // the hold test below.
                        if(this.frame > 0) {
                            this.effectFrame++;
                        }
                        // For role 0 (timer 15) the effect is held back to -1 on the second tick,
                        // shows step 0 from the third, steps 1, 2, 3 and 4 on ticks 6, 9, 12 and
                        // 15, and passes its last step on tick 17, once the timer has run out,
                        // which parks it below.
                        if(this.effectFrame > -1 && this.effectDelayTimer > 0 && this.effectDelayTimer-- % this.animFrames[0][0][0] < 2) {
                            this.effectFrame--;
                        }
                        // The shake begins once frame passes 1 and repeats every tick until the
                        // attack ends; for role 0 that is from the fifth tick.
                        if(this.frame > 1) {
                            this.vibrate();
                        }
                        break;
                }

                // past the last effect frame: park the index far out of range
                if(this.effectFrame > this.effectFrames[0].length - 1) {
                    // effectFrame keeps rising by one per tick for the rest of this state. Parking
                    // it at -127 keeps it negative for over a hundred more ticks, instead of it
                    // coming back into range at once as it would from -1.
                    this.effectFrame = -127;
                }

                // The attack ends after the last step of this stage's sequence. Setting
                // opponentFrame back to 0 returns the opponent to the first step of its pose.
                if(this.frame > this.animFrames[this.facing].length - 1) {
                    this.state = 3;
                    this.frame = 0;
                    this.lastFrame = -1;
                    this.stateStartTime = this.view.time;
                    this.opponentFrame = 0;
                }
                break;

            case 3:
                // wait before the opponent shows its score delta
                if(this.view.time - this.stateStartTime < 200L) {
                    break;
                }
                // The opponent's own score and baseScore give the text, which is placed at the
                // opponent's body; this also starts that stage's displayed score counting down.
                this.opponent.showScoreDelta();
                this.stateStartTime = this.view.time;
                this.state = 4;
                break;

            case 4:
                // DONE — wait for score delta to be seen
                if(this.view.time - this.stateStartTime < 800L) {
                    break;
                }
                // Returning to 0 makes later updates idle, and done tells the owner the sequence
                // has finished.
                this.state = 0;
                this.shakeIndex = 0;
                this.done = true;
                break;
        }
    }

    /**
     * Starts this stage's score countdown and floats a text sprite with the change since
     * construction over this stage's body. The attacking stage calls it on its opponent when its
     * pause in state 3 ends.
     */
    private void showScoreDelta() {
        this.scoreShowing = true;
        String deltaText;
        // Only a positive change gets a "+"; a negative one carries its own minus sign and no
        // change prints "0". With baseScore 10, score 12 gives "+2" and score 7 gives "-3".
        if(this.score - this.baseScore > 0)
            deltaText = (new StringBuffer()).append("+").append(this.score - this.baseScore).toString();
        else
            deltaText = (new StringBuffer()).append(this.score - this.baseScore).toString();
        // The number and byte arguments go to Sprite.createText as they stand.
        Sprite scoreSprite = Sprite.createText(deltaText, 0, -4, (byte)1);
        scoreSprite.setPosition(this.bodyPos[0], this.bodyPos[1]);
        scoreSprite.floating = true;
        // The view receives the sprite; this stage keeps no reference to it.
        this.view.addSprite(scoreSprite);
    }
    
    /**
     * Draws the sky fill, the four scrolling clouds and the two backdrop halves; paint has already
     * translated g by the offset when this runs.
     */
    private void drawScenery(Graphics g, int offsetX, int offsetY) {
        g.setColor(0x1bbcff);
        // The fill covers a fixed 300 by 400 area rather than one sized from the view's width.
        g.fillRect(0, 0, 300, 400);

        // Cloud frames 2, 1, 1 and 0 are drawn at heights 0, 10, 5 and 5, each at its scrolling x.
        this.cloudSprite.drawFrame(g, 2, this.cloudOffset0, 0, Graphics.TOP | Graphics.LEFT);
        this.cloudSprite.drawFrame(g, 1, this.cloudOffset1, 10, Graphics.TOP | Graphics.LEFT);
        this.cloudSprite.drawFrame(g, 1, this.cloudOffset2, 5, Graphics.TOP | Graphics.LEFT);
        this.cloudSprite.drawFrame(g, 0, this.cloudOffset3, 5, Graphics.TOP | Graphics.LEFT);

        // Both backdrop halves are anchored at the view's scene x plus the offset, on the ground
        // line.
        int bgX = offsetX + this.view.sceneX;
        int bgY = offsetY + this.view.groundY;

        int bgX1 = bgX;
        // For a first stage of role 3 or 5 the left half moves 10 pixels left while the right half
        // stays put, leaving a 10-pixel gap that matches the wider spacing set in the constructor.
        if ((this.roleId == 3 || this.roleId == 5) && this.playerIndex == 0) {
            bgX -= 10;
            bgX1 = bgX + 10;
        }

        // Frame 0 is anchored by its right edge and frame 1 by its left edge, so without the shift
        // above they meet at bgX.
        this.backdropSprite.drawFrame(g, 0, bgX, bgY, Graphics.BOTTOM | Graphics.RIGHT);
        this.backdropSprite.drawFrame(g, 1, bgX1, bgY, Graphics.BOTTOM | Graphics.LEFT);
    }

    /**
     * Moves the stage to state 1 and stamps the time; update then waits before the attack begins.
     */
    public final void start() {
        started = true;
        this.state = 1;
        this.stateStartTime = this.view.time;
    }

    /**
     * Draws the whole scene for this stage, with the opponent's body and this stage's effect,
     * shifted by offsetX and offsetY. The translate made at the start is undone at the end, so g
     * returns to its original origin once every draw call has returned.
     */
    public final void paint(Graphics g, int offsetX, int offsetY) {
        // This first fill is in untranslated coordinates. It covers the strip that the translated
        // fill in drawScenery misses when an offset is applied.
        g.setColor(0x1bbcff);
        g.fillRect(0, 0, 300, 400);
        // Everything after this, drawScenery included, is drawn relative to the offset.
        g.translate(offsetX, offsetY);
        
        // Draw sky, clouds and scenery
        this.drawScenery(g, offsetX, offsetY);

        // Own body, in its attack sequence at the current step; between attacks frame is 0, the
        // first pose.
        this.bodySprite.drawAnimation(g, this.sourceRects, this.spriteParts, this.animFrames, this.facing, this.frame, this.bodyPos[0], this.bodyPos[1]);

        if (this.roleId == 0) {
            // Only role 0 makes this extra draw of its own body image, at the opponent's position
            // and with lastFrame.
            this.bodySprite.drawAnimation(g, this.sourceRects, this.spriteParts, this.animFrames, this.facing == 0 ? 4 : 5, this.lastFrame, this.opponent.bodyPos[0], this.opponent.bodyPos[1]);
        }
        // (1 + facing + 2) % 4 maps facing 2 to 1 and facing 0 to 3, which is the opponent's
        // two-step pose in its own orientation. Its frame is opponentFrame, so during the shake the
        // opponent alternates between the two steps.
        this.opponent.bodySprite.drawAnimation(g, this.opponent.sourceRects, this.opponent.spriteParts, this.opponent.animFrames, (1 + this.facing + 2) % 4, this.opponentFrame, this.opponent.bodyPos[0], this.opponent.bodyPos[1]);

        // The effect is drawn with effectParts as parts and effectFrames as the sequence, at
        // effectPos on the opponent's side. effectFrame is -1 before the effect starts and -127
        // after it ends.
        this.effectSprite.drawAnimation(g, this.effectRects, this.effectParts, this.effectFrames, 0, this.effectFrame, this.effectPos[0], this.effectPos[1]);    
        
        // Undoes the translate so the caller's later drawing is not shifted.
        g.translate(-offsetX, -offsetY);
    }
}
