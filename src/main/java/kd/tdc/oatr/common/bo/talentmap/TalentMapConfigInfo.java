/*
 * Holds one talent map configuration: an AxisInfo for each of x and y, plus the grid data. The
 * accessors lower-case the letter after get, as in getxAxisInfo, to match the field names
 * xAxisInfo and yAxisInfo.
 */
package kd.tdc.oatr.common.bo.talentmap;

import java.util.List;

import kd.tdc.oatr.common.bo.gridtemplate.GridBlockInfo;

/**
 * 人才地图配置（talentmapconfig_tag 的 JSON）
 */
public class TalentMapConfigInfo {

    private AxisInfo xAxisInfo;

    private AxisInfo yAxisInfo;

    private GridData gridData;

    public AxisInfo getxAxisInfo() {
        return xAxisInfo;
    }

    public void setxAxisInfo(AxisInfo xAxisInfo) {
        this.xAxisInfo = xAxisInfo;
    }

    public AxisInfo getyAxisInfo() {
        return yAxisInfo;
    }

    public void setyAxisInfo(AxisInfo yAxisInfo) {
        this.yAxisInfo = yAxisInfo;
    }

    public GridData getGridData() {
        return gridData;
    }

    public void setGridData(GridData gridData) {
        this.gridData = gridData;
    }

    /**
     * 九宫格数据：x 轴档数与各格子
     */
    public static class GridData {

        /**
         * Number of scales on the x axis. As a primitive int it is 0 until set, and it is not
         * checked against the list of blocks.
         */
        private int xAxisScales;

        private List<GridBlockInfo> gridBlocks;

        public int getxAxisScales() {
            return xAxisScales;
        }

        public void setxAxisScales(int xAxisScales) {
            this.xAxisScales = xAxisScales;
        }

        public List<GridBlockInfo> getGridBlocks() {
            return gridBlocks;
        }

        public void setGridBlocks(List<GridBlockInfo> gridBlocks) {
            this.gridBlocks = gridBlocks;
        }
    }
}
