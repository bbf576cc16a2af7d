/*
 * Kinds of module instruction data, each carrying an explicit key rather than relying on its
 * position.
 */
package site.obvoro.common.core;

/**
 * 模块操作说明的数据类型：文字说明，或以流程图脚本写出的流程图
 */
public enum ManualDataType {
    操作说明(0),
    流程图(1);

    private final int key;

    ManualDataType(int key) {
        this.key = key;
    }

    /**
     * Returns the stored key: 0 for 操作说明 and 1 for 流程图.
     */
    public int getKey() {
        return key;
    }
}
