/*
 * Places each review object into a cell of every talent grid configured on an activity, returning
 * per object key a map from grid id to a cell label of the form "customNumber-name".
 * getTalentMapInfo reads each grid entry's axis dimension ids and deserialized config.
 * getTalentMapGridPosition keeps only the grids whose percent-axis presence equals calcPercent,
 * builds grade-to-score tables for percent axes, and hands off to matchMapGridPositionInfo. Score
 * and grade axes map one object's own value to a 1-based level through getAxisValue, while percent
 * axes rank all objects together (calcRankMap) and bucket each rank by cumulative percentages
 * (getPercentAxisValue). The x and y levels combine into a cell number that is looked up among the
 * grid blocks, and any failure yields an empty label.
 */
package kd.tdc.oatr.bussiness.domain.activity.service;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.hr.hbp.common.util.HRDyObjectPropUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.tdc.oatr.bussiness.domain.baseconfig.service.EvaluationSchemeQueryService;
import kd.tdc.oatr.common.bo.gridtemplate.GridBlockInfo;
import kd.tdc.oatr.common.bo.talentmap.AxisInfo;
import kd.tdc.oatr.common.bo.talentmap.TalentMapConfigInfo;
import kd.tdc.oatr.common.constants.enums.MapAxisValueTypeEnum;
import kd.tdc.oatr.common.constants.enums.MapRangeEnum;

public class ReviewTalentMapService {

    private static final Log LOG = LogFactory.getLog(ReviewTalentMapService.class);

    /**
     * Keys of the per-grid info map built by getTalentMapInfo and read back by every position
     * method: grid id, x and y axis dimension ids (stored as Long), and the deserialized
     * TalentMapConfigInfo. A dimension id of 0 is treated as an unset axis by the position
     * methods.
     */
    private static final String KEY_TALENT_MAP_INFO = "talentMapInfo";

    private static final String KEY_X_AXIS_DIM_ID = "xAxisDimId";

    private static final String KEY_Y_AXIS_DIM_ID = "yAxisDimId";

    private static final String KEY_MAP_ID = "mapId";

    /**
     * Returns object key → (grid id → cell label), but only for one family of grids: grids with a
     * percent axis when calcPercent is true, and all other grids when it is false. A caller
     * needing every grid's position therefore calls it once with each flag. personDimensionData
     * maps object key → (dimension id → raw result value).
     */
    public Map<String,Map<Long,String>> getTalentMapGridPosition(Map<String,Map<Long, Object>> personDimensionData, DynamicObject activity,boolean calcPercent){
        List<Map<String,Object>> talentMapInfo = getTalentMapInfo(activity);

        // 根据 calcPercent 过滤出需要处理的九宫格
        List<Map<String, Object>> filteredMapInfo = new ArrayList<>();
        for (Map<String, Object> mapInfo : talentMapInfo) {
            boolean hasPercentAxis = hasPercentAxis(mapInfo);
            // calcPercent=true 只处理包含百分比坐标轴的九宫格
            // calcPercent=false 只处理不包含百分比坐标轴的九宫格
            if (calcPercent == hasPercentAxis) {
                filteredMapInfo.add(mapInfo);
            }
        }

        // 仅当存在百分比坐标轴时，才需要构建得分映射表
        Map<Long, Map<String, Double>> dimGradeScoreMap = new HashMap<>();
        // Only percent-axis dimension ids are collected, because the grade-score table is used
        // solely to turn grade names into numbers for ranking; score and grade axes never read it.
        // A grid with one percent axis and one grade axis contributes just its percent dimension.
        if (calcPercent) {
            Set<Long> percentAxisDimIds = new HashSet<>();
            for (Map<String, Object> mapInfo : filteredMapInfo) {
                TalentMapConfigInfo config = (TalentMapConfigInfo) mapInfo.get(KEY_TALENT_MAP_INFO);
                if(config == null) {
                    continue;
                }
                // 收集百分比坐标轴的考核维度ID
                if (MapAxisValueTypeEnum.PERCENT.getValue().equals(
                        config.getxAxisInfo().getValueType().getType())) {
                    percentAxisDimIds.add((Long) mapInfo.get(KEY_X_AXIS_DIM_ID));
                }
                if (MapAxisValueTypeEnum.PERCENT.getValue().equals(
                        config.getyAxisInfo().getValueType().getType())) {
                    percentAxisDimIds.add((Long) mapInfo.get(KEY_Y_AXIS_DIM_ID));
                }
            }
            dimGradeScoreMap = buildDimGradeScoreMap(activity, percentAxisDimIds);
        }

        // With calcPercent false, dimGradeScoreMap stays empty and the non-percent path never
        // reads it.
        return matchMapGridPositionInfo(personDimensionData,filteredMapInfo,calcPercent,dimGradeScoreMap);
    }

    /**
     * 判断九宫格配置中是否存在百分比坐标轴
     * @param mapInfo 由九宫格ID、x/y轴考核维度ID和九宫格配置组成的映射信息
     * @return true 存在百分比坐标轴; false 不存在
     */
    private boolean hasPercentAxis(Map<String, Object> mapInfo) {
        TalentMapConfigInfo config = (TalentMapConfigInfo) mapInfo.get(KEY_TALENT_MAP_INFO);
        if (config == null) {
            return false;
        }
        return MapAxisValueTypeEnum.PERCENT.getValue().equals(
                config.getxAxisInfo().getValueType().getType())
                || MapAxisValueTypeEnum.PERCENT.getValue().equals(
                config.getyAxisInfo().getValueType().getType());
    }

    /**
     * 将考核结果原始值解析为 Double（供百分比坐标轴排名计算使用）
     * 支持格式：纯数字、带 % 的百分比数字
     *
     * @param dimValueObj 考核结果原始值对象
     * @return 解析得到的数值；解析失败返回 Double.NaN
     */
    private double parseDimValueToDouble(Object dimValueObj) {
        if (dimValueObj == null) {
            return Double.NaN;
        }
        // A percent sign is simply stripped, so "85%" becomes 85.0, not the 0.85 that getAxisValue
        // would read; on one dimension "85%" therefore outranks a plain 0.9.
        String dimValueStr = String.valueOf(dimValueObj).trim();
        if (HRStringUtils.isEmpty(dimValueStr)) {
            return Double.NaN;
        }
        try {
            if (dimValueStr.contains("%")) {
                dimValueStr = dimValueStr.replace("%", "").trim();
            }
            return Double.parseDouble(dimValueStr);
        } catch (NumberFormatException exp) {
            LOG.error("parseDimValueToDouble##exp", exp);
            // NaN is the shared "no number" signal. Grade names reach this branch and are logged
            // here before calcRankMap tries its grade-score fallback.
            return Double.NaN;
        }
    }

    /**
     * 构建考核维度 -> 等级名称 -> 得分的映射表
     * 通过考核维度实体关联考核方案实体，获取等级条目及其对应得分值
     *
     * @param activity 考核活动
     * @param dimIds   百分比坐标轴涉及的考核维度ID集合
     * @return Map<dimId, Map<gradeName, score>> 等级名称到分数的映射；
     *         无可用数据时返回空映射
     */
    private Map<Long, Map<String, Double>> buildDimGradeScoreMap(
            DynamicObject activity, Set<Long> dimIds) {
        Map<Long, Map<String, Double>> result = new HashMap<>();
        // Empty inputs give an empty map, so dimGradeScoreMap.get(dimId) later returns null and
        // calcRankMap skips the grade fallback for that dimension.
        if (dimIds == null || dimIds.isEmpty() || activity == null) {
            return result;
        }
        // 通过考核维度，得到考核方案中的等级条目，每个考核维度作为key存放等级名称-》分数到结果对象中去
        EvaluationSchemeQueryService schemeQueryService = new EvaluationSchemeQueryService();
        // 考核维度分录里面拿出百分比坐标轴考核维度
        DynamicObjectCollection dimEntry = activity.getDynamicObjectCollection("dimesionentry");
        if (dimEntry == null) {
            return result;
        }
        // Walks the activity's dimension entries rather than dimIds, so a requested dimension with
        // no entry gets no table. If the same dimension appears in several entries, the last one
        // that reaches the put replaces the earlier tables.
        for (DynamicObject entry : dimEntry) {
            DynamicObject reviewDim = entry.getDynamicObject("reviewdimension");
            if (reviewDim == null) {
                continue;
            }
            long dimId = reviewDim.getLong("id");
            if (!dimIds.contains(dimId)) {
                continue;
            }
            DynamicObject evalScheme = entry.getDynamicObject("evaluationscheme");
            if (evalScheme == null) {
                continue;
            }
            long schemeId = evalScheme.getLong("id");
            // A scheme id of 0 counts as unset and is skipped before any query.
            if(schemeId == 0) {
                continue;
            }
            DynamicObject schemeWithExt = schemeQueryService.getEvaluationSchemeWithExt(schemeId);
            // 通过方案获取到考核等级条目，创建一个map结构返回
            if (schemeWithExt == null) {
                continue;
            }
            DynamicObjectCollection gradeEntry = schemeWithExt.getDynamicObjectCollection("schemegradeentry");
            if (gradeEntry == null || gradeEntry.isEmpty()) {
                continue;
            }
            Map<String, Double> gradeScoreMap = new HashMap<>(gradeEntry.size());
            // Grades with a blank name or score, or a score that does not parse, are dropped one
            // by one. The dimension is still stored even when every grade was dropped, leaving an
            // empty table that matches nothing.
            for (DynamicObject grade : gradeEntry) {
                String gradeName = grade.getString("gradename");
                String gradeScoreStr = grade.getString("gradescore");
                if (HRStringUtils.isEmpty(gradeName) || HRStringUtils.isEmpty(gradeScoreStr)) {
                    continue;
                }
                try {
                    gradeScoreMap.put(gradeName, Double.parseDouble(gradeScoreStr));
                } catch (NumberFormatException exp) {
                    LOG.error("buildDimGradeScoreMap: invalid gradescore={} for grade={}",
                            gradeScoreStr, gradeName, exp);
                }
            }
            result.put(dimId, gradeScoreMap);
        }
        return result;
    }

    /**
     * Builds the object-keyed result grid by grid. A percent grid needs all objects at once
     * because a position depends on ranks, so it is computed in one call per grid; other grids are
     * computed object by object. Each object's inner map is created on first use and sized for the
     * number of grids.
     */
    private Map<String,Map<Long,String>> matchMapGridPositionInfo(Map<String,Map<Long, Object>> personDimensionData,List<Map<String,Object>> talentMapInfo,boolean calcPercent,Map<Long, Map<String, Double>> dimGradeScoreMap){
        // 返回格式 key是对象id，value是key为九宫格id，value为名称组成的映射
        Map<String,Map<Long,String>> gridPositionInfo = Maps.newHashMapWithExpectedSize(personDimensionData.size());
        for(Map<String,Object> mapInfo : talentMapInfo){
            // Unboxing cast: getTalentMapInfo always stores this value as a Long.
            long mapId = (long) mapInfo.get(KEY_MAP_ID);
            if (calcPercent) {
                //按照百分比排名计算
                Map<String,String> positions = getPercentGridPositionName(personDimensionData,mapInfo,dimGradeScoreMap);
                // getPercentGridPositionName returns an entry for every object, so every object
                // gets a label for every percent grid, possibly an empty one.
                for (Map.Entry<String, String> entry : positions.entrySet()) {
                    gridPositionInfo.computeIfAbsent(entry.getKey(), k -> Maps.newHashMapWithExpectedSize(talentMapInfo.size()))
                            .put(mapId, entry.getValue());
                }
            }else{
                for(Map.Entry<String,Map<Long, Object>> personDimEntry:personDimensionData.entrySet()){
                    String reviewObjKey = personDimEntry.getKey();
                    Map<Long, Object> dimDataMap = personDimEntry.getValue();
                    //得到x轴和y轴考核结果
                    String positionName = getGridPositionName(dimDataMap,mapInfo);
                    gridPositionInfo.computeIfAbsent(reviewObjKey, k -> Maps.newHashMapWithExpectedSize(talentMapInfo.size()))
                            .put(mapId, positionName);
                }
            }
        }

        return gridPositionInfo;
    }

    /**
     * Resolves one object's cell in a non-percent grid. An unset axis dimension, a missing x or y
     * level, or no block with the computed number all return the empty string, never null.
     */
    private String getGridPositionName(Map<Long, Object> dimDataMap,Map<String,Object> mapInfo){
        String positionName = "";
        long xAxisDimId = (long) mapInfo.get(KEY_X_AXIS_DIM_ID);
        long yAxisDimId = (long) mapInfo.get(KEY_Y_AXIS_DIM_ID);
        if(xAxisDimId == 0 || yAxisDimId == 0){
            return positionName;
        }
        TalentMapConfigInfo mapConfigInfo = (TalentMapConfigInfo) mapInfo.get(KEY_TALENT_MAP_INFO);
        AxisInfo axisInfo = mapConfigInfo.getxAxisInfo();
        Object xDimValueObj = dimDataMap.get(xAxisDimId);
        int xValue = getAxisValue(xDimValueObj,axisInfo);
        if(xValue == -1){
            return positionName;
        }
        Object yDimValueObj = dimDataMap.get(yAxisDimId);
        axisInfo = mapConfigInfo.getyAxisInfo();
        int yValue = getAxisValue(yDimValueObj,axisInfo);
        if(yValue == -1){
            return positionName;
        }
        //例如 x:2,y:4  (4-1)*4+2=10
        int xAxisScales = mapConfigInfo.getGridData().getxAxisScales();
        // Cells are numbered row by row from 1, with the x level as the column and the y level as
        // the row. For example, with 3 x scales, x=3 and y=2 give (2-1)*3+3=6.
        int gridNumber = (yValue-1)*xAxisScales + xValue;
        String gridNumberStr = String.valueOf(gridNumber);
        List<GridBlockInfo> gridBlocks = mapConfigInfo.getGridData().getGridBlocks();
        for(GridBlockInfo gridBlock : gridBlocks){
            if(gridBlock.getNumber().equals(gridNumberStr)){
                // Only the first block whose number matches is used; the label is its custom
                // number, a hyphen, then its name text.
                positionName = gridBlock.getCustomNumber()+"-"+gridBlock.getName().getText();
                break;
            }
        }
        return positionName;
    }

    /**
     * 按照百分比策略计算各对象在九宫格中的位置
     * 使用展示考核结果或等级实际得分排名计算百分比，确定各对象所属的等级区间
     *
     * @param personDimensionData 所有评定对象的考核维度结果数据
     * @param mapInfo             当前九宫格配置信息
     * @param dimGradeScoreMap    等级名称到分数的映射（百分比坐标轴专用）
     * @return Map<reviewObjKey, gridPositionName> 各对象在当前九宫格的位置名称
     *         计算失败（无法获取有效排名）时该对象位置为空字符串
     */
    private Map<String, String> getPercentGridPositionName(
            Map<String, Map<Long, Object>> personDimensionData,
            Map<String, Object> mapInfo,
            Map<Long, Map<String, Double>> dimGradeScoreMap) {
        // Uses the same cell arithmetic as getGridPositionName, but resolves a percent axis from
        // ranks across all objects. A non-percent axis on the same grid still goes through
        // getAxisValue for each object.
        long xAxisDimId = (long) mapInfo.get(KEY_X_AXIS_DIM_ID);
        long yAxisDimId = (long) mapInfo.get(KEY_Y_AXIS_DIM_ID);
        if (xAxisDimId == 0 || yAxisDimId == 0) {
            // 坐标轴无效，所有对象位置设为空字符串
            Map<String, String> emptyResult = Maps.newHashMapWithExpectedSize(personDimensionData.size());
            for (String key : personDimensionData.keySet()) {
                emptyResult.put(key, "");
            }
            return emptyResult;
        }

        TalentMapConfigInfo mapConfigInfo = (TalentMapConfigInfo) mapInfo.get(KEY_TALENT_MAP_INFO);
        boolean xIsPercent = MapAxisValueTypeEnum.PERCENT.getValue().equals(
                mapConfigInfo.getxAxisInfo().getValueType().getType());
        boolean yIsPercent = MapAxisValueTypeEnum.PERCENT.getValue().equals(
                mapConfigInfo.getyAxisInfo().getValueType().getType());

        // ===== 计算百分比排名 =====
        // x轴排名映射：reviewObjKey -> 该对象在x轴上的排名（1-based）
        Map<String, Integer> xRankMap = null;
        int xTotal = 0;
        if (xIsPercent) {
            xRankMap = calcRankMap(personDimensionData, xAxisDimId, dimGradeScoreMap.get(xAxisDimId));
            // The total counts only objects with a usable value on this dimension, not all
            // objects, so the percentages are shares of the ranked population. Objects without a
            // value get no rank and no position.
            xTotal = xRankMap.size();
        }
        // y轴排名映射：reviewObjKey -> 该对象在y轴上的排名（1-based）
        Map<String, Integer> yRankMap = null;
        int yTotal = 0;
        if (yIsPercent) {
            yRankMap = calcRankMap(personDimensionData, yAxisDimId, dimGradeScoreMap.get(yAxisDimId));
            yTotal = yRankMap.size();
        }

        int xAxisScales = mapConfigInfo.getGridData().getxAxisScales();
        List<GridBlockInfo> gridBlocks = mapConfigInfo.getGridData().getGridBlocks();

        // Every object in personDimensionData gets an entry; unplaced objects get the empty
        // string.
        Map<String, String> result = new HashMap<>();
        for (Map.Entry<String, Map<Long, Object>> entry : personDimensionData.entrySet()) {
            String reviewObjKey = entry.getKey();
            Map<Long, Object> dimDataMap = entry.getValue();

            // ===== 获取x轴等级序号（1-based） =====
            int xValue = -1;
            if (xIsPercent) {
                // A null rank means the object's value was missing or could not be turned into a
                // number, so xValue stays at -1.
                Integer rank = xRankMap.get(reviewObjKey);
                if (rank != null) {
                    xValue = getPercentAxisValue(rank, xTotal, mapConfigInfo.getxAxisInfo());
                }
            } else {
                // 非百分比轴走原始匹配逻辑
                xValue = getAxisValue(dimDataMap.get(xAxisDimId), mapConfigInfo.getxAxisInfo());
            }

            // ===== 获取y轴等级序号（1-based） =====
            int yValue = -1;
            if (yIsPercent) {
                Integer rank = yRankMap.get(reviewObjKey);
                if (rank != null) {
                    yValue = getPercentAxisValue(rank, yTotal, mapConfigInfo.getyAxisInfo());
                }
            } else {
                yValue = getAxisValue(dimDataMap.get(yAxisDimId), mapConfigInfo.getyAxisInfo());
            }

            // -1 is the shared "no level" sentinel from both getAxisValue and getPercentAxisValue.
            if (xValue == -1 || yValue == -1) {
                // 无法匹配到等级，位置为空字符串
                result.put(reviewObjKey, "");
                continue;
            }

            // 例如 x:2,y:4 → (4-1)*4+2 = 10
            int gridNumber = (yValue - 1) * xAxisScales + xValue;
            String gridNumberStr = String.valueOf(gridNumber);

            String positionName = "";
            for (GridBlockInfo gridBlock : gridBlocks) {
                if (gridBlock.getNumber().equals(gridNumberStr)) {
                    positionName = gridBlock.getCustomNumber() + "-" + gridBlock.getName().getText();
                    break;
                }
            }
            result.put(reviewObjKey, positionName);
        }

        return result;
    }

    /**
     * Maps one raw value to a 1-based level on a score or grade axis. It returns -1 when the value
     * is blank, any division value is blank, nothing matches, or the axis type is neither score
     * nor grade. Percent axes therefore always get -1 here, which is why they are resolved
     * separately.
     */
    private int getAxisValue(Object dimValueObj,AxisInfo axisInfo){
        if(dimValueObj == null || HRStringUtils.isEmpty(dimValueObj.toString())){
            return -1;
        }
        String dimValueStr = dimValueObj.toString();
        String type = axisInfo.getValueType().getType();
        if(type.equals(MapAxisValueTypeEnum.SCORE.getValue())){
            double dimValue;
            boolean isNumericStr = StringUtils.isNumeric(dimValueStr);
            if(!isNumericStr){// 如果不是数字
                // 非数字且不是百分比格式，无法匹配
                if(!dimValueStr.contains("%")){
                    return  -1;
                }
                // A percent-format parser divides by 100, so "85%" is read as 0.85. It follows the
                // default locale's percent format.
                NumberFormat numberFormat = NumberFormat.getPercentInstance();
                numberFormat.setGroupingUsed(false); // 去掉分组（即“，”）
                try {
                    Number number = numberFormat.parse(dimValueStr);
                    // 转换为 BigDecimal 并按原值的小数位数确定保留精度
                    int scaleNum = 2;
                    if(dimValueStr.contains(".")){
                        // 取%号之前的小数部分长度（含小数点）再加一作为保留位数
                        scaleNum = dimValueStr.substring(dimValueStr.indexOf("."),dimValueStr.indexOf("%")).length() + 1;
                    }
                    dimValue = BigDecimal.valueOf(number.doubleValue()).setScale(scaleNum, RoundingMode.HALF_UP).doubleValue();
                } catch (ParseException exp) {
                    LOG.error("getAxisValue-exp",exp);
                    return -1;
                }
            }else{
                dimValue = Double.parseDouble(dimValueStr);
            }
            // Division values must be plain numbers in ascending order, because they are scanned
            // in order. A blank entry rejects the whole axis before any bound is parsed.
            String range = axisInfo.getDivideScale().getRange();
            String[] values = axisInfo.getDivideScale().getValues();
            if(Arrays.asList(values).contains("")){
                return -1;
            }
            for (int i = 0; i < values.length; i++) {
                String value = values[i];
                double scaleValue = Double.parseDouble(value);
                // With the LEFT range each interval includes its lower end and excludes its upper
                // end, except that a value equal to the last bound goes into the last level. With
                // bounds {60,80,100}: 59→1, 70→2, 80→3, 100→3, and 120→-1.
                if(range.equals(MapRangeEnum.LEFT.getValue())){
                    // 如果等于最后一个，是左闭右开，右边闭合
                    if (Double.compare(dimValue, Double.parseDouble(values[values.length - 1])) == 0) {
                        return  values.length;
                    }
                    // 左闭右开的比较
                    if (dimValue < scaleValue) {
                        return  i + 1;
                    }
                } else if (range.equals(MapRangeEnum.RIGHT.getValue())) {
                    if(dimValue <= scaleValue) {
                        return  i + 1;
                    }
                }
            }
            return -1;
        }else if(type.equals(MapAxisValueTypeEnum.GRADE.getValue())){
            String[] values = axisInfo.getDivideScale().getValues();
            if(Arrays.asList(values).contains("")){
                return -1;
            }
            int index = -1;
            for (int i = 0; i < values.length; i++) {
                String value = values[i];
                if(!value.contains(",")){
                    if(value.equals(dimValueStr)){
                        index = i;
                        break;
                    }
                }else{
                    String[] mulValues = value.split(",");
                    if(Arrays.asList(mulValues).contains(dimValueStr)){
                        index = i;
                        break;
                    }
                }
            }
            if(index == -1){
                return index;
            }
            return index + 1;
        }else {
            return -1;
        }
    }

    /**
     * 按百分比等级策略计算对象所在等级序号
     * <p>算法：先根据等级区间百分比配置计算各等级累积人数上限，
     * 然后将当前对象的排名与累积人数上限进行比较，确定对象所在等级</p>
     *
     * <p>示例：分区{76%,3%,8%,5%,5%,3%}，有效对象数=100，累积上限=[76,79,87,92,97,100]</p>
     * <ul>
     *   <li>第1名对象 → rank=1 <= 76 → 等级1</li>
     *   <li>第77名对象 → rank=77 > 76, <= 79 → 等级2</li>
     *   <li>第89名对象 → rank=89 > 87, <= 92 → 等级4</li>
     * </ul>
     *
     * @param rank 当前对象在该轴上的排名（从1开始，1表示最高分）
     * @param total 该轴上有效对象总数
     * @param axisInfo 坐标轴等级分区配置，values为百分比数组，如 {"76","3","8","5","5","3"}
     * @return 等级序号（1-based），无法匹配或数据异常返回 -1
     */
    private int getPercentAxisValue(int rank, int total, AxisInfo axisInfo) {
        // A rank or total that is zero or negative returns -1 before any division value is read.
        if (total <= 0 || rank <= 0) {
            return -1;
        }
        String[] values = axisInfo.getDivideScale().getValues();
        if (values == null || values.length == 0 || Arrays.asList(values).contains("")) {
            return -1;
        }
        // 计算各等级累积人数上限
        double[] ratios = new double[values.length];
        // Each bound is the running sum of the percentages times total, recomputed from the first
        // level for every level, and any % sign in an entry is ignored. Bounds can be fractional:
        // a total of 7 with {"50","50"} gives 3.5 and 7, so ranks 1–3 land in level 1 and ranks
        // 4–7 in level 2.
        for (int i = 0; i < values.length; i++) {
            double ratio = 0;
            for(int j=0;j<=i;j++){
                String percentValue = values[j].replace("%", "");
                ratio = ratio + Double.parseDouble(percentValue)/100 * total;
            }
            ratios[i] = ratio;
        }
        // 根据排名给出所在等级号
        for (int i = 0; i < ratios.length; i++) {
            double cumulative = ratios[i];
            if (rank <= cumulative) {
                return i + 1;
            }
        }
        return -1;
    }

    /**
     * 计算指定考核维度有效值的排名映射（用于百分比坐标轴）
     * 过滤空值及无法解析的值，按得分降序排名，返回 reviewObjKey -> 排名（1-based）的映射
     *
     * @param personDimensionData 所有评定对象的考核维度结果数据
     * @param dimId 考核维度ID
     * @param gradeScoreMap 等级名称到分数的映射（用于处理档位等级类型的考核结果）
     * @return Map<reviewObjKey, rank> 排名映射，无有效值时返回空Map
     */
    private Map<String, Integer> calcRankMap(
            Map<String, Map<Long, Object>> personDimensionData,
            long dimId,
            Map<String, Double> gradeScoreMap) {

        // 收集 (reviewObjKey, dimValue) 中 dimValue 有效的记录
        List<Map.Entry<String, Double>> sortedList = new ArrayList<>();
        for (Map.Entry<String, Map<Long, Object>> entry : personDimensionData.entrySet()) {
            String reviewObjKey = entry.getKey();
            Object dimValueObj = entry.getValue().get(dimId);
            double dimValue = parseDimValueToDouble(dimValueObj);
            // 如果解析失败，尝试通过等级名称映射到等级得分
            if (Double.isNaN(dimValue) && gradeScoreMap != null && dimValueObj != null) {
                Double gradeScore = gradeScoreMap.get(String.valueOf(dimValueObj).trim());
                if (gradeScore != null) {
                    dimValue = gradeScore;
                }
            }
            if (!Double.isNaN(dimValue)) {
                sortedList.add(new AbstractMap.SimpleEntry<>(reviewObjKey, dimValue));
            }
        }
        if (sortedList.isEmpty()) {
            return new HashMap<>();
        }
        // 按得分降序排序
        sortedList.sort((a, b) -> Double.compare(b.getValue(), a.getValue()));
        // 构建排名映射
        Map<String, Integer> rankMap = new HashMap<>(sortedList.size());
        for (int i = 0; i < sortedList.size(); i++) {
            rankMap.put(sortedList.get(i).getKey(), i + 1);
        }
        return rankMap;
    }


    /**
     * 获取所有九宫格的配置信息
     * 根据这些信息，再根据个人考核维度信息，计算出个人对应的九宫格
     */
    private List<Map<String,Object>> getTalentMapInfo(DynamicObject activity){
        // Grid entries without a config JSON are skipped, so those grids never appear in any
        // position result, though getTalentMapNameInfo still lists them.
        DynamicObjectCollection talentMapEntry = activity.getDynamicObjectCollection("talentmapentry");
        List<Map<String,Object>> gridPositionInfoList =  Lists.newArrayListWithExpectedSize(talentMapEntry.size());
        for(DynamicObject mapInfo : talentMapEntry){//得到九宫格详情
            long mapId = HRDyObjectPropUtil.getId(mapInfo);
            long xAxisDimId = HRDyObjectPropUtil.getId(mapInfo.getDynamicObject("xaxisdim"));
            long yAxisDimId = HRDyObjectPropUtil.getId(mapInfo.getDynamicObject("yaxisdim"));
            String mapConfigData = mapInfo.getString("talentmapconfig_tag");
            if(HRStringUtils.isEmpty(mapConfigData)){
                continue;
            }
            TalentMapConfigInfo mapConfigInfo = SerializationUtils.fromJsonString(mapConfigData, TalentMapConfigInfo.class);
            Map<String,Object> mapPositionInfoMap = Maps.newHashMapWithExpectedSize(10);
            mapPositionInfoMap.put(KEY_MAP_ID,mapId);
            mapPositionInfoMap.put(KEY_X_AXIS_DIM_ID,xAxisDimId);
            mapPositionInfoMap.put(KEY_Y_AXIS_DIM_ID,yAxisDimId);
            mapPositionInfoMap.put(KEY_TALENT_MAP_INFO,mapConfigInfo);
            gridPositionInfoList.add(mapPositionInfoMap);
        }
        return gridPositionInfoList;
    }

    /**
     * Labels each grid id, as a string, with its x and y dimension names joined by "+". Grids
     * missing either name are left out. Unlike getTalentMapInfo, it does not require a grid
     * config.
     */
    public Map<String,String> getTalentMapNameInfo(DynamicObject activity){
        DynamicObjectCollection talentMapEntry = activity.getDynamicObjectCollection("talentmapentry");
        Map<String,String> talentMapNameMap = Maps.newHashMapWithExpectedSize(talentMapEntry.size());
        for(DynamicObject mapInfo : talentMapEntry){//得到九宫格详情
            long mapId = HRDyObjectPropUtil.getId(mapInfo);
            String xAxisDimName = HRDyObjectPropUtil.getName(mapInfo.getDynamicObject("xaxisdim"));
            String yAxisDimName = HRDyObjectPropUtil.getName(mapInfo.getDynamicObject("yaxisdim"));
            if(!HRStringUtils.isEmpty(xAxisDimName) && !HRStringUtils.isEmpty(yAxisDimName)){
                talentMapNameMap.put(String.valueOf(mapId),xAxisDimName+"+"+yAxisDimName);
            }
        }
        return talentMapNameMap;
    }
}
