/*
 * Builds the questionnaire configuration items for an activity from two sources: the rows of an
 * evaluation-dimension entry, as content type "1", and a comma-separated list of comprehensive
 * evaluation values, as content type "2". buildConfigItems first parses any saved configuration
 * JSON into a map keyed by content type and reference id. It then passes each new item through
 * createOrMergeItem, which copies the saved show, editable and must-input flags onto the freshly
 * built item. Dimension items always come first, then comprehensive items, each group in input
 * order. Items whose data source is external system or target performance are forced to be neither
 * editable nor required, whatever was saved.
 */
package kd.tdc.oatr.bussiness.domain.activity.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.tdc.oatr.common.bo.questionnaire.QuestionnaireConfigItem;
import kd.tdc.oatr.common.enums.ComprehensiveEvalEnum;
import kd.tdc.oatr.common.enums.DataSourceEnum;

/**
 * 问卷配置服务
 */
public class QuestionnaireConfigService {
    private static final Log LOG = LogFactory.getLog(QuestionnaireConfigService.class);
    
    /**
     * 获取综合评价类型名称
     */
    private String getComprehensiveEvalName(String enumValue) {
        // Maps a comprehensive evaluation value to its localized display name. Any value other
        // than these four returns null, and buildConfigItems then drops that value silently.
        if (ComprehensiveEvalEnum.STRENGTHS_WEAKNESSES.getValue().equals(enumValue)) {
            return ResManager.loadKDString("优劣势", "QuestionnaireConfigService_0", "tdc-oatr-business");
        }
        if (ComprehensiveEvalEnum.DEVELOPMENT_PLAN.getValue().equals(enumValue)) {
            return ResManager.loadKDString("发展方向及规划说明", "QuestionnaireConfigService_1", "tdc-oatr-business");
        }
        if (ComprehensiveEvalEnum.RECOMMEND_RESERVE.getValue().equals(enumValue)) {
            return ResManager.loadKDString("推荐至储备池", "QuestionnaireConfigService_2", "tdc-oatr-business");
        }
        if (ComprehensiveEvalEnum.RECOMMEND_SUCCESSION.getValue().equals(enumValue)) {
            return ResManager.loadKDString("推荐至继任梯队", "QuestionnaireConfigService_3", "tdc-oatr-business");
        }
        return null;
    }

    /**
     * 根据评价维度和综合评价构建问卷配置
     */
    public List<QuestionnaireConfigItem> buildConfigItems(DynamicObjectCollection dimensionEntry, String comprehensiveEval, String existingConfigJson) {
        // 解析已有配置
        Map<String, QuestionnaireConfigItem> existingMap = parseExistingConfig(existingConfigJson);
        
        List<QuestionnaireConfigItem> items = new ArrayList<>();
        
        // 1. 从评价维度获取评价项
        if (dimensionEntry != null) {
            // Rows with no bound dimension (id 0) are skipped, so there can be fewer dimension
            // items than entry rows.
            for (DynamicObject dimRow : dimensionEntry) {
                // 获取评价维度信息
                long dimIdLong = dimRow.getLong("reviewdimension.id");
                if (dimIdLong == 0) {
                    continue;
                }

                String dimName = dimRow.getString("reviewdimension.name");
                // The id string becomes the refId, so a dimension with id 100 is matched to saved
                // settings under the key "1_100".
                String dimId = String.valueOf(dimIdLong);
                
                // 获取评价方案的数据来源类型（如果有评价方案）
                String dataSourceDisplay = getDimensionDataSource(dimRow);
                
                // The data source comes from the row's evaluation scheme, so only dimensions bound
                // to a scheme can be locked by createOrMergeItem.
                QuestionnaireConfigItem item = createOrMergeItem(dimName, "1", dataSourceDisplay, dimId, existingMap);
                items.add(item);
            }
        }
        
        // 2. 从综合评价类型获取评价项
        if (HRStringUtils.isNotEmpty(comprehensiveEval)) {
            // Values are split on commas and trimmed, so "x, y" gives "x" and "y". Empty pieces
            // and unknown values give no item, and a repeated value gives a repeated item.
            String[] evalValues = comprehensiveEval.split(",");
            for (String evalValue : evalValues) {
                String trimmedValue = evalValue.trim();
                String evalName = getComprehensiveEvalName(trimmedValue);
                if (evalName != null) {
                    String dataSourceDisplay =  "1";
                    // Comprehensive items always get the fixed data source "1", and the trimmed
                    // enum value is their refId, so their key is "2_" plus that value.
                    QuestionnaireConfigItem item = createOrMergeItem(evalName, "2", dataSourceDisplay, trimmedValue, existingMap);
                    items.add(item);
                }
            }
        }

        return items;
    }
    
    /**
     * 获取评价维度的数据来源类型
     * 规则：如果一个维度没有绑定评价方案，则不显示数据来源；否则显示评价方案中维护的数据来源
     */
    private String getDimensionDataSource(DynamicObject dimRow) {
        // 获取评价方案ID
        long schemeId = dimRow.getLong("evaluationscheme.id");

        // 如果没有绑定评价方案，则不显示数据来源
        if (schemeId == 0) {
            // An empty string means no data source is shown for this dimension. A bound scheme
            // with an empty data source gives the same result.
            return "";
        }

        // 获取评价方案的数据来源类型
        String datasourceValue = dimRow.getString("evaluationscheme.datasource");
        if (HRStringUtils.isEmpty(datasourceValue)) {
            return "";
        }

        return datasourceValue;
    }

    /**
     * 创建或合并配置项
     * 规则：如果数据来源是外部系统、绩效数据，则不可编辑不必填；否则保留原始配置
     */
    private QuestionnaireConfigItem createOrMergeItem(String contentName, String contentType, 
            String dataSource, String refId, Map<String, QuestionnaireConfigItem> existingMap) {
        // This key must be built exactly as in parseExistingConfig; if the two drift apart, saved
        // flags are no longer found.
        String key = contentType + "_" + refId;
        QuestionnaireConfigItem existing = existingMap.get(key);
        
        // Name and data source always come from the current input, never from the saved entry, so
        // a renamed dimension shows its new name. Only the three flags are carried over; without a
        // saved entry they keep the constructor's defaults.
        QuestionnaireConfigItem item = new QuestionnaireConfigItem(contentName, contentType, dataSource, refId);
        
        // 保留原始的是否显示、是否可编辑和是否必填设置
        if (existing != null) {
            item.setShow(existing.isShow());
            item.setEditable(existing.isEditable());
            item.setMustInput(existing.isMustInput());
        }
        
        // 如果数据来源是外部系统或绩效数据，强制设置为不可编辑不必填
        if (DataSourceEnum.EXTERNAL_SYSTEM.getValue().equals(dataSource) ||
            DataSourceEnum.TARGET_PERF.getValue().equals(dataSource)) {
            item.setEditable(false);
            item.setMustInput(false);
        }
        
        return item;
    }
    
    /**
     * 解析已有的配置JSON
     */
    private Map<String, QuestionnaireConfigItem> parseExistingConfig(String configJson) {
        Map<String, QuestionnaireConfigItem> map = new HashMap<>();
        // A null or empty JSON gives an empty map, so every item is built with default flags.
        if (HRStringUtils.isEmpty(configJson)) {
            return map;
        }
        try {
            List<QuestionnaireConfigItem> items = JSON.parseObject(configJson, new TypeReference<List<QuestionnaireConfigItem>>() {});
            if (items != null) {
                for (QuestionnaireConfigItem item : items) {
                    // When two saved entries share a key, the later one overwrites the earlier.
                    String key = item.getContentType() + "_" + item.getRefId();
                    map.put(key, item);
                }
            }
        } catch (Exception exp) {
            // Errors are logged and not rethrown. The caller gets the map as filled so far, which
            // is empty if parsing itself failed, and items fall back to default flags.
            LOG.error("parseExistingConfig##exp", exp);
        }
        return map;
    }
}
