package site.obvoro.common.admin;

/**
 * 帐套的产业类别，存其序号
 */
public enum Original {
    CSP, ODM, OBM, OEM, FPL, CSM;

    /** 序号对应的类别，超出范围时为 CSP */
    public static Original get(int ordinal) {
        return ordinal >= 0 && ordinal < values().length ? values()[ordinal] : CSP;
    }
}
