package kd.tdc.oatr.common.utils;

/**
 * 属性名工具
 */
public class PropUtils {

    /**
     * 引用属性的 id 路径，例如 dimension -> dimension.id
     */
    public static String getIdDot(String prop) {
        return prop + ".id";
    }
}
