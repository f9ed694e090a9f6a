/*
 * Mutable holder for one sub-condition of a person range: its placeholder key, its filter, the
 * entity to query, the rows found, and the person ids taken from those rows. metaDataName and
 * searchDataInfos have setters only, so no shown code reads them back.
 */
package kd.tdc.oatr.common.bo;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * 人员范围子条件的查询信息
 */
public class ReviewPersonSerchInfo {

    // 条件占位键 T0..Tn
    private String qfilterKey;

    private QFilter qfilter;

    // 子条件所查的实体编码
    private String metaDataName;

    private DynamicObject[] searchDataInfos;

    /**
     * Null until setPersonIds is called; the list is stored by reference, not copied.
     */
    private List<Long> personIds;

    public String getQfilterKey() {
        return qfilterKey;
    }

    public void setQfilterKey(String qfilterKey) {
        this.qfilterKey = qfilterKey;
    }

    public QFilter getQfilter() {
        return qfilter;
    }

    public void setQfilter(QFilter qfilter) {
        this.qfilter = qfilter;
    }

    public void setMetaDataName(String metaDataName) {
        this.metaDataName = metaDataName;
    }

    public void setSearchDataInfos(DynamicObject[] searchDataInfos) {
        this.searchDataInfos = searchDataInfos;
    }

    public List<Long> getPersonIds() {
        return personIds;
    }

    public void setPersonIds(List<Long> personIds) {
        this.personIds = personIds;
    }
}
