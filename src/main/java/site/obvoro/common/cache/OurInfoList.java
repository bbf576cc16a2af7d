package site.obvoro.common.cache;

import cn.cerc.mis.ado.EntityOne;

import java.util.Optional;

import site.obvoro.common.admin.entity.OurInfoEntity;

/**
 * 帐套（公司）资料查询
 */
public class OurInfoList {

    public static Optional<OurInfoEntity> get(String corpNo) {
        return Optional.ofNullable(EntityOne.open(null, OurInfoEntity.class, corpNo).get());
    }

    /** 帐套的行业代码，帐套不存在时为空字符串 */
    public static String getIndustryCode(String corpNo) {
        return get(corpNo).map(OurInfoEntity::getIndustryCode_).orElse("");
    }

    /** 帐套全称 */
    public static String getName(String corpNo) {
        return get(corpNo).map(OurInfoEntity::getName_).orElse("");
    }

    /** 帐套简称 */
    public static String getShortName(String corpNo) {
        return get(corpNo).map(OurInfoEntity::getShortName_).orElse("");
    }
}
