// Stand-in for the host program.
package com.obmevan.share.processor.output;

import com.obmevan.share.processor.data_provider.elements.Asset;

public interface ProcessorOutput {

    void register(String path, Asset asset);
}
