/**
 * What one side brings to the battle scene: the role it plays and its score before the round.
 */
public final class LevelInfo {
    public byte roleId;
    public int score;

    public LevelInfo(byte roleId, int score) {
        this.roleId = roleId;
        this.score = score;
    }
}
