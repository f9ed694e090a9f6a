// Stand-in for the HR platform's dimension-value permission result; nothing of it is read here.
package kd.hr.hbp.common.model;

public class DimValueResult {
}
