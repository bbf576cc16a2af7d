/*
 * Mutable holder for one charge entry: a pay standard, a tcoin amount and a remark. The
 * constructor takes payStandard before tcoin. tcoin is a boxed Double that the setter can set to
 * null, while payStandard is a primitive.
 */
package site.obvoro.admin.core;

public class OurChargeRecord {
    private Double tcoin;
    private double payStandard;
    private String remark;

    public OurChargeRecord(double payStandard, double tcoin, String remark) {
        this.tcoin = tcoin;
        this.payStandard = payStandard;
        this.remark = remark;
    }

    public Double getTcoin() {
        return this.tcoin;
    }

    public void setTcoin(Double tcoin) {
        this.tcoin = tcoin;
    }

    public double getPayStandard() {
        return this.payStandard;
    }

    public void setPayStandard(double payStandard) {
        this.payStandard = payStandard;
    }

    public String getRemark() {
        return this.remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

}
