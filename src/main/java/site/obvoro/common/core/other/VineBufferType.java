package site.obvoro.common.core.other;

/**
 * 缓存类别（按对象分组），与键值一起组成 Redis 中的键
 */
public class VineBufferType {

    public enum User {
        /** 各用户点击各菜单的次数（有序集合，成员为 帐套~用户~菜单~是否一级菜单） */
        MenuHit,
        /** 各用户可用的常用菜单 */
        NormalMenu
    }
}
