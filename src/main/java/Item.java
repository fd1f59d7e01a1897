/** Equipment pieces, goods and skills, made from the template tables below. */
public final class Item {
    private static final String[] NAMES = {
            "铁剑", "钢刀", "布衣", "布鞋", "布帽", "护身符", "精钢剑", "龙吟剑", "凤鸣刀", "霓裳羽衣",
            "金创药", "回气散", "大还丹", "雪参丸", "玉佩",
            "破军式", "回风诀", "烈焰掌", "寒冰诀", "天罡战气", "万剑归宗"};
    private static final String[] SUMMARIES = {
            "攻+8 暴+2", "攻+10", "防+5", "防+1 速+3 闪+2", "防+2", "暴+3 闪+3", "攻+20 暴+4", "攻+40 速+2 暴+10", "攻+50 暴+5", "防+30 速+5 闪+10",
            "体+50", "内+30", "体+200 内+100", "体+120", "任务物品",
            "单体攻击", "单体攻击", "单体攻击", "单体攻击", "强力攻击", "强力攻击"};
    private static final String[] DESCRIPTIONS = {
            "普通的铁剑，剑客可用。", "厚重的钢刀，刀客可用。", "粗布缝制的衣服。", "轻便的布鞋。", "遮风挡雨的布帽。", "庙里求来的护身符。",
            "精钢打造的长剑，5级剑客可用。", "龙凤化身熔炼的宝剑，剑客可用。", "龙凤化身熔炼的宝刀，10级刀客可用。", "仙女织成的羽衣，女主角可用。",
            "恢复50点体力。", "恢复30点内力。", "恢复200点体力和100点内力。", "恢复120点体力，只能在战斗中使用。", "村长丢失的玉佩。",
            "聚力一击，威力随等级提升。", "身随风转，连续出剑。", "掌中带火，灼伤敌人。", "寒气逼人，冻伤敌人。",
            "护体战气爆发，威力巨大。", "万剑齐发，威力无穷。"};
    // type (0 equipment, 1 goods, 2 skill), category, icon, price, max level, params 0..9
    // equipment: p0 jobs (bit per job), p2 level needed, p3 attack, p4 defence, p5 speed, p6 crit, p7 dodge
    // goods: p4 HP, p5 内力 restored; skills: p3 power in %, p4 more power per level, p9 内力 cost
    private static final short[][] TEMPLATES = {
            {0, 0, 0, 100, 0, 1, 0, 1, 8, 0, 0, 2, 0, 0, 0},
            {0, 0, 1, 100, 0, 2, 0, 1, 10, 0, 0, 0, 0, 0, 0},
            {0, 1, 2, 80, 0, 3, 0, 1, 0, 5, 0, 0, 0, 0, 0},
            {0, 2, 3, 60, 0, 3, 0, 1, 0, 1, 3, 0, 2, 0, 0},
            {0, 3, 4, 60, 0, 3, 0, 1, 0, 2, 0, 0, 0, 0, 0},
            {0, 4, 5, 120, 0, 3, 0, 1, 0, 0, 0, 3, 3, 0, 0},
            {0, 0, 6, 400, 0, 1, 0, 5, 20, 0, 0, 4, 0, 0, 0},
            {0, 0, 7, 2000, 0, 1, 0, 1, 40, 0, 2, 10, 0, 0, 0},
            {0, 0, 8, 3000, 0, 2, 0, 10, 50, 0, 0, 5, 0, 0, 0},
            {0, 1, 9, 2500, 0, 4, 0, 1, 0, 30, 5, 0, 10, 0, 0},
            {1, 0, 10, 20, 0, 0, 0, 0, 0, 50, 0, 0, 0, 0, 0},
            {1, 0, 11, 30, 0, 0, 0, 0, 0, 0, 30, 0, 0, 0, 0},
            {1, 0, 12, 200, 0, 0, 0, 0, 0, 200, 100, 0, 0, 0, 0},
            {1, 2, 13, 100, 0, 0, 0, 0, 0, 120, 0, 0, 0, 0, 0},
            {1, 1, 14, 10, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
            {2, 0, 15, 0, 5, 0, 0, 0, 120, 10, 0, 0, 0, 0, 5},
            {2, 0, 16, 0, 5, 0, 0, 0, 140, 10, 0, 0, 0, 0, 8},
            {2, 0, 17, 0, 5, 0, 0, 0, 160, 15, 0, 0, 0, 0, 12},
            {2, 0, 18, 0, 5, 0, 0, 0, 180, 15, 0, 0, 0, 0, 15},
            {2, 0, 19, 0, 3, 0, 0, 0, 250, 25, 0, 0, 0, 0, 25},
            {2, 0, 20, 0, 3, 0, 0, 0, 300, 30, 0, 0, 0, 0, 30}};
    // the templates that each shop sells: 0 the battle buy list, 1 the shopkeeper, 8 gold equipment, 9 jewel shop
    private static final short[][] SHOPS = {{10, 11}, {10, 11, 3, 4, 6}, null, null, null, null, null, null, {7, 8, 9}, {12, 13, 10}};
    private static int nextId = 1000;

    private final int id;
    private final int templateId;
    int count;

    Item(int id, int templateId, int count) {
        this.id = id;
        this.templateId = templateId;
        this.count = count;
        if (id >= nextId) {
            nextId = id + 1;
        }
    }

    // an equipment piece gets an id of its own, goods and skills the id of their template
    public static Item create(int type, int templateId) {
        return new Item(type == 0 ? nextId : templateId, templateId, 1);
    }

    public static Item[] listForShop(int shop) {
        short[] templates = SHOPS[shop];
        Item[] items = new Item[templates.length];
        for (int i = 0; i < items.length; i++) {
            items[i] = new Item(templates[i], templates[i], 1);
        }
        return items;
    }

    public int getId() {
        return id;
    }

    public int getTemplateId() {
        return templateId;
    }

    public String getName() {
        return NAMES[templateId];
    }

    public String getDescription() {
        return DESCRIPTIONS[templateId];
    }

    public String getSummary() {
        return SUMMARIES[templateId];
    }

    public int getPrice() {
        return TEMPLATES[templateId][3];
    }

    public int getType() {
        return TEMPLATES[templateId][0];
    }

    public short getCategory() {
        return TEMPLATES[templateId][1];
    }

    public short getIconId() {
        return TEMPLATES[templateId][2];
    }

    public int getMaxLevel() {
        return TEMPLATES[templateId][4];
    }

    public int getCount() {
        return count;
    }

    public short getParam(int n) {
        return TEMPLATES[templateId][5 + n];
    }

    public boolean suitsJob(int job) {
        return (getParam(0) & 1 << job) != 0;
    }
}
