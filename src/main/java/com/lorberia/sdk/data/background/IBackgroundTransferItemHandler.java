/*
 * Callback for receiving the full current list of transfer items.
 */
package com.lorberia.sdk.data.background;

import java.util.List;

public interface IBackgroundTransferItemHandler
{
    public void itemsChanged(List<BackgroundTransferItem> theItems);
}
