/*
 * Turns up to four beacon minor ids into a grid number. init reads a CSV table, skipping its first
 * line; each row becomes a MyBeacon holding its list of grids. getGridByBeaconIds adds each
 * beacon's weight to every grid that beacon lists and picks the grid with the most hits. Unclear
 * results are settled with the static lastGrid and overallGridHitsMap, which carry over between
 * calls and are shared by all instances. init has to be called first, because it creates
 * gridHitsMap.
 */
package net.bribetra.smartmallmobile.grid;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GridData {

    private static final String TAG = GridData.class.getSimpleName();

    /**
     * Votes from ambiguous rounds, keyed by grid. Each candidate gains one per ambiguous round,
     * and the map is cleared whenever a grid is decided.
     */
    private static Map<Integer, Integer> overallGridHitsMap = new HashMap<Integer, Integer>();

    /**
     * -99 marks that no grid has been settled yet; it can be returned from an ambiguous round
     * before any grid has won.
     */
    private static int lastGrid = -99;

    /**
     * With every weight at 1, a grid's hit count equals the number of the four beacons that list
     * it, which is what the 4, 3 and 2 checks in getTopOneGrid count.
     */
    public static int FIRST =1;
    public static int SECOND =1;
    public static int THIRD =1;
    public static int FOURTH =1;

    /**
     * 保存Beacon 与 它所在的Grid数组关系
     */
    private Map<Integer, MyBeacon> beaconMap;

    /**
     * Summed weight per grid for the current call only; it is cleared on each entry.
     */
    private Map<Integer, Integer> gridHitsMap;

    /**
     * Grids hitting exactly two or three times in the current call; they are reused and cleared at
     * the start of getTopOneGrid.
     */
    private List<Integer> twoHitsList = new ArrayList<Integer>();
    private List<Integer> threeHitsList = new ArrayList<Integer>();
    /*
     * 读取Beacon 与 GRIDS-Array 对应表
     */
    public void init(BufferedReader reader) throws IOException {
        // 所有Beacon的MAP
        beaconMap = new HashMap<Integer, MyBeacon>();
        // The finally block closes the reader even when a row fails to parse, and any parse
        // exception still reaches the caller.
        try {
            String line;

            // 读取至末尾
            int row = 0;
            while ((line = reader.readLine()) != null) {
                // 第一行跳过
                if (++row == 1) continue;
                // Column 0 is not read. Each row needs at least six columns, otherwise the array
                // access throws.
                String[] columns = line.split(",");
                int minor = Integer.parseInt(columns[1]);
                double x = Double.parseDouble(columns[2]);
                double y = Double.parseDouble(columns[3]);
                double z = Double.parseDouble(columns[4]);
                String gridsStr = columns[5];

                // A repeated minor replaces the earlier row for that beacon.
                beaconMap.put(minor, new MyBeacon(minor, x, y, z, gridsStr));
            }
        } finally {
            // 关闭文件输入流
            reader.close();
        }
        // Grid命中Map
        gridHitsMap = new HashMap<Integer, Integer>();
    }

    public int getGridByBeaconIds(Integer be1, Integer be2, Integer be3, Integer be4) {

        Log.i(TAG, "Current Last known Grid " + lastGrid);
        // 每次来之前先清空
        gridHitsMap.clear();
        // 统计每个Beacon所在的Grid 并把命中情况统计到Map
        /**
         * 通过判断命中次数最多的grid 来确定最终显示的Grid
         */
        countGridHits(be1, FIRST);
        // The four beacons can be passed in any order; null or unknown ids simply add nothing.
        countGridHits(be2, SECOND);
        countGridHits(be3, THIRD);
        countGridHits(be4, FOURTH);

        // 取出命中次数最多的Grid
        return getTopOneGrid();
    }

    /**
     * The strict greater-than keeps the first maximum in HashMap iteration order, so among tied
     * grids the pick follows that order. Example: A lists 5#6, B lists 6#7, C lists 6 and D lists
     * 9, so grid 6 gets 3 hits alone and is returned directly. If the top count is 1 or there are
     * no hits at all, the result is 0 and lastGrid stays unchanged.
     */
    private int getTopOneGrid() {

        // 获取插入map的所有数据
        Set<Map.Entry<Integer, Integer>> grids = gridHitsMap.entrySet();
        Log.i(TAG, "Hit Map content" + grids);
        int highestHit = 0;
        int highestGrid = -99;
        twoHitsList.clear();
        threeHitsList.clear();
        for (Map.Entry<Integer, Integer> entry : grids) {
            if (entry.getValue() == 2) {
                twoHitsList.add(entry.getKey());
            }
            if (entry.getValue() == 3) {
                threeHitsList.add(entry.getKey());
            }
            if (entry.getValue() > highestHit) {

                highestHit = entry.getValue();
                highestGrid = entry.getKey();
            }
        }
        if (highestHit == 4) {
            overallGridHitsMap.clear();
            lastGrid = highestGrid;
        } else if (highestHit == 3) {
            // Several grids at three hits each are settled the same way as two-hit ties, and the
            // chosen grid replaces the raw maximum.
            if (threeHitsList.size() == 1) {
                lastGrid = highestGrid;
                overallGridHitsMap.clear();
            } else {
                lastGrid = handlePossibleGrids(threeHitsList);
                highestGrid = lastGrid;
            }
        } else if (highestHit == 2) {
            lastGrid = handlePossibleGrids(twoHitsList);
            highestGrid = lastGrid;
        } else {
            highestGrid = 0;
        }
        return highestGrid;
    }

    /**
     * A candidate equal to the current lastGrid wins at once, which keeps the position from
     * jumping between tied grids. Otherwise the vote decides. A non-positive result falls back to
     * lastGrid, so the method returns -99 when no grid has been settled yet.
     */
    private int handlePossibleGrids(List<Integer> hitList) {
        int ret = 0;
        // 处理两个同时命中的Grid的情况
        for (Integer grid : hitList) {

            if (grid.equals(lastGrid)) {
                ret = lastGrid;
                return ret;
            }
        }
        ret = getGridFromGridHitsMapWithPossibleGridArray(hitList);
        if (ret > 0) {
            lastGrid = ret;
        } else {
            ret = lastGrid;
        }
        return ret;
    }

    /**
     * Counts rise by at most one per call, so the highest count reaches exactly 3 before any count
     * can pass it. At that point the map is cleared and that grid is returned. Example: if
     * candidates 4 and 5 appear in three ambiguous rounds in a row, both reach 3 and the one
     * iterated first wins.
     */
    private int getGridFromGridHitsMapWithPossibleGridArray(List<Integer> hitList) {
        Log.i(TAG, "Enter the process to handle the two Triangle with values" + hitList);
        // 更新统计map
        Log.i(TAG, "Status of Overall Grid Hits Map" + overallGridHitsMap);
        for (Integer grid : hitList) {
            if (overallGridHitsMap.containsKey(grid)) {
                overallGridHitsMap.put(grid, overallGridHitsMap.get(grid) + 1);
            } else {
                overallGridHitsMap.put(grid, 1);
            }
        }
        // 获取插入map的所有数据
        Set<Map.Entry<Integer, Integer>> resultGrids = overallGridHitsMap.entrySet();
        int highestHit = 0;
        int grid = 0;
        for (Map.Entry<Integer, Integer> entry : resultGrids) {

            if (entry.getValue() > highestHit) {
                highestHit = entry.getValue();
                grid = entry.getKey();
            }
        }
        if (highestHit == 3) {
            overallGridHitsMap.clear();
            return grid;
        } else {
            Log.i(TAG, "Fail to determinate the best grid and End  the process to handle the two Triange with last known grid#:" + lastGrid);
            return lastGrid;
        }

    }

    /**
     * 统计Grid命中的次数
     *
     * @param beaconId 信标Id
     * @param weight  权重
     */
    private void countGridHits(Integer beaconId, int weight) {
        // A missing id, or one not present in the CSV table, contributes no hits.
        if (beaconId == null || beaconMap.get(beaconId) == null) {
            return;
        }

        // A grid listed twice for the same beacon receives that beacon's weight twice.
        Integer[] grids = beaconMap.get(beaconId).getGridArray();
        for (Integer grid : grids) {
            // 如果包含这个grid命中记录
            if (gridHitsMap.containsKey(grid)) {
                gridHitsMap.put(grid, gridHitsMap.get(grid) + weight);
            } else {
                gridHitsMap.put(grid, weight);
            }
        }
    }

    /**
     * java 通过比较器实现map排序
     */
    public static List<Map.Entry<Integer, Integer>> sort_map_by_values(
            Map<Integer, Integer> targetMap) {
        // 定义比较器
        Comparator<Map.Entry<Integer, Integer>> byMapValues = new Comparator<Map.Entry<Integer, Integer>>() {
            @Override
            public int compare(Map.Entry<Integer, Integer> left,
                               Map.Entry<Integer, Integer> right) {
                // Comparing right to left sorts by descending value, so values 1, 3, 2 come out as
                // 3, 2, 1. Collections.sort is stable, so equal values keep the map's iteration
                // order.
                return right.getValue().compareTo(left.getValue());
            }
        };
        // 构造返回用的List
        List<Map.Entry<Integer, Integer>> entryList = new ArrayList<Map.Entry<Integer, Integer>>();
        // 将Map的值转换存储进List
        entryList.addAll(targetMap.entrySet());
        // 根据定义的比较器进行排序
        Collections.sort(entryList, byMapValues);
        return entryList;
    }
}
