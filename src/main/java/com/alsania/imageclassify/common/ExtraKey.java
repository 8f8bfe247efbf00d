package com.alsania.imageclassify.common;

import android.view.View;

/**
 * Constants the screens share: the category names (the same strings as the label data in
 * assets/label), system UI flags and thresholds.
 */
public class ExtraKey {

    /** The 59 categories, in the order of assets/label/label_59.txt. */
    public static final String[] categoryLabel59Strs = {
            "男士", "女士", "老人", "小孩", "群像", "婴儿", "猫", "狗", "鸟", "鱼",
            "马", "昆虫", "花卉", "树木", "草地", "海滩", "大海", "山峰", "湖泊", "河流",
            "瀑布", "沙漠", "雪景", "天空", "日落", "夜景", "森林", "建筑", "街道", "桥梁",
            "城市", "室内", "汽车", "自行车", "飞机", "船只", "火车", "美食", "水果", "蛋糕",
            "饮品", "书籍", "文档", "截图", "电子产品", "服装", "鞋子", "箱包", "玩具", "家具",
            "运动", "演出", "婚礼", "聚会", "节日", "卡通", "文字", "艺术", "烟花"};

    /** The names label search matches against label_59. */
    public static final String[] searchLabel59Strs = categoryLabel59Strs;

    /** The album folders: all photos first, then the 59 categories, then the fallback label. */
    public static final String[] categoryStrs = new String[61];

    static {
        categoryStrs[0] = "所有图片";
        System.arraycopy(categoryLabel59Strs, 0, categoryStrs, 1, 59);
        categoryStrs[60] = "无对应分类";
    }

    /** Full screen: the status and navigation bars hidden. */
    public static final int optionStatusHide = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

    /** The status bar shown again. */
    public static final int optionStatusShow = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_VISIBLE;

    /** Two faces match when their search score is above this (scores run from 0 to 1). */
    public static final float standardScore = 0.7f;

    /** More unclassified photos than this on mobile data brings up the data notice. */
    public static final int D_VALUE = 100;
}
