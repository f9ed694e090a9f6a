package kd.tdc.oatr.common.constants.activity;

/**
 * 推荐至人才池常量
 */
public interface ToPoolConstants {
}
