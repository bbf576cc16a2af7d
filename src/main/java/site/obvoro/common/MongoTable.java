/*
 * Collection names for MongoDB, returned by static methods.
 */
package site.obvoro.common;

/**
 * MongoDB 中的集合名称
 */
public class MongoTable {

    /** 帐套的图片资料（商品默认图、企业logo、证件、印章、看板logo），每个帐套一笔 */
    public static String getBookInfo() {
        return "bookinfo";
    }
}
