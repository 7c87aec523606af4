/*
 * Declares one callback that receives the clicked item's position.
 */
package com.brinodex.polarh10ecganalysis.Subscriptions;

/**RecycleView interface definition*/

public interface RecycleViewInterface {

    void onItemClick(int position);
}
