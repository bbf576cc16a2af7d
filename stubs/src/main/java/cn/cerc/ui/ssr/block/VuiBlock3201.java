// Replacement of the cn.cerc web framework's class of the same name: a line of a VuiChunk's card with 3 slot(s).
package cn.cerc.ui.ssr.block;

import cn.cerc.ui.ssr.core.ISupplierBlock;

public class VuiBlock3201 extends VuiBlock {

    public VuiBlock3201(VuiChunk chunk) {
        super(chunk, 3);
    }

    public VuiBlock3201 slot0(ISupplierBlock block) {
        slot(0, block);
        return this;
    }

    public VuiBlock3201 slot1(ISupplierBlock block) {
        slot(1, block);
        return this;
    }

    public VuiBlock3201 slot2(ISupplierBlock block) {
        slot(2, block);
        return this;
    }
}
