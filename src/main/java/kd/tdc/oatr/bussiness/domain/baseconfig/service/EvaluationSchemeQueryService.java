/*
 * Reads evaluation schemes of the oatr_evascheme entity, from a plain batch lookup by id up to a
 * full preview model. The preview method loads one scheme with its grade rows and item rows. It
 * then loads the referenced evaluation items from oatr_evaitem in a single batch and joins them
 * back by item id, producing nested maps and lists for the caller.
 */
package kd.tdc.oatr.bussiness.domain.baseconfig.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRCollUtil;

/**
 * 评估方案 仓储服务
 */
public class EvaluationSchemeQueryService{

    private static final HRBaseServiceHelper REPOSITORY = new HRBaseServiceHelper("oatr_evascheme");

    /**
     * Returns an empty array without querying for a null or empty id list. Each scheme row's
     * evaluation item id is selected, so callers can gather item ids from the result.
     */
    public DynamicObject[] listEvaluationSchemes(List<Long> pkIds) {
        if(HRCollUtil.isEmpty(pkIds)) {
            return new DynamicObject[0];
        }
        QFilter idFilter=new QFilter("id","in",pkIds);
        return REPOSITORY.queryOriginalArray("id,createorg,dimension.id,dimension.number,dimension.name,entryentity.evaluationitem.id", new QFilter[]{idFilter});
    }

    public DynamicObject getEvaluationSchemeWithExt(long schemeId) {
        QFilter idFilter=new QFilter("id","=",schemeId);
        return REPOSITORY.loadOne("id,name,datasource,evaltype,dimevalmethod,scorelower,scoreupper,schemegradeentry.gradename,schemegradeentry.gradescore,dimension.id,dimension.number,dimension.name", idFilter.toArray());
    }

    /**
     * 预览用: 获取完整的评估方案数据
     * 包含基础信息 + 评语等第 + 维度评估项详情
     * @param schemeId 评估方案ID
     * @return 完整的数据Map
     */
    public Map<String, Object> getSchemeFullDataForPreview(long schemeId) {
        // An id of 0 is treated as unset and gives null, the same as a scheme that does not exist,
        // so callers cannot tell the two apart.
        if (schemeId == 0) {
            return null;
        }

        QFilter idFilter = new QFilter("id", "=", schemeId);
        DynamicObject scheme = REPOSITORY.loadOne(
            "id,name,datasource,evaltype,dimevalmethod,totalrule,decimalplaces,scorelower,scoreupper," +
            "schemegradeentry.gradename,schemegradeentry.gradescore," +
            "entryentity.evaluationitem,entryentity.weight",
            idFilter.toArray()
        );

        if (scheme == null) {
            return null;
        }

        // Every scalar setting is read with getString, so the map holds only strings, lists and
        // maps, with camel-cased keys.
        Map<String, Object> result = new HashMap<String, Object>(16);
        result.put("datasource", scheme.getString("datasource"));
        result.put("evalType", scheme.getString("evaltype"));
        result.put("dimEvalMethod", scheme.getString("dimevalmethod"));
        result.put("totalRule", scheme.getString("totalrule"));
        result.put("decimalPlaces", scheme.getString("decimalplaces"));
        result.put("scoreLower", scheme.getString("scorelower"));
        result.put("scoreUpper", scheme.getString("scoreupper"));

        // 1. 构建评估等第选项列表
        DynamicObjectCollection gradeEntries = scheme.getDynamicObjectCollection("schemegradeentry");
        List<Map<String, Object>> gradeList = new java.util.ArrayList<Map<String, Object>>();
        if (gradeEntries != null) {
            for (DynamicObject grade : gradeEntries) {
                // Label and value are both the grade name, with the score alongside; the list
                // stays empty, not null, when there are no grade rows.
                Map<String, Object> gradeMap = new HashMap<String, Object>(4);
                gradeMap.put("label", grade.getString("gradename"));
                gradeMap.put("value", grade.getString("gradename"));
                gradeMap.put("score", grade.getString("gradescore"));
                gradeList.add(gradeMap);
            }
        }
        result.put("gradeOptions", gradeList);

        // 2. 构建评估项详情列表
        DynamicObjectCollection evalEntries = scheme.getDynamicObjectCollection("entryentity");
        List<Map<String, Object>> evalDetailList = new java.util.ArrayList<Map<String, Object>>();

        if (evalEntries != null && !evalEntries.isEmpty()) {
            // evaItemIds keeps the scheme's row order, which decides the output order, while
            // entryByItemId supplies the weight. If two rows name the same item, the id is listed
            // twice but the map keeps only the last row, so both details show that row's weight.
            List<Long> evaItemIds = new java.util.ArrayList<Long>(evalEntries.size());
            java.util.Map<Long, DynamicObject> entryByItemId = new HashMap<Long, DynamicObject>(evalEntries.size());
            for (DynamicObject entry : evalEntries) {
                DynamicObject evaItem = entry.getDynamicObject("evaluationitem");
                // Rows without an evaluation item are left out of both the id list and the output.
                if (evaItem == null) {
                    continue;
                }
                long itemId = evaItem.getLong("id");
                evaItemIds.add(itemId);
                entryByItemId.put(itemId, entry);
            }

            if (!evaItemIds.isEmpty()) {
                HRBaseServiceHelper evaItemRepo = new HRBaseServiceHelper("oatr_evaitem");
                DynamicObject[] evaItemArr = evaItemRepo.load(
                    "id,name,description,gradeentry.gradename,gradeentry.gradescore",
                    new QFilter[]{new QFilter("id", "in", evaItemIds)}
                );

                // Indexing by id lets the loop below follow scheme order rather than load order.
                Map<Long, DynamicObject> evaItemMap = new HashMap<Long, DynamicObject>(evaItemArr.length);
                for (DynamicObject item : evaItemArr) {
                    evaItemMap.put(item.getLong("id"), item);
                }

                for (Long itemId : evaItemIds) {
                    DynamicObject item = evaItemMap.get(itemId);
                    // An id with no loaded item, such as one whose record no longer exists, is
                    // skipped.
                    if (item == null) {
                        continue;
                    }
                    DynamicObject schemeEntry = entryByItemId.get(itemId);

                    // 提取等级和分数列表
                    List<String> grades = new java.util.ArrayList<String>();
                    List<String> scores = new java.util.ArrayList<String>();
                    // grades and scores are parallel lists, with index i of each coming from the
                    // same grade row.
                    DynamicObjectCollection gradeEntry = item.getDynamicObjectCollection("gradeentry");
                    if (gradeEntry != null) {
                        for (DynamicObject g : gradeEntry) {
                            grades.add(g.getString("gradename"));
                            scores.add(g.getString("gradescore"));
                        }
                    }

                    Map<String, Object> detailMap = new HashMap<String, Object>(8);
                    detailMap.put("id", String.valueOf(itemId));
                    detailMap.put("name", item.getString("name"));
                    detailMap.put("desc", item.getString("description"));
                    // Weight falls back to the string 0 when no scheme row is found for the id.
                    detailMap.put("weight", schemeEntry != null ? schemeEntry.getString("weight") : "0");
                    detailMap.put("grades", grades);
                    detailMap.put("scores", scores);

                    evalDetailList.add(detailMap);
                }
            }
        }
        // The key is always set, holding an empty list when no row resolves to an item.
        result.put("evalDetailItems", evalDetailList);

        return result;
    }
}
