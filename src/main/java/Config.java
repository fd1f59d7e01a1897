/**
 * Names the five equipment slots, in the order of Hero's slot indices.
 */
public final class Config {
    public static final String[] slotNames = {"武器", "身体", "足部", "头部", "饰品"};
}
