package site.obvoro.common;

/**
 * 本公司的主产品（MyConfig.product() 为其实例）
 */
public class ProductObvoro extends MyConfig.Product {
}
