/**
 * Holds the about-screen text and the pay-page questions indexed by page number, plus a flag for
 * the extra feature. openExtra asks the platform, through GameCore's MIDlet, to open the More-URL
 * application property, and only prints a note if the request throws.
 */
public final class Party {
    public static final String[] aboutText = {"游戏名称：江湖行&版本：1.0.0&&一对少年侠客行走江湖，斩妖除魔，寻找失落的玉佩。&&方向键移动，左软键确定，右软键返回。"};
    // the pay pages, by page number (GameCore.enterMode / openPage); [5] is the question of the gold equipment shop
    public static final String[] messages = {
            "快速升级：队伍中每位主角立即提升1级（最高60级）。是否购买？",
            "双倍经验：之后每场战斗获得的经验加倍。是否购买？",
            "四倍金钱：之后每场战斗获得的金钱变为四倍。是否购买？",
            "通宝钱庄：立即获得10000两。是否购买？",
            "金钱不足！购买10000两金币？",
            "等级不够，无法装备。按左软键快速升级，右软键返回。",
            "解锁技能：天罡战气可以继续使用。是否购买？",
            "解锁技能：万剑归宗可以继续使用。是否购买？",
            "解锁此技能，之后可以任意使用。是否购买？",
            "快速升级：队伍中每位主角立即提升1级（最高60级）。是否购买？"};
    public static boolean extraEnabled;

    public static void openExtra() {
        try {
            GameCore.midlet.platformRequest(GameCore.midlet.getAppProperty("More-URL"));
        } catch (Exception e) {
            System.out.println("openExtra()");
        }
    }
}
