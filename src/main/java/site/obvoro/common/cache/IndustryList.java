/*
 * Reads industry records straight from the database on every call, passing a null handle, either
 * as a full sorted stream or one record by code.
 */
package site.obvoro.common.cache;

import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;

import java.util.Optional;
import java.util.stream.Stream;

import site.obvoro.admin.menus.entity.IndustryInfoEntity;

/**
 * 系统行业查询（表 s_industry）
 */
public class IndustryList {

    public static IndustryList create() {
        return new IndustryList();
    }

    /** 全部行业，按代码排列 */
    public Stream<IndustryInfoEntity> stream() {
        // An empty where clause loads every row. Sorting uses plain string order of the code, so
        // 10 comes before 2.
        return EntityMany.open(null, IndustryInfoEntity.class, where -> {
        }).stream().sorted((a, b) -> a.getCode_().compareTo(b.getCode_()));
    }

    public Optional<IndustryInfoEntity> get(String industryCode) {
        // Wraps the possibly null lookup so callers test for presence instead of null.
        return Optional.ofNullable(EntityOne.open(null, IndustryInfoEntity.class, industryCode).get());
    }

    /** 行业名称，未登记时为空字符串 */
    public static String getName(String industryCode) {
        // Builds a throwaway instance on each call. A missing industry or a null name gives an
        // empty string.
        return create().get(industryCode).map(IndustryInfoEntity::getName_).orElse("");
    }
}
