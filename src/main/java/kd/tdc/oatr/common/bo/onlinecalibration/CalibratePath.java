/*
 * Holds only the after-calibration cell string, stored as given and never parsed here.
 */
package kd.tdc.oatr.common.bo.onlinecalibration;

/**
 * 校准路径：afterCard 为校准后格子，格式 "名称(编号)"
 */
public class CalibratePath {

    private String afterCard;

    public String getAfterCard() {
        return afterCard;
    }

    public void setAfterCard(String afterCard) {
        this.afterCard = afterCard;
    }
}
