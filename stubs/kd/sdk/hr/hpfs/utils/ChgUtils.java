// Stand-in for the HR SDK change-record utilities: the privacy property list is empty here.
package kd.sdk.hr.hpfs.utils;

public class ChgUtils {

    public static String getPrivacyPropJson() {
        return "{}";
    }
}
