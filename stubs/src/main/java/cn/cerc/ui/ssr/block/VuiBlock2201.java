// Replacement of the cn.cerc web framework's class of the same name: a line of a VuiChunk's card with 2 slot(s).
package cn.cerc.ui.ssr.block;

import cn.cerc.ui.ssr.core.ISupplierBlock;

public class VuiBlock2201 extends VuiBlock {

    public VuiBlock2201(VuiChunk chunk) {
        super(chunk, 2);
    }

    public VuiBlock2201 slot0(ISupplierBlock block) {
        slot(0, block);
        return this;
    }

    public VuiBlock2201 slot1(ISupplierBlock block) {
        slot(1, block);
        return this;
    }
}
