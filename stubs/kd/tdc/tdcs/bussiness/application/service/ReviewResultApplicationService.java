// Stand-in for the sibling module's review-result service: keeps every row it is given for tests.
package kd.tdc.tdcs.bussiness.application.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class ReviewResultApplicationService {

    /** Every row received, in order. */
    public static final List<Map<String, Object>> ROWS = Collections.synchronizedList(new ArrayList<>());

    public void generateReviewResultData(List<Map<String, Object>> data) {
        if (data != null) {
            ROWS.addAll(data);
        }
    }
}
