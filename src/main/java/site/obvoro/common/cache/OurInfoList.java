/*
 * Reads a book's company record by code on each call, and derives its status, industry and names
 * from that record, falling back to an empty string when the record is missing.
 */
package site.obvoro.common.cache;

import cn.cerc.mis.ado.EntityOne;

import java.util.Optional;

import site.obvoro.common.admin.entity.OurInfoEntity;

/**
 * 帐套（公司）资料查询
 */
public class OurInfoList {

    public static OurInfoList build() {
        return new OurInfoList();
    }

    /** 帐套是否在使用中（状态 1、2），可增加帐号 */
    public boolean isPermit(String corpNo) {
        // A missing record, or a status other than 1 or 2, returns false.
        return get(corpNo).map(OurInfoEntity::getStatus_).filter(status -> status == 1 || status == 2).isPresent();
    }

    /**
     * Static even though the instance method isPermit calls it; the entity lookup receives a null
     * handle.
     */
    public static Optional<OurInfoEntity> get(String corpNo) {
        return Optional.ofNullable(EntityOne.open(null, OurInfoEntity.class, corpNo).get());
    }

    /** 帐套的行业代码，帐套不存在时为空字符串 */
    public static String getIndustryCode(String corpNo) {
        return get(corpNo).map(OurInfoEntity::getIndustryCode_).orElse("");
    }

    /** 帐套全称 */
    public static String getName(String corpNo) {
        // A missing record or a null name gives an empty string, because Optional.map drops a null
        // result.
        return get(corpNo).map(OurInfoEntity::getName_).orElse("");
    }

    /** 帐套简称 */
    public static String getShortName(String corpNo) {
        return get(corpNo).map(OurInfoEntity::getShortName_).orElse("");
    }
}
