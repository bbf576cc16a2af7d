/*
 * MyConfig reads the product.client.<name()> setting for each constant, so renaming a constant
 * changes the key it reads.
 */
package site.obvoro.common;

/**
 * 客户端的类别
 */
public enum ClientType {
    Window,
    Android,
    Ios
}
