/*
 * Maps a stored ordinal to an industry category and exposes the configured external address.
 */
package site.obvoro.common.admin;

import site.obvoro.common.MyConfig;

/**
 * 帐套的产业类别，存其序号
 */
public enum Original {
    CSP, ODM, OBM, OEM, FPL, CSM;

    /** 外部访问本程序的网址 */
    public static String external() {
        return MyConfig.product().external();
    }

    /** 序号对应的类别，超出范围时为 CSP */
    public static Original get(int ordinal) {
        // Out-of-range input falls back instead of throwing: get(2) is OBM, while get(-1) or
        // get(6) gives CSP.
        return ordinal >= 0 && ordinal < values().length ? values()[ordinal] : CSP;
    }
}
